/*
 * Holds one image slot in the upload grid. The slot keeps the picked image's bytes, file suffix,
 * thumbnail and source URI. The URI lets a caller detect when the same image is picked twice.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import android.graphics.Bitmap;

/**
 * 待上传图片列表中的一项。未选图片（isPickedImage 为 false）的一项是“添加图片”按钮。
 */
public class UploadImageInfo {
	/**是否已选择图片*/
	private boolean isPickedImage = false;
	/**图片数据*/
	private byte[] data = null;
	/**图片后缀名*/
	private String suffix = null;
	/**缩略图*/
	private Bitmap thumbnailBitmap = null;
	/**图片来源uri，用于判断是否重复选择*/
	private String uriString = null;

	public boolean isPickedImage() {
		return isPickedImage;
	}

	public void setPickedImage(boolean isPickedImage) {
		this.isPickedImage = isPickedImage;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public Bitmap getThumbnailBitmap() {
		return thumbnailBitmap;
	}

	public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
		this.thumbnailBitmap = thumbnailBitmap;
	}

	public String getUriString() {
		return uriString;
	}

	public void setUriString(String uriString) {
		this.uriString = uriString;
	}
}
