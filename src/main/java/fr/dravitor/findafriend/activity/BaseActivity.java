package fr.dravitor.findafriend.activity;

import android.app.Activity;

/**
 * Activité de base de toutes les activités de l'application. Sait si
 * l'application est passée en arrière-plan.
 */
public class BaseActivity extends Activity {

	// Vrai quand l'application est passée en arrière-plan (plus aucune de ses
	// activités n'est démarrée), faux dès qu'une de ses activités démarre.
	protected static boolean isAppWentToBg = false;

	// Dernière activité de l'application démarrée.
	private static BaseActivity activiteDemarree;

	@Override
	protected void onStart() {
		super.onStart();
		activiteDemarree = this;
		isAppWentToBg = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Passer d'un écran de l'application à un autre démarre le nouveau avant
		// d'arrêter l'ancien : seule la dernière activité démarrée qui s'arrête
		// envoie l'application en arrière-plan.
		if (activiteDemarree == this)
			isAppWentToBg = true;
	}
}
