package fr.dravitor.findafriend.utils;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import fr.dravitor.findafriend.R;
import fr.dravitor.findafriend.activity.MainActivity;

/**
 * Cette classe s'occupe des changements de position de l'utilisateur et stocke
 * les informations liées au point sauvegardé et à la position de l'utilisateur.
 * 
 */

public class MyLocationListener implements LocationListener {

	// Différents potentiels d'unités
	private static final int TAILLE_KM = 1000;
	private static final int TAILLE_MILES = 5280;

	// Valeur maximal de la distance en mètres affichable par l'application.
	private int TAILLE_MAX = 10000;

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

	/**
	 * Constructeur.
	 * 
	 * @param mainActivity
	 *            {@link Activity}.
	 */
	public MyLocationListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;

		locationSaved = new Location("");
	}

	/**
	 * Cette fonction s'occupe de calculer et d'afficher les informations
	 * lorsque l'utilisateur change de position.
	 */
	@Override
	public void onLocationChanged(Location loc) {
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

	@Override
	public void onProviderDisabled(String provider) {
		mainActivity.providerIsNotEnable();
	}

	@Override
	public void onProviderEnabled(String provider) {
		mainActivity.setGpsEnable(true);
		mainActivity.providerIsEnable();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			// État de l'application quand le GPS est hors service.
			mainActivity.getCircle().setText(R.string.icon_font_cross);
			mainActivity.getDistance().setText("");
			mainActivity.getPrecision().setText("");
			mainActivity.getMetres().setText("");
			mainActivity.getCycling().setText("");
			Toast.makeText(mainActivity, R.string.activity_main_dialog_gps_out_of_service, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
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

	public Location getUser() {
		return user;
	}

	public void setUser(Location user) {
		this.user = user;
	}

}
