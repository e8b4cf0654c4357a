/*
 * Stand-in for Google Play services' LocationClient (no registry here serves it): a small working
 * replacement that hands on to the platform's LocationManager and its GPS provider. connect()
 * reports onConnected on the main thread after it returns, as the real client does.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	public static final String KEY_LOCATION_CHANGED = "location_changed";

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// The platform listener registered for each of the caller's listeners.
	private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		mainHandler.post(() -> {
			connected = true;
			callbacks.onConnected(null);
		});
	}

	// Ends the connection: a pending onConnected is dropped and every listener's updates stop.
	public void disconnect() {
		mainHandler.removeCallbacksAndMessages(null);
		for (android.location.LocationListener platform : registered.values())
			locationManager.removeUpdates(platform);
		registered.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		android.location.LocationListener platform = registered.get(listener);
		if (platform == null) {
			platform = listener::onLocationChanged;
			registered.put(listener, platform);
		}
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
				platform, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platform = registered.remove(listener);
		if (platform != null)
			locationManager.removeUpdates(platform);
	}
}
