package com.obnolio.xiaoxuntong.bj.util.imagecache;

import android.content.Context;

/**
 * 共用一个实例的 ImageFetcherLabour
 */
public class ImageFetcher2 extends ImageFetcherLabour {
	private static ImageFetcher2 instance;

	private ImageFetcher2(Context context) {
		super(context);
	}

	public static synchronized ImageFetcher2 getInstance(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			instance = new ImageFetcher2(app != null ? app : context);
		}
		return instance;
	}
}
