/*
 * Lets the user pan and pinch-zoom a photo under a square clip frame, crop it, and send it to the
 * server as the forum homepage background. onResume decodes the photo from engine.mPath, or from
 * the "path" entry in the "data" preferences, downsampled and rotated to match its EXIF
 * orientation. onWindowFocusChange seeds the shared matrix from the ImageView's current placement,
 * and onTouch then edits that matrix. onSave reads the matrix to map the clip square back onto
 * bitmap pixels, writes the crop as webp, and passes the bytes to changeBG. The server's reply
 * reaches handleMessage, which on success records the file as the user's background and returns to
 * the personal page.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ForumChangeHomepageBGImageProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.forum.PersonalParamManager;
import com.obnolio.xiaoxuntong.bj.forum.SpeakerInfo;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.ImageTool;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.PortraitClipView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class ForumPersonalBgClipScreen extends ScreenBase implements View.OnTouchListener, View.OnClickListener, SQL_DEF {

	private final static String TAG = "ForumPhotoClipScreen";
	/**
	 * Current image transform. onTouch rewrites it, each event pushes it to the ImageView, and
	 * onSave reads its scale and translation.
	 */
	Matrix matrix = new Matrix();
	/**
	 * Path of the last webp written by onSave. handleMessage stores it as the background only
	 * after the server accepts the upload.
	 */
	protected String savePath;

	PortraitClipView clipview;
	ImageView srcPic;
	Button save;
	Button cancel;
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.forum_bg_clip, container, false);
		srcPic = (ImageView) rootView.findViewById(R.id.src_pic);
		save = (Button) rootView.findViewById(R.id.modify_avatar_save);
		save.setOnClickListener(this);
		cancel = (Button) rootView.findViewById(R.id.modify_avatar_cancel);
		cancel.setOnClickListener(this);
		return rootView;
	}

	public void onResume() {
		super.onResume();
		Bitmap bitmap = null;
		if (engine.mPath == null) {
			// Used when the engine holds no path. getImageBitmap returns null if decoding throws,
			// and the view then shows no image.
			final String photoPath = rootView.getContext().getSharedPreferences("data", Context.MODE_PRIVATE).getString("path", null);
			bitmap = getImageBitmap(photoPath);
		} else {
			bitmap = getImageBitmap(engine.mPath);
		}
		srcPic.setImageBitmap(bitmap);
		srcPic.setOnTouchListener(this);
	}

	@Override
	public void onWindowFocusChange() {
		Matrix m = srcPic.getImageMatrix();
		// Copying the matrix the view currently draws with lets the gestures start from where the
		// image already sits rather than from the identity transform.
		srcPic.setScaleType(ImageView.ScaleType.MATRIX);
		matrix.set(m);
	}

	Matrix savedMatrix = new Matrix();
	/**
	 * Chooses how ACTION_MOVE is read: NONE ignores it, DRAG translates and ZOOM scales.
	 */
	int mode = NONE;
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger lands; the zoom factor is the current spacing divided
	 * by this.
	 */
	float oldDist = 1f;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		ImageView view = (ImageView) v;
		// Masking removes the pointer-index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match whichever finger caused them.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// Each move rebuilds the matrix from this snapshot plus the total offset since
			// touch-down, so small errors do not build up from event to event.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			AppLogger.d(TAG, "mode=DRAG");
			mode = DRAG;
			break;

		case MotionEvent.ACTION_POINTER_UP:
		// Lifting any finger ends the gesture, and the remaining finger does nothing until a fresh
		// ACTION_DOWN.
		case MotionEvent.ACTION_UP:
			mode = NONE;
			AppLogger.d(TAG, "mode=NONE");
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			AppLogger.d(TAG, "oldDist=" + oldDist);
			// A spacing of 10 px or less starts no zoom, which keeps the divisor of the scale well
			// above zero.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				AppLogger.d(TAG, "mode=ZOOM");
			}
			break;

		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				AppLogger.d(TAG, "newDist=" + newDist);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Example: fingers 100 px apart at pointer-down and 150 px apart now give a
					// scale of 1.5, applied about the midpoint captured at pointer-down.
					float scale = (newDist / oldDist);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture's events.
		view.setImageMatrix(matrix);
		return true;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.modify_avatar_save) {

			onSave();
		} else if (v.getId() == R.id.modify_avatar_cancel) {

			// Cancel leaves without saving or sending anything.
			engine.setState(MS_STATE_FORUM_PERSONAL_PAGE, false);
		}

	}

	/**
	 * 拍照图片取得
	 * 
	 * @param path
	 * @return
	 */
	public Bitmap getImageBitmap(String path) {

		Bitmap photoBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();

			// The bounds-only pass fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			photoBitmap = BitmapFactory.decodeFile(path, options);

			int sampleSize = 1;
			int standardWidth = getResources().getDisplayMetrics().widthPixels;
			int standardHeight = getResources().getDisplayMetrics().heightPixels;

			standardWidth = Math.min(standardWidth, standardHeight);
			// The target size is the screen's shorter side, capped at 720 px.
			standardWidth = Math.min(standardWidth, 720);

			if (options.outWidth > standardWidth || options.outHeight > standardWidth) {
				// Integer division; for a 3000x4000 photo and a 720 target, max(3000/720,
				// 4000/720) = max(4, 5) = 5.
				sampleSize = (int) Math.max(options.outWidth / standardWidth, options.outHeight / standardWidth);
			}

			AppLogger.e("dcc", "GET_CAMERA_PICTURE: sampleSize = " + sampleSize);
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = sampleSize;

			// The rotation is read from EXIF so the rotated copy made after decoding displays
			// upright.
			Matrix matrix = getMatrix(path);

			photoBitmap = BitmapFactory.decodeFile(path, options);

			// If the full decode returned null, getWidth throws, the catch runs and the method
			// returns null.
			photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, false);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return photoBitmap;
	}

	/**
	 * get image rotate matrix
	 * 
	 * @param filePath
	 * @return
	 */
	public Matrix getMatrix(String filePath) {
		// An identity matrix is returned when the tag is absent, is a flip or undefined value, or
		// the file cannot be read.
		Matrix matrix = new Matrix();
		try {
			ExifInterface exif = new ExifInterface(filePath);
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

	public void onSave() {

		BitmapDrawable bd = (BitmapDrawable) srcPic.getDrawable();
		// With nothing shown there is nothing to crop.
		if (bd == null || bd.getBitmap() == null) {
			return;
		}
		AppLogger.d("dcc", "getWidth()" + bd.getBitmap().getWidth() + ", getHeight=" + bd.getBitmap().getHeight());

		float[] values = new float[9];
		matrix.getValues(values);
		// Indices 2 and 5 are the x and y translation: the on-screen position of the bitmap's
		// top-left corner.
		float mtrans_x = values[2];
		float mtrans_y = values[5];

		float mscale_x, mscale_y;
		// Gestures only translate and scale, so these entries hold the whole zoom.
		mscale_x = values[Matrix.MSCALE_X];
		mscale_y = values[Matrix.MSCALE_Y];
		int scaleWidth = (int) (bd.getBitmap().getWidth() * mscale_x);
		int scaleHeight = (int) (bd.getBitmap().getHeight() * mscale_y);

		AppLogger.d("dcc", "mtrans_x" + mtrans_x + ", mtrans_y=" + mtrans_y);
		AppLogger.d("dcc", "mscale_x" + mscale_x + ", mscale_y=" + mscale_y);
		AppLogger.d("dcc", "scaleWidth" + scaleWidth + ", scaleHeight=" + scaleHeight);

		ByteArrayOutputStream baos = null;
		boolean needClose = false;

		try {
			UploadImageManager.getInstance();

			// 获取裁剪框的宽高
			clipview = (PortraitClipView) rootView.findViewById(R.id.clip);

			int clipViewWidth = clipview.getWidth();
			int clipViewHeight = clipview.getHeight();
			AppLogger.d("dcc", "clipViewWidth=" + clipViewWidth + ", clipViewHeight=" + clipViewHeight);

			// 裁剪框偏移
			int heightOffset = (clipViewHeight - clipViewWidth) / 2;

			// 裁剪区域
			int clipDimen = (int) (clipViewWidth * 1.f / mscale_x);
			// Example: mtrans_x = -150 at scale 1.5 gives clipPosX 100. Likewise mtrans_y = 90
			// with offset 240 gives |(90 - 240) / 1.5| = 100.
			int clipPosX = (int) Math.abs(mtrans_x / mscale_x);
			int clipPosY = (int) Math.abs((mtrans_y - heightOffset) / mscale_y);

			AppLogger.d("dcc", "clipDimen" + clipDimen + ", heightOffset=" + heightOffset);
			AppLogger.d("dcc", "clipPosX" + clipPosX + ", clipPosY=" + clipPosY);

			// Image edges measured relative to the clip square's top-left corner.
			int left = (int) (mtrans_x);
			int top = (int) (mtrans_y - heightOffset);
			int right = left + scaleWidth;
			int bottom = top + scaleHeight;
			AppLogger.d("dcc", "left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
			AppLogger.d("dcc", ", clipViewWidth =" + clipViewWidth);

			Bitmap fianBitmap = null;
			// 裁剪位置移动之后
			if ((left > 0 || top > 0 || right < clipViewWidth || bottom < clipViewWidth)) {
				AppLogger.i("dcc", "crop is not right");
				fianBitmap = bd.getBitmap();
			} else {
				// The matrix scales the cropped region back to screen size, so a 480 px region at
				// scale 1.5 yields about 720 px.
				fianBitmap = Bitmap.createBitmap(bd.getBitmap(), clipPosX, clipPosY, clipDimen, clipDimen, matrix, false);
			}

			if (fianBitmap != null) {
				// A millisecond timestamp gives each saved file a distinct name.
				String time = Util.DateToString(new Date(), "yyyyMMddHHmmssSSS");
				String suffix = "webp";
				String fileName = "pic_" + time + "." + suffix;
				String picture = Util.buildUploadAdresses(fileName);
				ImageTool.save(fianBitmap, picture, 90);

				savePath = picture;
				File f = new File(picture);
				FileInputStream in = new FileInputStream(f);
				// The file just written is read back whole and used as the upload payload.
				byte[] bitmapByte = new byte[in.available()];
				in.read(bitmapByte);
				in.close();
				
				// The server's answer arrives later through handleMessage.
				changeBG(suffix, bitmapByte);

				// the bitmap still shown in srcPic must not be recycled
				if (!fianBitmap.isRecycled() && fianBitmap != bd.getBitmap()) {
					fianBitmap.recycle();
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
	}

	/**
	 * 更换论坛背景图片
	 * 
	 * @param imageSuffix
	 * @param bitmapByte
	 */
	protected void changeBG(String imageSuffix, byte[] bitmapByte) {
		ForumChangeHomepageBGImageProtocol protocol = new ForumChangeHomepageBGImageProtocol();
		protocol.command = CMD.FORUM_REQ_CHANGE_HOMEPAGE_BG_IMAGE;
		protocol.imageSuffix = imageSuffix;
		protocol.image = bitmapByte;
		// If clientPack returns null, nothing is sent.
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}

	/**
	 * Calculates an inSampleSize for decoding: the smallest power of 2 not below the initial size
	 * when it is at most 8, otherwise the initial size rounded up to a multiple of 8.
	 * 
	 * @param options
	 *            An options object with out* params already populated (run through a decode* method with inJustDecodeBounds==true
	 * @param minSideLength
	 *            the minimum side length, or -1
	 * @param maxNumOfPixels
	 *            the maximum number of pixels, or -1
	 * @return The value to be used for inSampleSize
	 */
	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		// Examples: an initial size of 3 rounds up to 4, 5 rounds up to 8, and 13 rounds up to 16.
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
			return roundedSize;
		}
		return (initialSize + 7) / 8 * 8;
	}

	/**
	 * -1 leaves a limit unset. lowerBound is the smallest factor that keeps the pixel count under
	 * maxNumOfPixels: a 4000x3000 image with a limit of 1,000,000 gives ceil(sqrt(12)) = 4.
	 * upperBound is the largest factor that keeps both sides at least minSideLength: 500 gives
	 * min(8, 6) = 6, and 6 is returned while it is not below lowerBound.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));

		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		int ret = lowerBound;

		if ((upperBound < lowerBound)) {
			// return the larger one when there is no overlapping zone.
			ret = lowerBound;
		} else {
			if (maxNumOfPixels == -1 && minSideLength == -1) {
				ret = 1;
			} else if (minSideLength != -1) {
				ret = upperBound;
			}
		}

		return ret;
	}

	private float spacing(MotionEvent event) {
		// Uses pointers 0 and 1. It is only called on a second-finger down, or during ZOOM, when
		// at least two pointers exist.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		// The midpoint of the first two pointers is the pivot for zooming.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * 处理收到消息
	 * 
	 */
	@Override
	public void handleMessage(Bundle data) {
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		// Only background-change replies are handled; other packets are ignored.
		if (pack instanceof ForumChangeHomepageBGImageProtocol) {
			ForumChangeHomepageBGImageProtocol protocol = (ForumChangeHomepageBGImageProtocol) pack;
			AppLogger.i("dcc", "ForumPersonalBgClipScreen handleMessage protocol.errorCode=" + (int) protocol.errorCode + ", protocol.errorInfo=" + protocol.errorInfo);
			// On a non-zero errorCode the failure is only logged and the screen stays open for
			// another try.
			if (protocol.errorCode == 0) {
				Toast.makeText(engine.getCurActivity(), "更换成功", Toast.LENGTH_SHORT).show();
				// Records the uploaded file as the current user's background and persists it
				// before returning to the personal page.
				SpeakerInfo speakerInfo = new SpeakerInfo(PersonalParamManager.getInstance().getUserId());
				speakerInfo.setBackgroundPath(savePath);
				speakerInfo.setIsChangeBg(1);
				speakerInfo.saveChangeBgData();
				engine.setState(MS_STATE_FORUM_PERSONAL_PAGE, false);
			}
		}
	}

	@Override
	public void refresh(boolean init) {
	}

	@Override
	public void onBack() {
		// Back behaves like Cancel.
		engine.setState(MS_STATE_FORUM_PERSONAL_PAGE, false);
	}

}
