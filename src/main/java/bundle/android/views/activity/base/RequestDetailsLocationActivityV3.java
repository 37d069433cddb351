/*
 * Shows one location on a map. The coordinates come from the intent, or from the application's
 * default latitude and longitude when there are no extras. A scaled orange pin is placed at that
 * point and the camera is centred on it, and the map fragment is retained across orientation
 * changes. The back handler simply finishes the activity.
 */
package bundle.android.views.activity.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import bundle.android.PublicStuffApplication;
import bundle.android.utils.DataStore;
import bundle.android.utils.Utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltanex.plainview_tx.R;

public class RequestDetailsLocationActivityV3 extends AbstractMainActivity {

    
    private double latitude;
    private double longitude;

    private Bundle extras;
    private PublicStuffApplication application;

    private SupportMapFragment mapFragment;

    private GoogleMap map;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        application = ((PublicStuffApplication) getApplicationContext());

        extras = getIntent().getExtras();
        if (extras != null) {
            // A Bundle without these keys returns 0.0, so absent keys place the pin at latitude
            // and longitude zero.
            latitude = extras.getDouble("latitude");
            longitude = extras.getDouble("longitude");

        } else {

            latitude = application.getDefaultLatitude();
            longitude = application.getDefaultLongitude();

        }

        setContentView(R.layout.v3requestdetailslocation);
        
		getSupportActionBar().setTitle(getResources().getString(R.string.issueLocation));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DataStore store = new DataStore(application);
		store.putString("currentEvent",
				"Request Details Maps View");

		// Getting reference to the SupportMapFragment
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		if (savedInstanceState == null) {
			// retainInstance lets the map object be kept during
			// orientation change
			mapFragment.setRetainInstance(true);

		} else {
			// just get the reference to the map
			map = mapFragment.getMap();
		}

		LatLng startingPoint = new LatLng(latitude,
				this.longitude);

		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// The fragment is looked up again and its map read whether or not state was restored, so
		// this value replaces any map read above.
		map = fm.getMap();

		// Without a map yet, only the initializer runs and the pin is not placed.
		if (map == null) {
			MapsInitializer.initialize(this);
			return;
		}

		map.setMyLocationEnabled(true);

		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_map_pin_orange);

		// The pin bitmap gets the same width and height, 21 dp each, converted to pixels by
		// Utils.dpToPx.
		int mPinWidth = Utils.dpToPx(this, 21);
		int mPinHeight = Utils.dpToPx(this, 21);

		Bitmap smBmp = Bitmap.createScaledBitmap(bmp, mPinWidth,
				mPinHeight, true);

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(latitude, longitude));
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(smBmp));
		map.addMarker(markerOptions);
		// Zoom is four levels below the map's maximum, for example 17 when the maximum is 21.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(startingPoint,
				map.getMaxZoomLevel() - 4));

    }

    /**
     * Finishes the activity; the View parameter lets a layout name this method as a click handler.
     */
    public void back(View view) {
        finish();
    }
}
