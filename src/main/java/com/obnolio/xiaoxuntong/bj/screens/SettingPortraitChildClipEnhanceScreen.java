/*
 * Shows a chosen photo behind a square crop frame, lets the user drag and pinch-zoom it, crops the
 * covered square and uploads it as the child's avatar. onResume decodes the photo and sets the
 * scale and offset fields that the one-shot layout callback then uses to build the starting
 * matrix, so the bitmap must be loaded before initImageMatrix runs. Touch handling changes the
 * shared matrix, and on release posted runnables zoom or slide it back inside the frame. onSave
 * crops from that matrix, writes a webp file, sends its bytes, and refresh handles the server
 * reply.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserInfoUpdateNewProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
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

public class SettingPortraitChildClipEnhanceScreen extends ScreenBase implements View.OnTouchListener, View.OnClickListener, SQL_DEF{

	/**
	 * TAG
	 */
	private static final String TAG = "SettingPortraitChildClipEnhanceScreen";

	/**
	 * 显示需要被裁剪的图片
	 */
	ImageView srcPic;
	
	/**
	 * 取消修改头像
	 */
	Button cancel;
	
	/**
	 * 保存头像
	 */
	Button save;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void handleMessage(Bundle msg) {
		
	}

	
	/**
	 * 当前截图view实例
	 */
	View v;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v =  (View) inflater.inflate(R.layout.setting_portrait_clip,
				container, false);
		srcPic = (ImageView) v.findViewById(R.id.src_pic);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		// Side of the square crop frame, in pixels, taken as the shorter screen side.
		clipWidth = Math.min(screenWidth, screenHeight);
		save = (Button) v.findViewById(R.id.modify_avatar_save);
		save.setOnClickListener(this);
		cancel = (Button) v.findViewById(R.id.modify_avatar_cancel);
		cancel.setOnClickListener(this);
		isPause = false ;
		ViewTreeObserver treeObserver = srcPic.getViewTreeObserver() ;
		// Runs only once the views have real sizes, because initImageMatrix reads the crop view's
		// width and height.
		treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so later layout passes do not stack rateToClip onto the matrix
				// again.
				srcPic.getViewTreeObserver().removeGlobalOnLayoutListener(this) ;
				initImageMatrix() ;
			}
		}) ;
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only the first resume loads the photo; after a pause it is kept, so the user's pan and
		// zoom and the sizing fields stay as they are.
		if(!isPause){
			Bitmap bitmap ;
			// The engine's path wins; otherwise the path saved under "path" in the "data"
			// preferences is used.
			if(engine.mPath == null){
				String photoPath = v.getContext().getSharedPreferences("data", Context.MODE_PRIVATE).getString("path", null) ;
				bitmap = getImageBitmap(photoPath) ;
			}else{
				bitmap = getImageBitmap(engine.mPath)	;
			}	
			ImageView view = (ImageView) srcPic;

			view.setImageBitmap(bitmap);

			view.setOnTouchListener(this);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause() ;
		isPause = true ;
	}

	/**
	 * The live image matrix: gestures, animations, initImageMatrix and onSave all read or change
	 * this one object.
	 */
	Matrix matrix = new Matrix();
	/**
	 * Copy of matrix taken when a gesture starts; each move rebuilds from it so deltas do not pile
	 * up.
	 */
	Matrix savedMatrix = new Matrix();

	/**
	 * Current gesture: NONE, DRAG or ZOOM.
	 */
	int mode = NONE;

	/**
	 * 拖动
	 */
	static final int DRAG = 1;
	/**
	 * 放大
	 */
	static final int ZOOM = 2;
	/**
	 * 无动作
	 */
	static final int NONE = 0;

	/**
	 * Touch point where the drag started.
	 */
	PointF start = new PointF();
	/**
	 * Midpoint between two fingers, used as the zoom pivot.
	 */
	PointF mid = new PointF();
	/**
	 * Finger distance when the zoom started; later distances are divided by it to get the scale.
	 */
	float oldDist = 1f;
	
	/**
	 * 图片原点位置X
	 */
	private int initPosX = 0 ;
	
	/**
	 * 图片原点位置Y
	 */
	private int initPosY = 0 ;
	
	/**
	 * 图片缩放到裁剪框后的初始宽度
	 */
	private int initBitmapWidth = 0 ;
	
	/**
	 * 图片缩放到裁剪框后的初始高度
	 */
	private int initBitmapHeight = 0 ;
	
	/**
	 * 整理之后的宽度
	 */
	private float matrixBitmapWidthF = 0 ;
	
	/**
	 * 整理之后的高度
	 */
	private float matrixBitmapHeightF = 0 ;
	
	/**
	 * X轴平移量
	 */
	private float translatedX = 0 ;
	
	private float translatedY = 0 ;
	
	/**
	 * Last x scale read from matrix after a touch event; ACTION_UP compares it with rateToClip.
	 */
	private float scaledX = 0 ;
	
	private float scaledY = 0 ;
	
	/**
	 * Vertical gap between the top of the crop view and the top of its centred square.
	 */
	private float heightOffset = 0 ;
	
	private int clipWidth = 0 ;
	
	private final int MESSAGE_ACTION_UP = 1 ;
	
	private int screenWidth = 0 ;
	
	private int screenHeight = 0 ;
	
	/**
	 * 解码图片时的尺寸上限
	 */
	private final int IMAGE_QUALITY_DIMEN = 1024 ;
	
	/**
	 * Scale that makes the decoded bitmap's shorter side equal the crop frame; set by
	 * getImageBitmap and used as the smallest allowed zoom.
	 */
	private float rateToClip = 1 ;
	
	/**
	 * Set in onPause so onResume does not reload the photo.
	 */
	private boolean isPause = false ;
	
	/**
	 * Top of the image after initImageMatrix, a vertical bound for the snap-back.
	 */
	private float topF = 0 ;
	
	private float bottomF = 0 ;
	
	/**
	 * Half of how much the starting image height exceeds clipWidth; it moves the vertical bounds
	 * from the image edges to the square edges.
	 */
	private float adjustHeightOffset = 0 ;
	
	int statusBarHeight = 0 ;
	
	int titleBarHeight = 0 ;
	
	PortraitClipView clipview;

	/**
	 * File path of the saved avatar, written in onSave and stored in the user record after a
	 * successful upload.
	 */
	private String pictureLocalPath;

	/**
	 * Drag moves the image and a pinch scales it about the finger midpoint; on release a runnable
	 * posted to srcPic either zooms back up to rateToClip or slides the image back within bounds.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Snapshot and anchor point for the drag that starts here.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			AppLogger.d(TAG, "mode=DRAG");
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			AppLogger.d(TAG, "oldDist=" + oldDist);
			// 在两指时，如果两指之间的距离大于10，进入缩放模式
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				AppLogger.d(TAG, "mode=ZOOM");
			}
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE ;
			// Zoomed out below the fill scale: animate back up, for example from 1.0 to 1.40625,
			// and skip the translate reset.
			if(scaledX < rateToClip){
				AnimationZoomInRunnable runnable = new AnimationZoomInRunnable(scaledX, rateToClip) ;
				srcPic.post(runnable) ;
				return true ;
			}	
			AppLogger.i("dcc", "action up translate runnable start !") ;
			// Otherwise slide the image back, 15 pixels per step, until the frame is covered.
			final AnimationTranslateResetRunnable translateRunnable = new AnimationTranslateResetRunnable() ;
			srcPic.post(translateRunnable) ;
			return true ;
		// Lifting one finger ends the zoom; a drag needs a new ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			AppLogger.d(TAG, "mode=NONE");
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Matrix equals the start snapshot plus the total finger offset since ACTION_DOWN.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x,
						event.getY() - start.y);
			} else if (mode == ZOOM) {
				// 缩放后计算两指间距
				float newDist = spacing(event);
				AppLogger.d(TAG, "newDist=" + newDist);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Ratio to the starting distance, for example 300 / 200 gives 1.5 times the
					// snapshot's scale.
					float scale = newDist / oldDist;
					AppLogger.i("dcc", "scale=" + scale) ;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		default:
			break;
		}
		// 显示变化后的图片
		view.setImageMatrix(matrix);
		// Not reached on ACTION_UP, which returns early, so these fields keep the values from the
		// last move.
		float[] f = new float[9];
		matrix.getValues(f);
		translatedX = f[Matrix.MTRANS_X];
		translatedY = f[Matrix.MTRANS_Y];
		scaledX = f[Matrix.MSCALE_X];
		scaledY = f[Matrix.MSCALE_Y];
		// Turns the matrix scale into on-screen size relative to the starting fitted size; at
		// scale rateToClip it equals initBitmapWidth.
		matrixBitmapWidthF = initBitmapWidth * 1f * scaledX / rateToClip ;
		matrixBitmapHeightF = initBitmapHeight * 1f * scaledY / rateToClip ;
		AppLogger.i("dcc", "mtrans_x=" + translatedX + ", mtrans_y=" + translatedY + ", mscale_x="
				+ scaledX + ", mscale_y=" + scaledY) ;
		AppLogger.i("dcc", ", matrixBitmapWidthF=" + matrixBitmapWidthF 
				+ ", matrixBitmapHeightF=" + matrixBitmapHeightF) ;
		return true;
	}

	/**
	 * 多点触摸时两指间距
	 */
	private float spacing(MotionEvent event) {
		// Straight-line distance between the first two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		// Midpoint of the first two pointers, written into the given PointF.
		point.set(x / 2, y / 2);
	}

	@Override
	public void onClick(View v) {
		// Save crops and uploads; cancel goes back to the child info screen without any change.
		if(v.getId() == R.id.modify_avatar_save){
			onSave();
		}else if(v.getId() == R.id.modify_avatar_cancel){
			engine.backToLastState(MS_STATE_CHILD_INFO);
		}
	}

	/***************************************裁剪MOD************************************/
	
	
	public Bitmap getImageBitmap(String path) {
		// On any exception the method returns what photoBitmap holds at that point, and the sizing
		// fields keep their earlier values.
		Bitmap photoBitmap = null ;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// First pass reads only the size into opts.outWidth and outHeight; no pixels are
			// decoded.
			opts.inJustDecodeBounds = true;
			photoBitmap =  BitmapFactory.decodeFile(path, opts);
			AppLogger.i("dcc", "*photoBitmap=" + photoBitmap) ;

			
			// 计算图片缩放比例
			int sampleSize = 1 ;
			
			int standardWidth = this.getResources().getDisplayMetrics().widthPixels ;
			int standardHeight = this.getResources().getDisplayMetrics().heightPixels ;
			
			int clip = Math.abs((standardHeight - standardWidth) / 2) ;
			AppLogger.i("dcc", "*standardWidth=" + standardWidth) ;
			AppLogger.i("dcc", "*standardHeight=" + standardHeight) ;
			
			// Crop frame side: the shorter screen side.
			standardWidth = Math.min(standardWidth, standardHeight) ;
			AppLogger.i("dcc", "standardWidth=" + standardWidth) ;
			AppLogger.i("dcc", "*options.outWidth=" + opts.outWidth) ;
			AppLogger.i("dcc", "*options.outHeight=" + opts.outHeight) ;
			// Keeps the decoded size near 1024; for example 3000 x 4000 gives max(2, 3) = 3.
			if(opts.outWidth > IMAGE_QUALITY_DIMEN || opts.outHeight > IMAGE_QUALITY_DIMEN){
				sampleSize = Math.max((opts.outWidth / IMAGE_QUALITY_DIMEN), (opts.outHeight / IMAGE_QUALITY_DIMEN)) ;
			}

			AppLogger.i("dcc", "GET_CAMERA_PICTURE: sampleSize = " + sampleSize);
			
			// Second pass decodes the pixels with the sample size found above.
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inSampleSize = sampleSize;
			
			// 获取相片旋转角度
			Matrix matrix = getMatrix(path) ;

			// 重新加载图片，得到相片图片对象
			
			photoBitmap = BitmapFactory.decodeFile(path, opts);
			AppLogger.i("dcc", "**photoBitmap=" + photoBitmap) ;
			// 调整图片方向
			photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(),
					photoBitmap.getHeight(), matrix, false);
			AppLogger.i("dcc", "***photoBitmap=" + photoBitmap) ;
			AppLogger.i("dcc", "photoBitmap.getWidth()=" + photoBitmap.getWidth() + ", photoBitmap.getHeight()=" + photoBitmap.getHeight()) ;

			
			
			// Size after rotation, so a photo turned 90 degrees swaps width and height before
			// scaling.
			int optionWidth = photoBitmap.getWidth() ;
			int optionHeight = photoBitmap.getHeight() ;
			
			int optionMin = Math.min(optionWidth, optionHeight) ;
			
			// Example: frame 1080 and a 768 x 1024 bitmap give rateToClip 1080 / 768 = 1.40625 and
			// a fitted size of 1080 x 1440.
			rateToClip = standardWidth * 1f / optionMin ;
			AppLogger.i("dcc", "rateToClip = " + rateToClip) ;
			int outWidth = (int) (optionWidth * rateToClip) ;
			int outHeight = (int) (optionHeight * rateToClip) ;
			AppLogger.i("dcc", "outWidth = " + outWidth + ", outHeight=" + outHeight) ;
			initBitmapWidth = outWidth ;
			initBitmapHeight = outHeight ;
			AppLogger.i("dcc", "initBitmapWidth = " + initBitmapWidth + ", initBitmapHeight=" + initBitmapHeight) ;
			// Horizontal offset that centres the fitted image on the frame, 0 in the example.
			initPosX = ((standardWidth - outWidth) / 2) ;
			// How far a taller image sticks out above the frame when centred: (1440 - 1080) / 2 =
			// 180.
			initPosY = ((outHeight - standardWidth) / 2) ;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return photoBitmap;
	}
	/**
	 * @param path
	 *            相片路径
	 * @return 图片朝向座标系
	 */
	public Matrix getMatrix(String path) {
		// Returns a rotation-only matrix from the EXIF orientation, or the identity if the file
		// cannot be read.
		int degree = 0;
		Matrix matrix = new Matrix();
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);
			// -1 when the tag is missing; that case and mirrored orientations leave degree at 0,
			// so nothing visible is rotated.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != ExifInterface.ORIENTATION_NORMAL) {
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
				matrix.postRotate(degree);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return matrix;
	}

	/**
	 * Works on the displayed decoded bitmap; values from the live matrix turn the frame square
	 * into bitmap pixel coordinates.
	 */
	public void onSave() {
		AppLogger.d("dcc", "*******************************onSave() ");

		BitmapDrawable bd = (BitmapDrawable) srcPic.getDrawable();
		// No photo is shown, so there is nothing to save.
		if (bd == null) {
			return;
		}
		
		
		int originalBitmapWidth = bd.getBitmap().getWidth();
		int originalBitmapHeight = bd.getBitmap().getHeight();
		AppLogger.d("dcc", "originalBitmapWidth=" + originalBitmapWidth
				+ ",originalBitmapHeight=" + originalBitmapHeight);
		int standardWidth = this.getResources().getDisplayMetrics().widthPixels ;
		int standardHeight = this.getResources().getDisplayMetrics().heightPixels ;
		
		standardWidth = Math.min(standardWidth, standardHeight) ;
		
		// 获取截放大缩小平移后的位置
		float[] values = new float[9];
		matrix.getValues(values);

		float mtrans_x = values[Matrix.MTRANS_X];
		float mtrans_y = values[Matrix.MTRANS_Y];
		float mscale_x = values[Matrix.MSCALE_X];
		float mscale_y = values[Matrix.MSCALE_Y];
		AppLogger.i("dcc", "mtrans_x=" + mtrans_x + ", mtrans_y=" + mtrans_y + ", mscale_x="
				+ mscale_x + ", mscale_y=" + mscale_y) ;
		
		// Size of the bitmap on screen at the current zoom.
		int scaleWidth = (int) (bd.getBitmap().getWidth() * mscale_x);
		int scaleHeight = (int) (bd.getBitmap().getHeight() * mscale_y);
		AppLogger.i("dcc", "scaleWidth=" + scaleWidth + ", scaleHeight=" + scaleHeight) ;
		Bitmap finalBitmap = null;

		int viewWidth = getResources().getDimensionPixelSize(R.dimen.clip_avatar_dimen);
		ByteArrayOutputStream baos = null;
		try {
			
			// The square's side is the crop view's width, centred vertically in its height.
			clipview = (PortraitClipView) v.findViewById(R.id.clip);
			int clipViewWidth = clipview.getWidth() ;
			int clipViewHeight = clipview.getHeight() ;
			
			// Y轴偏移量
			int heightOffset = (clipViewHeight - clipViewWidth) / 2 ;
				// Frame square in bitmap pixels. Example: clip view 1080 x 1600, scale 1.40625,
				// translate (0, 80) give offset 260, side 768, x 0 and y |(80 - 260) / 1.40625| =
				// 128.
				int clipDimen = ((int) (clipViewWidth * 1f / mscale_x));
				int clipPosX = ((int) (Math.abs(mtrans_x / mscale_x)));
				int clipPosY = ((int) (Math.abs((mtrans_y - heightOffset) / mscale_y)));
				AppLogger.i("dcc", "clipDimen=" + clipDimen + ", clipPosX=" + clipPosX + ", clipPosY=" + clipPosY) ;
				
				// Image edges relative to the square's top-left corner, for example left 0, top
				// -180, right 1080, bottom 1260 in the case above.
				int left = (int) mtrans_x ;
				int top = (int) (mtrans_y - heightOffset) ;
				int right = left + scaleWidth ;
				int bottom = top + scaleHeight ;
				AppLogger.i("dcc", "left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom) ; 
				// Exact crop only when the scaled image covers the whole square; otherwise a
				// centre crop at standardWidth is used, which keeps the bitmap srcPic still
				// displays.
				if (!(left <= 0 && top <= 0 && right >= clipViewWidth && bottom >= clipViewWidth)) {
					finalBitmap = bd.getBitmap() ;
					finalBitmap = ThumbnailUtils.extractThumbnail(finalBitmap, standardWidth, standardWidth, 0);	
				} else {
						// Passing matrix also applies its scale, so a 768 source square comes out
						// close to 1080 pixels.
						finalBitmap = Bitmap.createBitmap(bd.getBitmap(), clipPosX, clipPosY, clipDimen, clipDimen, matrix, false);
				}
				
			if (finalBitmap != null) {			
				
				// The result is written as webp to the avatar path; the "webp" text is also sent
				// as the upload filename.
				String ext = "webp" ;
				pictureLocalPath = Util.buildAvatarAdresses("avatar." + ext) ;						
				ImageTool.save(finalBitmap, pictureLocalPath, 90) ;
				
				boolean needDecode = false ;
				File f = null ;
				// When checkKey is true, bytes are read from the file decodeFile returns, and that
				// copy is deleted after reading.
				if(ImageTool.checkKey(pictureLocalPath)){
					needDecode = true ;
					String avatarDecode = ImageTool.decodeFile(pictureLocalPath) ;
					f = new File(avatarDecode) ;
				}else{
					f = new File(pictureLocalPath) ;
				}
				
				FileInputStream in = new FileInputStream(f) ;				
				byte[] bitmapByte = new byte[in.available()] ;
				in.read(bitmapByte) ;
				in.close() ;
				
				if(needDecode){
					f.delete() ;
				}
				
				// Sends the file bytes, not the in-memory bitmap.
				doUpdate(ext, bitmapByte);

				// The displayed bitmap is never recycled because srcPic still draws it.
				if(finalBitmap != bd.getBitmap() && !finalBitmap.isRecycled()){
					finalBitmap.recycle();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baos != null)
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Turns the raw ratio into a sample size: up to the next power of two when it is at most 8,
	 * otherwise up to a multiple of 8, so 3 becomes 4 and 10 becomes 16.
	 */
	public int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	private int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// Smallest sample that keeps the pixel count within maxNumOfPixels; -1 means no limit. For
		// example 3000 x 4000 with 1,000,000 gives ceil(sqrt(12)) = 4.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		// Largest sample that keeps both sides at least minSideLength; -1 means no limit and gives
		// 128.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When both limits conflict, the pixel limit wins.
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	@Override
	public void refresh(boolean init) {
		
	}

	
	/**
	 * Handles the server reply to an upload; "pack" in the bundle carries the parsed protocol.
	 */
	@Override
	public void refresh(boolean init, Object object) {
		AppLogger.i("dcc", "refreshed in portrait teacher");    
		Bundle bundle = (Bundle)object;
		AbstractProtocol p = (AbstractProtocol)bundle.get("pack");
		if(p instanceof UserInfoUpdateNewProtocol){
			UserInfoUpdateNewProtocol protocol = (UserInfoUpdateNewProtocol) p;
			AppLogger.i("dcc",
					"SettingPortraitClipScreen handleMessage protocol.errorCode="
							+ protocol.errorCode
							+ ", protocol.errorInfo=" + protocol.errorInfo);

			// Closes the progress dialog opened by doUpdate.
			cancelInProgress();

			// 请求结果
			if(protocol.errorCode == 0){
				// Only error code 0 updates and stores the local avatar path and returned URL.
				UserInfo userInfo = UserManager.getInstance().getUserInfo();
				userInfo.setAvatar(pictureLocalPath);
				userInfo.setAvatarUrl(protocol.avatarURL);
				userInfo.saveUserInfo(MSsqlite.getDb(), false);	
			}			
		}	
		// Returns to the child info screen in every case, success or failure.
		engine.backToLastState(MS_STATE_CHILD_INFO);		
	}
	
	/**
	 * Looks up the string resource and forwards to the text version.
	 */
	@Override
	public void showInProgress(int textId, boolean bIndeterminate,
			boolean bCancelable) {		
		String text = getString(textId) ;
		showInProgress(text, bIndeterminate, bCancelable) ;
	}
	
	/**
	 * 请求修改头像
	 * 
	 * @param ext
	 * @param bitmapByte
	 */
	private void requestUpdateAvatar(String ext, byte[] bitmapByte) {
		AppLogger.i("dcc", "requestUpdateAvatar child") ;		
		// Type 1 and command USER_REQ_INFO_UPDATE_NEW mark an avatar update; the image bytes
		// travel as the content.
		UserInfoUpdateNewProtocol p = new UserInfoUpdateNewProtocol();
		p.command = CMD.USER_REQ_INFO_UPDATE_NEW;
		p.type = 1;
		p.filename = ext;
		p.content = bitmapByte;
		byte[] data = p.clientPack();
		// If packing fails, nothing is sent.
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}
	
	/**
	 * 上传头像
	 * 
	 * @param ext
	 * @param bitmapByte
	 */
	private void doUpdate(String ext, byte[] bitmapByte) {
		// Offline: a toast is shown and no request or progress dialog follows.
		if (Util.isOpenNetwork(engine.getCurActivity())) {
			showInProgress(R.string.tip_avatar_uploading, true, true);
			requestUpdateAvatar(ext, bitmapByte);
		} else {
			Toast.makeText(engine.getCurActivity(),
					getString(R.string.network_disable), Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * 图片居中
	 */
	private void initImageMatrix(){
		// Switches to MATRIX scaling and starts from the view's current image matrix, so later
		// setImageMatrix calls take effect.
		Matrix m = srcPic.getImageMatrix() ;
		srcPic.setScaleType(ImageView.ScaleType.MATRIX) ;
		matrix.set(m) ;
		// Scales the bitmap so its shorter side fills the frame.
		matrix.postScale(rateToClip, rateToClip) ;
		float[] f = new float[9];
		matrix.getValues(f);
		float mtrans_x = f[Matrix.MTRANS_X];
		float mtrans_y = f[Matrix.MTRANS_Y];
		float mscale_x = f[Matrix.MSCALE_X];
		float mscale_y = f[Matrix.MSCALE_Y];
		AppLogger.i("dcc", "1 mtrans_x=" + mtrans_x + ", mtrans_y=" + mtrans_y + ", mscale_x="
				+ mscale_x + ", mscale_y=" + mscale_y) ;	
		
		// got real clip container width & height
		clipview = (PortraitClipView) v.findViewById(R.id.clip);
		int clipViewWidth = clipview.getWidth() ;
		int clipViewHeight = clipview.getHeight() ;
		// With a 1080 x 1600 crop view the square starts 260 pixels down.
		heightOffset = ((clipViewHeight - clipViewWidth) / 2) * 1f ;
		
		// A taller image is moved up by initPosY so its middle lines up with the square's middle,
		// for example 260 - 180 = 80; a shorter one starts at the square's top.
		if (initBitmapHeight > clipViewWidth) {
			matrix.postTranslate(initPosX, heightOffset - initPosY);
		} else {
			matrix.postTranslate(initPosX, heightOffset);
		}	
		
		srcPic.setImageMatrix(matrix) ;	

		float[] f4 = new float[9];
		srcPic.getImageMatrix().getValues(f4);
		float mtrans_x4 = f4[Matrix.MTRANS_X];
		float mtrans_y4 = f4[Matrix.MTRANS_Y];
		float mscale_x4 = f4[Matrix.MSCALE_X];
		float mscale_y4 = f4[Matrix.MSCALE_Y];

		// Stores the starting vertical edges that checkTranslateMatrixBounds uses as limits.
		Drawable d = srcPic.getDrawable();
		if (null != d) {
			RectF srcF = new RectF(0.0f, 0.0f, d.getIntrinsicWidth(), d
					.getIntrinsicHeight());
			matrix.mapRect(srcF);
			topF = srcF.top;
			bottomF = srcF.bottom;
			// For example (1440 - 1080) / 2 = 180, so topF + 180 and bottomF - 180 fall on the
			// square's top and bottom edges.
			adjustHeightOffset = (bottomF - topF - clipWidth) / 2.0f;
		}
	}
	
	/** 获取当前缩放倍数 */
	private float getCurrentScale() {
		// Reads the x scale from the view's image matrix, which equals matrix after each
		// setImageMatrix.
		float[] values = new float[9];
		srcPic.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}
	
	/**
	 * Centres the mapped image inside the ImageView on both axes; the zoom-in animation uses it
	 * after each step.
	 */
	private void checkMatrixBounds() {
		ImageView imageView = srcPic;
		if (imageView == null)
			return;
		Drawable drawable = imageView.getDrawable();
		if (drawable == null)
			return;

		RectF rect = new RectF(0.0f, 0.0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);

		// 将图片区域移到布局中央
		final float targetLeft = (imageView.getWidth() - rect.width()) / 2.0f;
		final float targetTop = (imageView.getHeight() - rect.height()) / 2.0f;
		// Moves the image from its current rect to the centred position in one step.
		matrix.postTranslate(targetLeft - rect.left, targetTop - rect.top);
		imageView.setImageMatrix(matrix);
	}
	
	/**
	 * Calls itself about every 16 ms until both axes are back in bounds.
	 */
	private class AnimationTranslateResetRunnable implements Runnable {
		private final float ANIMATION_TRANSLATE_PER_ITERATION_IN = 15.0f;
		@Override
		public void run() {
			if (!checkTranslateMatrixBounds(ANIMATION_TRANSLATE_PER_ITERATION_IN))
				srcPic.postDelayed(this, 16L);
		}
	}
	
	/**
	 * Moves the image at most distance pixels toward its bounds on each axis and returns true only
	 * when both axes are done.
	 */
	private boolean checkTranslateMatrixBounds(float distance) {
		boolean isEndX = false;
		boolean isEndY = false;

		ImageView imageView = srcPic;
		if (imageView == null)
			return true;
		Drawable drawable = imageView.getDrawable();
		if (drawable == null)
			return true;

		float deltaX = 0.0f, deltaY = 0.0f;
		RectF rect = new RectF(0.0f, 0.0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);

		// 水平方向向裁剪框边界回弹
		final float vCH = clipWidth;// 裁剪框边长
		// Gap between the image's right edge and the frame's right edge at clipWidth; positive
		// means uncovered space.
		final float bR = vCH - rect.right;
		final float l = rect.left;
		// Left edge right of 0: move left. For example 40 takes -15, -15 and then -10, which ends
		// this axis.
		if (l > 0) {
			if (l < distance) {
				deltaX = -l;
				isEndX = true;
			} else {
				deltaX = -distance;
			}
		} else if (bR > 0) {
			if (bR < distance) {
				deltaX = bR;
				isEndX = true;
			} else {
				deltaX = distance;
			}
		} else {
			isEndX = true;
		}
		// 垂直方向向初始位置边界回弹
		final float topTop;
		final float buttonTop;

		// Tall images are held to the square's edges; shorter ones to where initImageMatrix placed
		// them.
		if (initBitmapHeight > clipWidth) {
			topTop = rect.top - topF - adjustHeightOffset;
			buttonTop = bottomF - rect.bottom - adjustHeightOffset;
		} else {
			topTop = rect.top - topF;
			buttonTop = bottomF - rect.bottom;
		}

		// Positive topTop means the image top has dropped below its limit, so it moves up;
		// positive buttonTop moves it down.
		if (topTop > 0) {
			if (topTop < distance) {
				deltaY = -topTop;
				isEndY = true;
			} else {
				deltaY = -distance;
			}
		} else if (buttonTop > 0) {
			if (buttonTop < distance) {
				deltaY = buttonTop;
				isEndY = true;
			} else {
				deltaY = distance;
			}
		} else {
			isEndY = true;
		}

		matrix.postTranslate(deltaX, deltaY);
		imageView.setImageMatrix(matrix);
		// Both axes must finish; otherwise the runnable posts itself again.
		return isEndX & isEndY;
	}
	
	/**
	 * Raises the scale by 7% per frame until mTargetScale, recentring after each step. Example:
	 * 1.0 to 1.40625 takes five full steps to 1.4026 and then one exact step of 1.40625 / 1.4026.
	 */
	private class AnimationZoomInRunnable implements Runnable {

		private final float ANIMATION_SCALE_PER_ITERATION_IN = 1.07f;

		private float mCurrentScale;
		private float mTargetScale;
		private float mFocalX, mFocalY;

		public AnimationZoomInRunnable(final float currentScale, final float targetScale) {
			mCurrentScale = currentScale;
			mTargetScale = targetScale;
		}

		public AnimationZoomInRunnable(final float currentScale, final float targetScale, final float focalX,
				final float focalY) {
			mCurrentScale = currentScale;
			mTargetScale = targetScale;
			mFocalX = focalX;
			mFocalY = focalY;
		}

		@Override
		public void run() {
			AppLogger.i("dcc", "mCurrentScale=" + mCurrentScale + ", mTargetScale=" + mTargetScale) ;
			if (srcPic != null) {
				float newScale = 1.07f;
				// The last step uses the exact remaining ratio so the scale stops at the target.
				if ((mCurrentScale * ANIMATION_SCALE_PER_ITERATION_IN) > mTargetScale) {
					newScale = mTargetScale / mCurrentScale;
				 }
				matrix.postScale(newScale, newScale) ;
				srcPic.setImageMatrix(matrix);
				// Reads back the real scale so the next step and the stop check use what is shown.
				mCurrentScale = getCurrentScale();
				checkMatrixBounds() ;
				// Stops once the scale reaches the target; each earlier step reposts the runnable
				// with a 16 ms delay.
				if (mCurrentScale < mTargetScale) {
					srcPic.postDelayed(this, 16L);
				}
			}
		}
	}
	
	/**
	 * Every message, MESSAGE_ACTION_UP included, is accepted and ignored.
	 */
	private Handler scrollHander = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ACTION_UP:	
				break ;
			default:
				break ;
			}
		}
	};

}
