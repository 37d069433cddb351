/*
 * Subscribes itself to GPS and network location updates when the service is created, for each
 * provider that is enabled at that moment. On the first fix it records the location in a DataStore
 * and as lat and lon strings in shared preferences, then unsubscribes from both providers. Both
 * static manager fields hold the same system LocationManager. onDestroy unsubscribes and nulls
 * them. Binding returns a binder that holds this agent.
 */
package bundle.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import bundle.android.utils.DataStore;
import bundle.android.utils.SharedPreferencesLoader;

public class LocationListenerAgent extends Service implements LocationListener {
	/**
	 * Both fields are set to the same system LocationManager and are null again after onDestroy.
	 */
	public static LocationManager networkManager;
	public static LocationManager gpsManager;
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	private Context context;
	private final IBinder binder = new LocationListenerBinder(this);
	private int retryCount = 0;

	/**
	 * Reset and recounted by gpsStatusListener on each satellite-status event. It is set to 4 when
	 * reading the status throws.
	 */
	int satelliteCount = 0;

	@Override
	public void onCreate() {
		context = this;
		LocationListenerAgent.networkManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		LocationListenerAgent.gpsManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		this.gpsEnabled = LocationListenerAgent.gpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		this.networkEnabled = LocationListenerAgent.networkManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (this.gpsEnabled) {
			// Updates come no more often than every 60000 ms and only after at least 10 m of
			// movement.
			LocationListenerAgent.gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
		}

		if (this.networkEnabled) {
			LocationListenerAgent.networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
		}

		super.onCreate();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
		}
	};

	public final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				try {
					// Passing null asks the manager for a new GpsStatus rather than filling an
					// existing one.
					final GpsStatus gpsStatus = LocationListenerAgent.gpsManager.getGpsStatus(null);
					final Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
					LocationListenerAgent.this.satelliteCount = 0;

					for (final GpsSatellite satellite : satellites) {
						LocationListenerAgent.this.satelliteCount++;
					}
				} catch (final Exception e) {
					e.printStackTrace();
					LocationListenerAgent.this.satelliteCount = 4;
				}

			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (LocationListenerAgent.networkManager != null) {
			LocationListenerAgent.networkManager.removeUpdates(this);
			LocationListenerAgent.networkManager = null;
		}
		if (LocationListenerAgent.gpsManager != null) {
			LocationListenerAgent.gpsManager.removeUpdates(this);
			LocationListenerAgent.gpsManager = null;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		DataStore dataStore = new DataStore(this);
		// A null location stores nothing, but the updates below are still removed.
		if (location != null) {
			dataStore.lastLocation = location;
			// Coordinates are saved as text, for example a latitude of 40.7 is stored as "40.7".
			final SharedPreferences preferences = dataStore.context.getSharedPreferences("raltaNexPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("lat", String.valueOf(location.getLatitude()));
			editor.putString("lon", String.valueOf(location.getLongitude()));
			SharedPreferencesLoader.applyOrCommit(editor);
		}

		// Unsubscribing here means one creation of the service yields at most one stored fix.
		if (LocationListenerAgent.networkManager != null) {
			LocationListenerAgent.networkManager.removeUpdates(this);
		}

		if (LocationListenerAgent.gpsManager != null) {
			LocationListenerAgent.gpsManager.removeUpdates(this);
		}
	}

	/**
	 * Lets a bound client reach the running agent through the agent field.
	 */
	public class LocationListenerBinder extends Binder {
		final LocationListenerAgent agent;

		public LocationListenerBinder(LocationListenerAgent agent) {
			this.agent = agent;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onProviderDisabled(String provider) {
		DataStore tempStore = new DataStore(this.context);
		// Provider changes are logged under "log.networkStatus", for example "gps disabled".
		tempStore.log("log.networkStatus", provider + " disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		DataStore tempStore = new DataStore(this.context);
		tempStore.log("log.networkStatus", provider + " enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
