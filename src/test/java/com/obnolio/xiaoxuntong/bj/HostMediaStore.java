/*
 * Provides a media content provider for Robolectric tests. query builds internal audio rows from
 * TONES, with ids counting from 1, and returns an empty cursor for any other path. call hands back
 * the file URI of the path it is given. The write methods change nothing.
 */
package com.obnolio.xiaoxuntong.bj;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * 宿主的媒体库 (Robolectric 没有): 内置存储里有两个通知音; 旧 targetSdk 的应用把 file:// 的拍照输出交给相机时,
 * 系统先请媒体库登记该文件, 这里把文件照原样交回。
 */
public class HostMediaStore extends ContentProvider {
	/**
	 * Left mutable and non-final so a test can swap in an empty array and restore it afterwards;
	 * TONES[i] gets id i + 1, so path /internal/audio/media/2 is the second tone.
	 */
	static String[] TONES = { "叮咚", "鸟鸣" };

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// A null projection falls back to the id and title columns, so there are always columns to
		// build rows from.
		if (projection == null) {
			projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE };
		}
		MatrixCursor c = new MatrixCursor(projection);
		// A path outside internal audio media yields an empty cursor with the requested columns
		// rather than null.
		if (!uri.getPath().startsWith("/internal/audio/media")) {
			return c;
		}
		// A last segment of "media" lists every tone, while a numeric segment keeps only the tone
		// with that id; an id outside 1..TONES.length yields no rows.
		String last = uri.getLastPathSegment();
		for (int i = 0; i < TONES.length; i++) {
			long id = i + 1;
			if (!"media".equals(last) && !last.equals(String.valueOf(id))) {
				continue;
			}
			Object[] row = new Object[projection.length];
			for (int k = 0; k < projection.length; k++) {
				String col = projection[k];
				// Values are chosen by column name: _ID gets the long id, names starting with
				// title get the tone name, names starting with is_ get 1, and anything else is
				// null.
				row[k] = MediaStore.Audio.Media._ID.equals(col) ? (Object) id
						: col.startsWith("title") ? TONES[i] : col.startsWith("is_") ? (Object) 1 : null;
			}
			c.addRow(row);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports the same MIME type, whatever its path.
		return "audio/ogg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
