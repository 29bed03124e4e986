/*
 * onTouch feeds every event to a scale detector and a gesture detector, and their callbacks edit
 * mSuppMatrix. After every change, checkAndDisplayMatrix pulls the image back inside the bounds
 * and pushes base times user matrix to the view. Double-tap zoom and fling run as runnables that
 * repost themselves each frame, and both end in the same bounds check. update must be called after
 * the drawable or the view size changes; it rebuilds the base matrix and resets the user matrix.
 */
package com.obnolio.xiaoxuntong.bj.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * PhotoView 的缩放逻辑：双指缩放、双击逐级放大、拖动、惯性滑动、单击和长按回调。
 * 显示矩阵 = 基础矩阵（图片适应控件居中）× 用户矩阵（缩放和平移）。
 */
public class PhotoViewAttacher implements View.OnTouchListener, GestureDetector.OnDoubleTapListener {

	public interface OnPhotoTapListener {
		/**
		 * 单击图片。x、y 是点击位置占显示图片宽、高的比例（点在图片外时小于 0 或大于 1）。
		 */
		void onPhotoTap(View view, float x, float y);
	}

	/**
	 * Scales are relative to the fitted image. MIN_SCALE / 2 is the lowest pinch level allowed
	 * before the bounce back.
	 */
	static final float MIN_SCALE = 1.0f;
	static final float MID_SCALE = 1.75f;
	static final float MAX_SCALE = 3.0f;
	private static final long ZOOM_DURATION = 200;

	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private final ImageView mImageView;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mMatrixValues = new float[9];
	/**
	 * Records which horizontal edge the image touches. checkMatrixBounds writes it and onScroll
	 * reads it to decide when the parent may take over.
	 */
	private int mScrollEdge = EDGE_BOTH;

	private OnPhotoTapListener mPhotoTapListener;
	private View.OnLongClickListener mLongClickListener;
	private FlingRunnable mCurrentFlingRunnable;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setOnTouchListener(this);
		final Context context = imageView.getContext();

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scaleFactor = detector.getScaleFactor();
				// A NaN or infinite factor is ignored, so it never reaches the matrix.
				if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
					return false;
				}
				float scale = getScale();
				// 放大到 MAX_SCALE 为止；缩小可以低于 MIN_SCALE，抬手后弹回
				if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE / 2 || scaleFactor > 1f)) {
					// The user matrix is applied after the base matrix, so the focus point is in
					// view coordinates.
					mSuppMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
					checkAndDisplayMatrix();
				}
				return true;
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (mScaleDetector.isInProgress()) {
					return false;
				}
				// GestureDetector passes the previous position minus the current one, so the
				// values are negated to move the image with the finger.
				mSuppMatrix.postTranslate(-dx, -dy);
				checkAndDisplayMatrix();
				// 图片已到左右边缘（或未超出控件宽度）时，让外层（如 ViewPager）接手横向滑动
				ViewParent parent = mImageView.getParent();
				// At EDGE_LEFT, dx <= -1 means the finger is moving right, toward content that
				// does not exist, so the parent may intercept. EDGE_BOTH releases in either
				// direction.
				if (parent != null && (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx <= -1f)
						|| (mScrollEdge == EDGE_RIGHT && dx >= 1f))) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (mScaleDetector.isInProgress()) {
					return false;
				}
				// Each fling gets a new runnable. The velocities are negated because the scroller
				// tracks a scroll position that is the negative of the image offset.
				mCurrentFlingRunnable = new FlingRunnable(context);
				mCurrentFlingRunnable.fling(mImageView.getWidth(), mImageView.getHeight(), (int) -velocityX,
						(int) -velocityY);
				mImageView.post(mCurrentFlingRunnable);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mLongClickListener != null) {
					mLongClickListener.onLongClick(mImageView);
				}
			}
		});
		mGestureDetector.setOnDoubleTapListener(this);
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mLongClickListener = listener;
	}

	/** 当前用户缩放倍数（1 为适应控件） */
	public float getScale() {
		// Only equal X and Y scales are ever applied, so MSCALE_X stands for the whole zoom.
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/** 图片或控件大小变了：重算基础矩阵并还原缩放 */
	public void update() {
		// A running fling is stopped first, so it cannot apply old translations to the new fit.
		cancelFling();
		mSuppMatrix.reset();
		Drawable d = mImageView.getDrawable();
		int viewWidth = mImageView.getWidth();
		int viewHeight = mImageView.getHeight();
		// With no drawable or no size, the base matrix is identity, and the image is drawn at
		// natural size from the top-left corner.
		if (d == null || viewWidth <= 0 || viewHeight <= 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0) {
			mBaseMatrix.reset();
			mImageView.setImageMatrix(getDrawMatrix());
			return;
		}
		// CENTER picks the largest uniform scale that fits and centres the result. A 1000x500
		// image in a 500x500 view scales by 0.5 to 500x250, placed at top 125.
		mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		checkAndDisplayMatrix();
	}

	/**
	 * The base matrix comes first, so the user matrix acts in view coordinates. The returned
	 * matrix is a shared field and is overwritten on every call.
	 */
	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	/** 图片当前在控件中的显示区域，没有图片时为 null */
	private RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		// The drawable's bounds are mapped through the draw matrix. The returned rectangle is also
		// a shared field.
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(mDisplayRect);
		return mDisplayRect;
	}

	private void checkAndDisplayMatrix() {
		checkMatrixBounds();
		mImageView.setImageMatrix(getDrawMatrix());
	}

	/** 图片小于控件时居中，大于控件时不留空边 */
	private void checkMatrixBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		float height = rect.height();
		float width = rect.width();
		float deltaX = 0;
		float deltaY = 0;
		int viewHeight = mImageView.getHeight();
		// For a view 500 high and an image 250 high with top 0, deltaY is 125, which centres it. A
		// taller image is pulled up if its top is below 0 and pushed down if its bottom is above
		// the view's bottom.
		if (height <= viewHeight) {
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}
		int viewWidth = mImageView.getWidth();
		// The horizontal branch also sets mScrollEdge to say which side, if any, sits flush with
		// the view.
		if (width <= viewWidth) {
			deltaX = (viewWidth - width) / 2 - rect.left;
			mScrollEdge = EDGE_BOTH;
		} else if (rect.left >= 0) {
			deltaX = -rect.left;
			mScrollEdge = EDGE_LEFT;
		} else if (rect.right <= viewWidth) {
			deltaX = viewWidth - rect.right;
			mScrollEdge = EDGE_RIGHT;
		} else {
			mScrollEdge = EDGE_NONE;
		}
		// The correction goes into the user matrix, so the next getDrawMatrix already reflects it.
		mSuppMatrix.postTranslate(deltaX, deltaY);
	}

	private void cancelFling() {
		if (mCurrentFlingRunnable != null) {
			mCurrentFlingRunnable.cancelFling();
			mCurrentFlingRunnable = null;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// 先不让外层拦截，拖到边缘时在 onScroll 里放开
			ViewParent parent = v.getParent();
			if (parent != null) {
				// The parent may not intercept until onScroll releases it at an edge.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			// A new touch stops any fling in progress.
			cancelFling();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 缩得比适应控件还小时弹回
			if (getScale() < MIN_SCALE) {
				RectF rect = getDisplayRect();
				if (rect != null) {
					v.post(new AnimatedZoomRunnable(getScale(), MIN_SCALE, rect.centerX(), rect.centerY()));
				}
			}
			break;
		}
		// Both detectors see every event. Returning true keeps the rest of the gesture coming to
		// this listener.
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// With no listener set, the tap is reported as not handled.
		if (mPhotoTapListener == null) {
			return false;
		}
		float x = e.getX();
		float y = e.getY();
		RectF rect = getDisplayRect();
		if (rect != null && rect.width() > 0 && rect.height() > 0) {
			// For a rect with left 100 and width 400, a tap at x 300 gives 0.5.
			mPhotoTapListener.onPhotoTap(mImageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
		} else {
			// Math.max(1, ...) avoids dividing by zero for a view with no size.
			mPhotoTapListener.onPhotoTap(mImageView, x / Math.max(1, mImageView.getWidth()),
					y / Math.max(1, mImageView.getHeight()));
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// 双击：适应 -> 中等 -> 最大 -> 适应
		float scale = getScale();
		float target;
		// Scale 1.0 goes to 1.75, 2.0 goes to 3.0, and 3.0 goes back to 1.0.
		if (scale < MID_SCALE) {
			target = MID_SCALE;
		} else if (scale < MAX_SCALE) {
			target = MAX_SCALE;
		} else {
			target = MIN_SCALE;
		}
		// The zoom centres on the tapped point.
		mImageView.post(new AnimatedZoomRunnable(scale, target, e.getX(), e.getY()));
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Returning false leaves the double tap to onDoubleTap alone.
		return false;
	}

	private class AnimatedZoomRunnable implements Runnable {
		private final float mFocalX, mFocalY;
		private final float mZoomStart, mZoomEnd;
		private final long mStartTime;

		public AnimatedZoomRunnable(float currentZoom, float targetZoom, float focalX, float focalY) {
			mFocalX = focalX;
			mFocalY = focalY;
			mZoomStart = currentZoom;
			mZoomEnd = targetZoom;
			mStartTime = SystemClock.uptimeMillis();
		}

		@Override
		public void run() {
			// The zoom interpolates linearly over ZOOM_DURATION. At 100 ms into a zoom from 1.0 to
			// 1.75, t is 0.5 and the scale is 1.375.
			float t = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) ZOOM_DURATION);
			float scale = mZoomStart + t * (mZoomEnd - mZoomStart);
			// postScale multiplies, so the ratio of the wanted scale to the current scale is
			// applied. The bounds check may then shift the focus point.
			float deltaScale = scale / getScale();
			mSuppMatrix.postScale(deltaScale, deltaScale, mFocalX, mFocalY);
			checkAndDisplayMatrix();
			if (t < 1f) {
				// The runnable is reposted through Compat.postOnAnimation until t reaches 1.
				Compat.postOnAnimation(mImageView, this);
			}
		}
	}

	private class FlingRunnable implements Runnable {
		private final ScrollerProxy mScroller;
		private int mCurrentX, mCurrentY;

		public FlingRunnable(Context context) {
			mScroller = ScrollerProxy.getScroller(context);
		}

		public void cancelFling() {
			mScroller.forceFinished(true);
		}

		public void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
			RectF rect = getDisplayRect();
			if (rect == null) {
				return;
			}
			// 滚动位置是图片偏移取负
			int startX = Math.round(-rect.left);
			int minX, maxX, minY, maxY;
			// For an image 1000 wide with left -200 in a view 500 wide, startX is 200 and the
			// range is 0..500. An image no wider than the view is pinned at its start.
			if (viewWidth < rect.width()) {
				minX = 0;
				maxX = Math.round(rect.width() - viewWidth);
			} else {
				minX = maxX = startX;
			}
			int startY = Math.round(-rect.top);
			if (viewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			} else {
				minY = maxY = startY;
			}
			mCurrentX = startX;
			mCurrentY = startY;
			// When not started, the fresh scroller reports finished, so run does nothing.
			if (startX != maxX || startY != maxY) {
				mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
			}
		}

		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int newX = mScroller.getCurrX();
				int newY = mScroller.getCurrY();
				// The change in scroll position becomes an opposite translation. Going from 200 to
				// 230 moves the image by -30.
				mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
				checkAndDisplayMatrix();
				mCurrentX = newX;
				mCurrentY = newY;
				// The runnable reposts itself for as long as computeScrollOffset returns true.
				Compat.postOnAnimation(mImageView, this);
			}
		}
	}
}
