/*
 * Draws a crop overlay: a square as wide as the view and centred vertically is left clear, with a
 * translucent black mask around it and a white outline on its edge. onDraw recomputes the square
 * from the current size on each pass, stores its corners in four reused Point fields and paints
 * the mask as four separate rectangles. onDraw_BK produces a similar picture by clipping the
 * square out with XOR and filling once, using a 4-pixel margin and only the top-left and
 * bottom-right corners.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public class PortraitClipView extends View {

	Rect rect;
	Rect rectInner;

	private Paint paint = null;

	private int width = 0;
	private int height = 0;

	/**
	 * Allocated once in the constructor and rewritten on each draw, so drawing creates no new
	 * points.
	 */
	private Point clipAreaPoint_TopLeft = null;
	private Point clipAreaPoint_TopRight = null;
	private Point clipAreaPoint_BottomLeft = null;
	private Point clipAreaPoint_BottomRight = null;

	public PortraitClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();

		clipAreaPoint_TopLeft = new Point();
		clipAreaPoint_BottomRight = new Point();

		clipAreaPoint_BottomLeft = new Point();
		clipAreaPoint_TopRight = new Point();

	}

	public PortraitClipView(Context context) {
		this(context, null);
	}

	public PortraitClipView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
		canvas.save();
		width = getWidth(); // 控件宽度
		height = getHeight(); // 控件高度

		// 绘制部分
		int rectMargin = 1; // 边框边距
		// The square's side equals the view width, so a view shorter than it is wide gives a
		// negative topHight and a square that runs past the top and bottom edges.
		int rectWH = width; // 边框边长
		// A 720x1280 view gives topHight 280, so the square spans y 280 to 1000 and x 1 to 719.
		int topHight = (height - rectWH) / 2; // 上部空闲高度
		// 绘制背景
		paint.setColor(0xAA000000); // 半透明背景色
		// Style and colour are reset to fill and translucent black on each pass because the
		// previous pass leaves the paint in stroke mode with white.
		paint.setStyle(Paint.Style.FILL); // 填充
		paint.setAntiAlias(true); // 抗锯齿

		// 设定并且记录剪切区
		clipAreaPoint_TopLeft.x = rectMargin;
		clipAreaPoint_TopLeft.y = topHight;

		clipAreaPoint_BottomRight.x = width - rectMargin;
		clipAreaPoint_BottomRight.y = topHight + rectWH;

		clipAreaPoint_BottomLeft.x = rectMargin;
		clipAreaPoint_BottomLeft.y = topHight + rectWH;

		clipAreaPoint_TopRight.x = width - rectMargin;
		clipAreaPoint_TopRight.y = topHight;

		// 绘制四个背景区域
		// 上
 		 canvas.drawRect(0, 0, width, clipAreaPoint_TopLeft.y, paint);
		// 下
		canvas.drawRect(0, clipAreaPoint_BottomRight.y, width,height,
				paint);
		// 左
		canvas.drawRect(0, clipAreaPoint_TopLeft.y, clipAreaPoint_BottomLeft.x,
				clipAreaPoint_BottomLeft.y, paint);
		// 右
		canvas.drawRect(clipAreaPoint_TopRight.x, clipAreaPoint_TopRight.y,
				width, clipAreaPoint_BottomRight.y, paint);

		// 绘制边框
		paint.setStyle(Paint.Style.STROKE); // 空心
		paint.setColor(0xFFFFFFFF);
				
		// The outline follows the same corners as the mask edges; with the 1-pixel margin, the
		// left and right mask strips are 1 pixel wide.
		canvas.drawRect(clipAreaPoint_TopLeft.x, clipAreaPoint_TopLeft.y,
				clipAreaPoint_BottomRight.x, clipAreaPoint_BottomRight.y, paint);
		
		canvas.restore();
	}
	
	protected void onDraw_BK(Canvas canvas) {
		width = getWidth(); // 控件宽度
		height = getHeight(); // 控件高度

		// 绘制部分
		int rectMargin = 4; // 边框边距
		int rectWH = width; // 边框边长
		int topHight = (height - rectWH) / 2; // 上部空闲高度
		// 绘制背景
		paint.setColor(0xAA000000); // 半透明背景色
		paint.setStyle(Paint.Style.FILL); // 填充
		paint.setAntiAlias(true); // 抗锯齿

		canvas.save();
		// 设定并且记录剪切区	
		clipAreaPoint_TopLeft.x = rectMargin;
		clipAreaPoint_TopLeft.y = topHight;
		
		clipAreaPoint_BottomRight.x = width - rectMargin;
		clipAreaPoint_BottomRight.y = topHight + rectWH;	
		
		// The first clip limits drawing to the view; XOR with the square then leaves only the area
		// outside it, so a single full-size fill paints the whole mask.
		canvas.clipRect(0, 0, width, height);
		canvas.clipRect(clipAreaPoint_TopLeft.x, clipAreaPoint_TopLeft.y,
				clipAreaPoint_BottomRight.x, clipAreaPoint_BottomRight.y, Region.Op.XOR);
		// 绘制剪切区以外的背景区域
		canvas.drawRect(0, 0, width, height, paint);
		// Restoring removes the clip so that the outline can be drawn on the square's edge itself.
		canvas.restore();

		canvas.save();
		paint.setStyle(Paint.Style.STROKE); // 空心
		paint.setColor(0xFFFFFFFF);		
		canvas.drawRect(clipAreaPoint_TopLeft.x, clipAreaPoint_TopLeft.y,
				clipAreaPoint_BottomRight.x, clipAreaPoint_BottomRight.y, paint);
		
		canvas.restore();
	}
}
