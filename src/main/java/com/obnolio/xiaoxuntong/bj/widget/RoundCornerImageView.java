/*
 * The image is drawn into an offscreen layer, then everything outside a rounded rectangle is
 * cleared, so the corners become transparent. After the layer is restored, an optional badge is
 * painted on top of the image. The badge flag is the only state that changes after construction.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角头像，可在右下角显示 VIP 角标。
 */
public class RoundCornerImageView extends ImageView {

	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint vipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path cornerPath = new Path();
	private final RectF rect = new RectF();
	private float radius;
	private boolean showVipIcon = false;

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 6 dp in pixels, for example 12 px at density 2.
		radius = 6 * getResources().getDisplayMetrics().density;
		// 把四个角以外的部分擦掉
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		vipPaint.setTextAlign(Paint.Align.CENTER);
		vipPaint.setFakeBoldText(true);
	}

	public void setShowVipIcon(boolean show) {
		if (showVipIcon != show) {
			showVipIcon = show;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Nothing is drawn until the view has a size.
		if (w <= 0 || h <= 0) {
			return;
		}
		// The layer confines the CLEAR paint, so it erases only the image pixels drawn into this
		// layer and not what the parent drew underneath.
		int layer = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		// 圆角外的区域 = 整个矩形减去圆角矩形
		cornerPath.reset();
		// With EVEN_ODD filling, the area inside both the rectangle and the rounded rectangle
		// cancels out. Only the four corner slivers stay filled and get cleared.
		cornerPath.setFillType(Path.FillType.EVEN_ODD);
		rect.set(0, 0, w, h);
		cornerPath.addRect(rect, Path.Direction.CW);
		cornerPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.drawPath(cornerPath, maskPaint);
		canvas.restoreToCount(layer);

		// The badge is drawn after restoreToCount, so the corner mask cannot erase part of it.
		if (showVipIcon) {
			// VIP 角标：右下角的橙色圆点加白色 "V"
			float r = Math.min(w, h) / 6f;
			float cx = w - r;
			float cy = h - r;
			vipPaint.setColor(0xFFFF9900);
			canvas.drawCircle(cx, cy, r, vipPaint);
			vipPaint.setColor(0xFFFFFFFF);
			vipPaint.setTextSize(r * 1.4f);
			// Shifting the baseline by half of ascent plus descent centres the glyph vertically on
			// cy.
			canvas.drawText("V", cx, cy - (vipPaint.ascent() + vipPaint.descent()) / 2, vipPaint);
		}
	}
}
