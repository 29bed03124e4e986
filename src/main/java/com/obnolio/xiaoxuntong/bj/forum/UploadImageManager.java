/*
 * Holds the draft of a post being composed: its text and a list of images that ends with an
 * unpicked placeholder entry standing for the add slot. A single shared instance keeps the draft
 * between calls. getImageData and getSuffixArray turn the picked entries into parallel arrays for
 * upload. clearData recycles picked thumbnails and resets the list to just the placeholder.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import android.graphics.Bitmap;

import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class UploadImageManager 
{
	private static UploadImageManager manager = null;
	
	private List<UploadImageInfo> imageList = null;
	private int index = 0;
	/**
	 * Overwritten by each getImageData call; getSuffixArray also rebuilds suffixArray by itself.
	 */
	private byte[][] imageData = null ;
	private String content;
	private String[] suffixArray = null;
	
	private UploadImageManager()
	{
		imageList = new ArrayList<UploadImageInfo>();
		// The list never starts empty; the placeholder is what the count logic in getImageData
		// expects to find at the end.
		addDefault();
	}
	
	private void addDefault()
	{
		UploadImageInfo info = new UploadImageInfo();
		info.setPickedImage(false);
		imageList.add(info);
	}
	
	public static UploadImageManager getInstance()
	{
		if(manager==null)
		{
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
	 * 获取字节数组 无除默认图外未选择任何图片的情形，返回null
	 * 
	 * @return null 表示无图片
	 */
	public byte[][] getImageData() {

		int imageCnt = imageList.size();
		if (imageCnt <= 0) {
			return null;
		}

		// If the last entry is a picked image there is no trailing placeholder, so every entry
		// counts; otherwise the last entry is dropped. For example, [A, B, placeholder] gives 2,
		// and a list holding only the placeholder gives 0, which returns null.
		int realCnt = imageList.get(imageList.size() - 1).isPickedImage() ? imageList
				.size() : imageList.size() - 1;
		if (realCnt > 0) {
			imageData = new byte[realCnt][];
			suffixArray = new String[realCnt];
			for (int i = 0; i < realCnt; i++) {
				UploadImageInfo info = imageList.get(i);
				imageData[i] = info.getData();
				suffixArray[i] = info.getSuffix();
			}
			return imageData;
		}
		return null;
	}
	
	/**
	 * 获取后缀名字串数据， 无除默认图外未选择任何图片的情形，返回 null
	 * 
	 * @return null 表示无图片
	 */
	public String[] getSuffixArray() {

		int imageCnt = imageList.size();
		if (imageCnt <= 0) {
			return null;
		}

		int realCnt = imageList.get(imageList.size() - 1).isPickedImage() ? imageList
				.size() : imageList.size() - 1;
		if (realCnt > 0) {
			suffixArray = new String[realCnt];
			for (int i = 0; i < realCnt; i++) {
				UploadImageInfo info = imageList.get(i);
				suffixArray[i] = info.getSuffix();
			}
			return suffixArray;
		}
		return null;
	}
	
	public void clearData()
	{
		AppLogger.i("dcc", "clearData");
		content ="";
		for (int i = 0; i < imageList.size(); i++) 
		{
			UploadImageInfo info = imageList.get(i);
			Bitmap bitmap = info.getThumbnailBitmap();
			// Only picked entries have their bitmaps recycled; a placeholder's thumbnail is left
			// alone.
			if(info.isPickedImage())
			{
				
				if(bitmap!=null&&!bitmap.isRecycled())
				{
					AppLogger.i("dcc", "bitmap to be recycle when cleardata func");
					bitmap.recycle();
				}
			}
		}
		imageList.clear();
		addDefault();
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	 public boolean isHaveDefault()
	 {
		 boolean isHave = false;	
		 // True if any entry, at any position, is unpicked.
		 for (int i = 0; i < imageList.size(); i++) 
		 {
			 UploadImageInfo info = imageList.get(i);
			 if(!info.isPickedImage())
			 {
				 isHave = true;
			 }
		}
		
		 return isHave;
	 }
	 
	 public boolean isExistImage(String uriStr)
	 {
		 // A null or empty URI never matches, even against entries whose URI string is also empty.
		 if(uriStr == null || "".equals(uriStr)){
			 return false;
		 }
		 boolean isExist = false;
		 for (int i = 0; i < imageList.size(); i++) {
			UploadImageInfo info = imageList.get(i);
			if(uriStr.equals(info.getUriString())){
				isExist = true;
				break;
			}
		}
		 return isExist;
	 }
	 
	 public int getPickedImageCount()
	 {
		 int cnt = 0;
		 for (int i = 0; i < imageList.size(); i++) {
				UploadImageInfo info = imageList.get(i);
				if(info.isPickedImage())
				{
					cnt++;
				}
			}
		 return cnt;
	 }
	 
	 public void addDefaultImage()
	 {
		 // Adds another placeholder at the end, the same way the constructor does.
		 UploadImageInfo info = new UploadImageInfo();
		 info.setPickedImage(false);
		 imageList.add(info);
	 }
}
