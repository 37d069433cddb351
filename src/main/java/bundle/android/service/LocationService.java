/*
 * An IntentService that, on each intent, stores the application context and a fresh DataStore in
 * its fields. It also holds a ServiceConnection whose callbacks set and clear a connected flag.
 */
package bundle.android.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import bundle.android.PublicStuffApplication;
import bundle.android.model.vo.CityVO;
import bundle.android.utils.DataStore;

import java.util.ArrayList;

public class LocationService extends IntentService {
	private DataStore dataStore;
	private Context context;
	public PublicStuffApplication application;
	private boolean ready = true;
	private final ArrayList<CityVO> cities = new ArrayList<CityVO>();
	boolean connected = false;

	public LocationService() {
		super("LocationService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		this.context = this;
		this.application = (PublicStuffApplication) this.getApplicationContext();
		this.dataStore = new DataStore(this.context);
	}

	/**
	 * connected becomes true when the bound service connects and false when it disconnects.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocationService.this.connected = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			LocationService.this.connected = false;
		}
	};
}
