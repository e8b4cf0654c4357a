package fr.dravitor.findafriend.utils;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Cette classe s'occupe de la gestion des double tap sur l'écran.
 *
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

	// Enum décrivant les différentes couleurs disponibles.
	private enum ColorEnum {
		BLEU, ORANGE, VIOLET, VERT;
	}

	private ActionBar actionBar;
	private View fond;
	private GradientDrawable shapePosName;
	private GradientDrawable shapeNumOrPos;
	private GradientDrawable shapeMsg;
	private String colorPrimary;
	private String colorSecondary;

	// Couleur à appliquer au prochain double tap.
	private ColorEnum whatColorKnow;

	// SharedPreferences, dans laquelle est sauvegardée la préférence utilisée.
	private SharedPreferences prefs;

	/**
	 * Constructeur.
	 * 
	 * @param fond
	 *            {@link View} dont la couleur de fond est changée.
	 * @param preferences
	 *            {@link SharedPreferences}
	 * @param actionBar
	 *            {@link ActionBar} dont la couleur de fond est changée.
	 * @param shapeNumOrPos
	 *            Forme colorée avec la couleur secondaire.
	 * @param shapePosName
	 *            Forme colorée avec la couleur secondaire.
	 * @param shapeMsg
	 *            Forme colorée avec la couleur secondaire.
	 */
	
	public GestureListener(View fond, SharedPreferences preferences,
			ActionBar actionBar, GradientDrawable shapeNumOrPos,
			GradientDrawable shapePosName, GradientDrawable shapeMsg) {

		this.fond = fond;
		this.prefs = preferences;
		this.whatColorKnow = ColorEnum.VERT;
		this.colorPrimary = "#2980b9";
		this.colorSecondary = "#3498db";
		this.actionBar = actionBar;

		this.shapeNumOrPos = shapeNumOrPos;
		this.shapePosName = shapePosName;
		this.shapeMsg = shapeMsg;
	}

	/**
	 * Redéfinition de la méthode onDown. Retourne obligatoirement true pour le
	 * bon déclenchements des autres évènements comme onDoubleTap.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Cette méthode s'occupe de changer la couleur de fond de l'application et
	 * l'action bar lors d'un double tap.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {

		SharedPreferences.Editor edit = prefs.edit();

		// On détermine la couleur suivante.
		findTheFollowingColor();

		// On change la couleur de fond en conséquence de celle actuellement
		// enregistré.
		switch (whatColorKnow) {
		case BLEU:
			edit.putString("primary_color_bg_activity", "#2980b9");
			edit.putString("secondary_color_bg_activity", "#3498db");
			colorPrimary = "#2980b9";
			colorSecondary = "#3498db";
			break;

		case ORANGE:
			edit.putString("primary_color_bg_activity", "#f39c12");
			edit.putString("secondary_color_bg_activity", "#f1c40f");
			colorPrimary = "#f39c12";
			colorSecondary = "#f1c40f";
			break;

		case VIOLET:
			edit.putString("primary_color_bg_activity", "#8e44ad");
			edit.putString("secondary_color_bg_activity", "#9b59b6");
			colorPrimary = "#8e44ad";
			colorSecondary = "#9b59b6";
			break;

		case VERT:
			edit.putString("primary_color_bg_activity", "#16a085");
			edit.putString("secondary_color_bg_activity", "#1abc9c");
			colorPrimary = "#16a085";
			colorSecondary = "#1abc9c";
			break;

		default:
			colorPrimary = "#f39c12";
			colorSecondary = "#f1c40f";
			break;
		}
		edit.commit();

		fond.setBackgroundColor(Color.parseColor(colorPrimary));
		if (shapeNumOrPos != null && shapeMsg == null && shapePosName == null)
			shapeNumOrPos.setColor(Color.parseColor(colorSecondary));
		if (shapeMsg != null && shapeNumOrPos != null && shapePosName != null) {
			shapeMsg.setColor(Color.parseColor(colorSecondary));
			shapeNumOrPos.setColor(Color.parseColor(colorSecondary));
			shapePosName.setColor(Color.parseColor(colorSecondary));
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color
					.parseColor(colorPrimary)));
		}

		return true;
	}

	/**
	 * Cette méthode détermine la couleur suivante à partir de celle
	 * enregistrée précédemment.
	 */
	private void findTheFollowingColor() {

		String colorPrimary = prefs.getString("primary_color_bg_activity",
				"#2980b9");
		switch (colorPrimary) {
		case "#16a085":
			whatColorKnow = ColorEnum.ORANGE;
			break;
		case "#f39c12":
			whatColorKnow = ColorEnum.BLEU;
			break;
		case "#2980b9":
			whatColorKnow = ColorEnum.VIOLET;
			break;
		case "#8e44ad":
			whatColorKnow = ColorEnum.VERT;
			break;

		default:
			whatColorKnow = ColorEnum.BLEU;
			break;

		}
	}

}
