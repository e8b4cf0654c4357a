/*
 * Checks the export screen, which sends the user's position by SMS to a number typed or picked
 * from contacts. Before each test a stub SMS service and a fixed contacts provider are installed,
 * and the screen is opened with a position in its intent extras. Tests fill fields, click validate
 * and read what the shadow SmsManager recorded. answer() then fires that message's sent intent
 * with a result code, as the radio would, and the tests check the toast and whether the screen
 * finishes.
 */
package fr.dravitor.findafriend.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;

import fr.dravitor.findafriend.R;
import fr.dravitor.findafriend.utils.SimpleCrypto;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

	/** The phone's contacts, as the host's contacts provider gives them. */
	public static class Contacts extends ContentProvider {
		/**
		 * Returns the same two contacts for any query. When the first requested column is the
		 * phone number, each row is flipped to number then name so the values follow the
		 * projection's order; otherwise rows go out as name then number. A projection of other
		 * than two columns would make addRow throw.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(projection);
			for (String[] contact : new String[][] { { "Alice", "0611111111" }, { "Bob", "0622222222" } })
				rows.addRow(projection[0].equals(ContactsContract.CommonDataKinds.Phone.NUMBER)
						? new Object[] { contact[1], contact[0] } : contact);
			return rows;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private ExportActivity activity;

	@Before
	public void openWithAPositionAndAPhone() {
		final IBinder binder = new Binder();
		// Registers a binder service under "isms" so SmsManager can find one; the stub only
		// supplies asBinder.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return binder;
			}
		});
		// Clears any recorded message, so sent() stays null until this test sends one.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		// Puts the fake contacts under the contacts authority, so the activity's contact queries
		// reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// These coordinates come back inside the encrypted payload that the send test decrypts.
		Intent intent = new Intent().putExtra("user_lat", 48.85).putExtra("user_long", 2.35);
		// Android gives the shown window the focus; Robolectric's setup() does not.
		activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().windowFocusChanged(true)
				.get();
	}

	private void type(int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/**
	 * Idles after the click so work posted by it, such as the dialog or a toast, has run before
	 * the assertions.
	 */
	private void send() {
		activity.findViewById(R.id.activity_export_button_validation).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Null until a multipart message has been sent.
	 */
	private TextMultipartParams sent() {
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	/** The radio's answer to the last send, as a result code on its sent intent. */
	private void answer(int resultCode) throws Exception {
		// Fires the first sent intent of the last message with that code, then idles so the
		// activity's receiver runs.
		sent().getSentIntents().get(0).send(resultCode);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void pickingASuggestionShowsTheNameAndKeepsTheNumber() {
		AutoCompleteTextView contact = activity.findViewById(R.id.activity_export_contact_edit_text);
		contact.requestFocus();
		contact.setText("Bo");
		shadowOf(getMainLooper()).idle();
		// A tap on the first suggestion: the widget hands its list, over the app's filtered adapter,
		// to the app's listener (Robolectric's window is not visible, so the list itself never opens).
		ListView suggestions = new ListView(activity);
		suggestions.setAdapter(contact.getAdapter());
		// Position 0 of the filtered adapter, which after typing "Bo" holds only the second
		// contact.
		contact.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
		assertEquals("Bob", contact.getText().toString());

		type(R.id.activity_export_position_name_edit_text, "Home");
		send();
		// The field shows the contact's name, yet the message goes to that contact's number.
		assertEquals("0622222222", sent().getDestinationAddress());
	}

	@Test
	public void sendTextsTheEncryptedPositionAndLeavesOnceSent() throws Exception {
		type(R.id.activity_export_contact_edit_text, "0612345678");
		type(R.id.activity_export_position_name_edit_text, "Home");
		type(R.id.activity_export_message_edit_text, "Come");
		send();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TextMultipartParams sms = sent();
		assertEquals("0612345678", sms.getDestinationAddress());
		// Parts are joined since a long text can be split; the text after the tilde decrypts to
		// latitude, longitude and name joined by '&'.
		String text = String.join("", sms.getParts());
		assertTrue(text.startsWith("Come\n http://positions.example/~"));
		assertEquals("48.85&2.35&Home", SimpleCrypto.decrypt(text.split("~")[1]));

		answer(Activity.RESULT_OK);
		assertEquals(activity.getString(R.string.activity_export_sms_sended), ShadowToast.getTextOfLatestToast());
		// The screen finishes only once the radio answers RESULT_OK.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aMissingNumberOrNameSendsNothingUntilTheFieldIsFilled() {
		String impossible = activity.getString(R.string.activity_export_sending_sms_impossible);
		type(R.id.activity_export_contact_edit_text, "0612345678");
		send();
		assertEquals(impossible, ShadowToast.getTextOfLatestToast());
		type(R.id.activity_export_contact_edit_text, "");
		type(R.id.activity_export_position_name_edit_text, "Home");
		// Resetting the toast keeps the second check from passing on the first toast.
		ShadowToast.reset();
		send();
		assertEquals(impossible, ShadowToast.getTextOfLatestToast());
		// Neither incomplete form sent anything.
		assertNull(sent());

		type(R.id.activity_export_contact_edit_text, "0612345678");
		send();
		assertEquals("0612345678", sent().getDestinationAddress());
	}

	@Test
	public void anErrorResultStaysAndTheCorrectedNumberIsSentAndAnsweredOnce() throws Exception {
		type(R.id.activity_export_contact_edit_text, "0612345678");
		type(R.id.activity_export_position_name_edit_text, "Home");
		send();
		answer(SmsManager.RESULT_ERROR_RADIO_OFF);
		assertEquals(activity.getString(R.string.activity_export_sending_sms_error_radio_off),
				ShadowToast.getTextOfLatestToast());
		// An error answer leaves the screen open so the number can be corrected.
		assertFalse(activity.isFinishing());

		type(R.id.activity_export_contact_edit_text, "0612345679");
		send();
		assertEquals("0612345679", sent().getDestinationAddress());
		ShadowToast.reset();
		answer(Activity.RESULT_OK);
		// A single toast follows the second send's answer; the earlier send adds no second
		// reaction.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
