/*
 * Shows an on-screen ruler with two draggable markers and displays the distance between them in
 * centimetres or inches. onCreate reads the first-launch and screen preferences, places the
 * markers over the RulerView, and wires up the unit radios, the settings dialog and the navigation
 * buttons. A touch on a marker sets a drag flag, and later events turn the finger x into a marker
 * position clamped to the last drawn tick. updateDistance then divides the pixel gap by the view's
 * pixels-per-unit. After each RulerView draw, the view messages the handler, which pulls the
 * markers back inside the new ruler length and recomputes the distance.
 */
package com.tallarex.ssknife.ruler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class RulerActivity extends Activity {

	private RulerMarker startMarker, endMarker;
	/**
	 * Static and shared. onCreate first points it at the "first_pref" file and then reassigns it
	 * to the "screen" file, which the settings dialog later writes to.
	 */
	public static SharedPreferences preferences;
	/**
	 * Longer and shorter display dimensions in pixels, taken from the default display so they do
	 * not depend on orientation.
	 */
	public static int screenLongSide;
	public static int screenShortSide;

	/**
	 * startX and endX are marker x values in pixels, including the margin. distance is their gap
	 * in pixels. displayValue is that gap in the current unit, held times 100 while it is rounded.
	 */
	private float startX, endX, distance, displayValue, margin, maxLength;
	/**
	 * halfRange is recomputed on every touch. offset is not assigned here, so it stays 0 and the
	 * drag scaling factor halfRange / (halfRange - offset) is 1.
	 */
	private float halfRange, offset;
	private int screenWidth, screenHeight;
	private DisplayMetrics displayMetrics;
	/**
	 * Set on ACTION_DOWN when the touch lands inside a marker's rect and cleared on ACTION_UP;
	 * both flags are set if the two rects overlap at the touch point.
	 */
	private boolean startDragging = false;
	private boolean endDragging = false;
	private RelativeLayout mainLayout;
	private TextView distanceText, unitText;
	private RadioButton cmRadio, inchRadio;
	private RulerView rulerView;
	private Button settingButton;
	public TextView infoText;
	public Button homeButton, aboutButton;

	// store the current unit mode
	private int unitMode = 1;

	// first into the application ,show help information.
	boolean firstIn = false;

	/**
	 * Runs after each RulerView.onDraw once onResume has registered it. A marker lying beyond the
	 * new maxLength is moved to maxLength - margin, and the distance is then taken from the
	 * markers' current x, end minus start.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			maxLength = rulerView.getMaxLength();
			if (maxLength < startMarker.getX()) {
				startMarker.setPosition(maxLength - margin);
			}
			if (maxLength < endMarker.getX()) {
				endMarker.setPosition(maxLength - margin);
			}
			distance = endMarker.getX() - startMarker.getX();
			updateDistance();
		}
	};

	/** Opens the ruler in the foreground; without the extra onCreate sends the task to the back. */
	public static void start(Context context) {
		Intent intent = new Intent(context, RulerActivity.class);
		intent.putExtra("isForeground", true);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ruler);
		Log.d("myRuler", "onCreate: ");
		// Only start() sets this extra; a launch without it still builds the ruler but moves the
		// whole task behind other tasks.
		boolean isShow = getIntent().getBooleanExtra("isForeground", false);
		Log.d("myhigh", "onCreate: "+isShow);
		if(!isShow) {
			moveTaskToBack(true);
		}
		preferences = getSharedPreferences("first_pref", MODE_PRIVATE);
		// Defaults to true, so the first launch stores a screen size and keeps the help text
		// visible; onDestroy sets it to false.
		firstIn = preferences.getBoolean("isFirstIn", true);

		Display display = getWindowManager().getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// getWidth and getHeight follow the current orientation, so the max and min below give
		// orientation-independent sides.
		int width = display.getWidth();
		int height = display.getHeight();
		screenLongSide = height > width ? height : width;
		screenShortSide = height < width ? height : width;

		preferences = getSharedPreferences("screen", MODE_PRIVATE);
		homeButton = (Button) this.findViewById(R.id.rulerhome);
		aboutButton = (Button) this.findViewById(R.id.rulerabout);
		infoText = (TextView) this.findViewById(R.id.setinfo);

		mainLayout = (RelativeLayout) findViewById(R.id.main);
		distanceText = (TextView) findViewById(R.id.distance);
		unitText = (TextView) findViewById(R.id.unit);
		cmRadio = (RadioButton) findViewById(R.id.cm);
		inchRadio = (RadioButton) findViewById(R.id.inch);
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// set icon position
		margin = DensityUtil.spToPx(RulerActivity.this, 16) / 2;
		startX = margin;
		endX = margin;

		// The two markers sit at different heights: half and three fifths of the screen height.
		float startY = metrics.heightPixels / 2;
		float endY = (metrics.heightPixels * 3 / 5);

		rulerView = (RulerView) findViewById(R.id.ruler);

		// handle first enter into the application
		if (!firstIn) {
			infoText.setVisibility(View.GONE);
		} else {
			// preferences now points at the "screen" file. The dialog scale is stored as an
			// integer percentage, so 5.2 becomes 520, before initRuler recomputes the scale.
			preferences.edit()
					.putInt("screenSize",
							(int) (RulerSettingDialog.scale * 100.0)).commit();
			rulerView.initRuler();
		}

		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		// Starts in inch mode. updateDistance runs here with distance 0, so the text shows 0.0
		// before the markers exist.
		unitText.setText(getString(R.string.inch));
		rulerView.setUnitMode(RulerView.UNIT_MODE_IN);
		unitMode = RulerView.UNIT_MODE_IN;
		updateDistance();
		startMarker = new RulerMarker(RulerActivity.this, startY, startX);
		endMarker = new RulerMarker(RulerActivity.this, endY, endX);
		mainLayout.addView(startMarker);
		mainLayout.addView(endMarker);
		
		// Registered before cmRadio.setChecked(true) below, so that call fires this listener and
		// the activity opens in centimetres. The two radios are kept exclusive by hand, and each
		// listener redisplays the same pixel distance in its own unit.
		cmRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					inchRadio.setChecked(false);
					unitText.setText(getString(R.string.cm));
					rulerView.setUnitMode(RulerView.UNIT_MODE_CM);
					maxLength = rulerView.getMaxLength();
					unitMode = RulerView.UNIT_MODE_CM;
					updateDistance();
				}
			}
		});
		inchRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					cmRadio.setChecked(false);
					unitText.setText(getString(R.string.inch));
					rulerView.setUnitMode(RulerView.UNIT_MODE_IN);
					maxLength = rulerView.getMaxLength();
					unitMode = RulerView.UNIT_MODE_IN;
					updateDistance();
				}
			}
		});
		// initial the cm type as select
		cmRadio.setChecked(true);

		settingButton = (Button) this.findViewById(R.id.setting);

		settingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSettingsDialog();
			}
		});

		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts HomePage and finishes this activity, so going back does not return to the
				// ruler.
				Intent intent = new Intent(RulerActivity.this, HomePage.class);
				startActivity(intent);
				finish();
			}
		});

		aboutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent aboutIntent = new Intent(RulerActivity.this,
						TallarexAbout.class);
				startActivity(aboutIntent);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		com.b.a.b.b(this);
		if (rulerView != null) {
			rulerView.setHandler(handler);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// remember that the app has already been opened
		SharedPreferences sp = getSharedPreferences("first_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isFirstIn", false);
		editor.commit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// maxLength is the x of the last tick drawn, and halfRange is half the span from margin to
		// it. Both are refreshed on each event because a redraw can change them.
		maxLength = rulerView.getMaxLength();
		halfRange = (maxLength - margin) / 2;

		// Events with more than one pointer are ignored.
		if (event.getPointerCount() == 1) {
			switch (event.getAction()) {
			// DOWN and MOVE fall through to the drag code below. UP ends any drag, and other
			// actions return without updating.
			case MotionEvent.ACTION_DOWN:
				if (startMarker != null && startMarker.getRect() != null) {
					if (startMarker.getRect().contains((int) event.getX(),
							(int) event.getY())) {
						startDragging = true;
					}
				}
				if (endMarker != null && endMarker.getRect() != null) {
					if (endMarker.getRect().contains((int) event.getX(),
							(int) event.getY())) {
						endDragging = true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				startDragging = false;
				endDragging = false;
				return false;
			default:
				return false;
			}
			// With offset 0 this reduces to position = x - margin and startX = x. For example, a
			// touch at x = 200 with margin 20 gives position 180. Past the last tick the marker
			// snaps to maxLength - margin; at or left of margin it snaps to 0 with startX =
			// margin.
			if (startDragging) {
				startX = event.getX();
				if (event.getX() > offset + margin
						&& event.getX() < maxLength - offset) {
					startMarker
							.setPosition((startX - offset - margin)
									* halfRange
									/ (halfRange - offset));
					startX = (startX - offset - margin)
							* halfRange
							/ (halfRange - offset) + margin;
				} else if (event.getX() > maxLength - offset) {
					startMarker.setPosition(maxLength - margin);
					startX = maxLength;
				} else {
					startMarker.setPosition(0);
					startX = margin;
				}
			}
			// Same mapping and clamping for the end marker; if both flags are set, both markers
			// follow the finger.
			if (endDragging) {
				endX = event.getX();
				if (event.getX() > offset + margin
						&& event.getX() < maxLength - offset) {
					endMarker
							.setPosition((endX - offset - margin) * halfRange
									/ (halfRange - offset));
					endX = (endX - offset - margin)
							* halfRange
							/ (halfRange - offset) + margin;
				} else if (event.getX() > maxLength - offset) {
					endMarker.setPosition(maxLength - margin);
					endX = maxLength;
				} else {
					endMarker.setPosition(0);
					endX = margin;
				}
			}
			// Taken as an absolute value, so the markers may cross and the gap stays positive.
			distance = Math.abs(endX - startX);
			updateDistance();
		}
		// Returns false on every path.
		return false;
	}

	/**
	 * Converts the pixel distance to the current unit and shows two decimals. For example, 300 px
	 * at 118 px per cm gives 2.542…, which times 100 rounds to 254 and shows as 2.54. Trailing
	 * zeros drop, so 5 cm shows as 5.0.
	 */
	private void updateDistance() {
		switch (unitMode) {
		case RulerView.UNIT_MODE_CM:
			displayValue = distance / rulerView.pixelsPerCm;
			break;
		case RulerView.UNIT_MODE_IN:
			displayValue = distance / rulerView.pixelsPerInch;
			break;
		}
		displayValue = Math.round(displayValue * 100);
		// The handler computes end minus start without abs, so this keeps the shown value
		// non-negative.
		displayValue = Math.abs(displayValue);
		distanceText.setText(((int) displayValue / 100.0) + "");
	}

	@Override
	public void onPause() {
		super.onPause();
		com.b.a.b.a(this);
	}

	/**
	 * OK and Cancel both set modify, so the next initRuler uses the dialog's live scale when a
	 * saved size exists. The setting button instead stores the scale as a percentage in the
	 * "screen" file and rebuilds the ruler.
	 */
	public void showSettingsDialog() {
		RulerSettingDialog.RulerSettingBuilder builder = new RulerSettingDialog.RulerSettingBuilder(RulerActivity.this);
		builder.setTitleRes(R.string.setscreen);

		builder.setPositiveButton("",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rulerView.setModify(true);
						rulerView.initRuler();
						rulerView.redraw();
					}
				});
		builder.setNegativeButton("",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rulerView.setModify(true);
						rulerView.initRuler();
						rulerView.redraw();
					}
				});

		builder.setSettingButton("",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						RulerState.defaultScale = RulerSettingDialog.scale;
						// store the scale value
						preferences.edit()
								.putInt("screenSize",
										(int) (RulerState.defaultScale * 100.0))
								.commit();
						rulerView.initRuler();
						rulerView.redraw();
						// initRuler has already reset the tick spacing to millimetres; these calls
						// make the radios match it.
						cmRadio.setChecked(true);
						inchRadio.setChecked(false);
						dialog.dismiss();
					}
				});

		RulerSettingDialog dialog = builder.create();

		// when the dialog is cancel, return the original ruler
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Without modify, initRuler scales from the saved screen size, so a scale that was
				// not stored is discarded.
				rulerView.initRuler();
				rulerView.redraw();
			}
		});
		dialog.show();
	}
}
