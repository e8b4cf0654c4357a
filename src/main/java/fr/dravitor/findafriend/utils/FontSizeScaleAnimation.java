package fr.dravitor.findafriend.utils;

import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

/**
 * Animation faisant passer la taille du texte d'une TextView d'une taille de
 * départ à une taille d'arrivée.
 */
public class FontSizeScaleAnimation extends Animation {

	// TextView associé à l'animation.
	private TextView text;

	// Taille de départ et taille d'arrivée du texte.
	private float from;
	private float to;

	/**
	 * Constructeur.
	 * 
	 * @param tv
	 *            TextView associé à l'animation.
	 * @param from
	 *            Taille de départ du texte.
	 * @param to
	 *            Taille d'arrivée du texte.
	 */
	public FontSizeScaleAnimation(TextView tv, float from, float to) {
		text = tv;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		// La taille de la fonte suit le déroulement de l'animation.
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, from + (to - from)
				* interpolatedTime);
	}

}
