/*
 * The scale type is forced to MATRIX and all touch handling goes to a PhotoViewAttacher. The
 * attacher's update is called whenever the drawable or the size changes, which refits the base
 * matrix and resets the user's zoom.
 */
package com.obnolio.xiaoxuntong.bj.widget.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片（全屏看图用），缩放逻辑在 PhotoViewAttacher。
 * 触摸由 attacher 处理，长按监听也交给它。
 */
public class PhotoView extends ImageView {

	private final PhotoViewAttacher mAttacher;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attacher places the image through setImageMatrix, which has an effect only in MATRIX
		// mode.
		super.setScaleType(ScaleType.MATRIX);
		mAttacher = new PhotoViewAttacher(this);
		// During construction the view has no size yet, so this call mostly resets. The actual fit
		// happens in onSizeChanged.
		mAttacher.update();
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		mAttacher.setOnPhotoTapListener(listener);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		// The listener is not given to View, because the attacher owns the touch listener. Long
		// presses come from the attacher's gesture detector.
		mAttacher.setOnLongClickListener(l);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// 父类构造时（android:src）attacher 还没建好
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size refits the image and drops any zoom or pan.
		mAttacher.update();
	}
}
