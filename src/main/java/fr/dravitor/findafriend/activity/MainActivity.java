package fr.dravitor.findafriend.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import fr.dravitor.findafriend.FindAFriend;
import fr.dravitor.findafriend.R;
import fr.dravitor.findafriend.utils.GestureListener;
import fr.dravitor.findafriend.utils.LocationService;

import java.util.Locale;

/**
 * 
 * Activité principal de l'application.
 * 
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener, SensorEventListener {

	// Controleur du slider de gestes
	private GestureDetector gestureDetector;
	// Vue qui contient tout les élements graphiques de l'application
	private View container;
	// Controleur pour les préférence ( options )
	private SharedPreferences prefs;
	// Manager pour le service de géoloc
	private LocationManager locationManager;
	// Listener pour le service de géoloc
	private LocationService locationListener;
	// Le provider que doit utiliser le geoService
	private String provider;
	// Boolean si miles ou mètres
	private boolean miles;
	private SensorManager mSensorManager;
	private Sensor rotationSensor;
	// Listener du status GPS, retiré à la destruction de l'activité
	private GpsStatus.Listener gpsStatusListener;

	// Savoir si le GPS est activé ou pas
	private boolean gpsEnable;
	// ********************** INTERFACE GRAPHIQUE DE L'ACTIVITE
	// ********************I*
	// Compteur de distance
	private TextView distance;
	// Affiche le pourcentage de précision sur la distance calculé
	private TextView precision;
	// Pour animer le cercle qui représente la fonction GPS
	private TextView circle;
	// Pour afficher miles ou mètres
	private TextView metres;
	// Boussole
	private TextView compass;
	// Affiche l'icone qui represente le status du GPS
	private TextView cycling;
	// Affiche le nom de la position enregistré
	private TextView locationName;
	// Affiche les infos de l'application.
	private TextView infosButton;

	// Boutton export position
	private TextView exportButton;
	private TextView favorisText;

	// Boutton importer position
	private TextView importButton;
	private TextView addFavorisText;
	// Publicité en fullscreen :
	private InterstitialAd interstitialAd;
	private static final String MY_AD_INTER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	public static float PIVOT_X_COMPASS;
	public static float PIVOT_Y_COMPASS;
	// Savoir si besoin d'afficher icone position GPS ( verrouillé ) ou pas (
	// déverrouillé )
	private boolean doNothingInCircle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		((FindAFriend) getApplication()).setPadding(true);
		// Everything below depends on the views, prefs, locationManager and provider set up here,
		// so this call must stay first.
		initAttributes();

		servicesConnected();
		displayInterstitial();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		changeBackgroundColor();
		enableLocation(false);
		// The sensor manager is created here, and onResume and onPause rely on it. This call must
		// therefore stay in onCreate.
		initGestureDetector();
		dialogFirstUse();
	}

	/**
	 * Stop ecoute fonction GPS. Balance entre économie de la batterie et
	 * luxe... Demande les updates ondResume !
	 */
	@Override
	protected void onPause() {
		super.onPause();
		locationListener.removeLocationUpdate();

		// Empêche le listener du status GPS de passer l'icone en croix
		// pendant la pause.
		doNothingInCircle = true;
		mSensorManager.unregisterListener(this);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	protected void onStart() {
		// Updates are requested on start as well as on resume and restart, because onPause removes
		// them.
		locationListener.requestLocationUpdate();
		initAdMobInterstitiel();
		super.onStart();
	}

	/**
	 * Append le cercle de chargement pour indiquer que l'on est en attente du
	 * gps
	 */
	@Override
	protected void onResume() {
		super.onResume();

		initPosition();
		// Resetting the live position to 0,0 on every resume makes launchExportActivity refuse to
		// export until a fresh fix arrives, so a position from before the pause is never sent.
		locationListener.getUserLocation().setLatitude(0);
		locationListener.getUserLocation().setLongitude(0);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		mSensorManager.registerListener(this, rotationSensor,
				SensorManager.SENSOR_DELAY_UI);
		locationListener.requestLocationUpdate();
		doNothingInCircle = false;
		changeBackgroundColor();
		enableLocation(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		locationListener.requestLocationUpdate();
		mSensorManager.registerListener(this, rotationSensor,
				SensorManager.SENSOR_DELAY_UI);
		changeBackgroundColor();
		gestionMetrics();
	}

	/**
	 * Retire le listener du status GPS et déconnecte le client de géoloc.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationManager.removeGpsStatusListener(gpsStatusListener);
		locationListener.disconnectLocationClient();
	}

	/**
	 * Initialise les éléments graphiques et toutes les autres attributs.
	 */
	private void initAttributes() {
		// initialise les vues
		float[] mRotationMatrix = new float[9];
		float[] mInclinationMatrix = new float[9];
		float[] mAccel = new float[3];
		float[] mGeomagnetic = new float[3];
		SensorManager.getRotationMatrix(mRotationMatrix,
				mInclinationMatrix, mAccel, mGeomagnetic);
		WindowManager mWindowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		int rotationScreen = mWindowManager.getDefaultDisplay().getRotation();
		int axisXorientation, axisYorientation;
		if (rotationScreen == Surface.ROTATION_0) {
			axisXorientation = SensorManager.AXIS_MINUS_X;
			axisYorientation = SensorManager.AXIS_Y;
		} else {
			axisXorientation = SensorManager.AXIS_Y;
			axisYorientation = SensorManager.AXIS_MINUS_X;
		}

		float[] outR = new float[9];
		SensorManager.remapCoordinateSystem(mRotationMatrix, axisXorientation,
				axisYorientation, outR);

		container = findViewById(R.id.activity_main_container);
		distance = (TextView) findViewById(R.id.activity_main_textView_distance);
		precision = (TextView) findViewById(R.id.activity_main_textView_precision);
		circle = (TextView) findViewById(R.id.activity_main_icon_cicle);
		circle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		metres = (TextView) findViewById(R.id.activity_main_textView_distance_metres);
		compass = (TextView) findViewById(R.id.activity_main_image_compass);
		cycling = (TextView) findViewById(R.id.activity_main_textView_cycling);
		locationName = (TextView) findViewById(R.id.activity_main_textView_save_position);
		infosButton = (TextView) findViewById(R.id.activity_main_button_info);
		exportButton = (TextView) findViewById(R.id.activity_main_button_favoris);
		favorisText = (TextView) findViewById(R.id.activity_main_textView_favoris);
		importButton = (TextView) findViewById(R.id.activity_main_button_add_favoris);
		addFavorisText = (TextView) findViewById(R.id.activity_main_textView_add_favoris);

		// Initialise les listener
		infosButton.setOnClickListener(this);
		importButton.setOnClickListener(this);
		addFavorisText.setOnClickListener(this);
		exportButton.setOnClickListener(this);
		favorisText.setOnClickListener(this);
		findViewById(R.id.activity_main_textView_save_position)
				.setOnClickListener(this);
		infosButton.setOnTouchListener(this);
		container.setOnTouchListener(this);

		importButton.setOnTouchListener(this);
		addFavorisText.setOnTouchListener(this);
		exportButton.setOnTouchListener(this);
		favorisText.setOnTouchListener(this);

		// attribut autre
		PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// initialise et demare le service de geolocalisation
		locationListener = new LocationService(this);

		locationManager = (LocationManager) this
				.getSystemService(LOCATION_SERVICE);

		// This must come after prefs, locationListener and locationName are set, since it reads
		// and writes all three.
		initPosition();

		// The provider has to be set before enableLocation and the click handlers call
		// isProviderEnabled with it.
		provider = LocationManager.GPS_PROVIDER;
		locationListener.requestLocationUpdate();
		doNothingInCircle = false;
		gestionGPSStatus();
		gestionMetrics();
	}

	private void initPosition() {
		// Coordinates are stored as the raw long bits of a double, and the default bit pattern 1
		// marks "nothing saved". It decodes to the smallest positive double, which no real saved
		// coordinate will match.
		double latitude = Double.longBitsToDouble(prefs.getLong("friend_lat", 1));
		double longitude = Double.longBitsToDouble(prefs.getLong("friend_long", 1));
		// Charger le le nom de position dans textView
		String positionName = prefs.getString("friend_name",
				getString(R.string.activity_main_enregistrer_position));
		locationName.setText(positionName);

		locationListener.getLocationSaved().setLatitude(latitude);
		locationListener.getLocationSaved().setLongitude(longitude);

		// A position counts as saved only when neither coordinate equals that marker. If either
		// one still holds it, the activity behaves as if nothing was saved.
		if (latitude != Double.longBitsToDouble(1)
				&& longitude != Double.longBitsToDouble(1))
			locationListener.setNoSavedPosition(false);
		else
			locationListener.setNoSavedPosition(true);

		locationListener.setUser(new Location(""));
		locationListener.getUserLocation().setLatitude(0);
		locationListener.getUserLocation().setLongitude(0);
	}

	/**
	 * Initialisation d'une cache pour les pubs et donne à l'utilisateur la
	 * premiere pub ( longue a ce charger)
	 */
	protected void initAdMobInterstitiel() {
		// An ad is loaded only when the inherited background flag or the application's pub flag is
		// set. The stored "pub" preference records whether a display is pending.
		if (isAppWentToBg
				|| ((FindAFriend) getApplication()).isPub()) {
			prefs.edit().putBoolean("pub", true).commit();
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(MY_AD_INTER_UNIT_ID);
			// Create ad request.
			AdRequest adRequest = new AdRequest.Builder().build();
			// Begin loading your interstitial.
			interstitialAd.loadAd(adRequest);
			// Set the adListener
			((FindAFriend) getApplication()).setPub(false);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					displayInterstitial();
				}
			});
		} else
			prefs.edit().putBoolean("pub", false).commit();
	}

	/**
	 * Looks according to 'prefs' if the ad must be displayed or not. If yes and
	 * the ad is loaded, it is shown.
	 */
	public void displayInterstitial() {
		// The ad is shown only while "pub" is true and loading has finished. The flag is then
		// cleared, so each load is shown at most once.
		if (prefs.getBoolean("pub", false) && interstitialAd != null) {
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
				prefs.edit().putBoolean("pub", false).commit();
			}
		}
	}

	/**
	 * Configure le controleur de geste
	 */
	private void initGestureDetector() {
		// listener for gesture
		gestureDetector = new GestureDetector(this,
				new GestureListener(container, prefs, getActionBar(),
						null, null, null));

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	/**
	 * Affiche dialog à la première utilisation de l'app.
	 */
	private void dialogFirstUse() {

		String first_use = prefs.getString("first_use", "false");

		// The flag is stored as the string "true" or "false". Any other value, including a missing
		// key, shows the dialog.
		if (!first_use.equals("true")) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View myView = inflater
					.inflate(R.layout.activity_main_dialog_first_use, null);
			final CheckBox dontShowAgain = (CheckBox) myView
					.findViewById(R.id.activity_main_dialog_first_use_checkbox_dont_show_again);

			dialog.setView(myView);
			dialog.setTitle(R.string.activity_main_dialog_first_use_title);
			dialog.setMessage(R.string.activity_main_dialog_first_use_explications);
			dialog.setPositiveButton(
					R.string.activity_main_dialog_first_use_infos,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(MainActivity.this,
									InfosActivity.class);
							startActivity(intent);
							closeDialogFirstUse(dontShowAgain);
						}
					});
			dialog.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							closeDialogFirstUse(dontShowAgain);
						}
					});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// This runs for every key event, both down and up. Returning false lets the
					// default handling, such as Back dismissing the dialog, still happen.
					closeDialogFirstUse(dontShowAgain);
					return false;
				}
			});
			dialog.show();
		}
	}

	/**
	 * Only a checked box stores "true". Closing with the box unchecked stores "false", so the
	 * dialog comes back the next time the activity is created.
	 */
	private void closeDialogFirstUse(CheckBox dontShowAgain) {
		String result = "false";
		if (dontShowAgain.isChecked())
			result = "true";
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("first_use", result);
		editor.commit();
	}

	/**
	 * Applique la couleur de fond choisie dans les préférences à l'activité et
	 * à l'action bar.
	 */
	private void changeBackgroundColor() {

		String string_color = prefs.getString("primary_color_bg_activity",
				"#16a085");

		// An unparsable stored colour makes Color.parseColor throw. The default is used only when
		// the key is missing.
		container.setBackgroundColor(Color.parseColor(string_color)); /*
																 * corresponds
																 * à la
																 * methode
																 * setColor :
																 * passer en
																 * hexa
																 */

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor(string_color)));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		/*
		 * Calcule la hauteur du padding pour placer le compas correctement sur
		 * toutes les tailles d'écran.
		 */

		if (((FindAFriend) getApplication()).isPadding()) {
			int heigthFrameLayout = findViewById(
					R.id.activity_main_frame_layout).getHeight();
			int padding = (heigthFrameLayout - circle.getHeight()) / 2
					- compass.getHeight();
			findViewById(R.id.activity_main_padding).setLayoutParams(
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, padding));
			((FindAFriend) getApplication()).setPadding(false);
		}
	}

	/**
	 * Configure mètres et miles en fonction de la langue du systeme.
	 */
	private void gestionMetrics() {
		String language = Locale.getDefault().toString();
		SharedPreferences.Editor edit = prefs.edit();
		// On the first run the unit follows the locale: a locale string containing "en" (such as
		// "en_US") gets miles, any other gets meters.
		if (prefs.getString("metrics", "null").equals("null")
				&& language.contains("en")) {
			miles = true;
			edit.putString("metrics", "miles");
		} else if (prefs.getString("metrics", "null").equals("null")) {
			miles = false;
			edit.putString("metrics", "meter");
		} else if (language.contains("en")) {
			String metrics = prefs.getString("metrics", "null");
			if (metrics.equals("meter")) {
				miles = false;
			} else if (metrics.equals("miles")) {
				miles = true;
			}
		} else {
			miles = false;
			edit.putString("metrics", "meter");
		}
		edit.commit();
	}

	/**
	 * Ecoute le status du GPS : s'il s'arrête, lance providerIsNotEnable.
	 */
	private void gestionGPSStatus() {
		locationManager
				.addGpsStatusListener(gpsStatusListener = new android.location.GpsStatus.Listener() {

					@Override
					public void onGpsStatusChanged(int event) {
						switch (event) {
						case GpsStatus.GPS_EVENT_STOPPED:
							if (!doNothingInCircle)
								providerIsNotEnable();
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Vérifie si le provider est activé : sinon lance un dialogue si resume
	 * est false, sinon passe l'icone GPS en chargement.
	 */
	private void enableLocation(boolean resume) {

		// On creation (resume false) a disabled GPS opens the settings dialog and shows the cross
		// icon. On resume only the enabled state is re-read.
		gpsEnable = locationManager.isProviderEnabled(provider);
		if (!gpsEnable && !resume) {
			dialogEnableLocation();
			providerIsNotEnable();
		}

		// This is read again because the dialog may not have changed anything yet. The loading
		// icon is only started once the provider reports enabled.
		gpsEnable = locationManager.isProviderEnabled(provider);
		if ( gpsEnable)
			providerIsEnable();

	}

	/**
	 * Demande l'autorisation d'activer le provider.
	 */
	private void dialogEnableLocation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.activity_main_dialog_enable_location)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								goToLocationParameters();
							}
						}).setNegativeButton(android.R.string.no, null);
		builder.setTitle(R.string.activity_main_dialog_enable_location_title);
		builder.setIcon(android.R.drawable.ic_menu_myplaces);
		builder.show();
	}

	/**
	 * place l'icone GPS en loading ( avec barre qui tourne )
	 **/
	public void providerIsEnable() {
		// This clears the previous readings and starts the rotating loading icon while waiting for
		// a fix.
		Toast.makeText(this, R.string.activity_main_dialog_searching_location,
				Toast.LENGTH_SHORT).show();
		metres.setText("");
		precision.setText("");
		distance.setText("");
		cycling.setText(R.string.icon_font_cycling_without_circle);
		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.loading);
		rotation.reset();
		cycling.clearAnimation();
		cycling.startAnimation(rotation);
	}

	/**
	 * Place l'icone GPS en icone Cross Met à jour le gpsEnable et supprime les
	 * valeurs précédente.
	 **/
	public void providerIsNotEnable() {
		// Besides the cross icon, this resets gpsEnable, so the click handlers check the provider
		// again before prompting.
		cycling.clearAnimation();
		cycling.setText(R.string.icon_font_cross_without_circle);
		distance.setText("");
		precision.setText("");
		metres.setText("");
		gpsEnable = false;
	}

	/**
	 * Va dans les paramtres systeme pour activer l'utilisation du GPS.
	 */
	private void goToLocationParameters() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.activity_main_button_info:
			intent = new Intent(this, InfosActivity.class);
			startActivity(intent);
			break;

		case R.id.activity_main_button_add_favoris:
			intent = new Intent(this, ImportActivity.class);
			startActivity(intent);
			break;
		case R.id.activity_main_textView_add_favoris:
			intent = new Intent(this, ImportActivity.class);
			startActivity(intent);
			break;
		case R.id.activity_main_textView_save_position:
			// When GPS is already enabled this click does nothing here.
			if (!gpsEnable && !locationManager.isProviderEnabled(provider))
				dialogEnableLocation();
			break;
		case R.id.activity_main_button_favoris:
			launchExportActivity();
			break;
		case R.id.activity_main_textView_favoris:
			launchExportActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * Gère les déplacements pour display dialog etc
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;

		// Touches on these layouts feed the gesture detector. Other views only darken on press and
		// whiten on release, and returning false lets their click handlers still fire.
		if (v.getId() == R.id.activity_main_container
				|| v.getId() == R.id.activity_main_layout_add_favoris
				|| v.getId() == R.id.activity_main_layout_favoris
				|| v.getId() == R.id.activity_main_frame_layout) {
			result = gestureDetector.onTouchEvent(event);
		} else
			// Coloriage / decoloriage des boutons
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				switch (v.getId()) {
				case R.id.activity_main_button_info:
					infosButton.setTextColor(Color.DKGRAY);
					break;
				case R.id.activity_main_button_favoris:
					exportButton.setTextColor(Color.DKGRAY);
					favorisText.setTextColor(Color.DKGRAY);
					break;
				case R.id.activity_main_textView_favoris:
					exportButton.setTextColor(Color.DKGRAY);
					favorisText.setTextColor(Color.DKGRAY);
					break;
				case R.id.activity_main_button_add_favoris:
					importButton.setTextColor(Color.DKGRAY);
					addFavorisText.setTextColor(Color.DKGRAY);
					break;
				case R.id.activity_main_textView_add_favoris:
					importButton.setTextColor(Color.DKGRAY);
					addFavorisText.setTextColor(Color.DKGRAY);
					break;
				default:
					break;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				switch (v.getId()) {
				case R.id.activity_main_button_info:
					infosButton.setTextColor(Color.WHITE);
					break;
				case R.id.activity_main_button_favoris:
					exportButton.setTextColor(Color.WHITE);
					favorisText.setTextColor(Color.WHITE);
					break;
				case R.id.activity_main_textView_favoris:
					exportButton.setTextColor(Color.WHITE);
					favorisText.setTextColor(Color.WHITE);
					break;
				case R.id.activity_main_button_add_favoris:
					importButton.setTextColor(Color.WHITE);
					addFavorisText.setTextColor(Color.WHITE);
					break;
				case R.id.activity_main_textView_add_favoris:
					importButton.setTextColor(Color.WHITE);
					addFavorisText.setTextColor(Color.WHITE);
					break;
				default:
					break;
				}
			}
		return result;
	}

	/**
	 * Définie la valeur de l'azimut donnée par le capteur d'orientation
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		locationListener.setAzimuth(event.values[0]);
		// Before the first fix the live position is 0,0, so the declination used is the one at 0,0
		// rather than at the user.
		GeomagneticField geoField = new GeomagneticField(
				(float) locationListener.getUserLocation().getLatitude(),
				(float) locationListener.getUserLocation().getLongitude(),
				(float) locationListener.getUserLocation().getAltitude(),
				System.currentTimeMillis());
		// The orientation sensor gives a magnetic azimuth in degrees. Adding the declination turns
		// it into true north, e.g. 350 + 2 = 352.
		locationListener.setAzimuth(locationListener.getAzimuth()
				+ geoField.getDeclination());

		int rotationScreen = getWindowManager().getDefaultDisplay()
				.getRotation();
		// Pour avoir une valeur de 0 à 360 quelque soit de l'orientation de
		// l'écran
		if (rotationScreen == Surface.ROTATION_270) {
			// On ramène à 0 l'orientation
			if (locationListener.getAzimuth() < 90) {
				locationListener
						.setAzimuth(locationListener.getAzimuth() - 90);
				locationListener
						.setAzimuth(locationListener.getAzimuth() + 360);
			} else {
				locationListener
						.setAzimuth(locationListener.getAzimuth() - 90);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Si position est activer et la position existe pour export dans Export
	 * Activity.
	 */
	private void launchExportActivity() {
		// The user is asked to enable GPS first. Otherwise export needs a real fix, passed as the
		// double extras "user_long" and "user_lat".
		if (!gpsEnable && !locationManager.isProviderEnabled(provider)) {
			dialogEnableLocation();
		} else if (locationListener.getUserLocation().getLatitude() == 0.0
				&& locationListener.getUserLocation().getLongitude() == 0.0) {
			Toast.makeText(this,
					R.string.activity_main_dialog_export_position_no_location,
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, ExportActivity.class);
			intent.putExtra("user_long", locationListener.getUserLocation().getLongitude());
			intent.putExtra("user_lat", locationListener.getUserLocation().getLatitude());
			startActivity(intent);
		}
	}

	/**
	 * Verifie que GooglePlayServices est up-to-date.
	 */
	private void servicesConnected() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// When Play Services is unavailable the error dialog is shown, and dismissing it finishes
		// this activity. If no dialog is returned, the activity carries on.
		if (resultCode != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode, this, 9000);
			if (errorDialog != null) {
				errorDialog.setTitle("Google Play Services error");
				errorDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
				errorDialog.show();
			}
		}
	}

	public TextView getCircle() {
		return circle;
	}

	public TextView getDistance() {
		return distance;
	}

	public TextView getPrecision() {
		return precision;
	}

	public TextView getMetres() {
		return metres;
	}

	public TextView getCycling() {
		return cycling;
	}

	public TextView getCompass() {
		return compass;
	}

	public boolean getMiles() {
		return miles;
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}
	
	public Location getUserLocation(){
		return locationListener.getUserLocation();
	}
}
