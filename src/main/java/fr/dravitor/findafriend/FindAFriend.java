/*
 * Holds two app-wide flags, pub and padding, on the Application object. onCreate switches pub on
 * at startup, and the setters let any screen change either flag later.
 */
package fr.dravitor.findafriend;

import android.app.Application;

public class FindAFriend extends Application {

	private boolean pub = false;

	private boolean padding = true;

	@Override
	public void onCreate() {
		super.onCreate();

		pub = true;
	}

	public void setPub(boolean pub) {
		this.pub = pub;
	}

	public boolean isPub() {
		return pub;
	}

	public boolean isPadding() {
		return padding;
	}

	public void setPadding(boolean padding) {
		this.padding = padding;
	}

}
