/*
 * Lets the user pan and pinch-zoom a photo behind a square crop window, then cuts the framed
 * square out, saves it as an avatar file and uploads it. onResume decodes the photo at reduced
 * size, applies its EXIF rotation and sets rateToClip and the starting offsets. A one-shot layout
 * listener then runs initImageMatrix, which places the image and records its resting bounds.
 * onTouch edits the shared matrix, and on release posts per-frame runnables that zoom back to
 * rateToClip or slide the image back over the window. onSave crops from the final matrix and
 * uploads; refresh handles the reply and returns to the user info state.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Scroller;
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
import com.obnolio.xiaoxuntong.bj.widget.photoview.ScrollerProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 头像裁剪界面
 * 
 */
public class SettingPortraitClipEnhanceScreen extends ScreenBase implements View.OnTouchListener,
		View.OnClickListener, SQL_DEF 
	{
		private static final String TAG = "SettingPortraitClipScreen";
		View v;
		
		ImageView srcPic;
		PortraitClipView clipview;
		
		Button cancel;
		Button save;  
		
		/**
		 * matrix is the live transform shown by srcPic and shared by the touch handler and every
		 * animation runnable; savedMatrix is a snapshot taken at finger down so each move is
		 * applied to the gesture's starting state rather than accumulated per event.
		 */
		Matrix matrix = new Matrix();
		Matrix savedMatrix = new Matrix();
		/**
		 * Touch gesture state: NONE ignores moves, DRAG translates, ZOOM scales; ZOOM is entered
		 * only from a second pointer going down.
		 */
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		int mode = NONE;
		/**
		 * start is the first finger's down position for DRAG; mid is the midpoint of the two
		 * fingers, used as the pinch pivot.
		 */
		PointF start = new PointF();
		PointF mid = new PointF();
		/**
		 * Finger spacing when the pinch started; each ZOOM move scales by newDist / oldDist
		 * relative to savedMatrix.
		 */
		float oldDist = 1f;
		
		/**
		 * Offsets that center the scaled bitmap on the crop square, computed in getImageBitmap and
		 * applied in initImageMatrix.
		 */
		private int initPosX =  0;
		private int initPosY =  0;
		
		private float initPosXF =  0.0f;
		private float initPosYF =  0.0f;
		
		/**
		 * Set by getImageBitmap to the decoded and rotated size multiplied by rateToClip, i.e. the
		 * image's size on screen at its starting zoom.
		 */
		private int initBitmapWidth  = 0; //  初始bitmap宽度
		private int initBitmapHeight = 0; //  初始bitmap高度
		
		private float matrixBitmapWidthF  = 0.0f; //  matrix bitmap宽度
		private float matrixBitmapHeightF = 0.0f; //  matrix bitmap高度
		  
		private float translatedX = 0.0f;// 当前x方向偏移
		private float translatedY = 0.0f;// 当前y方向偏移
		
		private float scaledX = 0.0f;// x方向缩放比例
		private float scaledY = 0.0f;// y方向缩放比例
		
		private float heightOffset = 0.0f;
		/**
		 * Side of the square crop window, the smaller screen dimension; checkTranslateMatrixBounds
		 * uses it as the right edge the image must reach.
		 */
		private int clipWidth  = 0;

		private final int MESSAGE_ACTION_UP = 1;
		
		private int screenWidth  = 0;
		private int screenHeight = 0; 
		
		/**
		 * Decodes larger than this on either side get an inSampleSize above 1 in getImageBitmap.
		 */
		private final int IMAGE_QUALITY_DIMEN = 1024; 

		/**
		 * Scale at which the image's shorter side exactly fills the crop square; it is both the
		 * starting zoom and the minimum that onTouch restores on release.
		 */
		private float rateToClip = 1.0f;
		
		private Scroller scroll;
		private GestureDetector mGestureDetector;
		private boolean isPause = false;
		/**
		 * Edges of the image in view coordinates right after initImageMatrix;
		 * checkTranslateMatrixBounds measures vertical drift against topF and bottomF.
		 */
		private float leftF   = 0.0f;
		private float topF    = 0.0f;
		private float bottomF = 0.0f;
		/**
		 * Half the amount by which the initial image height exceeds clipWidth, so topF +
		 * adjustHeightOffset is the top of the crop square when the image started out taller than
		 * it.
		 */
		private float adjustHeightOffset = 0.0f;
		int statusBarHeight = 0;
		int titleBarHeight = 0;
		
		private Handler scrollHander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
			}
		};
		
		@Override
		public void refresh(boolean init) {

		}
		
		/**
		 * Path where onSave wrote the cropped avatar; refresh stores it in the user record after
		 * the server accepts the upload.
		 */
		private String pictureLocalPath;
		
		/**
		 * Packs an info-update request with type 1, the file suffix as filename and the encoded
		 * image as content, and sends it through the engine; the reply arrives later in refresh.
		 */
		private void requestUpdateAvatar(String suffix, byte[] bitmapByte) {
			byte[] data = null;
			AppLogger.i("dcc", "requestUpdateAvatar teacher");
			UserInfoUpdateNewProtocol protocol = new UserInfoUpdateNewProtocol();
			protocol.command = CMD.USER_REQ_INFO_UPDATE_NEW;
			
			protocol.type = 1;
			protocol.filename = suffix;
			protocol.content = bitmapByte;
			data = protocol.clientPack();
			// Nothing is sent if packing produced no bytes; the progress dialog opened by doUpdate
			// then stays until some other reply or state change closes it.
			if (data != null) {
				engine.sendPack(new MSPackage(1, 0, data));
			}
		}

		/**
		 * Receives the server reply in a Bundle under "pack"; only an update reply with errorCode
		 * 0 changes the stored user, saving both the local avatar path and the returned URL.
		 */
		@Override
		public void refresh(boolean init, Object object) {
			AppLogger.i("dcc", "refreshed in portrait teacher");
			AbstractProtocol pack = (AbstractProtocol)((Bundle)object).get("pack");
			
			if (pack instanceof UserInfoUpdateNewProtocol) {
				UserInfoUpdateNewProtocol protocol = (UserInfoUpdateNewProtocol) pack;
				AppLogger.i("dcc",
						"SettingPortraitClipScreen handleMessage protocol.errorCode="
								+ protocol.errorCode + ", protocol.errorInfo="
								+ protocol.errorInfo);

				cancelInProgress();
				if (protocol.errorCode == 0) { // 更新成功
					UserInfo userInfo = UserManager.getInstance()
							.getUserInfo();
					userInfo.setAvatar(pictureLocalPath);
					userInfo.setAvatarUrl(protocol.avatarURL);
					userInfo.saveUserInfo(MSsqlite.getDb(),false);
				}
			}
			// Runs for every reply, matching or not and successful or not, so any pack delivered
			// here leaves this screen.
			engine.backToLastState(MS_STATE_USER_INFO);
		}
		
		/** 根据字符串资源id显示等待提示框 */ 
		@Override
		public void showInProgress(int text_id, boolean bIndeterminate,
				boolean bCancelable) {
			String text = getString(text_id); 
			showInProgress(text,bIndeterminate,bCancelable);
		}
		
		/**
		 * Upload entry point from onSave: with a network it shows a cancelable progress dialog
		 * before sending, otherwise it only shows a short toast and nothing is sent.
		 */
		private void doUpdate(String suffix, byte[] bitmapByte) {
			if (Util.isOpenNetwork(engine.getCurActivity())) {
				this.showInProgress(R.string.tip_avatar_uploading, true, true);// 进度条显示
				requestUpdateAvatar(suffix, bitmapByte);
				
			} else {
				Toast.makeText(engine.getCurActivity(),
						getString(R.string.network_disable),
						Toast.LENGTH_SHORT).show();
			}
		}
		

		  
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			AppLogger.i("test", "onCreateView() srcPic=" + srcPic);
			v = inflater.inflate(R.layout.setting_portrait_clip, container, false);
			
			srcPic = (ImageView)v.findViewById(R.id.src_pic);
			screenWidth = getResources().getDisplayMetrics().widthPixels;
			screenHeight = getResources().getDisplayMetrics().heightPixels;
			// The crop square is as wide as the narrower screen side, so it fits in both portrait
			// and landscape.
			clipWidth = Math.min(screenWidth, screenHeight);
			
			save = (Button) v.findViewById(R.id.modify_avatar_save);
			save.setOnClickListener(this);
			cancel = (Button) v.findViewById(R.id.modify_avatar_cancel);
			cancel.setOnClickListener(this);

			isPause = false;
			
			// 获取imageView宽高事件
			ViewTreeObserver vto2 = srcPic.getViewTreeObserver();
			// initImageMatrix needs the real sizes of srcPic and the clip view, which are only
			// known after the first layout pass; it also relies on the values getImageBitmap set
			// in onResume.
			vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Removed first so later layouts, such as after setImageMatrix, do not reset
					// the user's pan and zoom.
					srcPic.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					initImageMatrix();
				}
			});
			
			return v;
		}
		
		@Override
		public void handleMessage(Bundle data) {

		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

		}

		@Override
		public void onWindowFocusChange() {
		}
			
		 @Override
		public void onResume() {  
		  super.onResume();

			// Loads the photo only when isPause is false, which onCreateView sets each time the
			// view is built.
			if (isPause == false) {
				Bitmap bitmap = null;
				// The engine's path takes precedence; otherwise the path saved under "path" in the
				// "data" preferences is used, which may itself be absent and give a null bitmap.
				if (engine.mPath == null) {
					SharedPreferences sp = v.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
					String path = sp.getString("path", null);
					bitmap = this.getImageBitmap(path);
				} else {
					bitmap = this.getImageBitmap(engine.mPath);
				}
				srcPic.setImageBitmap(bitmap);
				// Touch handling is attached only after the bitmap is set, since onTouch derives
				// sizes from rateToClip and the bitmap dimensions.
				srcPic.setOnTouchListener(this);
			}
		  
		 }
		
		 @Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			AppLogger.i("test", "clip hance onAttach");
		 }

		private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
			  
			private Context mContext = null;
			
			public MyGestureDetector(Context context) {
				mContext = context;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				AppLogger.i("dcc","onDown");
				return true;
						
			}

			@Override
			public void onShowPress(MotionEvent e) {
				AppLogger.i("dcc","onShowPress");
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				AppLogger.i("dcc","onSingleTapUp");
				
				return false;  // default 
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				AppLogger.i("dcc","onScroll distanceX=" + distanceX + ", distanceY=" + distanceY);	
				
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				AppLogger.i("dcc","onLongPress");
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				AppLogger.i("dcc","onFling velocityX=" + velocityX + ", velocityY=" + velocityY);
				
				AnimationFlipingRunnable flipingRunnable = new AnimationFlipingRunnable(velocityX,velocityY);
				srcPic.post(flipingRunnable);
				
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
			      AppLogger.i("dcc","onDoubleTap");  
			        return false;  
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
			      AppLogger.i("dcc","onDoubleTapEvent");  
			        return false; 
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
			      AppLogger.i("dcc","onSingleTapConfirmed");  
			        return false;  
			}
		}
		
		/**
		 * Slides the image back toward the crop bounds by at most 15 pixels per frame, reposting
		 * itself about every 16 ms until checkTranslateMatrixBounds reports both axes settled.
		 */
		private class AnimationTranslateResetRunnable implements Runnable
		{
			private final float ANIMATION_TRANSLATE_PER_ITERATION_IN   = 15.0f;       

			@Override
			public void run() {
				if (!checkTranslateMatrixBounds(ANIMATION_TRANSLATE_PER_ITERATION_IN)) {
					srcPic.postDelayed(this, 16);
				}
			}
			
		}
		
		/**
		 * Animates a zoom from mCurrentScale up to mTargetScale by multiplying by 1.07 each frame;
		 * for example 1.2 to 1.44 goes 1.2, 1.284, 1.374, then a final step of 1.44 / 1.374 lands
		 * exactly on target.
		 */
		private class AnimationZoomInRunnable implements Runnable  
		{
			private float mTargetScale;       //目标缩放比例
			private float mCurrentScale;
			private float mFocalX;            //xy方向缩放坐标
			private float mFocalY;
			private final float ANIMATION_SCALE_PER_ITERATION_IN   = 1.07f;                             
			
			public AnimationZoomInRunnable(float currentScale, float targetScale)
			{
				mCurrentScale = currentScale;
				mTargetScale  = targetScale;
				
			}
			
			public AnimationZoomInRunnable(float currentScale, float targetScale, float focalX, float focalY)
			{
				mCurrentScale = currentScale;
				mTargetScale  = targetScale;
				
				mFocalX = focalX;
				mFocalY = focalY;
				
			}
			
			@Override
			public void run() {
				AppLogger.i("dcc","mCurrentScale=" + mCurrentScale + ", mTargetScale=" + mTargetScale);
				
				if (srcPic != null)
				{
					float scale = ANIMATION_SCALE_PER_ITERATION_IN;
					
					// Clamps the last step so the scale does not overshoot the target.
					if (mCurrentScale * ANIMATION_SCALE_PER_ITERATION_IN > mTargetScale)
					{	
						scale = mTargetScale / mCurrentScale;
					}
					
					//通过缩放bitmap矩阵  来实现图片的缩放
					matrix.postScale(scale, scale);
					srcPic.setImageMatrix(matrix);
					
					// Reads the scale back from the view's matrix so the loop condition follows
					// what was actually applied.
					mCurrentScale = getCurrentScale();
					checkMatrixBounds();
					
					// Reposts about every 16 ms, roughly one frame, until the target is reached;
					// the image is left centered in srcPic by the last step.
					if (mCurrentScale < mTargetScale) {
						srcPic.postDelayed(this, 16);
					}
				}
			}
			
		}  
		
		private class AnimationFlipingRunnable implements Runnable
		{
			private int cnt = 90;

			
			private float mVelocityX;
			private float mVelocityY;
			
			private final float ANIMATION_TRANSLATE_PER_ITERATION_IN   = 15.0f;  
			
			private float modulus;
			
			public AnimationFlipingRunnable(float velocityX,float velocityY)
			{
				mVelocityX = velocityX;
				mVelocityY = velocityY;
				
				float angle = (float) (Math.PI * cnt / 180.0f);
				modulus = (float) Math.sin(angle);
			}
			@Override
			public void run() {
				if (srcPic != null)
				{
					if (cnt >= 0) {
						
						float temMVX = mVelocityX * modulus / 40;
						float temMVY = mVelocityY * modulus / 40;	
						
						matrix.postTranslate(temMVX, temMVY);
						srcPic.setImageMatrix(matrix);
						
						srcPic.postDelayed(this, 16);
								
						cnt -= 10;				
					} 
					else
					{
						AnimationTranslateResetRunnable translateRunnable = new AnimationTranslateResetRunnable();
						srcPic.post(translateRunnable);
					}
				}
			}
				
		}

		private class FlingRunnable implements Runnable 
		{
			private final ScrollerProxy mScroller;
			private int mCurrentX, mCurrentY;

			public FlingRunnable(Context context) {
				mScroller = ScrollerProxy.getScroller(context);
			}

			public void cancelFling() {
				
				AppLogger.i("dcc","Cancel Fling");
				
				mScroller.forceFinished(true);
			}

			public void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
				if (srcPic != null) {
					Drawable d = srcPic.getDrawable();
					if (d != null) {
						
						RectF displayRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						matrix.mapRect(displayRect);
						if (displayRect != null) {
							
							final int startX = Math.round(-displayRect.left);
							final int minX, maxX, minY, maxY;
							
							if (viewWidth < displayRect.width()) {
								minX = 0;
								maxX = Math.round(displayRect.width() - viewWidth);
							} else {
								minX = maxX = startX;
							}
							
							final int startY = Math.round(-displayRect.top);
							if (viewHeight < displayRect.height()) {
								minY = 0;
								maxY = Math.round(displayRect.height() - viewHeight);
							} else {
								minY = maxY = startY;
							}
							
							mCurrentX = startX;
							mCurrentY = startY;
							
							AppLogger.d("dcc", "fling. StartX:" + startX + " StartY:" + startY + " MaxX:" + maxX + " MaxY:" + maxY);

							// 已在边界时不再滑动
							if (startX != maxX || startY != maxY) {
								mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
							}
						}
					}
				}
			}

			@Override
			public void run() {
				if (srcPic == null)
					return;
				
				if (mScroller.computeScrollOffset()) {
					final int newX = mScroller.getCurrX();
					final int newY = mScroller.getCurrY();

					AppLogger.i("dcc",
							"fling run(). CurrentX:" + mCurrentX + " CurrentY:"+ mCurrentY + " NewX:" + newX + " NewY:"+ newY);
					
					matrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
					
					mCurrentX = newX;
					mCurrentY = newY;
					
					// Post On animation
					srcPic.post(this);
				}
			}
		}
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.modify_avatar_save) {
					
					onSave(); 
					
				} else if (v.getId() == R.id.modify_avatar_cancel) {

					engine.backToLastState(MS_STATE_USER_INFO);
					
				} 
			}
			
			/**
			 * 根据特定尺寸获取图片
			 * 
			 * @param path
			 * @return
			 */
			public Bitmap getImageBitmap(String path) {
				// Decodes in two passes: the first reads only the dimensions to pick a sample
				// size, the second decodes the pixels, rotates them per EXIF, then derives
				// rateToClip and the start offsets as side effects.
				Bitmap photoBitmap = null;
				try {
					int sampleSize = 1;
					
					// 重新设置设置压缩比例，降低系统内存占用
					BitmapFactory.Options options = new BitmapFactory.Options();
					// With inJustDecodeBounds set, decodeFile fills outWidth and outHeight and
					// returns no bitmap.
					options.inJustDecodeBounds = true;
					photoBitmap = BitmapFactory.decodeFile(path, options);
					AppLogger.i("dcc", "*photoBitmap=" + photoBitmap);
					
					
					//获取屏幕宽度 
					int standardWidth = getResources().getDisplayMetrics().widthPixels;
					//获取屏幕高度
					int standardHeight = getResources().getDisplayMetrics().heightPixels;
					
					int residualHeight = Math.abs((standardHeight - standardWidth) / 2);  					
					
					AppLogger.i("dcc", "*standardWidth=" + standardWidth);
					AppLogger.i("dcc", "*standardHeight=" + standardHeight);
					
					// From here standardWidth is the crop square side, the smaller screen
					// dimension, matching clipWidth.
					standardWidth = Math.min(standardWidth, standardHeight);
					
					AppLogger.i("dcc", "standardWidth=" + standardWidth);
					AppLogger.i("dcc", "*options.outWidth=" + options.outWidth);
					AppLogger.i("dcc", "*options.outHeight=" + options.outHeight);
					
					
					//图片最大像素值 1024*1024 超过进行压缩，减小内存开销
					if (options.outWidth > IMAGE_QUALITY_DIMEN || options.outHeight > IMAGE_QUALITY_DIMEN) {
						// Integer division of the larger ratio, e.g. a 4000x3000 photo gives
						// max(3, 2) = 3; sides at or below 1024 keep a sample size of 1.
						sampleSize = Math.max(options.outWidth / IMAGE_QUALITY_DIMEN, options.outHeight / IMAGE_QUALITY_DIMEN);
					}
					
					AppLogger.i("dcc", "GET_CAMERA_PICTURE: sampleSize = " + sampleSize);
					
					options.inJustDecodeBounds = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inPurgeable = true;
					options.inInputShareable = true;
					options.inSampleSize = sampleSize;
					
					Matrix matrix = getMatrix(path);
					
					photoBitmap = BitmapFactory.decodeFile(path, options);
					AppLogger.i("dcc", "**photoBitmap=" + photoBitmap);
					
					// Redraws the bitmap through the EXIF rotation matrix so width and height
					// below are those of the upright image.
					photoBitmap = Bitmap.createBitmap (photoBitmap,0,0,photoBitmap.getWidth(),photoBitmap.getHeight(),matrix, false);	
					AppLogger.i("dcc", "***photoBitmap=" + photoBitmap);
				
					
					AppLogger.i("dcc", "photoBitmap.getWidth()=" + photoBitmap.getWidth() +
							", photoBitmap.getHeight()=" + photoBitmap.getHeight());
					
					int optionWidth  = photoBitmap.getWidth();
					int optionHeight = photoBitmap.getHeight();
					int optionMin = Math.min(optionWidth, optionHeight);  //原始图片最小尺寸，可能宽，可能高
					
					//根据用处图片转化成宽与剪切界面宽接近的
					rateToClip = standardWidth * 1.0f / optionMin; //根据较小边计算转化的比率
					
					AppLogger.i("dcc", "rateToClip = " + rateToClip);

					// Continuing the example, the scaled size is 1080x1440.
					int outWidth = (int) (optionWidth * rateToClip);
					int outHeight = (int) (optionHeight * rateToClip);

					AppLogger.i("dcc", "outWidth = " + outWidth + ", outHeight=" + outHeight);
					
					initBitmapWidth = outWidth;
					initBitmapHeight = outHeight;
					
					AppLogger.i("dcc", "initBitmapWidth = " + initBitmapWidth + ", initBitmapHeight=" + initBitmapHeight);
			
					//计算信息
					initPosX = (standardWidth - outWidth) / 2;
					initPosY = (outHeight - standardWidth) / 2;
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				return photoBitmap;
			}

			/**
			 * 判断图片的旋转角度
			 * @param filePath
			 * @return
			 */
			public Matrix getMatrix(String filePath){
				Matrix matrix = new Matrix();
				try {
					ExifInterface exifInterface = new ExifInterface(filePath);
					// -1 is returned when the file has no orientation tag, which falls to the
					// default case.
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							matrix.postRotate(90);
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							matrix.postRotate(270);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							matrix.postRotate(180);
							break;
						// Normal, unknown and mirrored orientations all leave the identity matrix;
						// an unreadable file does too, through the catch below.
						default:
							break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return matrix;
			}

			/**
			 * 保存图片，或者上传
			 */
			public void onSave() {
				AppLogger.d("dcc","*******************************onSave() ");
				// Assumes srcPic holds the BitmapDrawable set in onResume.
				BitmapDrawable bd = (BitmapDrawable)srcPic.getDrawable();
				
				int originalBitmapWidth = bd.getBitmap().getWidth();
				int originalBitmapHeight= bd.getBitmap().getHeight();
				
				AppLogger.d("dcc","originalBitmapWidth="+originalBitmapWidth + ",originalBitmapHeight="+originalBitmapHeight);
				
				//获取屏幕宽度
				int standardWidth = getResources().getDisplayMetrics().widthPixels;
				//获取屏幕高度
				int standardHeight = getResources().getDisplayMetrics().heightPixels;
								
				standardWidth = Math.min(standardWidth, standardHeight);
				

				// The matrix only ever gets scale and translation in this class, so MSCALE and
				// MTRANS fully describe where the bitmap sits.
				float[] values = new float[9];
				matrix.getValues(values);
				
				float mtrans_x = values[Matrix.MTRANS_X];
				float mtrans_y = values[Matrix.MTRANS_Y];
				float mscale_x = values[Matrix.MSCALE_X];
				float mscale_y = values[Matrix.MSCALE_Y];
				
				AppLogger.i("dcc", "mtrans_x=" + mtrans_x + ", mtrans_y=" + mtrans_y
						+ ", mscale_x=" + mscale_x + ", mscale_y="
						+ mscale_y);
				
				// On-screen size of the displayed bitmap at the current zoom, in view pixels.
				int scaleWidth = (int)(bd.getBitmap().getWidth()*mscale_x);
				int scaleHeight = (int)(bd.getBitmap().getHeight()*mscale_y);
				
				AppLogger.i("dcc", "scaleWidth=" + scaleWidth + ", scaleHeight=" + scaleHeight);
				
				Bitmap fianBitmap = null;	
				ByteArrayOutputStream baos = null;  
				int dimen = getResources().getDimensionPixelSize(R.dimen.clip_avatar_dimen);
				
					try {
						clipview = (PortraitClipView)v.findViewById(R.id.clip);
						int clipViewWidth = clipview.getWidth() ;
						int clipViewHeight = clipview.getHeight();
						// The code takes the crop window to be a square of side clipViewWidth
						// centered vertically in the clip view, starting heightOffset pixels from
						// its top.
						int heightOffset = (clipViewHeight - clipViewWidth)/2;
						
						// Window side converted to bitmap pixels, e.g. 1080 / 1.44 = 750.
						int clipDimen = (int)(clipViewWidth * 1.0f / mscale_x);
						
						// Window origin in bitmap pixels; with mtrans_x -180 and scale 1.44 this
						// is 125. The abs assumes the image's top-left lies above and left of the
						// window, which the else branch below ensures.
						int clipPosX = (int)Math.abs(mtrans_x / mscale_x);
						int clipPosY = (int)Math.abs((mtrans_y - heightOffset) / mscale_y);
						
						AppLogger.i("dcc", "clipDimen=" + clipDimen + ", clipPosX=" + clipPosX + ", clipPosY=" + clipPosY);
						
						//调整实际图片截图坐标，避免出现黑色，边界不修剪出来
						int left = (int)mtrans_x;
						int top = (int)(mtrans_y - heightOffset);
						int end = left + scaleWidth;
						int bottom = top+scaleHeight;
						
						AppLogger.i("dcc", "left="  + left 	  + ", " +
								"top=" 	  	+ top 	  + ", " +
								"right="    + end 	  + ", " +
										"bottom="   + bottom
								);
							
						// True when the image does not fully cover the window on some side; a crop
						// there would run past the bitmap, so the whole bitmap is center-cropped
						// to a square instead.
						if ((left > 0 || top > 0)
								|| (end < clipViewWidth || bottom < clipViewWidth))	{
									fianBitmap = bd.getBitmap();
									// extractThumbnail center-crops and scales to standardWidth x
									// standardWidth, ignoring the user's pan and zoom.
									fianBitmap = ThumbnailUtils.extractThumbnail(fianBitmap, standardWidth, standardWidth, 
											0);
							
						} else {
							// Cuts the framed square from the bitmap; the current matrix is also
							// applied, so its scale carries into the saved image.
							fianBitmap = Bitmap.createBitmap(bd.getBitmap(), clipPosX, clipPosY, clipDimen, clipDimen, matrix, false);
						}
						 
						if (fianBitmap != null) {
							String suffix = "webp";
							// The file is always written as webp at quality 90, and the same
							// suffix is sent to the server as the filename.
							pictureLocalPath = Util.buildAvatarAdresses("avatar" + "." + suffix);
							ImageTool.save(fianBitmap, pictureLocalPath, 90);
							boolean needDecode = false;
								
							File f;
							// When checkKey holds, the bytes are read from the file named by
							// ImageTool.decodeFile, which is removed after reading; otherwise the
							// saved file is read directly.
							if (ImageTool.checkKey(pictureLocalPath)) {
								needDecode = true;
								String avatarDecode = ImageTool.decodeFile(pictureLocalPath);
								f = new File(avatarDecode);
							} else {
								f = new File(pictureLocalPath);
							}

							FileInputStream in = new FileInputStream(f);
							byte[] bitmapByte = new byte[in.available()];
							in.read(bitmapByte);
							in.close();
							if (needDecode) {
								f.delete();
							}
							
							doUpdate(suffix, bitmapByte);
							// The displayed bitmap is never recycled since srcPic still draws it;
							// only a separately created crop or thumbnail is freed.
							if (!fianBitmap.isRecycled() && fianBitmap != bd.getBitmap()) {
								fianBitmap.recycle();
							}
							
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try { 
							if (baos != null) {
								baos.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
			 }
			
			}

			 /**
				 * 计算样本大小
				 * <p>改变minSideLengthx返回的图片尺寸</p>
				 * <p>改变maxNumOfPixelsx返回的图片像素大小</p>
				 * @param options
				 * @param minSideLength 最小尺寸
				 * @param maxNumOfPixels 最大像素
				 * @return
				 */
				public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
					// Rounds the initial estimate: up to 8 it becomes the next power of two (3
					// becomes 4, 5 becomes 8), above 8 the next multiple of 8 (9 becomes 16, 17
					// becomes 24).
					int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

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

				/**
				 * Pass -1 for either limit to disable it. lowerBound is the smallest factor
				 * keeping w*h/size² within maxNumOfPixels; upperBound the largest keeping both
				 * sides at least minSideLength.
				 */
				private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
					double w = options.outWidth;
					double h = options.outHeight;

					// Example: 4000x3000 with a 1,000,000 pixel cap gives ceil(sqrt(12)) = 4.
					int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
					// Example: with minSideLength 500 this is min(8, 6) = 6; with both limits set
					// the result is 6, which computeSampleSize rounds up to 8.
					int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math
							.floor(h / minSideLength));

					// When the limits conflict the pixel cap wins, so memory stays bounded even if
					// a side drops below minSideLength.
					if (upperBound < lowerBound) {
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
				public boolean onTouch(View v, MotionEvent event) {

					// Every event ends by applying matrix to the view and caching its translation
					// and scale, except ACTION_UP, which returns early after starting an
					// animation.
					ImageView view = (ImageView) v;
					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_DOWN:

						// Snapshot so every DRAG move recomputes from the down position instead of
						// compounding.
						savedMatrix.set(matrix);
						start.set(event.getX(), event.getY());
						AppLogger.d(TAG,"mode=DRAG");
						
						mode = DRAG;
						break;
						
					case MotionEvent.ACTION_UP:
						
						mode = NONE;
						
						// scaledX was cached from the last event; if the user zoomed out below the
						// fit scale, the image animates back to rateToClip instead of being slid
						// into bounds.
						if(scaledX < rateToClip)
						{
							AnimationZoomInRunnable zoomRunnable = new AnimationZoomInRunnable(scaledX,rateToClip);
							srcPic.post (zoomRunnable);
							
							return true;			
						}
					
						AppLogger.i("dcc", "action up translate runnable start !");
					
						AnimationTranslateResetRunnable translateRunnable = new AnimationTranslateResetRunnable();
						srcPic.post (translateRunnable);
						
						return true;
					
					case MotionEvent.ACTION_OUTSIDE: 
						break;
						
					case MotionEvent.ACTION_POINTER_DOWN:

						// A second finger starts a pinch only if the fingers are more than 10
						// pixels apart, which keeps oldDist far enough from zero to give a stable
						// ratio.
						oldDist = spacing(event);
						AppLogger.d(TAG,"oldDist=" + oldDist);
						if (oldDist > 10f) {
							savedMatrix.set(matrix);
							midPoint(mid, event);
							mode = ZOOM;
							AppLogger.d(TAG,"mode=ZOOM");
						}
						break;

					case MotionEvent.ACTION_POINTER_UP:
						
						// Lifting any finger ends the gesture; the remaining finger does not
						// resume dragging until the next ACTION_DOWN.
						mode = NONE;  
						AppLogger.d(TAG,"mode=NONE");

						break;
						
					case MotionEvent.ACTION_MOVE:

						// DRAG moves by the total offset since ACTION_DOWN, applied to the saved
						// matrix.
						if (mode == DRAG) {
							matrix.set(savedMatrix);
							matrix.postTranslate(event.getX() - start.x,event.getY() - start.y);
						} else if (mode == ZOOM) {

							float newDist = spacing(event);
							AppLogger.d(TAG,"newDist=" + newDist);
							
							if (newDist > 10f) {
								matrix.set(savedMatrix);
								// Example: fingers starting 200 apart and now 300 apart give 1.5
								// times the scale at pinch start, pivoted on the starting
								// midpoint.
								float scale = newDist / oldDist;
								
								AppLogger.i("dcc","scale=" + scale);									

								matrix.postScale(scale, scale, mid.x, mid.y);
							}
						}
						break;
					}

					//图片缩放的核心  就是通过矩阵来实现
					view.setImageMatrix(matrix);
					//记录此时图片的偏移和缩放信息
					float[] values = new float[9];
					// Cached values feed ACTION_UP's zoom check; scaledX is valid by then because
					// ACTION_DOWN also passes through here.
					matrix.getValues(values);
					
					translatedX = values[Matrix.MTRANS_X];
					translatedY = values[Matrix.MTRANS_Y];
					
					scaledX = values[Matrix.MSCALE_X];
					scaledY = values[Matrix.MSCALE_Y];
					
					// Since initBitmapWidth already includes rateToClip, dividing it back out
					// gives the bitmap width times the current scale, e.g. 1080 * 2.88 / 1.44 =
					// 2160.
					matrixBitmapWidthF  = initBitmapWidth* 1.0f * scaledX / rateToClip;
					matrixBitmapHeightF = initBitmapHeight* 1.0f * scaledY / rateToClip;
					
					return true;
				}

				/** 两根手指的距离 */
				private float spacing(MotionEvent event) {
					// Uses pointers 0 and 1, so it may only be called while two fingers are down,
					// as in POINTER_DOWN and ZOOM moves.
					float x = event.getX(0) - event.getX(1);
					float y = event.getY(0) - event.getY(1);
					return FloatMath.sqrt(x * x + y * y);
				}

				/** 两根手指的中心点  */
				private void midPoint(PointF point, MotionEvent event) {
					float x = event.getX(0) + event.getX(1);
					float y = event.getY(0) + event.getY(1);
					point.set(x / 2, y / 2);
				}

				/**
				 * 加载层 图片 初始化时的位置矩阵
				 */
				private void initImageMatrix() {
					AppLogger.i("test", "initImageMatrix() srcPic=" + srcPic);							
							
					// Composes onto whatever matrix the view used under its layout scale type,
					// then switches to MATRIX so later setImageMatrix calls take effect.
					Matrix m = srcPic.getImageMatrix();
					srcPic.setScaleType(ImageView.ScaleType.MATRIX);
	
					matrix.set(m);
					// Brings the bitmap to the size where its shorter side matches the crop
					// square.
					matrix.postScale(rateToClip, rateToClip);	
					
					float[] values = new float[9];
					matrix.getValues(values);
					
					float mtrans_x = values[Matrix.MTRANS_X];
					float mtrans_y = values[Matrix.MTRANS_Y];
					float mscale_x = values[Matrix.MSCALE_X];
					float mscale_y = values[Matrix.MSCALE_Y];
					
					AppLogger.i("dcc", "1 mtrans_x=" + mtrans_x + ", mtrans_y=" + mtrans_y
							+ ", mscale_x=" + mscale_x + ", mscale_y="
							+ mscale_y);
					
					//获取剪切显示界面的尺寸情况，与显示界面有点关系
					clipview = (PortraitClipView)v.findViewById(R.id.clip);
					
					int clipViewWidth = clipview.getWidth();
					
					AppLogger.i("test", "initImageMatrix() clipViewWidth=" + clipViewWidth);		
					
					int clipViewHeight = clipview.getHeight();
					// Top of the centered crop square inside the clip view, e.g. (1800 - 1080) / 2
					// = 360.
					heightOffset = (clipViewHeight - clipViewWidth)/2 * 1.0f;
					// A taller image is lifted by initPosY so it centers on the square: with 360
					// and 180 the image spans 180 to 1620 around the square at 360 to 1440. A
					// shorter one starts at the square's top.
					if (initBitmapHeight > clipViewWidth) {
						matrix.postTranslate(initPosX, heightOffset - initPosY);		
					} else {
						matrix.postTranslate(initPosX,  heightOffset);

					}
						
					srcPic.setImageMatrix(matrix);
					
					float[] values1 = new float[9];
					Matrix matrixValue = srcPic.getImageMatrix();
					matrixValue.getValues(values1);
					
					mtrans_x = values1[Matrix.MTRANS_X];
					mtrans_y = values1[Matrix.MTRANS_Y];
					mscale_x = values1[Matrix.MSCALE_X];
					mscale_y = values1[Matrix.MSCALE_Y];
					
					initPosXF = mtrans_x;
					initPosYF = mtrans_y;
										
					AppLogger.i("dcc", "heightOffset=" + heightOffset + ", mtrans_x=" +  mtrans_x +
							", mtrans_y=" + mtrans_y + ", mscale_x="
							+ mscale_x + ", mscale_y=" + mscale_y);
					
					Drawable d = srcPic.getDrawable();
					if (d != null) {
						RectF displayRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						matrix.mapRect(displayRect);
						
						// These resting edges stay fixed for the life of the screen and define the
						// vertical limits used when sliding back; e.g. height 1440 with clipWidth
						// 1080 gives adjustHeightOffset 180.
						leftF = displayRect.left;
						topF = displayRect.top;
						bottomF = displayRect.bottom;
						adjustHeightOffset = (bottomF - topF - clipWidth) / 2;
												
						AppLogger.i("dcc", "left=" + displayRect.left + ", " +
								"top=" 	  + displayRect.top + ", " +
								"right="  + displayRect.right + ", " +
								"bottom=" + displayRect.bottom
								);								
					}	
				}	
			
				/**
				 * MSCALE_X equals the zoom because the matrix never carries rotation or skew here.
				 */
				private float getCurrentScale() {

					float[] values = new float[9];
					srcPic.getImageMatrix().getValues(values);
					
					return values[Matrix.MSCALE_X];
				}
				
				/**
				 * Recenters the mapped image inside srcPic, e.g. a 1200x1600 image in a 1080x1800
				 * view is moved so its left is -60 and top is 100.
				 */
				private void checkMatrixBounds() {
					if (srcPic != null) {
						Drawable d = srcPic.getDrawable();
						if (d != null) {
							RectF displayRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
							matrix.mapRect(displayRect);
							
							float targetLeft = (srcPic.getWidth() - displayRect.width()) / 2;
							float targetTop  = (srcPic.getHeight() - displayRect.height()) / 2;
							matrix.postTranslate(targetLeft - displayRect.left, targetTop - displayRect.top);
							srcPic.setImageMatrix(matrix);
						}
					}
				}
				
				/**
				 * Takes one step of at most translateDistance per axis to close any gap between
				 * the image and the crop bounds, returning true only when both axes needed no
				 * further step. It also returns true when there is no view or drawable, which
				 * stops the caller's loop.
				 */
				private boolean checkTranslateMatrixBounds(float translateDistance) {
					boolean isEnd = true;
					if (srcPic != null) {
						Drawable d = srcPic.getDrawable();
						if (d != null) {
							boolean isEndX = false;
							boolean isEndY = false;
							float deltaX = 0, deltaY = 0;
							RectF displayRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
							matrix.mapRect(displayRect);
							
							// A gap on the left takes priority; the right side is only checked
							// when the left edge is at or beyond 0. Example: left at 40 moves by
							// -15, -15, then -10, which ends the X axis.
							float borderRightMovedDistance = clipWidth - displayRect.right;
							float borderLeftMovedDistance = displayRect.left;
							
							if (borderLeftMovedDistance > 0) {
								
								if (borderLeftMovedDistance < translateDistance) {
									deltaX = -displayRect.left;
									isEndX = true;
								} else {
									deltaX = -translateDistance;
								}
								  
								
							} else {
								if (borderRightMovedDistance > 0) {
									
									if (borderRightMovedDistance < translateDistance) {
										deltaX = borderRightMovedDistance;
										isEndX = true;
									} else {
										deltaX = translateDistance;
									}
									
									
								} else {
									isEndX = true;
								}
							}
							
							float borderTopMovedDistance;
							float borderBottomMoveDistance;
							
							// For a tall image the allowed band is the square itself, topF +
							// adjustHeightOffset to bottomF - adjustHeightOffset; otherwise the
							// image's resting top and bottom are used.
							if (initBitmapHeight > clipWidth) {
								
								
								borderTopMovedDistance = displayRect.top - topF - adjustHeightOffset;
								borderBottomMoveDistance = bottomF - displayRect.bottom - adjustHeightOffset;
								
							} else {
								borderTopMovedDistance = displayRect.top - topF;
								borderBottomMoveDistance = bottomF - displayRect.bottom;

							}

							if (borderTopMovedDistance > 0) {
								
								if (borderTopMovedDistance < translateDistance) {
									deltaY = -borderTopMovedDistance;
									isEndY = true;
								} else {
									deltaY = -translateDistance;
								}
								  
								
							} else {
								if (borderBottomMoveDistance > 0) {
									
									if (borderBottomMoveDistance < translateDistance) {
										deltaY = borderBottomMoveDistance;
										isEndY = true;
									} else {
										deltaY = translateDistance;
									}
									
									
								} else {
									isEndY = true;
								}
							}
				
							
							// 偏移距离
							matrix.postTranslate(deltaX, deltaY);
							srcPic.setImageMatrix(matrix);
							
							// Non-short-circuit AND of two already computed flags; the caller
							// reposts until this is true.
							isEnd = isEndX & isEndY;
						}
						
					}
					return isEnd;
				}
}
