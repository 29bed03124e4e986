/*
 * Pages through notice messages. The client sends a mode, a message id and a count. The server
 * answers with the mode and a list of messages, each packed by the inner Message class. Message
 * times travel as "yyyy-MM-dd HH:mm:ss" text, not epoch values, and are formatted and parsed with
 * a per-thread SimpleDateFormat. serverPackImpl clears messages after writing them.
 */
package com.obnolio.microschool.protocol.notice;

import com.obnolio.microschool.protocol.DefaultProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoiceMessageListProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 1L;
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * SimpleDateFormat holds mutable state and is not thread-safe, so each thread gets its own
	 * instance rather than sharing one static formatter.
	 */
	private static final ThreadLocal<SimpleDateFormat> local = new ThreadLocal<SimpleDateFormat>(){
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(DATE_FORMAT);
		}
	};
	
	//request
	public byte mode;
	public long msgId = 0;//消息ID
	public byte count = 10;
	
	//response
	public List<Message> messages = new ArrayList<Message>();
	
	/**
	 * Message is an inner, non-static class, so each Message created in clientUnpackImpl belongs
	 * to this protocol instance.
	 */
	public class Message implements Serializable{
		private static final long serialVersionUID = -5493059886486514484L;
		
		public long id;//消息ID
		public byte type;
		public long author;
		public String authorName;//头像昵称
		public String authorURL;//头像图片，直接是URL
		public String content;//消息本体
		
		public byte imgCount;
		public String[] thumbUrl;
		public String[] imgUrl;
		
		public Date time;
		
		public void pack(DataOutputStream dout) throws IOException{
			dout.writeLong(id);
			dout.writeByte(type);
			dout.writeLong(author);
			dout.writeUTF(authorName);
			dout.writeUTF(authorURL == null ? "" : authorURL);
			dout.writeUTF(content);
			dout.writeByte(imgCount);
			// thumbUrl and imgUrl must each hold at least imgCount entries. Each pair is written
			// as thumbnail then full image, the order unpack reads them.
			if(imgCount > 0){
				for(int i = 0; i < imgCount; i++){
					dout.writeUTF(thumbUrl[i]);
					dout.writeUTF(imgUrl[i]);
				}
			}
			String datestr = local.get().format(time);//date
			dout.writeUTF(datestr);
		}

		public void unpack(DataInputStream din) throws IOException{
			id = din.readLong();
			type = din.readByte();
			author = din.readLong();
			authorName = din.readUTF();
			authorURL = din.readUTF();
			content = din.readUTF();
			imgCount = din.readByte();
			if(imgCount > 0){
				thumbUrl = new String[imgCount];
				imgUrl = new String[imgCount];
				for(int i = 0; i < imgCount; i++){
					thumbUrl[i] = din.readUTF();
					imgUrl[i] = din.readUTF();
				}
			}
			// A string that does not match the pattern only prints a stack trace. time keeps its
			// previous value, which is null for a fresh Message.
			String datestr = din.readUTF();
			try {
				time = local.get().parse(datestr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void clientPackImpl(DataOutputStream dout) throws IOException {
		dout.writeByte(mode);
		dout.writeLong(msgId);
		dout.writeByte(count);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream din) throws IOException {
		mode = din.readByte();
		msgId = din.readLong();
		count = din.readByte();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dout) throws IOException {
		dout.writeByte(mode);
		int size = messages.size();
		dout.writeByte(size);
		if(size > 0){
			for(Message msg : messages){
				msg.pack(dout);
			}
			messages.clear();
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream din) throws IOException {
		mode = din.readByte();
		// readByte returns -128 to 127, so the loop runs only for counts from 1 to 127.
		int size = din.readByte();
		if(size > 0){
			for (int i = 0; i < size; i++) {
				Message msg = new Message();
				msg.unpack(din);
				messages.add(msg);
			}
		}
	}

}
