/*
 * Checks the import screen, which turns the text of an exported SMS, pasted or opened as a link,
 * into the friend's saved position. sms() builds the text the export screen sends, with the
 * payload encrypted by SimpleCrypto, and pasteAndValidate opens the screen, fills the field and
 * clicks validate. Results are read from the default shared preferences, where latitude and
 * longitude are kept as raw double bits.
 */
package fr.dravitor.findafriend.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fr.dravitor.findafriend.R;
import fr.dravitor.findafriend.utils.SimpleCrypto;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

	/**
	 * The same default preferences the activities read and write.
	 */
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** The text of the SMS that ExportActivity sends for that payload. */
	private static String sms(String payload) {
		return "Come\n http://positions.example/~" + SimpleCrypto.encrypt(payload);
	}

	private ImportActivity pasteAndValidate(String text) {
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.activity_import_position_edit_text)).setText(text);
		activity.findViewById(R.id.activity_import_validation_button).performClick();
		return activity;
	}

	@Test
	public void aPastedMessageSavesTheFriendAndOpensTheMainScreen() {
		ImportActivity activity = pasteAndValidate(sms("48.85&2.35&Home"));
		// Coordinates are stored as long bits, so they are read back through longBitsToDouble.
		assertEquals(48.85, Double.longBitsToDouble(prefs.getLong("friend_lat", 0)), 0);
		assertEquals(2.35, Double.longBitsToDouble(prefs.getLong("friend_long", 0)), 0);
		assertEquals("Home", prefs.getString("friend_name", null));
		// A successful import empties the field.
		assertEquals("", MainActivityTest.text(activity, R.id.activity_import_position_edit_text));

		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Builds the main screen from the started intent to check that it shows the imported name.
		MainActivity shown = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertEquals("Home", MainActivityTest.text(shown, R.id.activity_main_textView_save_position));
	}

	@Test
	public void aTappedLinkOpensTheImportScreenFilled() {
		String link = "http://positions.example/~" + SimpleCrypto.encrypt("48.85&2.35&Home");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving a browsable view intent checks that the manifest routes such links to the
		// import screen.
		String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0)
				.activityInfo.name;
		assertEquals(ImportActivity.class.getName(), target);
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, view).setup().get();
		assertEquals(link, MainActivityTest.text(activity, R.id.activity_import_position_edit_text));
	}

	@Test
	public void badTextShowsTheErrorAndKeepsTheText() {
		// Three rejected texts: an unencrypted payload, an encrypted one with two fields and one
		// with four.
		String[] bad = { "48.85&2.35&Home", sms("48.85&2.35"), sms("48.85&2.35&Tom&Jerry") };
		for (String text : bad) {
			ImportActivity activity = pasteAndValidate(text);
			assertEquals(activity.getString(R.string.activity_import_position_error),
					ShadowToast.getTextOfLatestToast());
			assertEquals(text, MainActivityTest.text(activity, R.id.activity_import_position_edit_text));
			// A rejected text saves no friend.
			assertFalse(prefs.contains("friend_name"));
		}
	}
}
