package bundle.android.views.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bundle.android.PublicStuffApplication;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientGetVolley;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestListVO;
import bundle.android.service.LocationListenerAgent;
import bundle.android.utils.CurrentLocation;
import bundle.android.utils.DataStore;
import bundle.android.utils.Utils;
import bundle.android.utils.volley.VolleySingleton;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltanex.plainview_tx.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show all requests on a map
 */
public class RequestDetailsMapActivityV3 extends AbstractMainActivity implements
		LocationListener, GoogleMap.OnCameraChangeListener,
		GoogleMap.OnInfoWindowClickListener, LocationSource {
	
	/**
	 * OBJECTS & CONTROLS
	 * */
	// Location references.
	public static LocationManager networkLocationManager, gpsLocationManager;

	// Will receive location updates from locationManager in this case.
	private LocationSource.OnLocationChangedListener locationChangedListener = null;

	// The Criteria object helps Android choose the best location provider.
	private Criteria locationCriteria = new Criteria();

	// The Google Map control for Android
	private GoogleMap googleMap;

	// map fragment holding the map
	private SupportMapFragment mapFragment;

	// Location Attributes
	private double mapLatitude, mapLongitude;

	// request shown by each marker
	HashMap<Marker, RequestListVO> markerRequests = new HashMap<Marker, RequestListVO>();

	// collect image urls for each marker
	HashMap<String, String> markerImageUrls;

	// current selected marker
	Marker selectedMarker;

	/**VARIABLES **/

	// track filter changes
	private boolean filtersChanged = false;

	// filters on requests
	private HashMap<String, String> filters;

	// global application model
	PublicStuffApplication application;

	// extras passed from parent activity
	private Bundle extras;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the application class to be PublicStuffApplication.
		this.application = (PublicStuffApplication) this.getApplicationContext();

		// get extras from parent activity
		extras = getIntent().getExtras();
		// The cast is unchecked. If the "filters" key is missing, filters is null and the lat/long
		// extras are used.
		this.filters = extras != null ? (HashMap<String, String>) extras
				.getSerializable("filters") : null;

		// check for correct lat/lon
		if (extras != null) {
			// if there are filters present, get latitude/longitude from there
			if (filters != null) {
				// The filters must hold latitude and longitude as decimal strings. parseDouble
				// throws on a missing or malformed value.
				this.mapLatitude = Double
						.parseDouble(this.filters.get("latitude"));
				this.mapLongitude = Double.parseDouble(this.filters
						.get("longitude"));
			}
			// else retrieve lat/long from parent activity
			else {
				// Bundle.getDouble returns 0.0 for a missing key, so absent extras place the map
				// at 0,0.
				this.mapLatitude = extras.getDouble("latitude");
				this.mapLongitude = extras.getDouble("longitude");
			}
		} else {
			this.mapLatitude = application.getDefaultLatitude();
			this.mapLongitude = application.getDefaultLongitude();
		}

		// initialize map collections
		markerImageUrls = new HashMap<String, String>();

		// load view
		setContentView(R.layout.v3requestdetailsmap);

		// setup action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// write view name to session store
		DataStore dataStore = new DataStore((PublicStuffApplication) this
				.getApplicationContext());
		dataStore.putString("currentEvent", "Request Details Maps View");

		// Setup Location Stuffs
		networkLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gpsLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// And setup the criteria object.
		locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);

		// initiate map fragment
		mapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map));

		// set the retain instance of the map fragment
		if (savedInstanceState == null) {
			// The fragment is retained only on first creation, so the map survives re-creation.
			mapFragment.setRetainInstance(true);
		} else {
			// On re-creation the retained fragment already holds a map, so it is taken from there.
			this.googleMap = mapFragment.getMap();
		}

		// check to see if this was from filter to load map there
		if (this.filters != null && Model.requestsList.size() == 0) {
			// get request list based on filter chosen
			fetchRequests(this.filters);
		} else {
			// set up the map and add markers for the current requests
			setupMap();
			addRequestMarkers();
		}

	}

	/*
	 * Closes this screen
	 */
	public void back(View v) {
		finish();
	}

	@Override
	public void onStop() {
		deactivate();
		super.onStop();
	}
	/*
	 * CAMERA CHANGE EVENT - not handled
	 */
	@Override
	public final void onCameraChange(CameraPosition position) {
		
	}

	/************************** CUSTOM METHODS ***************************************/

	/* For LocationChanged Listener */
	/*
	 * Called when the location has changed; there are no restrictions on the
	 * use of the supplied Location object.
	 */
	public void onLocationChanged(Location location) {
		// Fixes are forwarded to the map only between activate and deactivate.
		if (locationChangedListener != null) {
			locationChangedListener.onLocationChanged(location);
		}
	}

	/*
	 * Called when the provider status changes. This method is called when a
	 * provider is unable to fetch a location or if the provider has recently
	 * become available after a period of unavailability.
	 */
	public void onStatusChanged(String s, int status, Bundle b) {
	}

	/*
	 * Called when the provider is disabled by the user. If requestLocationUpdates
	 * is called on an already disabled provider, this method is called
	 * immediately.
	 */
	public void onProviderDisabled(String s) {
	}

	/*
	 * Called when the provider is enabled by the user.
	 */
	public void onProviderEnabled(String s) {
	}

	/**
	 * Ask the provider for updates. Call activate when you want Google Play
	 * Services to give you location data.
	 */
	@Override
	public final void activate(LocationSource.OnLocationChangedListener listener) {
		locationChangedListener = listener;
		if (networkLocationManager != null) {
			if (networkLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
				// Updates arrive at most every 5000 ms and only after 10 m of movement. A provider
				// the device lacks is skipped.
				networkLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 5000, 10, this);
			}
		}
		if (gpsLocationManager != null) {
			if (gpsLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
				gpsLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 5000, 10, this);
			}
		}
	}

	/**
	 * Stops the location updates and drops the listener.
	 */
	@Override
	public final void deactivate() {
		// One removeUpdates per manager drops every registration this listener made in activate.
		networkLocationManager.removeUpdates(this);
		gpsLocationManager.removeUpdates(this);
		locationChangedListener = null;
	}

	/************************** MAP METHODS ***************************************/

	/*
	 * Sets up the Map Object when the activity is started up initially
	 */
	private void setupMap() {
		// Sets the location (passed in via intent)
		LatLng location = new LatLng(mapLatitude, mapLongitude);

		// Sets up the map with base settings
		this.googleMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		if (googleMap == null) {
			MapsInitializer.initialize(this);
			return;
		}
		// Show My Location on Map
		this.googleMap.setMyLocationEnabled(true);
		this.googleMap.setLocationSource(this);


		// Listen for camera changes
		this.googleMap.setOnCameraChangeListener(this);

		// Marks the Selected Location
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_map_pin_orange);
		// The pin is scaled to 21 dp so it has the same on-screen size at any density.
		Bitmap smaller = Bitmap.createScaledBitmap(bmp,
				Utils.dpToPx(this, 21),
				Utils.dpToPx(this, 21), true);
		MarkerOptions options = new MarkerOptions()
				.position(location)
				.icon(BitmapDescriptorFactory.fromBitmap(smaller));
		this.googleMap.addMarker(options);
		// Centers the Map around the Selected Location, four zoom levels
		// away from the map's reported zoom level
		this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location,
				this.googleMap.getMaxZoomLevel() - 4.0f));

	}


	/**
	 * ORIENTATION CHANGE
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Add the menu items to the options menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// methods for the action bar
		MenuInflater menuInflater = getMenuInflater();

		// Inflate the menu; this adds items to the action bar if it is present
		menuInflater.inflate(R.menu.v3menurequestmap,
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		// Back button
		case android.R.id.home:
			// notify the calling activity that the filters were turned on so
			// they can refresh the request list
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Tells the caller whether filters were applied here, so it can refresh its list.
			bundle.putBoolean("DID_FILTER_REQUESTS",
					filtersChanged);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			break;
			// Filter option
		case R.id.action_filter:
			// pass in filters to filter view
			Bundle filterBundle = new Bundle();
			HashMap<String, String> filters = new HashMap<String, String>();
			filters.put("nearby", "1");
			// The filter screen gets nearby=1 and the current centre, so a refetch sends lat/lon.
			filters.put("latitude", String.valueOf(this.mapLatitude));
			filters.put("longitude", String.valueOf(this.mapLongitude));
			filterBundle.putSerializable("filters", filters);
			Intent filtersIntent = new Intent(RequestDetailsMapActivityV3.this,
					FilterActivityV3.class);
			filtersIntent.putExtras(filterBundle);
			// onActivityResult does not check this request code.
			startActivityForResult(filtersIntent, 0);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * NETWORK CALls
	 */

	/**
	 * Query the backend server with GET request
	 */
	private void fetchRequests(HashMap<String, String> filters) {

		HttpClientGetVolley client = new HttpClientGetVolley(application,
				new ApiRequestHelper("requests_list"));
		// Filter keys are camelCase and map to snake_case query names. Keys that are absent are
		// not sent.
		if (filters.containsKey("page")) {
			client.addParameter("page", filters.get("page"));
		}
		if (filters.containsKey("limit")) {
			client.addParameter("limit", filters.get("limit"));
		}
		if (filters.containsKey("radius")) {
			client.addParameter("radius", filters.get("radius"));
		}
		if (filters.containsKey("requestTypeId")) {
			client.addParameter("request_type_id",
					filters.get("requestTypeId"));
		}
		if (filters.containsKey("sortBy")) {
			client.addParameter("sort_by", filters.get("sortBy"));
		}
		if (filters.containsKey("status")) {
			client.addParameter("status", filters.get("status"));
		}
		if (filters.containsKey("afterTimestamp")) {
			client.addParameter("after_timestamp",
					filters.get("afterTimestamp"));
		}
		if (filters.containsKey("beforeTimestamp")) {
			client.addParameter("before_timestamp",
					filters.get("beforeTimestamp"));
		}
		// lat/lon are sent only together with nearby.
		if (filters.containsKey("nearby")) {
			client.addParameter("nearby", filters.get("nearby"));
			if (filters.containsKey("latitude")) {
				client.addParameter("lat", filters.get("latitude"));
			}
			if (filters.containsKey("longitude")) {
				client.addParameter("lon", filters.get("longitude"));
			}
		}
		if (filters.containsKey("userRequests")) {
			client.addParameter("user_requests", filters.get("userRequests"));
		}
		if (filters.containsKey("followedRequests")) {
			client.addParameter("followed_requests",
					filters.get("followedRequests"));
		}
		if (filters.containsKey("votedRequests")) {
			client.addParameter("voted_requests", filters.get("votedRequests"));
		}
		if (filters.containsKey("commentedRequests")) {
			client.addParameter("commented_requests",
					filters.get("commentedRequests"));
		}
		// api_key is sent only when set and non-empty.
		if (application.getApiKey() != null
				&& !application.getApiKey().equals("")) {
			client.addParameter("api_key", application.getApiKey());
		}
		// bundle id
		client.addParameter("bundle_id", application.getPackageName());
		// get locale information
		client.addParameter("locale", getResources().getConfiguration().locale
				.getLanguage());

		final CustomProgressDialog dialog = new CustomProgressDialog(this,
				getString(R.string.getRequestList));
		dialog.show();
		client.execute(new Response.Listener<String>() {
			private boolean cancelled = false;

			@Override
			public void onResponse(String response) {
				Log.d("HttpClientGetVolley - getRequestList() - Success",
						"response = " + response);
				 
				// The response can arrive after the screen is closing. Returning here leaves the
				// dialog, the model and the map untouched.
				if (isFinishing()) {
					return;
				}
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (Exception ex) {
					}
				}
				String jsonString = response;
				if (jsonString == null || jsonString.isEmpty()) {
					/*
					 * we have an error - null or empty response So let's get go with an error message
					 */
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
					// show an alert
					Utils.showNetworkError(RequestDetailsMapActivityV3.this);
				} else {
					// else the response wasn't empty
					try {
						JSONArray requestArray = null;
						JSONParser jsonParser = new JSONParser(jsonString);
						// A status other than "success" shows no message and changes nothing.
						if (jsonParser.getApiStatus().getType()
								.equals("success")) {
							requestArray = jsonParser.getResponse()
									.getJSONArray("requests");

							// erase current model
							Model.requestsList.clear();

							// Create instance of Current Location Class
							DataStore dataStore = new DataStore(
									RequestDetailsMapActivityV3.this);
							Location currentLoc = CurrentLocation
									.getLastLocation(LocationListenerAgent.gpsManager);

							// use the current location if it is better than the cached one
							Location newLocation = dataStore.lastLocation;
							if (CurrentLocation.isBetterLocation(currentLoc,
									newLocation)) {
								newLocation = currentLoc;
							}
							if (newLocation == null) {
								newLocation = new Location("Default City");
								newLocation.setLatitude(application.getDefaultLatitude());
								newLocation.setLongitude(application.getDefaultLongitude());
							}

							// put into model
							for (int i = 0; i < requestArray.length(); i++) {
								// Each request is parsed in its own try, so a request missing a
								// required field is skipped and the rest are still added.
								try {
									JSONObject requestJsonObject = requestArray
											.getJSONObject(i).getJSONObject(
													"request");
									RequestListVO request = new RequestListVO();
									request.setId(requestJsonObject
											.getInt("id"));
									// getString throws when image_thumbnail is absent, which drops
									// the whole request. An empty value only leaves the image
									// unset.
									if (!requestJsonObject.getString(
											"image_thumbnail").equals("")) {
										request.setImage(requestJsonObject
												.getString("image_thumbnail"));
									}
									request.setTitle(requestJsonObject
											.getString("title"));
									request.setAddress(buildAddress(requestJsonObject));
									request.setStatus(requestJsonObject
											.getString("status"));

									// lat/long
									request.setLatitude(requestJsonObject
											.getDouble("lat"));
									request.setLongitude(requestJsonObject
											.getDouble("lon"));

									// distance
									Location requestLoc = new Location(
											"request");
									requestLoc.setLatitude(request
											.getLatitude());
									requestLoc.setLongitude(request
											.getLongitude());
									// distanceTo gives metres and the factor turns them into
									// miles, so 1609.344 m gives 1.00 and shows as "1.00 mi".
									// String.format uses the default locale, so the decimal
									// separator can be a comma.
									double unRoundedMiles = newLocation
											.distanceTo(requestLoc) * 0.000621371192;
									request.setDistance(String.format("%.2f",
											unRoundedMiles) + " mi");

									request.setFollowersCount(requestJsonObject
											.getInt("count_followers"));
									request.setCommentsCount(requestJsonObject
											.getInt("count_comments"));

									// user interaction
									if (requestJsonObject
											.has("user_follows")) {
										// These flags are optional. Only the value 1 counts as
										// true, and an absent flag leaves the default.
										request.setUserFollowing(requestJsonObject
												.getInt("user_follows") == 1 ? true
												: false);
									}
									if (requestJsonObject
											.has("user_comments")) {
										request.setUserComment(requestJsonObject
												.getInt("user_comments") == 1 ? true
												: false);
									}
									if (requestJsonObject
											.has("user_request")) {
										request.setUserRequest(requestJsonObject
												.getInt("user_request") == 1 ? true
												: false);
									}

									// add to model
									Model.requestsList.add(request);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// add markers
							addRequestMarkers();
						}
					}

					catch (JSONException e) {
						e.printStackTrace();
						Utils.showNetworkError(RequestDetailsMapActivityV3.this);
					} finally {
						// dismiss the process dialog no matter what
						if (!isFinishing()) {
							if (dialog != null && dialog.isShowing())
								dialog.dismiss();
						}
					}
				}
			}
 
		});
	}

	/**
	 * helper method populate friendly address from parsed strings
	 */
	private String buildAddress(JSONObject requestJsonObject) {
		String addressWithSpaces = "";
		// build a friendly address
		try {
			// org.json returns JSON null as the text "null", so that text is treated as absent.
			// Each kept part is followed by a space except zipcode. For example, address "100
			// First St" and zipcode "12345" give "100 First St 12345".
			if (requestJsonObject.has("address")
					&& requestJsonObject.getString("address") != null
					&& !(requestJsonObject.getString("address")
							.contentEquals("null"))) {
				addressWithSpaces += requestJsonObject.getString("address");
				addressWithSpaces += " ";
			}
			if (requestJsonObject.has("location")
					&& requestJsonObject.getString("location") != null
					&& !(requestJsonObject.getString("location")
							.contentEquals("null"))) {
				addressWithSpaces += requestJsonObject
						.getString("location");
				addressWithSpaces += " ";
			}
			if (requestJsonObject.has("zipcode")
					&& requestJsonObject.getString("zipcode") != null
					&& !(requestJsonObject
							.getString("zipcode").contentEquals("null"))) {
				addressWithSpaces += requestJsonObject
						.getString("zipcode");
			}
		} catch (JSONException e) {
		}
		return addressWithSpaces;
	}

	/**
	 * handle filter return and populate filters
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			extras = data.getExtras();
			this.filters = (HashMap<String, String>) extras
					.getSerializable("filters");
			// Without filters the map is only recentred. setupMap adds a centre pin without
			// clearing the request markers.
			if (this.filters != null) {
				// refresh request list
				filtersChanged = true;
				fetchRequests(this.filters);
			} else {
				setupMap();
			}
		}
	}

	/**
	 * Add markers programatically
	 */
	final void addRequestMarkers() {
		// reuse the retained map fragment or take its map
		if (getIntent().getExtras() == null) {
			// This branch follows the intent extras, not savedInstanceState as in onCreate.
			mapFragment.setRetainInstance(true);
		} else {
			this.googleMap = mapFragment.getMap();
		}
		// Without a map there is nothing to draw on.
		if (this.googleMap == null) {
			return;
		}
		// clear old markers from map
		this.googleMap.clear();

		// add a marker to the map for each request in model
		for (RequestListVO request : Model.requestsList) {
			// Load icon from resources
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_map_pin_orange);
			Bitmap smaller = Bitmap.createScaledBitmap(bmp,
					Utils.dpToPx(this, 21),
					Utils.dpToPx(this, 21), true);
			MarkerOptions options = new MarkerOptions()
					.position(
							new LatLng(request.getLatitude(), request
									.getLongitude()))
					.title(request.getTitle())
					.icon(BitmapDescriptorFactory.fromBitmap(smaller));
			// After the loop this holds the last marker added.
			this.selectedMarker = this.googleMap.addMarker(options);

			// add info window listeners to show full marker title
			this.googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
			// keep a reference of this URL so it can be accessed in the custom
			// info window
			markerImageUrls.put(selectedMarker.getId(),
					request.getImage());
			// keep reference of request so details about it can be accessed
			markerRequests.put(selectedMarker, request);

		}

		// The camera centres on the first request in the list, not on all markers.
		if (!Model.requestsList.isEmpty()) {
			// center on the first request
			double lat = Model.requestsList.get(0)
					.getLatitude();
			double lon = Model.requestsList.get(0)
					.getLongitude();
			LatLng myLatLng = new LatLng(lat, lon);
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// Loop through markers and add them to the builder
			for (Marker r : markerRequests.keySet()) {
				LatLng point = r.getPosition();
				builder.include(point);
			}
			// take the map from the map fragment again
			this.googleMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (googleMap == null) {
				MapsInitializer.initialize(this);
				return;
			}
			// Hide My Location on Map
			this.googleMap.setMyLocationEnabled(false);
			this.googleMap.setLocationSource(this);

			// Listen for camera changes
			this.googleMap.setOnCameraChangeListener(this);
			this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng,
					this.googleMap.getMaxZoomLevel() - 4.0f));
			// open request details on info window click
			this.googleMap.setOnInfoWindowClickListener(this);

		}
	}

	/**
	 * Info Windows on Marker Click
	 */

	/*
	 * Creates a custom Info Window for Marker Clicks
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private View view;

		public CustomInfoWindowAdapter() {
			view = getLayoutInflater().inflate(R.layout.v3mapinfowindow,
					null);
		}

		/**
		 * Builds the info window from one reused view. Every field that is not reset below keeps
		 * the value from the marker shown before.
		 */
		@Override
		public View getInfoWindow(final Marker marker) {
			// A marker without a request (the centre pin of setupMap) gets the map's own window.
			if (!markerRequests.containsKey(marker)) {
				return null;
			}

			// Stored so getInfoContents below can redraw this marker's window.
			selectedMarker = marker;

			// layout parameters of the info window and its image overlay
			ViewGroup.LayoutParams layoutParams = null;
			RelativeLayout mainLayout = (RelativeLayout) view
					.findViewById(R.id.mapInfoRelativeLayout);
			layoutParams = mainLayout.getLayoutParams();
			ViewGroup.LayoutParams imageParams = null;
			ImageView imageOverlay = (ImageView) view
					.findViewById(R.id.mapInfoImageView);
			imageParams = imageOverlay.getLayoutParams();

			// clear the image view if there is no marker image
			String imageUrl = null;
			// Uses the same marker key under which addRequestMarkers stored the URL.
			if (marker.getId() != null && markerImageUrls != null
					&& markerImageUrls.size() > 0
					&& markerImageUrls.get(marker.getId()) != null) {
				if (markerImageUrls.get(marker.getId()) != null) {
					imageUrl = markerImageUrls.get(marker.getId());
				}
			}
			NetworkImageView placeHolder = (NetworkImageView) view
					.findViewById(R.id.requestImage);
			// Both the text "null" and an empty string count as no image.
			if (imageUrl == null || imageUrl.equalsIgnoreCase("null")
					|| imageUrl.equalsIgnoreCase("")) {
				// hide view since there is no image
				placeHolder.setVisibility(View.GONE);
			} else {
				VolleySingleton singleton = VolleySingleton
						.getInstance(RequestDetailsMapActivityV3.this);
				ImageLoader imageLoader = singleton.imageLoader;
				placeHolder.setImageUrl(imageUrl, imageLoader);
				placeHolder.setVisibility(View.VISIBLE);
			}

			// Fixed heights, the same for every marker whether or not an image is shown.
			layoutParams.height = 172 + 11;

			// height of the image overlay
			imageParams.height = 172 + 28;

			// set the marker title
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.textTitle));
			if (title != null) {
				// set title detail
				titleUi.setText(title);
				// set title color
				titleUi.setTextColor(Color.parseColor(application.getPrimaryColor()));
			} else {
				titleUi.setText("");
			}

			// set time
			String timeStamp = markerRequests.get(marker).getTimeStamp();
			TextView timeUi = ((TextView) view.findViewById(R.id.textTime));
			if (timeStamp != null) {
				timeUi.setText(Utils.formatTimestamp(Long.parseLong(markerRequests
						.get(marker).getTimeStamp()),
						getApplicationContext()));
			} else {
				timeUi.setText("");
			}

			// set address
			String address = markerRequests.get(marker).getAddress();
			TextView addressUi = ((TextView) view.findViewById(R.id.textAddress));
			if (address != null) {
				addressUi.setText(address);
				addressUi.setVisibility(View.VISIBLE);
			} else {
				addressUi.setText("");
				addressUi.setVisibility(View.GONE);
			}

			// set status
			RelativeLayout bottomElementsUi = (RelativeLayout) view
					.findViewById(R.id.bottomElements);
			// Submitted, received and other share one background. In-progress is matched ignoring
			// case, the rest exactly. An unmatched status keeps the previous background.
			if (markerRequests.get(marker)
					.getStatus()
					.contentEquals(Model.REQUEST_STATUS_SUBMITTED)) {
				bottomElementsUi.setBackgroundColor(Color.parseColor("#AAf24c24"));
			} else if (markerRequests.get(marker)
					.getStatus()
					.contentEquals(Model.REQUEST_STATUS_RECEIVED)) {
				bottomElementsUi.setBackgroundColor(Color.parseColor("#AAf24c24"));
			} else if (markerRequests.get(marker)
					.getStatus().equalsIgnoreCase(Model.REQUEST_STATUS_IN_PROGRESS)) {
				bottomElementsUi.setBackgroundColor(Color.parseColor("#AA2D4669"));
			} else if (markerRequests.get(marker)
					.getStatus().contentEquals(Model.REQUEST_STATUS_COMPLETED)) {
				bottomElementsUi.setBackgroundColor(Color.parseColor("#AA70bb4d"));
			} else if (markerRequests.get(marker)
					.getStatus().contentEquals(Model.REQUEST_STATUS_OTHER)) {
				bottomElementsUi.setBackgroundColor(Color.parseColor("#AAf24c24"));
			}

			// set status detail
			TextView statusUi = (TextView) view.findViewById(R.id.textStatus);
			String status = markerRequests.get(marker)
					.getStatus();
			// A null status keeps the text of the previously shown marker.
			if (status != null) {
				statusUi.setText(status);
			}

			// set number of comments
			TextView numCommentsUi = (TextView) view
					.findViewById(R.id.textNumComments);
			numCommentsUi.setText(String.valueOf(markerRequests
					.get(marker).getCommentsCount()));

			// set number of thumbs/upvotes
			TextView numThumbsUi = (TextView) view
					.findViewById(R.id.textNumThumbs);
			// The thumbs field shows the followers count.
			numThumbsUi.setText(String.valueOf(markerRequests.get(marker)
					.getFollowersCount()));

			return view;
		}

		// re-shows the info window of the selected marker so it is redrawn
		@Override
		public View getInfoContents(Marker marker) {
			// Hides and re-shows the stored marker's window when it is shown, so the map draws
			// it again. Returning null hands the frame to the map.
			if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
				selectedMarker.hideInfoWindow();
				selectedMarker.showInfoWindow();
			}
			return null;
		}
	}

	/**
	 * Called when the user clicks on an info window.
	 */
	@Override
	public final void onInfoWindowClick(Marker marker) {
		// opens the details of the request shown by the marker; the centre pin has none
		if (!markerRequests.containsKey(marker)) {
			return;
		}
		Bundle requestIdBundle = new Bundle();
		// Its request id is what the details screen receives.
		requestIdBundle.putInt("request_id", markerRequests.get(marker).getId());
		Intent intent = new Intent(RequestDetailsMapActivityV3.this,
				RequestDetailsActivityV3.class);
		intent.putExtras(requestIdBundle);
		startActivity(intent);
	}
}
