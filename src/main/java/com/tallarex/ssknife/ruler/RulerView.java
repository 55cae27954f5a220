/*
 * Draws a ruler scale calibrated from the display's horizontal dpi, optionally rescaled by a saved
 * screen size. initRuler derives pixels per inch, centimetre and millimetre and sets up the
 * paints, and setUnitMode picks the tick spacing. onDraw lays ticks from x = textSize / 2 towards
 * the view's right edge and counts them in tickIndex, which feeds getMaxLength. Each draw ends by
 * messaging the registered handler so the owner can clamp its markers. Calling initRuler resets
 * tickSpacing to millimetres, discarding the unit chosen by setUnitMode.
 */
package com.tallarex.ssknife.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class RulerView extends View implements GestureDetector.OnGestureListener {

	public static final int UNIT_MODE_CM = 1;

	public static final int UNIT_MODE_IN = 2;

	/**
	 * At the end of each onDraw, tickIndex holds the number of ticks drawn; getMaxLength reads it.
	 */
	private int tickIndex, screenHeight, screenWidth, viewWidth;
	private int tickHeight;
	/**
	 * tickSpacing also acts as the unit flag: pixelsPerMm means centimetres, and pixelsPerInch /
	 * 10 or / 8 means inches.
	 */
	private float tickSpacing, textSize, maxLength;
	private Paint linePaint, textPaint;

	public float pixelsPerInch, pixelsPerCm, pixelsPerMm;

	private Handler handler;

	/**
	 * Static, so the last size read by any RulerView instance is shared.
	 */
	public static double screenSize;

	private Context context;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	/**
	 * One-shot flag: the next initRuler that finds a saved size uses RulerSettingDialog.scale
	 * instead and clears the flag.
	 */
	private  Boolean  modify=false;
    public void setModify(Boolean modify){
    	this.modify=modify;
    }
	/**
	 * Gives the x of the last tick from the most recent onDraw. For example, 40 ticks 6.3 px apart
	 * after a 21 px inset give 21 + 39 × 6.3 = 266.7. Before any draw, tickIndex is 0 and the
	 * result lies one spacing left of the inset.
	 */
	public float getMaxLength() {
		maxLength = DensityUtil.spToPx(context, 16) / 2 + (tickIndex - 1)
				* tickSpacing;
		return maxLength;
	}

	public RulerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initRuler();
	}
	public RulerView(Context context) {
		super(context);
		this.context = context;
		initRuler();
	}
	/**
	 * Starts again from metrics.xdpi on each call, so repeated calls do not compound the
	 * screen-size factor.
	 */
	public void initRuler() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		linePaint = new Paint();
		textPaint = new Paint();

		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(DensityUtil.dpToPx(context, 1));
		screenHeight=metrics.heightPixels;
		screenWidth=metrics.widthPixels;
		pixelsPerInch = metrics.xdpi;
		// For a saved size S, pixelsPerInch becomes xdpi × 50 / (S / 10): S = 500 leaves xdpi
		// unchanged and S = 1000 halves it. A pending modify uses scale × 10 as the divisor
		// instead.
		if(DeviceModels.getSavedScreenSize(context)>0){
			screenSize=DeviceModels.getSavedScreenSize(context);
			Log.e("zbc",screenSize+"size3");
			double sSize=0;
			if(modify){
				modify=false;
			sSize=RulerSettingDialog.scale*10;}
			else
			sSize=screenSize/10;
			pixelsPerInch=(float) (pixelsPerInch*50f/sSize);
		}
		Log.e("zbc-----------------","inch："+pixelsPerInch);
		Log.e("zbc-----------------","宽："+screenWidth+"高："+screenHeight);
		pixelsPerCm = (float) (pixelsPerInch / 2.54);
		pixelsPerMm = pixelsPerCm / 10;
		// Tick lengths below are 16, 25 and 30 percent of this height, all drawn down from y = 0.
		tickHeight = metrics.heightPixels * 7 / 25;
		// Sets centimetre spacing, whatever unit was set earlier.
		tickSpacing = this.pixelsPerMm;
		textSize = DensityUtil.spToPx(context, 16);

		textPaint.setColor(Color.parseColor("#e5000000"));
		textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"Roboto-Light.ttf"));
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
	}

	public void redraw() {
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.e("tj", "height" + MeasureSpec.getSize(widthMeasureSpec));

	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewWidth = this.getWidth();
		int label = 0;
		float smallTick = DensityUtil.dpToPx(context, 8);
		tickIndex = 0;
		// Inch mode is recognised by the exact value setUnitMode(UNIT_MODE_IN) stores, or by the
		// eighth-inch spacing an earlier draw switched it to. This branch draws eighth-inch ticks,
		// longer every half inch and numbered every inch.
		if (tickSpacing == this.pixelsPerInch / 10.0f || tickSpacing == this.pixelsPerInch / 8.0f) {
			Log.e("-+-+-=------------------------------------------------------"
					, tickSpacing+"");
			tickSpacing = this.pixelsPerInch /8.0f;
			// Stops one spacing before the right edge. Indices 4, 12 and so on get the half-inch
			// length, and multiples of 8 get the longest tick and a label, so index 16 is labelled
			// 2.
			while (textSize / 2.0f + tickIndex * tickSpacing < viewWidth
					- tickSpacing) {
				canvas.drawLine(textSize / 2.0f + tickIndex * tickSpacing, 0,
						textSize / 2.0f + tickIndex * tickSpacing, tickHeight * 16 / 100, linePaint);
				if (tickIndex % 4 == 0) {
					canvas.drawLine(textSize / 2.0f + tickIndex * tickSpacing,
							0,
							textSize / 2.0f + tickIndex * tickSpacing,
							tickHeight * 25 / 100, linePaint);
				}
				if (tickIndex % 8 == 0) {
					canvas.drawLine(textSize / 2.0f + tickIndex * tickSpacing,
							0,
							textSize / 2.0f + tickIndex * tickSpacing,
							tickHeight * 30 / 100, linePaint);
					label = tickIndex / 8;
					// The label baseline sits textSize/2 plus 8dp below the longest tick.
					canvas.drawText("" + label, 
							textSize / 2.0f + tickIndex * tickSpacing,
							tickHeight * 30 / 100 + textSize / 2 + smallTick,
							textPaint);
				}
				
				tickIndex++;
			}
			
		} else {
			
			// Millimetre ticks: every fifth gets the half-centimetre length, and every tenth gets
			// full length and its centimetre number, so index 30 is labelled 3.
			while (textSize / 2.0f + tickIndex * tickSpacing < viewWidth
					- tickSpacing) {
				canvas.drawLine(textSize / 2.0f + tickIndex * tickSpacing, 0,
						textSize / 2 + tickIndex * tickSpacing, tickHeight * 16 / 100, linePaint);
				if (tickIndex % 5 == 0) {
					canvas.drawLine(textSize / 2 + tickIndex * tickSpacing, 0,
							textSize / 2 + tickIndex * tickSpacing,
							tickHeight * 25 / 100, linePaint);
				}
				if (tickIndex % 10 == 0) {
					canvas.drawLine(textSize / 2 + tickIndex * tickSpacing, 0,
							textSize / 2 + tickIndex * tickSpacing,
							tickHeight * 30 / 100, linePaint);
					label = tickIndex / 10;
					canvas.drawText("" + label,
							textSize / 2 + tickIndex * tickSpacing, tickHeight * 30 / 100
									+ textSize / 2 + smallTick, textPaint);
				}
				tickIndex++;
			}
		}
		maxLength = DensityUtil.spToPx(context, 16) / 2 + (tickIndex - 1)
				* tickSpacing;
		Log.e("zbc max-----------",maxLength+"");
		// Message 0 tells the owner that the ruler length may have changed; nothing is sent until
		// setHandler has been called.
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Inch mode stores pixelsPerInch / 10 as a marker value, which onDraw recognises and replaces
	 * with eighths. An unknown mode leaves the spacing unchanged but still invalidates.
	 */
	public void setUnitMode(int unitMode) {
		switch (unitMode) {
		case UNIT_MODE_CM:
			tickSpacing = pixelsPerMm;
			break;
		case UNIT_MODE_IN:
			tickSpacing = pixelsPerInch / 10;
			break;
		}
		super.invalidate();
	}

	/**
	 * Calls Display.getRealMetrics through reflection and returns the full physical width minus
	 * the default display width, or 0 if the call throws.
	 */
	public int getVirtualBarWidth() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics outMetrics = new DisplayMetrics();                // 创建了一张白纸

		int barWidth = 0;
		try {
			Class<?> c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, outMetrics);
			barWidth = outMetrics.widthPixels - windowManager.getDefaultDisplay().getWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return barWidth;
	}

	/**
	 * These gesture callbacks report nothing handled except onScroll, which returns true.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
