package fr.dravitor.findafriend.utils;

import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import fr.dravitor.findafriend.R;
import fr.dravitor.findafriend.activity.MainActivity;

public class LocationService extends IntentService implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	// Différents potentiels d'unités
	private static final int TAILLE_KM = 1000;
	private static final int TAILLE_MILES = 5280;

	// Valeur maximal de la distance en mètres affichable par l'application.
	private int TAILLE_MAX = 10000;

	// Texte definissant le nom de la classe.
	private String TAG = this.getClass().getSimpleName();

	private MainActivity mainActivity;

	// Variables relatives à la boussole.
	private float azimuth;
	private float angleBetween;

	// Point sauvegardé par l'utilisateur.
	private Location locationSaved;

	// Booléen indiquant si l'utilisateur a une position enregistré par
	// l'application.
	private boolean noSavedPosition;

	// Stocke la position actuelle de l'utilisateur.
	private Location user;

	// Code de requête pour la résolution d'erreur de Google play
	private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	// Definit l'interval d'un update du FusedLocationProvider.
	private int UPDATE_INTERVALLE = 1000; // 1secondes

	// Définit l'interval le plus rapide
	private int FASTED_UPDATE_INTERVALLE = UPDATE_INTERVALLE / 10;

	// Stocke les paramètres de taux d'updates.
	LocationRequest mLocationRequest;

	// Objet client de Google play.
	LocationClient mLocationClient;

	public LocationService(MainActivity mainActivity) {
		super("Fused Location");
		this.mainActivity = mainActivity;

		locationSaved = new Location("");

		// création d'un LocationRequest
		mLocationRequest = LocationRequest.create();
		// Précision élevée
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Set update interval
		mLocationRequest.setInterval(UPDATE_INTERVALLE);

		// Set the fastest ui update interval
		mLocationRequest.setFastestInterval(FASTED_UPDATE_INTERVALLE);

		mLocationClient = new LocationClient(mainActivity, this, this);

		mLocationClient.connect();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Location location = intent
				.getParcelableExtra(LocationClient.KEY_LOCATION_CHANGED);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onLocationChanged(final Location loc) {
		if (loc != null && locationSaved != null) {
			user = loc;

			// Si l'utilisateur a enregistré une position.
			if (!noSavedPosition) {
				// Calcul de la distance entre le point sauvegardé et
				// l'utilisateur.
				Integer distCalculee = (int) locationSaved.distanceTo(loc);

				// Chaine utilisée pour l'affichage.
				String distanceAffichage = distCalculee.toString();

				float accuracy = loc.getAccuracy();

				calculAndDisplayDistance(distCalculee, distanceAffichage,
						accuracy);

				if (MainActivity.PIVOT_X_COMPASS == 0) {
					MainActivity.PIVOT_X_COMPASS = mainActivity.getCircle()
							.getLeft() + mainActivity.getCircle().getWidth()
							/ 2 - mainActivity.getCircle().getLeft()
							- (mainActivity.getCompass().getLeft() - mainActivity.getCircle().getLeft());
				}
				if (MainActivity.PIVOT_Y_COMPASS == 0) {
					MainActivity.PIVOT_Y_COMPASS = mainActivity.getCircle()
							.getTop() - mainActivity.getCompass().getTop()
							+ mainActivity.getCircle().getWidth() / 2;
				}

				mainActivity.getCompass().setPivotX(
						MainActivity.PIVOT_X_COMPASS);
				mainActivity.getCompass().setPivotY(
						MainActivity.PIVOT_Y_COMPASS);

				angleBetween = locationSaved.bearingTo(loc);

				// Rotation de l'image de la boussole en comparant
				// l'angle formé entre la boussole et la position.
				mainActivity.getCompass().setRotation(
						180 - ((azimuth - angleBetween) % 360));
			} else {
				// État de l'application quand aucune position n'a été
				// enregistré.
				mainActivity.getCycling().clearAnimation();
				mainActivity.getCycling().setText("");
				mainActivity.getDistance().setText("...");
				mainActivity.getMetres().setText(R.string.activity_main_aucune_position_1);
				mainActivity.getPrecision().setText(R.string.activity_main_aucune_position_2);

			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(mainActivity,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			showErrorDialog(connectionResult.getErrorCode());
		}
	}

	public void removeLocationUpdate() {
		// Si le client est connecté
		if (mLocationClient.isConnected()) {
			// arrêter le update
			mLocationClient.removeLocationUpdates(this);
		}
	}

	public void requestLocationUpdate() {
		// Si le client est connecté
		if (mLocationClient.isConnected()) {
			// request update
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
	}

	public void disconnectLocationClient() {
		// Libère la connexion au client de Google play.
		mLocationClient.disconnect();
	}

	/**
	 * Cette méthode permet de calculé la distance et l'afficher sur l'écran.
	 * 
	 * @param distCalculee
	 *            Distance calculer entre la position de l'utilisateur et la
	 *            position sauvegardée.
	 * @param distanceAffichage
	 *            Chaine servant à l'affichage de la distance.
	 * @param accuracy
	 *            Précision de la position de l'utilisateur.
	 */
	private void calculAndDisplayDistance(Integer distCalculee,
			String distanceAffichage, float accuracy) {

		// ID du texte affiché en dessous la distance.
		int mOuKm;

		// ID des textes de la petite et de la grande unité.
		int idMetre;
		int idKm;

		// Variables liées à l'unité de mesure.
		double FEET = 0.3048;
		int FEET_IN_MILES = 528;
		int TAILLE_KM_OR_MILES;
		int DIVIDE_KM_OR_MILES;
		String accuracy_unity;

		// Si l'utilisateur a activé le mode mile.
		if (mainActivity.getMiles()) {
			idMetre = R.string.activity_main_feet;
			idKm = R.string.activity_main_miles;
			distCalculee = (int) (distCalculee / FEET);
			accuracy = (float) (accuracy / FEET);

			TAILLE_KM_OR_MILES = FEET_IN_MILES;
			DIVIDE_KM_OR_MILES = TAILLE_MILES;
			TAILLE_MAX = TAILLE_KM * 10 * 10 * 10;
			accuracy_unity = "ft";

		}
		// L'utilisateur n'a pas le mode mile activé.
		else {
			idMetre = R.string.activity_main_metre;
			idKm = R.string.activity_main_kilometre;
			TAILLE_KM_OR_MILES = TAILLE_KM;
			DIVIDE_KM_OR_MILES = TAILLE_KM;
			accuracy_unity = "m";
		}

		mOuKm = idMetre;
		// On affiche la distance en m ou ft.
		distanceAffichage = distCalculee.toString();

		// On affiche la distance en km ou miles.
		if (distCalculee > TAILLE_KM_OR_MILES) {
			Double distCalculeeKm = distCalculee / DIVIDE_KM_OR_MILES
					+ ((distCalculee % DIVIDE_KM_OR_MILES) / (double) DIVIDE_KM_OR_MILES);
			mOuKm = idKm;
			// On affiche cette distance en km.
			distanceAffichage = distCalculeeKm.toString();
		}

		if (!mainActivity.getCycling().getText().equals("")) {
			mainActivity.getCycling().clearAnimation();
			mainActivity.getCycling().setText("");
		}

		// On réduit à 4 le nombre de chiffre dans la chaine affiché pour
		// avoir au plus 3 chiffres après la virgule.
		if (distanceAffichage.length() > 4) {
			if (distanceAffichage.indexOf(".") == 5) {
				distanceAffichage = distanceAffichage.substring(0, 5);
			} else {
				if (distanceAffichage.substring(3, 4).equals(".")) {
					distanceAffichage = distanceAffichage.substring(0, 3);
				} else {
					distanceAffichage = distanceAffichage.substring(0, 4);
				}
			}
		} else {
			if (distanceAffichage.length() == 4) {
				if (distanceAffichage.substring(3, 4).equals(".")) {
					distanceAffichage = distanceAffichage.substring(0, 3);
				} else {
					distanceAffichage = distanceAffichage.substring(0, 4);
				}
			}
		}

		// Affichage de la distance dans la TextView principal.
		mainActivity.getDistance().setText(distanceAffichage);

		// Affichage de la précision de l'utilisateur.
		mainActivity.getPrecision().setText(
				Html.fromHtml("&plusmn;") + " " + (int) accuracy
						+ accuracy_unity);

		if (mainActivity.getMetres().getText().equals("")
				|| !mainActivity.getMetres().getText().equals(mOuKm)) {
			mainActivity.getMetres().setText(mOuKm);
		}

		// On change le texte sous la distance affichée par m ou km
		// en conséquence de la distance calculée.
		if (distCalculee > TAILLE_KM && mainActivity.getMetres().getText().equals(idMetre)
				|| (distCalculee < TAILLE_KM && mainActivity.getMetres()
						.getText().equals(idKm))) {
			mainActivity.getMetres().setText(mOuKm);
		}
	}

	private void showErrorDialog(int errorCode) {
		// Affiche une simple boîte de dialogue d'échec de connexion.
		Dialog errorDialog = new Dialog(mainActivity);
		errorDialog.setTitle("Connection failed");
		errorDialog.show();
	}

	public float getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
	}

	public void setAngleBetween(float angleBetween) {
		this.angleBetween = angleBetween;
	}

	public float getAngleBetween() {
		return angleBetween;
	}

	public Location getLocationSaved() {
		return locationSaved;
	}

	public void setLocationSaved(Location locationSaved) {
		this.locationSaved = locationSaved;
	}

	public boolean isNoSavedPosition() {
		return noSavedPosition;
	}

	public void setNoSavedPosition(boolean noSavedPosition) {
		this.noSavedPosition = noSavedPosition;
	}

	public Location getUserLocation() {
		return user;
	}

	public void setUser(Location user) {
		this.user = user;
	}

}
