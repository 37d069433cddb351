/*
 * Lets the user pick a request's location on a map, checks it against a city boundary and passes
 * the result on to RequestConfirmationV3. onCreate and onNewIntent read the launch extras and
 * start AsyncRequestParse, which fills requestType and requestDraft and then calls initMap on the
 * UI thread. initMap either skips straight to confirmation or, when a map is available, sets it up
 * with this activity as location source and draws boundary rings loaded from a bundled GeoJSON
 * asset. Location fixes and camera moves update latitude/longitude and start reverse geocoding,
 * while the address field starts forward searches. Submitting runs onClicked, which validates the
 * address and boundary and then continues through VerifyAddressTask or fetchCities.
 */
package bundle.android.views.activity.base;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import bundle.android.PublicStuffApplication;
import bundle.android.adapters.PlacesAutoCompleteAdapter;
import bundle.android.adapters.PlacesAutoCompleteAdapter$PlacesItem;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.tasks.HttpClientGetVolley;
import bundle.android.model.vo.RequestDraftVO;
import bundle.android.model.vo.RequestTypeVO;
import bundle.android.utils.DataStore;
import bundle.android.utils.IMMResult;
import bundle.android.utils.Utils;
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.code.geocoder.model.LatLng;
import com.google.code.geocoder.model.LatLngBounds;
import com.google.maps.android.PolyUtil;
import com.raltanex.plainview_tx.R;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRequestMapActivityV3 extends AbstractMainActivity implements LocationListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, LocationSource {
    // locality of the current position
    String county, state;
    /**
     * Filled from the first geocoder result by the ReverseGeocodeTask, SearchAddressTask and
     * VerifyAddressTask. Each successful run resets them to null first, so a component missing
     * from the result stays null.
     */
    String city = null, country = null, zipcode = null;
    // locality of the address the screen was opened with
    String previousCounty, previousState, previousCity = null, previousCountry = null;
    /**
     * Starts false; checkAddressChanged sets it once any previous locality field differs from the
     * current one, and nothing in this class clears it.
     */
    boolean addressChanged = false;

    /**
     * Updated on every camera change and passed into the forward geocoding requests in
     * SearchAddressTask, PreviousAddressTask and VerifyAddressTask.
     */
    LatLngBounds bounds = new LatLngBounds();
    /**
     * Reused on every camera change instead of reallocated; onCameraChange overwrites both corners
     * and passes them into bounds.
     */
    private LatLng northeast = new LatLng();
    private LatLng southwest = new LatLng();

    /**
     * Set in initMap from the same location system service; activate requests network-provider
     * updates through one and GPS-provider updates through the other, and deactivate removes this
     * listener from both, skipping nulls before initMap has run.
     */
    public static LocationManager networkLocationManager, gpsLocationManager;

    /**
     * Zero means unset: initMap uses the initial pair only when both are non-zero, and onClicked
     * treats latitude and longitude both at 0 as no location picked.
     */
    double latitude = 0.00, initialLatitude = 0.00, longitude = 0.00, initialLongitude = 0.00;
    String address, category;

    Criteria criteria = new Criteria();
    /**
     * The last non-null location given to updateLocation, from a device fix or a camera target.
     */
    public Location lastLocation;
    RequestTypeVO requestType;

    // Google Map
    static GoogleMap googleMap;

    /**
     * Kept from onCreate so onNewIntent can pass the same saved state to AsyncRequestParse.
     */
    private Bundle savedInstanceState;

    /**
     * The map's callback given in activate; onLocationChanged forwards each fix to it, and
     * deactivate clears it.
     */
    private LocationSource.OnLocationChangedListener locationListener = null;

    /**
     * Read from the request type in initMap; when true an empty address blocks searching and
     * submitting, and fillRequestDraft falls back to the geocoded address.
     */
    boolean addressRequired;

    /**
     * Intent extras on arrival, then reused as the outgoing bundle: onClicked, fillRequestDraft
     * and openRequestConfirmation add keys to it before it goes to RequestConfirmationV3.
     */
    Bundle extras;
    /**
     * Set by the mere presence of the extra, whatever its value; when true a device fix does not
     * move the camera.
     */
    private boolean startedFromDraft = false;

    /**
     * -1 means no client chosen. In that state onLocationChanged moves the camera to the device
     * fix, and the city lookup in CitiesListener compares against its fixed id instead.
     */
    int localClientId = -1, clientId, spaceId = -1, requestDraftId = -1;
    /**
     * Set by AsyncRequestParse from the requestData extra; initMap reads its request type, so it
     * must be present before initMap runs.
     */
    RequestDraftVO requestDraft;
    /**
     * Static, so the CitiesListener reads it without an instance. onCreate and onNewIntent always
     * reassign it, using "nocalleractivity" when the extra is absent.
     */
    static String callerActivity;

    PublicStuffApplication application;

    AutoCompleteTextView addressInput;

    // outer rings and hole rings of the city boundary
    List<List<com.google.android.gms.maps.model.LatLng>> outerRings, holeRings;

    /**
     * Compares each previous locality field with its current one, skipping those still null. A
     * current value of null against a non-null previous value counts as a change, since
     * equals(null) is false: previousCity "Austin" with city null sets addressChanged.
     */
    final void checkAddressChanged() {
        if (previousCity != null && !previousCity.equals(city)) {
            addressChanged = true;
        }
        if (previousState != null && !previousState.equals(state)) {
            addressChanged = true;
        }
        if (previousCounty != null && !previousCounty.equals(county)) {
            addressChanged = true;
        }
        if (previousCountry != null && !previousCountry.equals(country)) {
            addressChanged = true;
        }
    }

    /**
     * Called from AsyncRequestParse.onPostExecute on the UI thread, with requestDraft already set.
     */
    final void initMap(Bundle savedState) {
        addressRequired = requestDraft.getRequestType().isAddressRequired();
        // Address not required and marked DISABLED: the draft gets blank address fields and the
        // application's default coordinates, and the screen goes straight to confirmation and
        // finishes without building the map.
        if (!addressRequired && requestDraft.getRequestType().getAddress_requirement().equals("DISABLED")) {
            requestDraft.setAddress("");
            requestDraft.setCity("");
            requestDraft.setState("");
            requestDraft.setLatitude(application.getDefaultLatitude());
            requestDraft.setLongitude(application.getDefaultLongitude());
            requestDraft.setZipcode("");
            openRequestConfirmation();
            finish();
            return;
        }
        networkLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        addressInput = (AutoCompleteTextView) findViewById(R.id.editLocation);
        addressInput.setOnEditorActionListener(new NewRequestMapActivityV3$EditTextListener(this));
        addressInput.setAdapter(new PlacesAutoCompleteAdapter(this));
        addressInput.setOnItemClickListener(this);
        addressInput.setOnFocusChangeListener(this);
        findViewById(R.id.mapLayout).setOnTouchListener(new NewRequestMapActivityV3$MapTouchListener(this));
        // The submit button's clicks are handled by this activity.
        findViewById(R.id.requestSubmitAccept).setOnClickListener(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // On a first start the fragment is retained across configuration changes; when restoring,
        // the map is taken from the retained fragment.
        if (savedState == null) {
            mapFragment.setRetainInstance(true);
        } else {
            googleMap = mapFragment.getMap();
        }
        // Example: initial (0, 5) falls back to latitude/longitude, because both initial values
        // must be non-zero.
        com.google.android.gms.maps.model.LatLng startPosition = initialLatitude != 0.0 && initialLongitude != 0.0
                ? new com.google.android.gms.maps.model.LatLng(initialLatitude, initialLongitude)
                : new com.google.android.gms.maps.model.LatLng(latitude, longitude);
        // The map is read again here; when getMap returns null, MapsInitializer.initialize runs
        // and the map is not set up.
        if ((googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap()) == null) {
            MapsInitializer.initialize(this);
            return;
        }
        // With my-location on and this activity as location source, the map calls activate to
        // start fixes and deactivate to stop them, and fixes arrive in onLocationChanged.
        googleMap.setMyLocationEnabled(true);
        // The 96 dp top padding shifts the map controls and the camera center down by that amount.
        googleMap.setPadding(0, Utils.dpToPx(context, 96), 0, 0);
        googleMap.setLocationSource(this);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnMapClickListener(this);
        // The start position is shown four zoom levels below the map maximum.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, googleMap.getMaxZoomLevel() - 4.0F));

        // An unreadable asset yields an empty list; the rings then stay empty, the gray overlay
        // has no holes, and every submit that reaches the boundary check fails it.
        List<GeoJSONObject> boundaries = loadCityGeoJson();
        outerRings = new ArrayList<>();
        holeRings = new ArrayList<>();
        for (GeoJSONObject boundary : boundaries) {
            // Only MultiPolygon objects contribute rings; any other geometry is skipped.
            if (boundary != null && boundary instanceof MultiPolygon) {
                for (Polygon polygon : ((MultiPolygon) boundary).getPolygons()) {
                    PolygonOptions options = new PolygonOptions();
                    options.strokeColor(getResources().getColor(R.color.map_overlay_stroke));
                    options.strokeWidth(5.0F);
                    List<Ring> rings = polygon.getRings();
                    // Rings are converted point by point from GeoJSON positions to map
                    // coordinates; outerRings and holeRings collect them across all polygons of
                    // all boundaries for onClicked's containment test.
                    for (int i = 0; i < rings.size(); i++) {
                        List<com.google.android.gms.maps.model.LatLng> points = new ArrayList<>();
                        for (Position position : rings.get(i).getPositions()) {
                            points.add(new com.google.android.gms.maps.model.LatLng(position.getLatitude(), position.getLongitude()));
                        }
                        // the first ring is the outline, the others are holes
                        if (i == 0) {
                            options.addAll(points);
                            outerRings.add(points);
                        } else {
                            options.addHole(points);
                            holeRings.add(points);
                        }
                    }
                    // Drawn with a stroke only; the gray fill around it comes from
                    // drawBoundaryOverlay, which needs the rings filled above.
                    googleMap.addPolygon(options);
                }
            }
        }
        drawBoundaryOverlay();
    }

    /**
     * Geocodes the address the screen was opened with, to fill the previous* locality fields.
     * Returns false when offline; the no-connection dialog then retries through
     * PreviousAddressRetry with the same arguments.
     */
    final boolean lookupPreviousAddress(String address, boolean animate) {
        boolean success = false;
        if (!Utils.isNetworkAvailable(this)) {
            Utils.showNoConnectionDialog(this, new NewRequestMapActivityV3$PreviousAddressRetry(this, address, animate), false);
        } else {
            // PreviousAddressTask runs asynchronously; true only means it was started.
            new NewRequestMapActivityV3$PreviousAddressTask(this, address).execute();
            success = true;
        }
        return success;
    }

    /**
     * Copies the current locality and coordinates into the draft, then picks the address, and
     * stores the draft in extras under requestData.
     */
    final void fillRequestDraft() {
        requestDraft.setCity(city);
        requestDraft.setState(state);
        requestDraft.setLatitude(latitude);
        requestDraft.setLongitude(longitude);
        requestDraft.setZipcode(zipcode);
        // Field text wins unless empty or the literal "null". Otherwise a required address takes
        // the geocoded address, and an optional one is blanked with default coordinates, as in
        // initMap's DISABLED case.
        if (addressInput.getText().toString() != null && !addressInput.getText().toString().contentEquals("") && !addressInput.getText().toString().contentEquals("null")) {
            requestDraft.setAddress(addressInput.getText().toString());
        } else if (addressRequired) {
            requestDraft.setAddress(address);
        } else {
            requestDraft.setAddress("");
            requestDraft.setCity("");
            requestDraft.setState("");
            requestDraft.setLatitude(application.getDefaultLatitude());
            requestDraft.setLongitude(application.getDefaultLongitude());
            requestDraft.setZipcode("");
        }
        extras.putSerializable("requestData", requestDraft);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (PublicStuffApplication)getApplicationContext();
        // Records this screen's name under currentEvent in the DataStore.
        new DataStore(application).putString("currentEvent", "New Request Map View");

        super.getSupportActionBar().setTitle(getResources().getString(R.string.issueLocation));
        super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.newrequestmap);

        extras = this.getIntent().getExtras();
        // Removed after reading, so a later read of this intent finds no caller.
        if (getIntent().hasExtra("callerActivity")) {
            callerActivity = getIntent().getExtras().getString("callerActivity");
            getIntent().removeExtra("callerActivity");
        } else {
            callerActivity = "nocalleractivity";
        }

        // initial position, client and draft passed by the caller
        if (extras.containsKey("latitude")) {
            initialLatitude = extras.getDouble("latitude");
        }
        if (extras.containsKey("longitude")) {
            initialLongitude = extras.getDouble("longitude");
        }
        if (extras.containsKey("local_client_id")) {
            localClientId = extras.getInt("local_client_id");
        }
        if (extras.containsKey("category")) {
            category = extras.getString("category");
        }
        if (extras.containsKey("requestDraft")) {
            // The requestDraft extra holds a draft id, kept in requestDraftId and passed back to
            // confirmation; the draft object itself comes from requestData.
            requestDraftId = extras.getInt("requestDraft");
        }
        if (extras.containsKey("startedFromDraft")) {
            startedFromDraft = true;
        }
        this.savedInstanceState = savedInstanceState;

        // Map setup waits for this task: extras go in as bundle[0] and the saved state as
        // bundle[1].
        new NewRequestMapActivityV3$AsyncRequestParse(this).execute(extras, this.savedInstanceState);
    }

    /**
     * Reads the asset as UTF-8 JSON and parses the string at response.assets[i].asset.geojson for
     * each asset. On an IO or JSON error it logs and returns whatever was parsed before the
     * failure, possibly nothing.
     */
    final List<GeoJSONObject> loadCityGeoJson(){
        List<GeoJSONObject> list = new ArrayList<GeoJSONObject>();
        String geoJsonFileString;
        int size;
        byte[] buffer;
        InputStream is;
        try {
            is = context.getResources().getAssets().open("1438.json");
            size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
            geoJsonFileString = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(geoJsonFileString);
            JSONObject response = obj.getJSONObject("response");
            JSONArray assets = response.getJSONArray("assets");
            for(int i = 0; i < assets.length(); i++ ) {
                JSONObject asset = assets.getJSONObject(i).getJSONObject("asset");
                String geoJsonStr = asset.getString("geojson");
                list.add(GeoJSON.parse(geoJsonStr));
            }
        } catch (IOException ioex){
            Log.e("NewRequestMapActivityV3", "Error opening assetsjson file", ioex);
        } catch (JSONException jsonex) {
            Log.e("NewRequestMapActivityV3", "Error creating JSONObject from geoJsonFileString", jsonex);
        }
        return list;
    }

    // grays out the world, leaving the city boundary uncovered
    final void drawBoundaryOverlay(){
        // Nothing to draw until initMap has built the ring lists.
        if(outerRings==null||holeRings==null)
            return;
        List<com.google.android.gms.maps.model.LatLng> westernHalf;
        westernHalf = new ArrayList<com.google.android.gms.maps.model.LatLng>();
        // westernHalf spans longitudes -180 to 0 and easternHalf spans 0 to 180. Both run
        // from about 86 N to 81 S, so together they cover the map.
        westernHalf.add(new com.google.android.gms.maps.model.LatLng(85.9809906974076, -179.999999644933));
        westernHalf.add(new com.google.android.gms.maps.model.LatLng(-80.9793991796858, -179.999999644933));
        westernHalf.add(new com.google.android.gms.maps.model.LatLng(-80.97939920061766, 0));
        westernHalf.add(new com.google.android.gms.maps.model.LatLng(85.9809906974076, 0));
        List<com.google.android.gms.maps.model.LatLng> easternHalf;
        easternHalf = new ArrayList<com.google.android.gms.maps.model.LatLng>();
        easternHalf.add(new com.google.android.gms.maps.model.LatLng(85.9809906974076, 0));
        easternHalf.add(new com.google.android.gms.maps.model.LatLng(-80.9793991796858, 0));
        easternHalf.add(new com.google.android.gms.maps.model.LatLng(-80.97939920061766, 179.999999644933));
        easternHalf.add(new com.google.android.gms.maps.model.LatLng(85.9809906974076, 179.999999644933));

        PolygonOptions westernOverlay = new PolygonOptions();
        westernOverlay.addAll(westernHalf);
        westernOverlay.fillColor(getResources().getColor(R.color.map_world_gray_overlay));
        westernOverlay.strokeWidth(0);
        PolygonOptions easternOverlay = new PolygonOptions();
        easternOverlay.addAll(easternHalf);
        easternOverlay.fillColor(getResources().getColor(R.color.map_world_gray_overlay));
        easternOverlay.strokeWidth(0);
        // Each half gets every outline ring as a hole, which leaves the city area uncovered by the
        // gray fill.
        com.google.android.gms.maps.model.Polygon westernPolygon = googleMap.addPolygon(westernOverlay);
        com.google.android.gms.maps.model.Polygon easternPolygon = googleMap.addPolygon(easternOverlay);
        westernPolygon.setHoles(outerRings);
        easternPolygon.setHoles(outerRings);

        PolygonOptions polyOpt;
        // Hole rings get their own gray polygon, so areas cut out of the city are grayed again;
        // null or empty rings are skipped.
        for(List<com.google.android.gms.maps.model.LatLng> line: holeRings){
            if(line==null||line.isEmpty())
                continue;
            polyOpt = new PolygonOptions().addAll(line);
            polyOpt.fillColor(getResources().getColor(R.color.map_world_gray_overlay));
            polyOpt.strokeWidth(0);
            googleMap.addPolygon(polyOpt);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        //stop the location update
        googleMap.setLocationSource(null);
        // Passes the fix on to the map's my-location layer.
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
        }
        // The camera follows the fix only with no client chosen, not when opened from
        // confirmation, and not when started from a draft; the move itself fires onCameraChange,
        // which updates the location again.
        if (localClientId < 0 && !callerActivity.contentEquals("requestconfirmation") && !startedFromDraft) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude()), googleMap.getMaxZoomLevel() - 4));
        }
        // Opened from confirmation, the coordinates already chosen are kept.
        if (!callerActivity.contentEquals("requestconfirmation")) {
            updateLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Stores the map's callback and subscribes this activity to each provider that exists, with a
     * minimum interval of 5000 ms and a minimum distance of 10 m.
     */
    @Override
    public final void activate(LocationSource.OnLocationChangedListener listener) {
        locationListener = listener;
        if (networkLocationManager != null && networkLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            networkLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
        }
        if (gpsLocationManager != null && gpsLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            gpsLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
        }
    }

    /**
     * Counterpart of activate: drops this listener from both managers and forgets the map's
     * callback; onStop calls it too.
     */
    @Override
    public final void deactivate() {
        if(networkLocationManager != null) {
            networkLocationManager.removeUpdates(this);
        }
        if(gpsLocationManager != null) {
            gpsLocationManager.removeUpdates(this);
        }
        locationListener = null;
    }

    /**
     * Copies the corner values read from googleMap into bounds, then reverse geocodes the camera
     * target. Every pan or zoom, including camera moves made in code after geocoding, starts a
     * ReverseGeocodeTask and overwrites latitude/longitude.
     */
    @Override
    public final void onCameraChange(CameraPosition position) {
        // Each corner is read from the current projection and stored as BigDecimal, the coordinate
        // type of the geocoder model classes.
        northeast.setLat(new BigDecimal(googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude));
        northeast.setLng(new BigDecimal(googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude));
        southwest.setLat(new BigDecimal(googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude));
        southwest.setLng(new BigDecimal(googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude));

        bounds.setNortheast(northeast);
        bounds.setSouthwest(southwest);

        // Edit location on cameraChange
        Location newLocation = new Location("newLocation");
        newLocation.setLatitude(position.target.latitude);
        newLocation.setLongitude(position.target.longitude);

        updateLocation(newLocation);
    }

    /**
     * When opened from the confirmation screen, back reopens it instead of the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (callerActivity.contentEquals("requestconfirmation")) {
            openRequestConfirmation();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Repeats onCreate's extras parsing for a reused instance; startedFromDraft keeps its earlier
     * value, and getIntent returns the new intent after setIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        extras = getIntent().getExtras();
        if (getIntent().hasExtra("callerActivity")) {
            callerActivity = getIntent().getExtras().getString("callerActivity");
            intent.removeExtra("callerActivity");
        } else {
            callerActivity = "nocalleractivity";
        }
        if (getIntent().hasExtra("category")) {
            category = getIntent().getExtras().getString("category");
        }
        if (extras.containsKey("latitude")) {
            initialLatitude = extras.getDouble("latitude");
        }
        if (extras.containsKey("longitude")) {
            initialLongitude = extras.getDouble("longitude");
        }
        if (extras.containsKey("local_client_id")) {
            localClientId = extras.getInt("local_client_id");
        }
        if (extras.containsKey("requestDraft")) {
            requestDraftId = extras.getInt("requestDraft");
        }
        // Runs initMap again once parsing ends, with the saved state stored in onCreate.
        new NewRequestMapActivityV3$AsyncRequestParse(this).execute(extras, savedInstanceState);
    }

    @Override
    public void onStop() {
        // Stops provider updates and detaches the map's location source while the screen is not
        // visible.
        deactivate();
        if (googleMap != null) {
            googleMap.setLocationSource(null);
        }
        super.onStop();
    }

    @Override
    public final void onMapClick(com.google.android.gms.maps.model.LatLng point) {
        // Losing focus runs onFocusChange, which hides the keyboard and searches the field text.
        addressInput.clearFocus();
    }

    public void clearAddress(View view) {
        addressInput.setText("");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Reads the field's own focus, not v or hasFocus, so any focus loss of the field starts a
        // search.
        if (!addressInput.hasFocus()) {
            hideKeyboardAndSearch();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PlacesAutoCompleteAdapter$PlacesItem item = (PlacesAutoCompleteAdapter$PlacesItem) parent.getItemAtPosition(position);
        // The suggestion's description replaces the field text and is searched at once.
        addressInput.setText(item.description);
        hideKeyboardAndSearch();
    }

    /**
     * Hides the keyboard from whatever view has focus, unfocuses the field, then forward-geocodes
     * its text through searchAddress.
     */
    final void hideKeyboardAndSearch() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        addressInput.clearFocus();
        searchAddress(addressInput.getText().toString());
    }

    /**
     * Asks the platform Geocoder for at most one match and fails only when it returns an empty
     * list; an IOException leaves the check passed.
     */
    private boolean checkAddressExists(final String address) {
        boolean checkPassed = true;
        Log.d("NewRequestMapActivityV3 - checkAddress() - Start", "address = " + address);
        Geocoder geocoder = new Geocoder(context);
        List<Address> results;

        try {
            results = geocoder.getFromLocationName(address, 1);
            Log.d("NewRequestMapActivityV3 - checkAddress() - Success", "results = " + results.size());

            if (results.isEmpty()) {
                checkPassed = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return checkPassed;
    }

    /**
     * Submit button handler. The branches run in order: a focused field is only unfocused, which
     * starts a search; missing coordinates or a required empty address show the enter-address
     * dialog; text that is neither known nor geocodable shows the invalid-address alert; otherwise
     * the point is tested against the city boundary.
     */
    @Override
    public void onClicked(View view) {
        if (addressInput.hasFocus()) {
            addressInput.clearFocus();
        } else if(latitude == 0 && longitude == 0 || addressRequired && Utils.isEmpty(addressInput.getText().toString())) {
            Utils.showEnterAddressDialog(this);
        } else if (!Utils.isKnownAddress(addressInput.getText().toString()) && !checkAddressExists(addressInput.getText().toString()) ) { // Entered a random string like "asddas" in the EditView (Not on the map, see location)
            final CustomAlertDialog alertDialog = new CustomAlertDialog(this, getString(R.string.enterValidAddress), getString(R.string.OkButton), null);
            alertDialog.setButtonListener(new NewRequestMapActivityV3$InvalidAddressAlertListener(this, alertDialog));
            alertDialog.show();
        } else { // Entered a real address, but need to see if it's in the boundary of the city

            com.google.android.gms.maps.model.LatLng existingLatLng = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
            boolean withinBoundary = false;
            // withinBoundary becomes true on the first outer ring that PolyUtil.containsLocation matches. The
            // hole check runs afterwards and can set it back to false, so a hole overrides any
            // outline. With null or empty ring lists it stays false, and every submit shows the
            // boundary alert.
            if (outerRings != null && !outerRings.isEmpty()){
                for(List<com.google.android.gms.maps.model.LatLng> boundary : outerRings) {
                    if (PolyUtil.containsLocation(existingLatLng, boundary, false)) {
                        withinBoundary = true;
                        break;
                    }
                }
            }
            if (holeRings != null && !holeRings.isEmpty()){
                for(List<com.google.android.gms.maps.model.LatLng> boundary : holeRings) {
                    if (PolyUtil.containsLocation(existingLatLng, boundary, false)) {
                        withinBoundary = false;
                        break;
                    }
                }
            }
            // Inside the city: extras are created if missing, then the keyboard state picks
            // between address verification and the city lookup.
            if(withinBoundary) {
                if (extras == null) {
                    extras = new Bundle();
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                //if the showSoftInput returns RESULT_UNCHANGED_SHOWN, we should geocode address
                IMMResult result = new IMMResult();
                imm.showSoftInput(addressInput, 0, result);
                // When the keyboard was already showing, VerifyAddressTask checks the address
                // behind a progress dialog instead of fetching cities here.
                if (result.waitForResult() == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                    final CustomProgressDialog progressDialog = new CustomProgressDialog(this, getString(R.string.addressVerify));
                    new NewRequestMapActivityV3$VerifyAddressTask(this, progressDialog).execute();
                } else {
                    // grab bundle for new request confirmation screen
                    extras.putString("administrative_area_level_2", county);
                    extras.putString("administrative_area_level_1", state);
                    extras.putString("country", country);

                    // A fresh empty draft is created only when none was loaded.
                    if (requestDraft == null) {
                        requestDraft = new RequestDraftVO();
                    }

                    extras.putSerializable("requestType", requestType);

                    getCallingActivity();
                    // The submit continues in CitiesListener once the city lookup answers.
                    fetchCities();
                }
            } else { // Location not within the city. Show the boundary alert dialog.
                // The city name fills both placeholders of the message.
                final CustomAlertDialog alertDialog = new CustomAlertDialog(this, String.format(getString(R.string.dialogNotWithinBoundary), application.getCityName(), application.getCityName()), getString(R.string.dialogGetRaltanex), getString(R.string.dialogReEnter));
                alertDialog.setButtonListener(new NewRequestMapActivityV3$OutsideBoundaryAlertListener(this, alertDialog));

                alertDialog.show();
            }
        }
    }

    /**
     * A null location is ignored. The coordinates change immediately, before any address is known;
     * the ReverseGeocodeTask then fills the locality and the address text.
     */
    private void updateLocation(Location location) {

        if (location != null) {
            lastLocation = location;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // Latitude and longitude are set before geocoding, so fetchCities and onClicked see
            // the new point even if the address lookup has not finished.
            new NewRequestMapActivityV3$ReverseGeocodeTask(this, location).execute();
        }
    }

    /**
     * Convenience method for opening the {@link RequestConfirmationV3}
     */
    final void openRequestConfirmation() {
        // Clearing the client and the caller means later fixes may move the camera again and back
        // no longer reopens confirmation.
        localClientId = -1;
        callerActivity = "";

        Intent intent = new Intent(this, RequestConfirmationV3.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // spaceId goes on the intent directly; the rest rides in extras, which putExtras then
        // adds. requestType must be set, since its id is read.
        intent.putExtra("spaceId", spaceId);
        extras.putInt("request_id", requestType.getId());
        extras.putSerializable("requestType", requestType);
        extras.putSerializable("requestData", requestDraft);
        extras.putInt("requestDraft", requestDraftId);
        // Category is passed only when it is non-empty and not the literal "null".
        if (category != null && !category.isEmpty() && !category.contentEquals("null")) {
            extras.putString("category", category);
        }
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Asks the "cities_list" API for the city at the current coordinates; CitiesListener handles the reply and
     * closes the progress dialog shown here. When offline, the no-connection dialog retries
     * through FetchCitiesRetry.
     */
    final void fetchCities(){
        if(!Utils.isNetworkAvailable(NewRequestMapActivityV3.this)){
            Utils.showNoConnectionDialog(NewRequestMapActivityV3.this, new NewRequestMapActivityV3$FetchCitiesRetry(this), false);
        } else {
            HttpClientGetVolley cityData = new HttpClientGetVolley(application, new ApiRequestHelper("cities_list"));
            // Sends the package name, the geocoded city, which may be null, the coordinates and
            // the device language.
            cityData.addParameter("bundle_id", application.getPackageName());
            cityData.addParameter("city", city);
            cityData.addParameter("lat", String.valueOf(latitude));
            cityData.addParameter("lon", String.valueOf(longitude));
            cityData.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
            final CustomProgressDialog progressDialog = new CustomProgressDialog(NewRequestMapActivityV3.this, getString(R.string.loading_please_wait_msg));
            progressDialog.show();

            // The request runs asynchronously; this method returns right after starting it.
            cityData.execute(new NewRequestMapActivityV3$CitiesListener(this, progressDialog));
        }
    }

    /**
     * Returns true whenever the network is available, even when an empty optional address starts
     * no search. Returns false for a required but empty address and when offline; in the offline
     * case the dialog retries through SearchRetry.
     */
    final boolean searchAddress(final String address){
        boolean success = false;
        // A required empty address stops here with the enter-address dialog before the network is
        // checked.
        if(addressRequired && Utils.isEmpty(address)) {
            Utils.showEnterAddressDialog(this);
        } else if(!Utils.isNetworkAvailable(this)) {
            Utils.showNoConnectionDialog(this, new NewRequestMapActivityV3$SearchRetry(this, address), false);
        } else {
            if(!Utils.isEmpty(address)){
                new NewRequestMapActivityV3$SearchAddressTask(this, address).execute();
            }
            success = true;
        }

        return success;
    }
}
