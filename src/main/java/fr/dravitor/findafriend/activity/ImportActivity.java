/*
 * Turns a received position link back into a saved friend. The link text either comes from the
 * intent's data URI or is pasted into the single field. Validating decrypts the text after the
 * first ~, expects latitude&longitude&name, and stores the three values in shared preferences
 * before opening MainActivity. A link that cannot be read only shows a toast. Colors use the same
 * preference keys as ExportActivity, and background swipes go to a GestureListener.
 */
package fr.dravitor.findafriend.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.dravitor.findafriend.R;
import fr.dravitor.findafriend.utils.GestureListener;
import fr.dravitor.findafriend.utils.SimpleCrypto;

public class ImportActivity extends BaseActivity implements OnTouchListener,
		OnClickListener {

	private TextView buttonValidation, labelValidation;
	private View fond;
	private SharedPreferences prefs;
	private EditText importPositionEditText;
	/** Gesture detection **/
	private GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		setContentView(R.layout.activity_import);

		initAttributes();

		Uri data = this.getIntent().getData();

		// The data is cleared after copying, so onResume, which runs next, finds none. Later edits
		// in the field are then not overwritten on resume.
		if (data != null) {
			importPositionEditText.setText(data.toString());
			getIntent().setData(null);
		}

		changeBackgroundColor();
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	protected void onResume() {
		// Fills the field whenever the current intent still carries data; on a normal launch
		// onCreate has already cleared it.
		String data = this.getIntent().getDataString();

		if (data != null) {
			importPositionEditText.setText(data);
		}
		super.onResume();
	}

	/**
	 * Initialise les differents attributs de la page
	 */
	private void initAttributes() {
		// With readAgain true, the XML defaults are applied again while values already stored are
		// kept.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		fond = findViewById(R.id.activity_import_container);
		buttonValidation = (TextView) findViewById(R.id.activity_import_validation_button);
		labelValidation = (TextView) findViewById(R.id.activity_import_textView_validation);
		importPositionEditText = (EditText) findViewById(R.id.activity_import_position_edit_text);

		fond.setOnTouchListener(this);
		buttonValidation.setOnClickListener(this);
		buttonValidation.setOnTouchListener(this);
		labelValidation.setOnClickListener(this);
		labelValidation.setOnTouchListener(this);

		// Only the import field's background is passed; the other two drawable slots are null.
		gestureDetector = new GestureDetector(this, new GestureListener(fond,
				prefs, getActionBar(),
				(GradientDrawable) importPositionEditText.getBackground(),
				null, null));
	}

	/**
	 * Change la couleurs de fond de la page et de la ligne contenant le EditText
	 * et l'icone de validation
	 */
	private void changeBackgroundColor() {
		fond.setBackgroundColor(Color.parseColor(this.getPrimaryColor()));
		((GradientDrawable) importPositionEditText.getBackground())
				.setColor(Color.parseColor(this.getSecondaryColor()));
		
		// The action bar is tinted only on API 18 (JELLY_BEAN_MR2) and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.getPrimaryColor())));
		}
	}

	/** Gere les preferences de couleurs **/
	private String getPrimaryColor() {
		return prefs.getString("primary_color_bg_activity", "#16a085");
	}

	/** Gere les preferences de couleurs **/
	private String getSecondaryColor() {
		return prefs.getString("secondary_color_bg_activity", "#1abc9c");
	}

	/**
	 * Enregistre le nom et les coordonnees du contact en tant qu'amis si la
	 * chaine de caractere fonctionne Format Argument : latitude&longitude&nom
	 * 
	 * @return true si enregistrement ok sinon false
	 */
	private boolean friendImport() {

		boolean isOk = false;

		String s = importPositionEditText.getText().toString();
		try {
			// split("~")[1] takes the text between the first and second ~, and with no ~ it throws
			// into the catch. The decrypted text must split into exactly three parts, for example
			// "48.85&2.35&Home" gives 48.85, 2.35 and "Home".
			String[] split = decryptPosition(s.split("~")[1]).split("&");
			if (split.length == 3) {
				// parseDouble throws on anything that is not a number, and that also lands in the
				// catch, so nothing is written.
				Double lat = Double.parseDouble(split[0]);
				Double longitud = Double.parseDouble(split[1]);
				String positionFriendName = split[2];

				Editor edit = prefs.edit();
				// SharedPreferences has no double type, so each coordinate is stored as its raw
				// bit pattern. Readers must decode it with Double.longBitsToDouble.
				edit.putLong("friend_lat", Double.doubleToRawLongBits(lat));
				edit.putLong("friend_long", Double.doubleToRawLongBits(longitud));
				edit.putString("friend_name", positionFriendName);

				// commit writes synchronously, so the values are stored before MainActivity
				// starts.
				edit.commit();
				isOk = true;
			}
		} catch (Exception e) {
		}
		// Any exception, or a part count other than three, leaves isOk false with no preference
		// written.
		return isOk;
	}

	/**
	 * Decrypte la position
	 * 
	 * @param position
	 *            position a decrypter
	 * @return la position decrypter
	 */
	private String decryptPosition(String position) {
		return SimpleCrypto.decrypt(position);
	}

	/**
	 * Si l'enregistrement de l'import est ok on nettoi editText et on lance la
	 * MainActivity
	 */
	private void launchMainActivity() {
		// The field is cleared only on success, so a bad link stays visible for correction.
		if (friendImport()) {
			importPositionEditText.setText("");
			Intent intent = new Intent(ImportActivity.this, MainActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.activity_import_position_error,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Only the background feeds the gesture detector, and a touch there also turns the
		// validate text white again.
		if (v.getId() == fond.getId()) {
			buttonValidation.setTextColor(Color.WHITE);
			labelValidation.setTextColor(Color.WHITE);

			return gestureDetector.onTouchEvent(event);

		} else {
			// The button and label darken together on press and turn white on release. Returning
			// false lets onClick still run.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				switch (v.getId()) {
				case R.id.activity_import_validation_button:
					buttonValidation.setTextColor(Color.DKGRAY);
					labelValidation.setTextColor(Color.DKGRAY);
					break;
				case R.id.activity_import_textView_validation:
					buttonValidation.setTextColor(Color.DKGRAY);
					labelValidation.setTextColor(Color.DKGRAY);
					break;

				default:
					break;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				switch (v.getId()) {
				case R.id.activity_import_validation_button:
					buttonValidation.setTextColor(Color.WHITE);
					labelValidation.setTextColor(Color.WHITE);
					break;
				case R.id.activity_import_textView_validation:
					buttonValidation.setTextColor(Color.WHITE);
					labelValidation.setTextColor(Color.WHITE);
					break;

				default:
					break;
				}
			}
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// The button and the label both run the same import.
		switch (v.getId()) {
		case R.id.activity_import_validation_button:
			launchMainActivity();
			break;
		case R.id.activity_import_textView_validation:
			launchMainActivity();
			break;
		default:
			break;
		}
	}
}
