/*
 * Checks the main screen, which shows the distance and direction to a saved friend position from
 * GPS fixes and the orientation sensor. A @Before marks the first-use dialog as done; helpers save
 * the friend in the default preferences as raw double bits, feed GPS fixes through the shadow
 * LocationManager, read the distance texts and send touches or sensor events. Tests drive the
 * lifecycle with ActivityController to check what is started, registered and dropped across pause,
 * resume, recreate and restart. They also read what the screen writes to the preferences: the
 * unit, the colours, the first-use answer and the ad flag. saveFriend, fix and text are also used
 * by the other screens' tests.
 */
package fr.dravitor.findafriend.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import fr.dravitor.findafriend.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final LocationManager locationManager = (LocationManager) app
			.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Base time of the synthetic touches; doubleTap moves it forward, so each gesture comes later
	 * than the one before.
	 */
	private long touchTime = SystemClock.uptimeMillis();

	@Before
	public void firstUseDialogAlreadyClosed() {
		// With first_use at "true" no first-use dialog opens; the dialog test removes it to see
		// the dialog.
		prefs.edit().putString("first_use", "true").commit();
	}

	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Stores raw long bits, the form ImportActivityTest reads back with longBitsToDouble; commit
	 * writes at once, so the next launch sees the friend.
	 */
	static void saveFriend(SharedPreferences prefs, double latitude, double longitude, String name) {
		prefs.edit().putLong("friend_lat", Double.doubleToRawLongBits(latitude))
				.putLong("friend_long", Double.doubleToRawLongBits(longitude))
				.putString("friend_name", name).commit();
	}

	/**
	 * A GPS fix at that latitude, on the friend's meridian (2.0), fed to the platform a second
	 * after the last one: the platform keeps to the request's interval.
	 */
	static void fix(double latitude) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(2.0);
		// An accuracy of 5 m is what the screen shows as "± 5m", or "± 16ft" in feet.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Runs the delivery of the fix to the activity's listener on the main looper.
		shadowOf(getMainLooper()).idle();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Joins value, unit and accuracy with spaces, as in "500 meters ± 5m".
	 */
	static String shown(MainActivity activity) {
		return text(activity, R.id.activity_main_textView_distance) + " "
				+ text(activity, R.id.activity_main_textView_distance_metres) + " "
				+ text(activity, R.id.activity_main_textView_precision);
	}

	private void touch(View view, int action) {
		// Down time and event time are both touchTime, at (10, 10).
		view.dispatchTouchEvent(MotionEvent.obtain(touchTime, touchTime, action, 10, 10, 0));
	}

	/**
	 * Two 50 ms presses 100 ms apart fall within the platform's double-tap timeout; the 1000 ms
	 * step first keeps consecutive double taps from joining into one gesture.
	 */
	private void doubleTap(View view) {
		touchTime += 1000;
		touch(view, MotionEvent.ACTION_DOWN);
		touchTime += 50;
		touch(view, MotionEvent.ACTION_UP);
		touchTime += 100;
		touch(view, MotionEvent.ACTION_DOWN);
		touchTime += 50;
		touch(view, MotionEvent.ACTION_UP);
	}

	private static int background(View view) {
		// Expects a plain colour background; any other drawable fails the cast.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void launchShowsTheSavedNameOnGreenWithTheScreenKeptOn() {
		MainActivity activity = launch();
		// With no colour saved the screen opens on the default green and keeps the screen on.
		assertEquals(Color.parseColor("#16a085"), background(activity.findViewById(R.id.activity_main_container)));
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(app.getString(R.string.activity_main_enregistrer_position),
				text(activity, R.id.activity_main_textView_save_position));
		assertFalse(activity.isFinishing());

		saveFriend(prefs, 48.0, 2.0, "Bob");
		// Once a friend is saved, a new launch shows the name instead of the placeholder.
		assertEquals("Bob", text(launch(), R.id.activity_main_textView_save_position));
	}

	@Test
	public void firstUseDialogComesBackUntilClosedWithDontShowAgain() {
		prefs.edit().remove("first_use").commit();
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Closing with the negative button stores "false", so the dialog opens again at the next
		// launch.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("false", prefs.getString("first_use", null));

		MainActivity activity = launch();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Ticking the box and closing with the positive button stores "true" and opens the info
		// screen.
		dialog.findViewById(R.id.activity_main_dialog_first_use_checkbox_dont_show_again).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("true", prefs.getString("first_use", null));
		assertEquals(InfosActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Reset so the null check sees only what the next launch shows.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void gpsOffAsksToEnableItAndShowsTheCross() {
		// With GPS off the screen shows the cross and a dialog whose positive button opens the
		// location settings.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = launch();
		assertEquals(app.getString(R.string.icon_font_cross_without_circle),
				text(activity, R.id.activity_main_textView_cycling));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void gpsOnSearchesUntilTheGpsStops() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		// While waiting for a fix a toast says it is searching and the cycling icon is animated.
		assertEquals(app.getString(R.string.activity_main_dialog_searching_location),
				ShadowToast.getTextOfLatestToast());
		View cycling = activity.findViewById(R.id.activity_main_textView_cycling);
		assertEquals(app.getString(R.string.icon_font_cycling_without_circle),
				((TextView) cycling).getText().toString());
		assertNotNull(cycling.getAnimation());

		// A stopped GNSS status turns the icon to the cross.
		shadowOf(locationManager).simulateGnssStatusStopped();
		shadowOf(getMainLooper()).idle();
		assertEquals(app.getString(R.string.icon_font_cross_without_circle),
				((TextView) cycling).getText().toString());

		// A rotation rebuilds the screen: the old screen's status listener goes with it.
		main.recreate();
		// After recreate a single GPS status listener remains: the old screen's one is gone.
		assertEquals(1, shadowOf(locationManager).getGpsStatusListeners().size());
	}

	@Test
	public void eachGpsFixShowsTheDistanceToTheFriend() {
		prefs.edit().putString("metrics", "meter").commit();
		saveFriend(prefs, 48.0, 2.0, "Bob");
		MainActivity activity = launch();
		// Latitude differences traced: 0.0045° is about 500 m, shown as "500 meters"; 0.0225°
		// about 2.50 km, shown with two decimals; 1.11° about 123.4 km, shown without decimals.
		fix(48.0045);
		assertEquals("500 meters ± 5m", shown(activity));
		fix(48.0225);
		assertEquals("2.50 kilometers ± 5m", shown(activity));
		fix(49.11);
		assertEquals("123 kilometers ± 5m", shown(activity));
	}

	@Test
	public void withoutASavedPositionAFixShowsDots() {
		MainActivity activity = launch();
		fix(48.0045);
		// With no friend saved a fix shows dots and the two placeholder texts.
		assertEquals("... " + app.getString(R.string.activity_main_aucune_position_1) + " "
				+ app.getString(R.string.activity_main_aucune_position_2), shown(activity));
	}

	@Test
	public void englishFirstRunShowsFeetAndMiles() {
		saveFriend(prefs, 48.0, 2.0, "Bob");
		MainActivity activity = launch();
		// An English first run stores miles.
		assertEquals("miles", prefs.getString("metrics", null));
		fix(48.0009);
		// 0.0009° is about 100 m, or 328 ft, and 5 m of accuracy is 16 ft; 0.018° is about 2.00
		// km, or 1.24 miles.
		assertEquals("328 feet ± 16ft", shown(activity));
		fix(48.018);
		assertEquals("1.24 miles ± 16ft", shown(activity));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void otherLocalesUseMetersWhateverIsStored() {
		// In French the stored miles are replaced by meter.
		prefs.edit().putString("metrics", "miles").commit();
		saveFriend(prefs, 48.0, 2.0, "Bob");
		MainActivity activity = launch();
		assertEquals("meter", prefs.getString("metrics", null));
		fix(48.0045);
		assertEquals("500 meters ± 5m", shown(activity));
	}

	@Test
	public void exportNeedsTheGpsThenAFix() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = launch();
		ShadowAlertDialog.reset();
		// GPS off: export only shows the dialog asking to enable it.
		activity.findViewById(R.id.activity_main_button_favoris).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS on but no fix yet: a toast and no started screen; the label works like the button.
		activity.findViewById(R.id.activity_main_textView_favoris).performClick();
		assertEquals(app.getString(R.string.activity_main_dialog_export_position_no_location),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		fix(48.0045);
		activity.findViewById(R.id.activity_main_button_favoris).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
		// After a fix the export screen gets that fix's coordinates as extras.
		assertEquals(48.0045, intent.getDoubleExtra("user_lat", 0), 0);
		assertEquals(2.0, intent.getDoubleExtra("user_long", 0), 0);
	}

	@Test
	public void importAndInfoButtonsOpenTheirScreensAndDarkenWhilePressed() {
		MainActivity activity = launch();
		// Each pair is a view id and the screen expected, 0 for import and 1 for info.
		int[][] buttons = { { R.id.activity_main_button_add_favoris, 0 },
				{ R.id.activity_main_textView_add_favoris, 0 }, { R.id.activity_main_button_info, 1 } };
		for (int[] button : buttons) {
			activity.findViewById(button[0]).performClick();
			assertEquals((button[1] == 0 ? ImportActivity.class : InfosActivity.class).getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		TextView icon = activity.findViewById(R.id.activity_main_button_add_favoris);
		TextView label = activity.findViewById(R.id.activity_main_textView_add_favoris);
		// Pressing the label darkens both label and icon; releasing turns them white again.
		touch(label, MotionEvent.ACTION_DOWN);
		assertEquals(Color.DKGRAY, icon.getCurrentTextColor());
		assertEquals(Color.DKGRAY, label.getCurrentTextColor());
		touch(label, MotionEvent.ACTION_UP);
		assertEquals(Color.WHITE, icon.getCurrentTextColor());
		assertEquals(Color.WHITE, label.getCurrentTextColor());
	}

	@Test
	public void doubleTapCyclesTheColoursOnEveryScreen() {
		MainActivity activity = launch();
		View container = activity.findViewById(R.id.activity_main_container);
		// Each double tap moves to the next colour, the fifth wraps round to the first, and the
		// green default sits last in the loop.
		String[] cycle = { "#f39c12", "#2980b9", "#8e44ad", "#16a085", "#f39c12" };
		for (String colour : cycle) {
			doubleTap(container);
			assertEquals(colour, prefs.getString("primary_color_bg_activity", null));
			assertEquals(Color.parseColor(colour), background(container));
		}
		assertEquals("#f1c40f", prefs.getString("secondary_color_bg_activity", null));

		// A newly opened export screen and a new main screen both take the saved colours.
		ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
		assertEquals(Color.parseColor("#f39c12"), background(export.findViewById(R.id.activity_export_container)));
		assertEquals(Color.parseColor("#f1c40f"), ((GradientDrawable) export.findViewById(
				R.id.activity_export_message_edit_text).getBackground()).getColor().getDefaultColor());
		assertEquals(Color.parseColor("#f39c12"),
				background(launch().findViewById(R.id.activity_main_container)));
	}

	private void turnTo(float azimuth) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// An orientation event whose first value is the azimuth.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] { azimuth, 0, 0 }).build());
	}

	private void addOrientationSensor() {
		// Adds an orientation sensor, so the screen can register for it and turnTo has a sensor to
		// send from.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
	}

	@Test
	public void compassTurnsWithTheAzimuthAndTheScreen() {
		addOrientationSensor();
		saveFriend(prefs, 48.0, 2.0, "Bob");
		MainActivity activity = launch();
		View compass = activity.findViewById(R.id.activity_main_image_compass);
		fix(48.0045);
		// Each turn is followed by a fix before the rotation is read.
		turnTo(100);
		fix(48.0045);
		float at100 = compass.getRotation();
		turnTo(130);
		fix(48.0045);
		// Turning 30° further, from 100 to 130, rotates the compass 30° back.
		assertEquals(at100 - 30, compass.getRotation(), 0.01);

		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		turnTo(130);
		fix(48.0045);
		// With the display at 270°, the same azimuth gives 90° more.
		assertEquals(at100 - 30 + 90, compass.getRotation(), 0.01);
	}

	@Test
	public void anAdIsShownAtLaunchAndOnReturnFromTheBackgroundOnly() {
		// The ad flag "pub" is set by create and start and cleared once resumed, visible and
		// idled.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create()
				.start();
		assertTrue(prefs.getBoolean("pub", false));
		main.postCreate(null).resume().visible();
		shadowOf(getMainLooper()).idle();
		assertFalse(prefs.getBoolean("pub", true));

		// Stopping then restarting, as on return from the background, sets the flag again.
		main.pause().stop().restart();
		assertTrue(prefs.getBoolean("pub", false));
		main.resume();
		shadowOf(getMainLooper()).idle();
		assertFalse(prefs.getBoolean("pub", true));

		// Going to the info screen starts it before the main screen stops, so restarting the main
		// screen leaves the flag cleared.
		main.get().findViewById(R.id.activity_main_button_info).performClick();
		main.pause();
		ActivityController<InfosActivity> infos = Robolectric.buildActivity(InfosActivity.class).setup();
		main.stop();
		infos.pause();
		main.restart();
		assertFalse(prefs.getBoolean("pub", true));
	}

	@Test
	public void pauseStopsTheGpsAndSensorAndResumeForgetsTheOldFix() {
		addOrientationSensor();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		fix(48.0045);
		main.pause();
		// Pause removes both the location listener and the sensor listener.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertFalse(shadowOf(sensors).hasListener(main.get()));

		main.resume();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
		assertTrue(shadowOf(sensors).hasListener(main.get()));
		// Resume registers again but drops the earlier fix, so export reports no location.
		main.get().findViewById(R.id.activity_main_button_favoris).performClick();
		assertEquals(app.getString(R.string.activity_main_dialog_export_position_no_location),
				ShadowToast.getTextOfLatestToast());
	}
}
