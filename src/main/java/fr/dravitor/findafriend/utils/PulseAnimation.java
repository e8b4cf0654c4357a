package fr.dravitor.findafriend.utils;

import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

/**
 * Animation faisant pulser la taille du texte d'une TextView.
 */
public class PulseAnimation extends Animation {

	// Amplitude de l'animation.
	private float pas;

	// TextView associé à l'animation.
	private TextView text;

	// Taille d'origine du texte.
	private int size;

	/**
	 * Constructeur.
	 * 
	 * @param tv
	 *            TextView associé à l'animation.
	 * @param mpas
	 *            Amplitude de l'animation.
	 * @param s
	 *            Taille d'origine du texte.
	 */
	public PulseAnimation(TextView tv, float mpas, int s) {
		pas = mpas;
		text = tv;

		// Déroulement linéaire de l'animation.
		setInterpolator(new LinearInterpolator());

		// L'animation est indéfiniment réactualisée.
		setRepeatCount(Animation.INFINITE);

		// Réglage de la taille d'origine de la fonte.
		size = s;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		// Réglage du déroulement de l'animation.
		int offset = (int) (pas * interpolatedTime);
		offset += 1;

		// La taille de la fonte change en conséquence de cette différence.
		if (interpolatedTime < .5)
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size + offset);
		else
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size
					- (offset - pas));
	}

}
