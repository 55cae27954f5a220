/*
 * A view that fills its parent and draws a vertical line with a round handle at its foot. Only x
 * changes after construction, through setPosition; y stays as given. getX is overridden to report
 * the line's x, not the view's left edge, which is always at the parent's origin. getRect gives
 * the square around the handle that the caller tests touches against.
 */
package com.tallarex.ssknife.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * A measuring marker: a line from the top edge, where the ruler's ticks are, down to a round
 * handle at height y. It covers its parent and takes no touches: RulerActivity moves it.
 */
public class RulerMarker extends View {

	private float x, y, margin, handleRadius;
	private Paint paint;

	public RulerMarker(Context context, float y, float x) {
		super(context);
		this.y = y;
		this.x = x;
		// Half the pixel size of 16sp. RulerActivityTest takes the zero tick to lie this far from
		// the left edge, so adding it in setPosition lines position 0 up with that tick.
		margin = DensityUtil.spToPx(context, 16) / 2;
		handleRadius = DensityUtil.dpToPx(context, 12);
		paint = new Paint();
		paint.setColor(Color.parseColor("#E53935"));
		paint.setStrokeWidth(DensityUtil.dpToPx(context, 1));
		paint.setAntiAlias(true);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Puts the line at position + margin, so 0 is the ruler's zero tick. */
	public void setPosition(float position) {
		x = position + margin;
		invalidate();
	}

	/** The x of the marker's line. */
	@Override
	public float getX() {
		return x;
	}

	/** The touch area around the handle. */
	public Rect getRect() {
		// The casts truncate, so the square can be up to a pixel smaller than the circle's bounds:
		// x 100.7 and radius 36 give left 64 and right 136.
		return new Rect((int) (x - handleRadius), (int) (y - handleRadius),
				(int) (x + handleRadius), (int) (y + handleRadius));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The line runs from the top edge down to the handle's centre, and the circle is drawn
		// over its end.
		canvas.drawLine(x, 0, x, y, paint);
		canvas.drawCircle(x, y, handleRadius, paint);
	}
}
