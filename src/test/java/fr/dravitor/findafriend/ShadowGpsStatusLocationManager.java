package fr.dravitor.findafriend;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part, as Android 35 does it: an app that targets R or lower may still use
 * addGpsStatusListener, whose events come from the GNSS status callbacks. Robolectric's own shadow
 * refuses it above API 30 whatever the target; this one hands on to its GNSS callbacks, so
 * simulateGnssStatusStopped() reaches the listener as GPS_EVENT_STOPPED.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

	@Implementation
	@Override
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R)
			return super.addGpsStatusListener(listener);
		return registerGnssStatusCallback(new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			@Override
			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}
		}, new Handler());
	}
}
