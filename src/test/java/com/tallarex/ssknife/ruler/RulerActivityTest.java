/*
 * Drives RulerActivity under Robolectric much as a user would. Each test opens it with the
 * isForeground extra, draws frames by hand, dispatches touches and clicks, and reads back the
 * distance and unit texts. The tests cover unit switching, dragging and clamping the end marker,
 * the first-launch help, calibration through RulerSettingDialog, and the home and about buttons.
 * RulerSettingDialog.scale and RulerView.screenSize are static, so they are reset before each
 * test. firstLaunchShowsHelpAndStoresTheDefaultSize relies on each test starting with no saved
 * preferences.
 */
package com.tallarex.ssknife.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RulerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Static state of an earlier test would stand for an earlier run of the app's process.
        RulerSettingDialog.scale = 5;
        // Together with scale = 5 above, this sets the static values the calibration tests start
        // from; the default stored size of 500 matches a scale of 5.
        RulerView.screenSize = 0;
    }

    private ActivityController<RulerActivity> open() {
        Intent intent = new Intent(app, RulerActivity.class).putExtra("isForeground", true);
        // setup() runs create, start, postCreate, resume and visible, so the views have sizes when
        // draw() reads getWidth().
        return Robolectric.buildActivity(RulerActivity.class, intent).setup();
    }

    /** Draws a frame of the ruler, as the screen would, and lets the activity handle its message. */
    private RulerView draw(RulerActivity ruler) {
        RulerView view = ruler.findViewById(R.id.ruler);
        // A bitmap canvas of the view's own size makes the whole draw pass run off screen.
        // getMaxLength and the pulling back of markers are only up to date after such a frame.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RulerMarker endMarker(RulerActivity ruler) {
        ViewGroup main = ruler.findViewById(R.id.main);
        // Relies on the end marker being the last child of main; another view added to main after
        // it would break these tests.
        return (RulerMarker) main.getChildAt(main.getChildCount() - 1);
    }

    private void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0. The event goes through the
        // activity's dispatchTouchEvent, because RulerMarker itself takes no touches.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** How many spacings (or units) lie between the zero tick and the last one drawn. */
    private float spacings(RulerView view, float spacing) {
        // Subtracts the zero tick's offset of 16sp/2 from the last tick's x and divides by the
        // spacing: a last tick at 1021 px, a 21 px offset and 10 px per mm give 100.
        return (view.getMaxLength() - DensityUtil.spToPx(app, 16) / 2) / spacing;
    }

    @Test
    public void startsInCentimetresAndSwitchesUnits() {
        RulerActivity ruler = open().get();
        assertEquals("0.0", text(ruler, R.id.distance));
        assertEquals("cm", text(ruler, R.id.unit));
        assertTrue(((RadioButton) ruler.findViewById(R.id.cm)).isChecked());
        RulerView view = draw(ruler);
        float millimetres = spacings(view, view.pixelsPerMm);
        assertTrue(millimetres > 10);
        // A whole count means the ruler ends exactly on a millimetre tick, not part way between
        // two.
        assertEquals(Math.round(millimetres), millimetres, 0.001);

        ((RadioButton) ruler.findViewById(R.id.inch)).performClick();
        assertEquals("inch", text(ruler, R.id.unit));
        assertFalse(((RadioButton) ruler.findViewById(R.id.cm)).isChecked());
        // After switching, the inch ruler's last tick also lies a whole number of eighths of an
        // inch from zero.
        float eighths = spacings(draw(ruler), view.pixelsPerInch / 8);
        assertEquals(Math.round(eighths), eighths, 0.001);
        // Every later frame still numbers each inch.
        final List<Float> labels = new ArrayList<>();
        // onDraw is called directly, with no idle() after it, to check a later frame on its own.
        // The canvas subclass records only the x of each drawText call and draws nothing.
        view.onDraw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(x);
            }
        });
        // The first two labels must lie one inch apart: at 160 px per inch, labels at 21 and 181.
        assertEquals(view.pixelsPerInch, labels.get(1) - labels.get(0), 0.01);
    }

    @Test
    public void draggingTheEndMarkerMeasuresInTheChosenUnit() {
        RulerActivity ruler = open().get();
        RulerView view = draw(ruler);
        RulerMarker end = endMarker(ruler);
        Rect handle = end.getRect();
        // The distance read 0.0 before the drag, so moving the end marker exactly 2 cm to the
        // right must make it read 2.0.
        float twoCm = end.getX() + 2 * view.pixelsPerCm;
        // The down must land inside the handle's rect for the activity to pick this marker; the
        // move and up then carry it along.
        touch(ruler, MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY());
        touch(ruler, MotionEvent.ACTION_MOVE, twoCm, handle.centerY());
        touch(ruler, MotionEvent.ACTION_UP, twoCm, handle.centerY());
        assertEquals("2.0", text(ruler, R.id.distance));
        assertEquals(twoCm, end.getX(), 0.01);

        ((RadioButton) ruler.findViewById(R.id.inch)).performClick();
        // The same 2 cm in inches is shown to two decimals: 2 / 2.54 = 0.787…, which shows as
        // 0.79. Centimetres show one decimal.
        assertEquals("0.79", text(ruler, R.id.distance));
    }

    @Test
    public void markersPastTheLastTickArePulledBackAfterADraw() {
        RulerActivity ruler = open().get();
        RulerView view = draw(ruler);
        RulerMarker end = endMarker(ruler);
        Rect handle = end.getRect();
        touch(ruler, MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY());
        // Dragging to the view's right edge, past the last tick, leaves the marker at getMaxLength
        // even before another frame.
        touch(ruler, MotionEvent.ACTION_MOVE, view.getWidth(), handle.centerY());
        assertEquals(view.getMaxLength(), end.getX(), 0.01);

        // Inch ticks end before the centimetre ones did.
        float centimetreEnd = end.getX();
        ((RadioButton) ruler.findViewById(R.id.inch)).performClick();
        // Switching units doesn't move the marker by itself; the next frame pulls it back to the
        // shorter inch maximum.
        draw(ruler);
        assertTrue(view.getMaxLength() < centimetreEnd);
        assertEquals(view.getMaxLength(), end.getX(), 0.01);
        float inches = spacings(view, view.pixelsPerInch);
        // The distance is recomputed from the pulled-back marker and rounded to two decimals:
        // 6.3749 inches gives Math.round(637.49) / 100.0 = 6.37.
        assertEquals(String.valueOf(Math.round(inches * 100) / 100.0), text(ruler, R.id.distance));
    }

    @Test
    public void firstLaunchShowsHelpAndStoresTheDefaultSize() {
        ActivityController<RulerActivity> first = open();
        // The help view shows on the first launch only; the reopen below sees it gone.
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.setinfo).getVisibility());
        // The first launch also stores 500 as the size, the value the calibration tests start
        // from.
        assertEquals(500, savedSize());
        // Destroying the first instance before opening a second works like closing and reopening
        // the app; the preferences written by the first survive.
        first.pause().stop().destroy();

        assertEquals(View.GONE, open().get().findViewById(R.id.setinfo).getVisibility());
    }

    private int savedSize() {
        // -1 stands for nothing stored; no assertion expects it.
        return app.getSharedPreferences("screen", Context.MODE_PRIVATE).getInt("screenSize", -1);
    }

    private RulerSettingDialog openSettings(RulerActivity ruler) {
        ruler.findViewById(R.id.setting).performClick();
        // Takes the dialog most recently shown; the cast fails if the setting button shows a
        // dialog of another type.
        return (RulerSettingDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void calibrationPreviewsAndSavesTheScale() {
        RulerActivity ruler = open().get();
        RulerView view = draw(ruler);
        float saved = view.pixelsPerInch;
        RulerSettingDialog dialog = openSettings(ruler);
        dialog.findViewById(R.id.settingadd).performClick();
        assertEquals("+0.01", ((TextView) dialog.findViewById(R.id.settingnum)).getText().toString());
        // A single plus already changes the live ruler: pixelsPerInch scales by 50/50.1, so 160
        // becomes about 159.68.
        assertEquals(saved * 50 / 50.1, view.pixelsPerInch, 0.01);

        ((RadioButton) ruler.findViewById(R.id.inch)).performClick();
        // The dialog's own setting button saves the size as 501 and closes the dialog. It also
        // returns the ruler to centimetres, although inches were chosen before saving.
        dialog.findViewById(R.id.setting).performClick();
        assertEquals(501, savedSize());
        assertTrue(((RadioButton) ruler.findViewById(R.id.cm)).isChecked());
        assertEquals("cm", text(ruler, R.id.unit));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancellingCalibrationRestoresTheSavedScale() {
        RulerActivity ruler = open().get();
        RulerView view = draw(ruler);
        float saved = view.pixelsPerInch;
        RulerSettingDialog dialog = openSettings(ruler);
        dialog.findViewById(R.id.settingadd).performClick();
        dialog.findViewById(R.id.settingsub).performClick();
        // One plus and two minuses leave the scale one step below where it started.
        dialog.findViewById(R.id.settingsub).performClick();
        assertEquals("-0.01", ((TextView) dialog.findViewById(R.id.settingnum)).getText().toString());
        assertEquals(saved * 50 / 49.9, view.pixelsPerInch, 0.01);

        // Back cancels. The preview scale is undone and the stored size stays 500.
        dialog.onBackPressed();
        // Runs the dismissal work posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(saved, view.pixelsPerInch, 0.001);
        assertEquals(500, savedSize());
    }

    @Test
    public void minusStopsAtATenth() {
        // Marks the first launch as over and stores a size of 11 before the activity opens and
        // reads them.
        app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
        app.getSharedPreferences("screen", Context.MODE_PRIVATE).edit().putInt("screenSize", 11).commit();
        RulerSettingDialog dialog = openSettings(open().get());
        View minus = dialog.findViewById(R.id.settingsub);
        minus.performClick();
        // One minus takes 0.11 to 0.1, and the button then disables, so 0.1 is the lowest scale.
        assertEquals(0.1, RulerSettingDialog.scale, 1e-9);
        assertFalse(minus.isEnabled());

        dialog.findViewById(R.id.settingadd).performClick();
        // Plus from the floor gives 0.11 and enables minus again.
        assertEquals(0.11, RulerSettingDialog.scale, 1e-9);
        assertTrue(minus.isEnabled());
    }

    @Test
    public void homeButtonOpensHomePageWhichReopensTheRuler() {
        RulerActivity ruler = open().get();
        ruler.findViewById(R.id.rulerhome).performClick();
        Intent home = shadowOf(ruler).getNextStartedActivity();
        assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
        // The ruler finishes when it opens the home page, so the two aren't left stacked.
        assertTrue(ruler.isFinishing());

        HomePage page = Robolectric.buildActivity(HomePage.class, home).setup().get();
        page.findViewById(R.id.open_ruler).performClick();
        Intent again = shadowOf(page).getNextStartedActivity();
        assertEquals(RulerActivity.class.getName(), again.getComponent().getClassName());
        // HomePage's start passes the same isForeground extra that open() uses.
        assertTrue(again.getBooleanExtra("isForeground", false));
    }

    @Test
    public void aboutButtonOpensTheAboutScreen() {
        RulerActivity ruler = open().get();
        ruler.findViewById(R.id.rulerabout).performClick();
        Intent about = shadowOf(ruler).getNextStartedActivity();
        assertEquals(TallarexAbout.class.getName(), about.getComponent().getClassName());
    }
}
