/*
 * Checks the information screen: its folding sections, the distance unit choice that the main
 * screen then uses, and the two-circle hold that opens the store page. Each test opens a fresh
 * screen with setup and reads its views or the default shared preferences. Touches are sent
 * straight to views as single motion events, and idling the looper for a duration lets animations
 * and posted work run.
 */
package fr.dravitor.findafriend.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import fr.dravitor.findafriend.R;
import fr.dravitor.findafriend.utils.PulseAnimation;

@RunWith(RobolectricTestRunner.class)
public class InfosActivityTest {

	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private InfosActivity open() {
		return Robolectric.buildActivity(InfosActivity.class).setup().get();
	}

	private static void touch(InfosActivity activity, int id, int action) {
		// A single-pointer event at (5, 5) with zero times, dispatched to the view itself.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	@Test
	public void sectionsStartClosedAndTheirHeadersToggleThem() {
		InfosActivity activity = open();
		// Each pair is a header to click and the view it reveals.
		int[][] sections = {
				{ R.id.activity_infos_layout_but, R.id.activity_infos_textView_explications_but },
				{ R.id.activity_infos_layout_find_my_car, R.id.activity_infos_textView_explications_find_my_car },
				{ R.id.activity_infos_layout_a_savoir, R.id.activity_infos_textView_explications_a_savoir },
				{ R.id.activity_infos_layout_changer_fond, R.id.activity_infos_textView_explications_changer_fond },
				{ R.id.activity_infos_layout_miles, R.id.activity_infos_layout_form_miles },
				{ R.id.activity_infos_layout_rate, R.id.activity_infos_layout_rate_interaction } };
		for (int[] section : sections) {
			View text = activity.findViewById(section[1]);
			assertEquals(View.GONE, text.getVisibility());
			activity.findViewById(section[0]).performClick();
			assertEquals(View.VISIBLE, text.getVisibility());
		}
		// After every section is open, 100 ms lets the posted scroll run, so the container is no
		// longer at the top.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		View scroll = activity.findViewById(R.id.activity_infos_container);
		assertTrue(scroll.getScrollY() > 0);

		// A second click on the rate header leaves its explanation text hidden.
		activity.findViewById(R.id.activity_infos_layout_rate).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.activity_infos_textView_explications_rate)
				.getVisibility());
	}

	@Test
	public void theUnitChosenHereIsUsedByTheMainScreen() {
		MainActivityTest.saveFriend(prefs, 48.0, 2.0, "Bob");
		// Marks the first-use dialog as done so the main screen opens bare.
		prefs.edit().putString("first_use", "true").commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// An English first run picks miles.
		assertEquals("miles", prefs.getString("metrics", null));
		// The main screen is paused and stopped while the info screen is in front, as when the
		// user goes there.
		main.pause().stop();

		InfosActivity infos = open();
		String check = infos.getString(R.string.icon_font_check);
		// The check glyph marks the current unit and the blank glyph the other one.
		assertEquals(check, MainActivityTest.text(infos, R.id.activity_infos_textView_button_miles));
		infos.findViewById(R.id.activity_infos_layout_button_km).performClick();
		assertEquals("meter", prefs.getString("metrics", null));
		assertEquals(check, MainActivityTest.text(infos, R.id.activity_infos_textView_button_km));
		assertEquals(infos.getString(R.string.icon_font_blank),
				MainActivityTest.text(infos, R.id.activity_infos_textView_button_miles));

		// Back on the main screen the new unit applies: 0.0045° of latitude is about 500 m, and
		// the fix's 5 m accuracy gives "± 5m".
		main.restart().resume();
		MainActivityTest.fix(48.0045);
		assertEquals("500 meters ± 5m", MainActivityTest.shown(main.get()));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void otherLocalesHaveNoUnitChoice() {
		assertEquals(View.GONE, open().findViewById(R.id.activity_infos_section_miles).getVisibility());
	}

	@Test
	public void holdingBothCirclesOpensTheStorePage() {
		InfosActivity activity = open();
		// One pressed circle makes the other pulse.
		touch(activity, R.id.activity_infos_textView_button_rate_touch1, MotionEvent.ACTION_DOWN);
		assertTrue(activity.findViewById(R.id.activity_infos_textView_button_rate_touch2)
				.getAnimation() instanceof PulseAnimation);
		touch(activity, R.id.activity_infos_textView_button_rate_touch2, MotionEvent.ACTION_DOWN);
		// With both held, 2 s let the selected circle grow to a text size of 80, then the toast
		// shows and the store page is started.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(80, ((TextView) activity.findViewById(R.id.activity_infos_textView_button_rate_selected))
				.getTextSize(), 0.01);
		assertEquals(activity.getString(R.string.activity_infos_rate_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=fr.dravitor.findafriend",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void liftingACircleEarlyOpensNothing() {
		// Frames then wait for the looper's clock, so the grow is still running when one is lifted.
		ShadowChoreographer.setPaused(true);
		InfosActivity activity = open();
		touch(activity, R.id.activity_infos_textView_button_rate_touch1, MotionEvent.ACTION_DOWN);
		touch(activity, R.id.activity_infos_textView_button_rate_touch2, MotionEvent.ACTION_DOWN);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		// Lifting the second circle after 300 ms, while the grow still runs, cancels it: the
		// following 2 s bring no toast and no started activity.
		touch(activity, R.id.activity_infos_textView_button_rate_touch2, MotionEvent.ACTION_UP);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
