/*
 * Names a JPEG file for a camera capture inside a MyCameraApp folder under the shared Pictures
 * directory, creating the folder when needed. Only a File object is returned; the file itself is
 * not created. The timestamp has one-second resolution, so two calls in the same second yield the
 * same path.
 */
package com.obnolio.xiaoxuntong.bj.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 拍照的输出文件：公共图片目录下 MyCameraApp/IMG_yyyyMMdd_HHmmss.jpg
	 * @return 目录无法创建时返回 null
	 */
	public static File getOutputMediaFile() {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MyCameraApp");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// If mkdirs fails, the method returns null, so callers must check the result.
			if (!mediaStorageDir.mkdirs()) {
				AppLogger.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");

		return mediaFile;
	}
}
