package fr.dravitor.findafriend;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part, as Android 35 does it: an app that targets R or lower may still use
 * addGpsStatusListener and removeGpsStatusListener, whose events come from the GNSS status
 * callbacks. Robolectric's own shadow refuses them above API 30 whatever the target; this one
 * hands on to its GNSS callbacks, so simulateGnssStatusStopped() reaches the listener as
 * GPS_EVENT_STOPPED.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

	// The GNSS callback registered for each GpsStatus listener.
	private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<>();

	private static boolean blocked() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
	}

	@Implementation
	@Override
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		if (blocked())
			return super.addGpsStatusListener(listener);
		GnssStatus.Callback callback = new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			@Override
			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}
		};
		callbacks.put(listener, callback);
		return registerGnssStatusCallback(callback, new Handler());
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (blocked())
			super.removeGpsStatusListener(listener);
		else if (callbacks.containsKey(listener))
			unregisterGnssStatusCallback(callbacks.remove(listener));
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<>(callbacks.keySet());
	}
}
