/*
 * Sends the server's list of top-up result records as an int count followed by that many
 * ShenzhoufuResult records, each written by its write method and read by its read method.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 充值结果拉取协议
 */
public class PullShenzhoufuResultProtocol extends DefaultProtocol {

	private static final long serialVersionUID = -4881002882641518011L;

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		if (results == null) {
			out.writeInt(0);
		} else {
			out.writeInt(results.length);
			for (ShenzhoufuResult r : results) {
				r.write(out);
			}
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		// A count of zero or less, including the 0 written for a null array, leaves results null.
		int b = in.readInt();
		if (b > 0) {
			List<ShenzhoufuResult> list = new ArrayList<ShenzhoufuResult>();
			for (int i = 0; i < b; i++) {
				ShenzhoufuResult r = new ShenzhoufuResult();
				r.read(in);
				list.add(r);
			}
			results = list.toArray(new ShenzhoufuResult[list.size()]);
		} else {
			results = null;
		}
	}

	/**
	 * 充值结果记录列表
	 */
	public ShenzhoufuResult[] results = null;
}
