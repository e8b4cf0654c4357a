/*
 * Sends the user's position to a contact by SMS. The recipient is picked from the phone's contacts
 * through autocomplete or typed by hand, and the user adds a place name and an optional message.
 * Tapping the validate button or its label runs smsTreatment. It joins the latitude and longitude
 * from the launching intent with the place name as lat&long&name, encrypts that with SimpleCrypto
 * and puts it after a ~ in a link. SmsManager then sends the text in as many parts as it needs. A
 * progress dialog stays up until the sent broadcast arrives or the send throws. Colors come from
 * shared preferences, and swipes on the background go to a GestureListener.
 */
package fr.dravitor.findafriend.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import fr.dravitor.findafriend.R;
import fr.dravitor.findafriend.utils.GestureListener;
import fr.dravitor.findafriend.utils.SimpleCrypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExportActivity extends BaseActivity implements OnTouchListener,
		OnClickListener {

	/**
	 * Both are set together when a suggestion is picked. phoneNumber stays null while the
	 * recipient is typed by hand, and smsTreatment then uses the field text as the number.
	 */
	private String name, phoneNumber;
	/**
	 * Rebuilt on each send, and the same instance is repeated once for every message part.
	 */
	private PendingIntent sentPI, deliveredPI;
	/**
	 * Created and registered in sendSMS and removed by unregisterReceiver. Both are null until the
	 * first send.
	 */
	private BroadcastReceiver deliveryBroadcastReceiver, sendBroadcastReceiver;
	private SmsManager sms;
	private View fond;
	/**
	 * Shown by smsTreatment and cancelled either by the sent receiver or by the failure branch in
	 * sendSMS.
	 */
	private ProgressDialog dialog;
	private EditText positionNameEditText, messageEditText;
	private ScrollView scrollView;
	private TextView buttonOK, labelValidation;
	private AutoCompleteTextView txtPhoneNoEditText;
	/**
	 * Holds one map per phone row of the contacts provider, keyed "Name" and "Phone". These keys
	 * must match the from-array given to the SimpleAdapter.
	 */
	private ArrayList<Map<String, String>> peopleList;
	private SimpleAdapter mAdapter;
	/**
	 * Only the number and display-name columns are read from each phone row.
	 */
	private static final String[] PROJECTION = new String[] {
			Phone.NUMBER,
			Phone.DISPLAY_NAME
	};

	private SharedPreferences prefs;
	/** Gesture detection **/
	private GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		setContentView(R.layout.activity_export);

		// Order matters here: initAttributes binds the views and loads prefs, and both later calls
		// use them.
		initAttributes();
		changeBackgroundColor();
		initEditTextListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver();
	}

	/**
	 * Initialise les differents attributs de la page
	 */
	private void initAttributes() {
		// With readAgain true, the defaults from the prefs XML are applied again while values
		// already stored are kept. This makes sure the color keys read later have a value.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		fond = findViewById(R.id.activity_export_container);
		scrollView = (ScrollView) findViewById(R.id.activity_export_scrollView);
		txtPhoneNoEditText = (AutoCompleteTextView) findViewById(R.id.activity_export_contact_edit_text);
		buttonOK = (TextView) findViewById(R.id.activity_export_button_validation);
		messageEditText = (EditText) findViewById(R.id.activity_export_message_edit_text);
		positionNameEditText = (EditText) findViewById(R.id.activity_export_position_name_edit_text);
		labelValidation = (TextView) findViewById(R.id.activity_export_textView_validation);

		// The button and label get both listeners. onTouch only recolors them and returns false,
		// so the click still reaches onClick.
		fond.setOnTouchListener(this);
		buttonOK.setOnClickListener(this);
		buttonOK.setOnTouchListener(this);
		labelValidation.setOnTouchListener(this);
		labelValidation.setOnClickListener(this);
		scrollView.setOnTouchListener(this);

		// The listener gets the same container, action bar and three field backgrounds that
		// changeBackgroundColor tints.
		gestureDetector = new GestureDetector(
				this,
				new GestureListener(fond, prefs, getActionBar(),
						(GradientDrawable) txtPhoneNoEditText.getBackground(),
						(GradientDrawable) positionNameEditText.getBackground(),
						(GradientDrawable) messageEditText.getBackground()));

		peopleList = new ArrayList<Map<String, String>>();
		// The list is loaded once, here. Contacts added afterwards are not suggested until the
		// activity is created again.
		populatePeopleList();

		mAdapter = new SimpleAdapter(this, peopleList,
				R.layout.auto_complete_contact_view, new String[] {
						"Name", "Phone"
				}, new int[] {
						R.id.ccontName, R.id.ccontNo
				});
		txtPhoneNoEditText.setAdapter(mAdapter);

		// Returns false for every key, so key events get their normal handling.
		txtPhoneNoEditText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});

		txtPhoneNoEditText
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View view,
							int index, long id) {

						// The picked row is a map built in populatePeopleList. Both values are
						// stored before setText, because the text watcher runs during setText and
						// keeps the number only while the field is not empty.
						name = ((Map<String, String>) av
								.getItemAtPosition(index)).get("Name");
						phoneNumber = ((Map<String, String>) av
								.getItemAtPosition(index)).get("Phone");
						txtPhoneNoEditText.setText(name);
					}
				});
	}

	/**
	 * Initialise l'editText contenant le nom ou le numero de telephone pour
	 * permettre de supprimer le numero si le nom du contact est suprime
	 */
	private void initEditTextListener() {
		txtPhoneNoEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only a fully cleared field drops the picked number. Editing part of the name
				// keeps it, so the SMS still goes to the contact that was picked.
				if (phoneNumber != null) {
					if (s.length() == 0)
						phoneNumber = null;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Change la couleurs de fond de la page et de la ligne contenant le EditText
	 * et l'icone de validation
	 */
	private void changeBackgroundColor() {
		// parseColor throws IllegalArgumentException if a stored string is not a valid color. The
		// casts require each field's background to be a GradientDrawable.
		fond.setBackgroundColor(Color.parseColor(this.getPrimaryColor()));
		((GradientDrawable) txtPhoneNoEditText.getBackground())
				.setColor(Color.parseColor(this.getSecondaryColor()));
		((GradientDrawable) messageEditText.getBackground()).setColor(Color
				.parseColor(this.getSecondaryColor()));
		((GradientDrawable) positionNameEditText.getBackground())
				.setColor(Color.parseColor(this.getSecondaryColor()));

		// The action bar is tinted only on API 18 (JELLY_BEAN_MR2) and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.getPrimaryColor())));
		}
	}

	/** Gere les preferences de couleurs **/
	private String getPrimaryColor() {
		// The default is used only when the key is missing from prefs.
		return prefs.getString("primary_color_bg_activity", "#16a085");
	}

	/** Gere les preferences de couleurs **/
	private String getSecondaryColor() {
		return prefs.getString("secondary_color_bg_activity", "#1abc9c");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// A touch on the background or the scroll view turns the validate text white again, in
		// case a press on it ended elsewhere. The event then goes to the gesture detector.
		if (v.getId() == fond.getId()
				|| v.getId() == R.id.activity_export_scrollView) {
			buttonOK.setTextColor(Color.WHITE);
			labelValidation.setTextColor(Color.WHITE);
			
			return gestureDetector.onTouchEvent(event);

		} else {
			// Pressing either the button or the label darkens both, and releasing turns both
			// white, so the pair behaves as one control.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				switch (v.getId()) {
				case R.id.activity_export_button_validation:
					buttonOK.setTextColor(Color.DKGRAY);
					labelValidation.setTextColor(Color.DKGRAY);
					break;
				case R.id.activity_export_textView_validation:
					buttonOK.setTextColor(Color.DKGRAY);
					labelValidation.setTextColor(Color.DKGRAY);
					break;

				default:
					break;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				switch (v.getId()) {
				case R.id.activity_export_button_validation:
					buttonOK.setTextColor(Color.WHITE);
					labelValidation.setTextColor(Color.WHITE);
					break;
				case R.id.activity_export_textView_validation:
					buttonOK.setTextColor(Color.WHITE);
					labelValidation.setTextColor(Color.WHITE);
					break;

				default:
					break;
				}
			}
			// Returning false leaves the event to the view, so its click listener still fires on
			// release.
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// The button and the label start the same send.
		switch (v.getId()) {
		case R.id.activity_export_button_validation:
			smsTreatment();
			break;
		case R.id.activity_export_textView_validation:
			smsTreatment();
			break;

		default:
			break;
		}
	}

	/**
	 * Recupere la liste des contacts du telephone et cree un tableau avec leurs numeros et noms
	 */
	public void populatePeopleList() {
		// Cleared first so that a repeat call does not add duplicate entries.
		peopleList.clear();
		ContentResolver cr = getContentResolver();
		// With no selection and no sort order, every phone row comes back, so a contact with two
		// numbers appears twice. A null cursor leaves the list empty.
		Cursor cursor = cr.query(Phone.CONTENT_URI, PROJECTION, null, null,
				null);

		if (cursor != null) {
			try {
				final int numberColumn = cursor.getColumnIndex(Phone.NUMBER);
				final int nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
				while (cursor.moveToNext()) {
					final String phoneNumber = cursor.getString(numberColumn);
					final String contactName = cursor.getString(nameColumn);
					Map<String, String> NamePhoneType = new HashMap<String, String>();
					NamePhoneType.put("Name", contactName);
					NamePhoneType.put("Phone", phoneNumber);
					peopleList.add(NamePhoneType);
				}
			} finally {
				// Closed in finally so the cursor is released even if reading a row throws.
				cursor.close();
			}
		}
	}

	/**
	 * Masque le clavier
	 */
	protected void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(buttonOK.getWindowToken(), 0);
	}

	/**
	 * Desenregistre les brodcastReceiver
	 */
	private void unregisterReceiver() {
		// onPause, onStop and each send call this, so a call may meet receivers already
		// unregistered, or none yet; the IllegalArgumentException it raises is ignored.
		try {
			unregisterReceiver(deliveryBroadcastReceiver);
			unregisterReceiver(sendBroadcastReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	private void smsTreatment() {
		// The coordinates come from the launching intent, and a missing extra reads as 0, which
		// gives "0.0&0.0". For example, 48.85 and 2.35 give "48.85&2.35".
		String location = getIntent().getDoubleExtra("user_lat", 0) + "&"
				+ getIntent().getDoubleExtra("user_long", 0);
		String positionName = positionNameEditText.getText().toString();
		String message = messageEditText.getText().toString();

		String number = phoneNumber;
		// A picked contact's number takes priority over the field text, which at that point holds
		// the contact's name.
		if (number == null)
			number = txtPhoneNoEditText.getText().toString();

		// Sending needs a recipient and a place name; the message may be empty.
		if (!(number.length() == 0 || positionName.length() == 0)) {
			dialog = ProgressDialog.show(
					ExportActivity.this,
					getString(R.string.activity_export_sending_sms_dialog_title),
					getString(R.string.activity_export_sending_sms_dialog_title),
					true);
			// The payload is lat&long&name, for example "48.85&2.35&Home", which is the three-part
			// form ImportActivity expects. A place name containing & splits into more parts there
			// and is refused.
			sendSMS(number, message, (location + "&" + positionName));
		} else
			Toast.makeText(this,
					R.string.activity_export_sending_sms_impossible,
					Toast.LENGTH_LONG).show();
	}

	private void sendSMS(String phoneNum, String message, String position) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// The action strings and request code 0 are the same on every send, so each call returns a
		// PendingIntent matching any earlier one for the same action.
		sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
		deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED),
				0);

		// Les receivers d'un envoi precedent ne repondent pas a celui-ci.
		unregisterReceiver();

		// se declanche quand le sms est envoye
		sendBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dialog.cancel();
				// On RESULT_OK the screen is left through onBackPressed. Every error shows a toast
				// and keeps the screen open, and any code not listed only closes the dialog.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(),
							R.string.activity_export_sms_sended,
							Toast.LENGTH_SHORT).show();
					onBackPressed();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(),
							R.string.activity_export_sending_sms_error,
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(
							getBaseContext(),
							R.string.activity_export_sending_sms_error_radio_off,
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(getBaseContext(),
							R.string.activity_export_sending_sms_error,
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getBaseContext(),
							R.string.activity_export_sending_sms_error,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		// se declenche quand le sms est delivre
		deliveryBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:

					break;
				case Activity.RESULT_CANCELED:

					break;
				}
			}
		};

		// Registered before sending, so a result that arrives right away is still caught.
		registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));
		registerReceiver(deliveryBroadcastReceiver, new IntentFilter(DELIVERED));

		sms = SmsManager.getDefault();
		
		/** Treatment pour l'envoi du SMS **/
		ArrayList<String> parts;
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
		// Only the position is encrypted. The free message goes in plain text before the link, and
		// the ~ marks where ImportActivity's split finds the ciphertext.
		String positionEncrypted = SimpleCrypto.encrypt(position);
		String fullMessage = message + "\n http://positions.example/~"
				+ positionEncrypted;
		// divideMessage splits the text into SMS-sized parts. The intent lists are filled with one
		// entry per part so their sizes match the part list.
		parts = sms.divideMessage(fullMessage);
		for (int number = 0; number < parts.size(); number++) {
			sentIntents.add(sentPI);
			deliveryIntents.add(deliveredPI);
		}
		try {
			sms.sendMultipartTextMessage(phoneNum, null, parts, sentIntents,
					deliveryIntents);
		} catch (Exception e) {
			// On failure the picked number is dropped, so the next attempt uses the field text.
			// The dialog opened in smsTreatment is also closed here.
			phoneNumber = null;
			Toast.makeText(getBaseContext(),
					R.string.activity_export_sending_sms_impossible,
					Toast.LENGTH_LONG).show();
			dialog.cancel();

		}
	}
}
