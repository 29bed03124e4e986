/*
 * Turns an image Uri returned by a picker into a readable file path. getPath handles file and
 * content schemes. Document Uris go through getDocumentPath, which maps external-storage, download
 * and media-provider ids to paths or to media queries. Other content Uris query the _data column
 * directly through getDataColumn. When no readable path comes back, copyToCache streams the
 * content into a new cache file, so the result is either the original file or a copy in the app's
 * cache.
 */
package com.obnolio.xiaoxuntong.bj.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 由图库/文件选择器返回的 Uri 得到图片文件的路径
 */
public class ImagePathUtils {
	private static final String TAG = "ImagePathUtils";

	/**
	 * 取 Uri 对应的文件路径：file:// 直接取路径；content:// 先查媒体库的 _data 列（含文档
	 * 提供者的图片、下载、外部存储文档），查不到时把内容复制到应用缓存目录的文件中再返回该文件。
	 * @return 无法得到文件时返回 null
	 */
	public static String getPath(Context context, Uri uri) {
		if (context == null || uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A Uri without a scheme is treated as a bare file path.
		if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
			return null;
		}

		String path = null;
		// DocumentsContract needs API 19, so devices below it always take the plain _data query.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			path = getDocumentPath(context, uri);
		} else {
			path = getDataColumn(context, uri, null, null);
		}
		// A path is returned only if the file can be read now; a null or unreadable path falls
		// back to copying the content.
		if (path != null && new File(path).canRead()) {
			return path;
		}
		return copyToCache(context, uri);
	}

	private static String getDocumentPath(Context context, Uri uri) {
		String authority = uri.getAuthority();
		String docId = DocumentsContract.getDocumentId(uri);
		if ("com.android.externalstorage.documents".equals(authority)) {
			// "primary:DCIM/a.jpg"
			String[] split = docId.split(":");
			// Only an id with a single ':' on the primary volume maps to a path, e.g.
			// "primary:DCIM/a.jpg" gives the external storage directory plus "/DCIM/a.jpg".
			// Anything else returns null, and getPath then copies the content.
			if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
				return android.os.Environment.getExternalStorageDirectory() + "/" + split[1];
			}
		} else if ("com.android.providers.downloads.documents".equals(authority)) {
			// A "raw:" id carries the path itself after the four-character prefix.
			if (docId.startsWith("raw:")) {
				return docId.substring(4);
			}
			try {
				// A numeric id is appended to the public downloads Uri and looked up there; a
				// non-numeric id returns null.
				Uri contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
				return getDataColumn(context, contentUri, null, null);
			} catch (NumberFormatException e) {
				return null;
			}
		} else if ("com.android.providers.media.documents".equals(authority)) {
			// "image:123"
			String[] split = docId.split(":");
			// For "image:123", the images table is queried with _id=123; any type other than video
			// or audio is looked up as an image.
			if (split.length == 2) {
				Uri contentUri;
				if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			// Only the _data column is requested and only the first row is read; any exception is
			// logged and gives null.
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			AppLogger.w(TAG, "query _data failed: " + e);
		} finally {
			// The cursor is closed in finally, so the early return inside the try still releases
			// it.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 把 Uri 的内容复制到缓存目录，文件扩展名按 MIME 类型给出（ImageTool 按扩展名判断格式）
	 */
	private static String copyToCache(Context context, Uri uri) {
		// getType may return null, which, like any type not listed, falls to the jpg default.
		String type = context.getContentResolver().getType(uri);
		String ext = "jpg";
		if ("image/png".equals(type)) {
			ext = "png";
		} else if ("image/webp".equals(type)) {
			ext = "webp";
		}
		// The external cache is tried first, and the internal cache is used when it is
		// unavailable.
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		File file = new File(dir, "picked_" + System.currentTimeMillis() + "." + ext);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream; the loop copies in 8 KB chunks.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			AppLogger.w(TAG, "copy " + uri + " failed: " + e);
			// A failed copy deletes the partial file, so no truncated image is left in the cache.
			file.delete();
			return null;
		} finally {
			// Errors while closing are ignored; the return value has already been decided by this
			// point.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
