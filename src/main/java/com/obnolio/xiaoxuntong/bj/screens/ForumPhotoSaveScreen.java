/*
 * Shows a picked or captured photo and, on Save, adds it to the image list of the topic being
 * published. onResume decodes the photo from engine.mPath or the "data" preferences "path" entry,
 * downsampled to the screen and rotated by its EXIF orientation, and binds Save to that bitmap.
 * onSave writes the bitmap as webp and reads the bytes back. It fills the UploadImageInfo slot at
 * the manager's current index with those bytes, a thumbnail and the source path, then appends an
 * empty slot while the list holds fewer than nine. Both buttons end on the publish-topic screen.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.ImageTool;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class ForumPhotoSaveScreen extends ScreenBase {

	private Button save_btn = null;
	private Button cancel_btn = null;
	private ImageView photo_iv = null;
	/**
	 * Source path of the shown photo, stored in the image entry as its URI string.
	 */
	private String photoPath = null;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.forum_photo_save, container, false);

		photo_iv = (ImageView) rootView.findViewById(R.id.photo_iv);
		save_btn = (Button) rootView.findViewById(R.id.save_btn);
		cancel_btn = (Button) rootView.findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves the shared upload list untouched.
				engine.setState(MS_STATE_FORUM_PUBLISH_TOPIC_NO_STACK, false);
			}
		});

		return rootView;
	}

	public void onResume() {
		super.onResume();

		Bitmap bitmap = null;
		// Cleared first so a path from an earlier resume is never stored with a new photo.
		photoPath = null;
		if (engine.mPath == null) {
			photoPath = rootView.getContext().getSharedPreferences("data", Context.MODE_PRIVATE).getString("path", null);
			AppLogger.i("dcc", "ForumPhotoSaveScreen onResume photoPath =" + photoPath);
			bitmap = getImageBitmap(photoPath);
		} else {
			AppLogger.i("dcc", "ForumPhotoSaveScreen onResume engine.mPath =" + engine.mPath);
			bitmap = getImageBitmap(engine.mPath);
			photoPath = engine.mPath;
		}
		
		AppLogger.i("dcc", "bitmap=" + bitmap);
		// The Save listener is rebound on every resume, so it always saves the bitmap decoded most
		// recently.
		final Bitmap saveBitmap = bitmap;
		AppLogger.i("dcc", "saveBitmap=" + saveBitmap);

		save_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSave(saveBitmap);
			}
		});

		photo_iv.setImageBitmap(bitmap);
	}

	/**
	 * 拍照图片取得
	 * 
	 * @param path
	 * @return
	 */
	public Bitmap getImageBitmap(String path) {

		Bitmap photoBitmap = null;
		Bitmap photoNewBitmap = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inJustDecodeBounds = true;
			// The bounds-only pass fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFile(path, options);

			int sampleSize = 1;
			int standardWidth = getResources().getDisplayMetrics().widthPixels;
			int standardHeight = getResources().getDisplayMetrics().heightPixels;

			standardWidth = Math.min(standardWidth, standardHeight);
			standardWidth = Math.min(standardWidth, 720);
			AppLogger.i("dcc", "standardWidth=" + standardWidth);

			if (options.outWidth > standardWidth || options.outHeight > standardWidth) {
				// Example: a 3000x4000 photo with a 720 target gives max(4, 5) = 5.
				sampleSize = (int) Math.max(options.outWidth / standardWidth, options.outHeight / standardWidth);
			}

			AppLogger.i("dcc", "GET_CAMERA_PICTURE: sampleSize = " + sampleSize);
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = sampleSize;

			Matrix matrix = getMatrix(path);

			photoBitmap = BitmapFactory.decodeFile(path, options);

			AppLogger.i("dcc", "getImageBitmap1: photoBitmap = " + photoBitmap);

			// A null decode makes getWidth throw; the catch then leaves photoNewBitmap null and
			// the method returns null.
			photoNewBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, false);

			AppLogger.i("dcc", "getImageBitmap2: photoNewBitmap = " + photoNewBitmap);

			// Frees the unrotated decode once a separate rotated copy exists, keeping only the
			// returned bitmap.
			if (photoBitmap != null && !photoBitmap.isRecycled() && !photoBitmap.equals(photoNewBitmap)) {
				photoBitmap.recycle();
				photoBitmap = null;
				AppLogger.i("dcc", "getImageBitmap1: photoBitmap is to be recycle");
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return photoNewBitmap;
	}

	/**
	 * get image rotate matrix
	 * 
	 * @param filePath
	 * @return
	 */
	public Matrix getMatrix(String filePath) {
		Matrix matrix = new Matrix();
		try {
			ExifInterface exif = new ExifInterface(filePath);
			// -1 is returned when the tag is absent; only the three rotation values change the
			// matrix.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != ExifInterface.ORIENTATION_NORMAL) {
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					matrix.postRotate(90);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					matrix.postRotate(180);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					matrix.postRotate(270);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return matrix;
	}

	public void onSave(Bitmap photoBitmap) {

		ByteArrayOutputStream baos = null;
		boolean needClose = false;

		try {
			UploadImageManager manager = UploadImageManager.getInstance();

			// When decoding failed, the list is left unchanged but the screen still returns to
			// publishing.
			if (photoBitmap != null) {
				String time = Util.DateToString(new Date(), "yyyyMMddHHmmssSSS");
				String suffix = "webp";
				String fileName = "pic_" + time + "." + suffix;
				String picture = Util.buildUploadAdresses(fileName);
				ImageTool.save(photoBitmap, picture, 90);

				File f = new File(picture);
				FileInputStream in = new FileInputStream(f);
				// The file just written is read back whole to become the entry's upload data.
				byte[] bitmapByte = new byte[in.available()];
				in.read(bitmapByte);
				in.close();

				int thumbnailDimen = getResources().getDimensionPixelSize(R.dimen.forum_image_thumb_dimen);
				// Center-cropped square preview of the saved bitmap.
				Bitmap sBitmap = ThumbnailUtils.extractThumbnail(photoBitmap, thumbnailDimen, thumbnailDimen);

				// The slot at the current index must already exist; it is filled in place.
				UploadImageInfo imageInfo = (UploadImageInfo) manager.getImageList().get(manager.getIndex());
				imageInfo.setData(bitmapByte);
				imageInfo.setSuffix(suffix);
				imageInfo.setThumbnailBitmap(sBitmap);
				imageInfo.setPickedImage(true);
				imageInfo.setUriString(photoPath);

				// Each save appends one empty slot for the next pick: filling a slot in a list of
				// 3 makes it 4, and once the list reaches 9 no slot is added.
				if (manager.getImageList().size() < 9) {
					manager.getImageList().add(new UploadImageInfo());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (needClose) {
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Navigation happens even if saving threw.
		engine.setState(MS_STATE_FORUM_PUBLISH_TOPIC_NO_STACK, false);
	}

	@Override
	public void refresh(boolean init) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void handleMessage(Bundle data) {
	}

}
