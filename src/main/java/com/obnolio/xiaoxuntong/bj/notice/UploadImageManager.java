/*
 * Process-wide holder of the images and text for a notice being composed. The image list mixes
 * picked images with unpicked placeholder entries, and getImageData and getSuffixArray treat only
 * the last entry as a possible placeholder when turning the picked part into parallel arrays for
 * upload. clearData frees picked thumbnails and empties the list and text.
 */
package com.obnolio.xiaoxuntong.bj.notice;

import android.graphics.Bitmap;

import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知发送页面单例
 * 
 */
public class UploadImageManager{
	
	private List<UploadImageInfo> imageList = null;
	private static UploadImageManager manager = null;
	private int index = 0;
	private byte[][] imageData = null;
	private String[] suffixArray = null;
	private String content;
	
	private UploadImageManager() {
		imageList = new ArrayList<UploadImageInfo>();
	}

	private void addDefault() {
		UploadImageInfo image = new UploadImageInfo();
		image.setPickedImage(false);
		imageList.add(image);
	}

	public static UploadImageManager getInstance() {
		if (null == manager) {
			manager = new UploadImageManager();
		}
		return manager;
	}
	
	
	public List<UploadImageInfo> getImageList() {
		return imageList;
	}

	public void setImageList(List<UploadImageInfo> imageList) {
		this.imageList = imageList;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}


	/**
	 * Counts entries to send by dropping the last one when it is unpicked: three picked images
	 * plus a trailing placeholder gives size 4 and cnt 3. Also refills suffixArray as a side
	 * effect, and returns null for an empty list or one holding only the placeholder.
	 */
	public byte[][] getImageData() {
		int cnt = imageList.size();
		if (cnt <= 0) {
			return null;
		}
		// 最后一个是默认的
		if (imageList.get(imageList.size() - 1).isPickedImage()) {
			cnt = imageList.size();
		} else {
			cnt = imageList.size() - 1;
		}
		if (cnt > 0) {
			imageData = new byte[cnt][];
			suffixArray = new String[cnt];
			for (int i = 0; i < cnt; i++) {
				UploadImageInfo image = imageList.get(i);				
				imageData[i] = image.getData();
				suffixArray [i] = image.getSuffix();
			}     	
			return imageData;
		}else{
			return null;
		}
	}
	
	/**
	 * Same count rule as getImageData, so the two arrays line up index by index for the same list
	 * state.
	 */
	public String[] getSuffixArray(){
		int cnt = imageList.size();
		if (cnt <= 0) {
			return null;
		}
		// 最后一个是默认的
		if (imageList.get(imageList.size() - 1).isPickedImage()) {
			cnt = imageList.size();
		} else {
			cnt = imageList.size() - 1;
		}
		if (cnt > 0) {
			suffixArray = new String[cnt];
			for (int i = 0; i < cnt; i++) {
				UploadImageInfo image = imageList.get(i);				
				suffixArray [i] = image.getSuffix();
			}     	
			return suffixArray;
		}else{
			return null;
		}
	}
	
	/**
	 * Only picked entries have their thumbnails recycled, and only if not recycled already;
	 * content becomes the empty string rather than null.
	 */
	public void clearData(){
		AppLogger.i("dcc", "clearData");
		content = "" ;
		for (int i = 0; i < imageList.size(); i++) {
			UploadImageInfo image = imageList.get(i);
			Bitmap bitmap = image.getThumbnailBitmap();
			if (image.isPickedImage() && bitmap != null && !bitmap.isRecycled()){
				AppLogger.i("dcc", "bitmap to be recycle when cleardata func" );
				bitmap.recycle();
			}
		}
		imageList.clear();
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * True if any entry is unpicked, wherever it sits; the loop checks every entry without
	 * stopping early.
	 */
	public boolean isHaveDefault(){
		boolean flag = false;
		for (int i = 0; i < imageList.size(); i++) {
			UploadImageInfo image = imageList.get(i);
			if(!image.isPickedImage()){
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Null or empty input is never found, and entries whose uri string is null never match.
	 */
	public boolean isExistImage(String uriString){
		if(null == uriString || "".equals(uriString)){
			return false;
		}
		boolean flag = false;
		for (int i = 0; i < imageList.size(); i++) {
			UploadImageInfo image = imageList.get(i);
			if(uriString.equals(image.getUriString())){
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	
public int getPickedImageCount(){
	int picked = 0;
	for (int i = 0; i < imageList.size(); i++) {
		UploadImageInfo image = imageList.get(i);
		if(image.isPickedImage()){
			picked++;
		}
	}	
	return picked;
}

public void addDefaultImage(){
	UploadImageInfo image = new UploadImageInfo();
	image.setPickedImage(false);
	imageList.add(image);
}

	
	
}
