/*
 * Loads one city's configuration, either from a bundled asset file or from the "city_view" API,
 * and writes it to the local ORMLite tables and to the shared application object. Both paths first
 * clear eight cached tables, then parse the JSON into CityDataA, store request types, surveys,
 * categories and assets through storeCityContent, and copy the client space settings through
 * saveClientSpace. The network path then sends a second "widgets_list" request keyed by the
 * returned client_id, stores the widgets and their fields, picks a location and sends a broadcast.
 * Each path ends in a broadcast on the Model.EXTRA_INTENT_SERVICE action whose extra carries a
 * status text. The fields context, application, dataStore and the lazily created databaseHelper
 * are set per intent and read by the background threads the callbacks start.
 */
package bundle.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import bundle.android.PublicStuffApplication;
import bundle.android.db.DatabaseHelper;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.tasks.HttpClientGetVolley;
import bundle.android.model.vo.AssetVO;
import bundle.android.model.vo.CategoryTypeVO;
import bundle.android.model.vo.CustomFieldOptionsVO;
import bundle.android.model.vo.CustomFieldVO;
import bundle.android.model.vo.FieldVO;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestTypeVO;
import bundle.android.model.vo.WidgetVO;
import bundle.android.model.vo.streaming.Asset_Type;
import bundle.android.model.vo.streaming.Category_Type;
import bundle.android.model.vo.streaming.CityDataA;
import bundle.android.model.vo.streaming.CityDataC;
import bundle.android.model.vo.streaming.ClientSpace;
import bundle.android.model.vo.streaming.CustomFieldOptions_Type;
import bundle.android.model.vo.streaming.CustomField_Type;
import bundle.android.model.vo.streaming.Field_Type;
import bundle.android.model.vo.streaming.Request_Type;
import bundle.android.model.vo.streaming.Survey_Type;
import bundle.android.model.vo.streaming.WidgetDataA;
import bundle.android.model.vo.streaming.Widget_Type;
import bundle.android.utils.CurrentLocation;
import bundle.android.utils.DataStore;
import bundle.android.utils.Utils;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.Primitives;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;
import com.raltanex.plainview_tx.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * IntentService hands each intent to onHandleIntent on its own worker thread, one at a time; on
 * the network path the parse and database work is moved onto extra threads started from the
 * response listeners.
 */
public class CityServiceV3 extends IntentService {
	/**
	 * Set at the start of every onHandleIntent and read later by saveClientSpace, saveWidgets and
	 * the widget thread.
	 */
	PublicStuffApplication application;
	DataStore dataStore;
	private Context context;
	/**
	 * Created on first use by getDatabaseHelper and reused for the rest of this service instance.
	 */
	private DatabaseHelper databaseHelper;
    /**
     * Written by the widget-response thread while it picks the coordinates for the final step.
     */
    Location lastLocation;
    /**
     * Key of the optional boolean extra; when it is true the bundled asset is loaded instead of
     * calling the API.
     */
    private static String willLoadLocalCityViewJsonKey = "willLoadLocalCityViewJSON";

	public CityServiceV3() {
		// IntentService uses this name for its worker thread.
		super("CityServiceV3");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // context must be set before getDatabaseHelper runs, because the helper is opened with it.
        context = this;
		application = (PublicStuffApplication) getApplicationContext();
		dataStore = new DataStore(context);
        // Falls back to 0 when the intent has no space id; the value is sent unchanged as the
        // space_id parameter.
        int spaceId = intent.getIntExtra(Model.EXTRA_SPACE_ID, 0);
        // A missing key counts as false, so an intent without this extra takes the network path.
        boolean willLoadLocalCityViewJson = intent.hasExtra(willLoadLocalCityViewJsonKey) ? intent.getExtras().getBoolean(willLoadLocalCityViewJsonKey) : false;
        if (willLoadLocalCityViewJson) {
            try {
                // The whole asset is read into one buffer sized by available() and decoded as
                // UTF-8.
                InputStream is = context.getResources().getAssets().open("27780.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String cityviewJson = new String(buffer, "UTF-8");
                try {
                    // Old rows are removed first so nothing left over from an earlier city
                    // survives next to the new data; a failure here is only printed and loading
                    // goes on.
                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), RequestTypeVO.class);
                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), CategoryTypeVO.class);
                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), WidgetVO.class);
                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), FieldVO.class);
                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), AssetVO.class);
                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), CustomFieldVO.class);
                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), CustomFieldOptionsVO.class);
                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), ClientSpace.class);
                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
                GsonBuilder builder = new GsonBuilder();
                // Registering both the boxed and the primitive type makes every boolean field in
                // the model go through Utils.booleanAdapter.
                builder.registerTypeAdapter(Boolean.class, Utils.booleanAdapter);
                builder.registerTypeAdapter(boolean.class, Utils.booleanAdapter);
                Gson gson = builder.create();
                StringReader reader = new StringReader(cityviewJson);
                JsonReader jsonReader = new JsonReader(reader);
                // Reading through a JsonReader and then checking for END_DOCUMENT rejects trailing
                // content after the first JSON value; JsonIOException is unchecked, so the
                // IOException handler below does not catch it.
                Object cityData = gson.fromJson(jsonReader, CityDataA.class);
                if (jsonReader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT) throw new com.google.gson.JsonIOException("JSON document was not fully consumed.");

                // CityDataA is not a primitive, so Primitives.wrap returns the class itself and
                // this is a checked cast of the parsed object.
                CityDataA jsonData = Primitives.wrap(CityDataA.class).cast(cityData);
                // Content is stored before saveClientSpace, which relies on jsonData.response
                // being present.
                storeCityContent(jsonData);
                saveClientSpace(jsonData.response);
                // Receivers that register for the Model.EXTRA_INTENT_SERVICE action with the
                // default category get this; the same constant is the extra key for the status
                // text.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Model.EXTRA_INTENT_SERVICE);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Model.EXTRA_INTENT_SERVICE, this.getResources().getText(R.string.loadedlocalcityviewjson));
                this.sendBroadcast(broadcastIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        else {
            //network request
            HttpClientGetVolley http = new HttpClientGetVolley(application, new ApiRequestHelper("city_view"));
            // The api_key parameter is added only when the application has a non-empty key.
            if (application.getApiKey() != null && !application.getApiKey().equals(""))
                http.addParameter("api_key", application.getApiKey());
            http.addParameter("space_id", String.valueOf(spaceId));
            http.addParameter("bundle_id", this.getApplicationContext().getPackageName());
            // Sends only the language code of the current locale, for example "en" for English.
            http.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
            // Only a success listener is given, so this code does nothing further when the request
            // fails.
            http.execute(new Response.Listener() {

                @Override
                public final void onResponse(Object jsonString) {
                    Log.d("HttpClientGetVolley - getCityData() - Success",
                            "response = " + jsonString);

                    final String json = (String) jsonString;
                    // A null or empty reply ends the network path here, with nothing cleared,
                    // stored or broadcast.
                    if (json != null && !json.isEmpty()) {
                        (new Thread(new Runnable() {
                            public void run() {
                                try {
                                    //Clean old data:
                                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), RequestTypeVO.class);
                                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), CategoryTypeVO.class);
                                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), WidgetVO.class);
                                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), FieldVO.class);
                                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), AssetVO.class);
                                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), CustomFieldVO.class);
                                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), CustomFieldOptionsVO.class);
                                    TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), ClientSpace.class);

                                    //Parse Response
                                    InputStream cityDataInputStream = new ByteArrayInputStream(json.getBytes("UTF-8"));
                                    // The result may be null; it is checked before any use.
                                    CityDataA jsonData = Utils.fromStream(cityDataInputStream, CityDataA.class);
                                    // Without parsed data or a response object nothing is saved,
                                    // no widget request is sent and no broadcast follows.
                                    if(jsonData != null && jsonData.response != null) {
                                        //Save
                                        storeCityContent(jsonData);
                                        saveClientSpace(jsonData.response);

                                        //Send new request for widgets
                                        if(jsonData.response.request_types != null && jsonData.response.request_types.client_id!= 0){
                                            HttpClientGetVolley http = new HttpClientGetVolley(application, new ApiRequestHelper("widgets_list"));
                                            if (application.getApiKey() != null && !application.getApiKey().equals(""))
                                                http.addParameter("api_key", application.getApiKey());
                                            http.addParameter("client_id", String.valueOf(jsonData.response.request_types.client_id));
                                            http.addParameter("bundle_id", getApplicationContext().getPackageName());
                                            http.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
                                            // If the package lookup fails, the version_number
                                            // parameter is left out and the request is still sent.
                                            try { http.addParameter("version_number", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)); }
                                            catch (PackageManager.NameNotFoundException nne) { nne.printStackTrace(); }
                                            http.execute(new Response.Listener() {
                                                @Override
                                                public final void onResponse(Object jsonString) {
                                                    Log.d("HttpClientGetVolley - getWidgetsList() - Success",
                                                            "response = " + jsonString);

                                                    final String json = (String) jsonString;
                                                    // An empty widget reply ends here, so neither the
                                                    // location step nor the broadcast below runs.
                                                    if(json != null && !json.isEmpty()) {
                                                        (new Thread(new Runnable() {
                                                            public void run() {
                                                                try {
                                                                    //Parse Response
                                                                    InputStream widgetDataInputStream = new ByteArrayInputStream(json.getBytes("UTF-8"));
                                                                    WidgetDataA jsonData = Utils.fromStream(widgetDataInputStream, WidgetDataA.class);

                                                                    //Save
                                                                    // As on the city path, a reply without a widget list saves nothing; the
                                                                    // location and the broadcast below still follow.
                                                                    if(jsonData != null && jsonData.response != null && jsonData.response.widgets != null) {
                                                                        // Copied into a local so the batch callable below
                                                                        // can read it.
                                                                        ArrayList<Widget_Type> widgets = jsonData.response.widgets;
                                                                        try {
                                                                            // All widget and field writes run as one ORMLite
                                                                            // batch; each widget's fields are written before the
                                                                            // widget itself, and the object caches are cleared
                                                                            // after every write so they do not keep the saved
                                                                            // rows.
                                                                            getDatabaseHelper().getWidgetDao().callBatchTasks(
                                                                                    new Callable() {
                                                                                        public Object call() throws SQLException {
                                                                                            for (int i = 0; i < widgets.size(); i++) {
                                                                                                WidgetVO widget = widgets.get(i).widget;
                                                                                                if (widget.fields != null) {
                                                                                                    for (Field_Type field : widget.fields) {
                                                                                                        getDatabaseHelper().getFieldDao().createOrUpdate(field.field);
                                                                                                        getDatabaseHelper().getFieldDao().clearObjectCache();
                                                                                                    }
                                                                                                }
                                                                                                getDatabaseHelper().getWidgetDao().createOrUpdate(widget);
                                                                                                getDatabaseHelper().getWidgetDao().clearObjectCache();
                                                                                            }
                                                                                            return null;
                                                                                        }
                                                                                    });
                                                                            // Caches are cleared again and the DAO's last
                                                                            // iterator is closed once the batch finishes.
                                                                            getDatabaseHelper().getWidgetDao().clearObjectCache();
                                                                            getDatabaseHelper().getWidgetDao().closeLastIterator();
                                                                        } catch (SQLException sqle) {
                                                                            Log.e("SQLException: ", sqle.getMessage());
                                                                            sqle.printStackTrace();
                                                                        } catch (Exception ex) {
                                                                            ex.printStackTrace();
                                                                        }
                                                                        // Runs even when the database batch failed, since
                                                                        // that failure is caught above; the application's
                                                                        // widget list is still rebuilt from the parsed
                                                                        // reply.
                                                                        saveWidgets(jsonData);
                                                                    }
                                                                } catch(IOException ex) {
                                                                    ex.printStackTrace();
                                                                }

                                                                // Starts from the GPS manager's last fix and keeps
                                                                // the location saved in dataStore whenever
                                                                // CurrentLocation.isBetterLocation does not rate the
                                                                // new fix as better.
                                                                lastLocation = CurrentLocation.getLastLocation(LocationListenerAgent.gpsManager);
                                                                Location oldLocation = dataStore.lastLocation;
                                                                if (!CurrentLocation.isBetterLocation(lastLocation, oldLocation))
                                                                    lastLocation = oldLocation;
                                                                double latitude, longitude;
                                                                // With no location at all, the city's default
                                                                // coordinates are used; saveClientSpace set those
                                                                // from the city reply earlier on this same path.
                                                                if(lastLocation == null){
                                                                    latitude = application.getDefaultLatitude();
                                                                    longitude = application.getDefaultLongitude();
                                                                }else{
                                                                    latitude = lastLocation.getLatitude();
                                                                    longitude = lastLocation.getLongitude();
                                                                }
                                                                HashMap<String,String> params = new HashMap<String,String>();
                                                                params.put("nearby", "1");
                                                                params.put("latitude", String.valueOf(latitude));
                                                                params.put("longitude", String.valueOf(longitude));
                                                                // Set before the broadcast, so receivers of the
                                                                // gotcitylist message already see the flag.
                                                                Model.locationDetermined = true;

                                                                //Send Broadcast:
                                                                Intent intent = new Intent();
                                                                intent.setAction(Model.EXTRA_INTENT_SERVICE);
                                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                                intent.putExtra(Model.EXTRA_INTENT_SERVICE, getResources().getText(R.string.gotcitylist));
                                                                sendBroadcast(intent);
                                                            }
                                                        })).start();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } catch (SQLException sqle) {
                                    sqle.printStackTrace();
                                } catch(IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        })).start();
                    }
                }
            });
        }
	}

	/**
	 * Saves the city data to the database.
	 */

	private void storeCityContent(CityDataA jsonData) {
        if (jsonData == null || jsonData.response == null)
            return;
        // Prefers the nested response.response and falls back to response.request_types; both are
        // CityDataC, so the same code handles either reply shape.
        CityDataC cityData = jsonData.response.response == null ? jsonData.response.request_types : jsonData.response.response;
		if(cityData == null)
			return;

		ArrayList<Request_Type> requests = cityData.request_types;
		if(requests != null) {
			try {
				// Each request type is written, then, when it reports custom fields, each field's
				// options before the field itself; clearObjectCache after each write keeps the DAO
				// caches from holding the saved objects.
				getDatabaseHelper().getRequestTypeDao().callBatchTasks(
				new Callable() {
					public Object call() throws SQLException {
						for (int i = 0; i < requests.size(); i++) {
							RequestTypeVO request = requests.get(i).request_type;
							getDatabaseHelper().getRequestTypeDao().createOrUpdate(request);
							// getHasCustomField must be true and the list non-null; a type that
							// reports fields but has a null list writes only the type row.
							if(request.getHasCustomField() && request.custom_fields != null){
								for(CustomField_Type customField: request.custom_fields){
									// optionsParse holds the parsed option wrappers; every
									// option's inner object is stored on its own row.
									for(CustomFieldOptions_Type customFieldOption: customField.custom_field.optionsParse){
										getDatabaseHelper().getCustomFieldOptionsDao().createOrUpdate(customFieldOption.option);
										getDatabaseHelper().getCustomFieldOptionsDao().clearObjectCache();
									}
									getDatabaseHelper().getCustomFieldDao().createOrUpdate(customField.custom_field);
									getDatabaseHelper().getCustomFieldDao().clearObjectCache();
								}
							}
							getDatabaseHelper().getRequestTypeDao().clearObjectCache();
						}
						return null;
					}
				});
                // Closes any iterator the request type DAO left open after the batch.
                getDatabaseHelper().getRequestTypeDao().closeLastIterator();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Surveys are unwrapped from the same request_type member and stored in the request type
		// table, with custom fields handled exactly as for request types.
		ArrayList<Survey_Type> surveys = cityData.survey_types;
		if(surveys != null) {
			try {
				getDatabaseHelper().getRequestTypeDao().callBatchTasks(
				new Callable() {
					public Object call() throws SQLException {
						for (int i = 0; i < surveys.size(); i++) {
							RequestTypeVO survey = surveys.get(i).request_type;
							getDatabaseHelper().getRequestTypeDao().createOrUpdate(survey);
							if(survey.getHasCustomField() && survey.custom_fields != null){
								for(CustomField_Type customField: survey.custom_fields){
									for(CustomFieldOptions_Type customFieldOption: customField.custom_field.optionsParse){
										getDatabaseHelper().getCustomFieldOptionsDao().createOrUpdate(customFieldOption.option);
										getDatabaseHelper().getCustomFieldOptionsDao().clearObjectCache();
									}
									getDatabaseHelper().getCustomFieldDao().createOrUpdate(customField.custom_field);
									getDatabaseHelper().getCustomFieldDao().clearObjectCache();
								}
							}
							getDatabaseHelper().getRequestTypeDao().clearObjectCache();
						}
						return null;
					}
				});
                getDatabaseHelper().getRequestTypeDao().closeLastIterator();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Categories have no children, so each one is a single createOrUpdate inside one batch.
		ArrayList<Category_Type> categories = cityData.categories;
		if(categories != null) {
			try {
				getDatabaseHelper().getCategoryTypeDao().callBatchTasks(
				new Callable() {
					public Object call() throws SQLException {
						for (int i = 0; i < categories.size(); i++) {
							CategoryTypeVO category = categories.get(i).category;
							getDatabaseHelper().getCategoryTypeDao().createOrUpdate(category);
							getDatabaseHelper().getCategoryTypeDao().clearObjectCache();
						}
						return null;
					}
				});
				getDatabaseHelper().getCategoryTypeDao().clearObjectCache();
                getDatabaseHelper().getCategoryTypeDao().closeLastIterator();
			} catch (SQLException sqle) {
				Log.e("SQLException: ", sqle.getMessage());
				sqle.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

        // Assets follow the same single-table pattern as categories, using the asset DAO.
        ArrayList<Asset_Type> assets = cityData.assets;
        if(assets != null) {
            try {
                getDatabaseHelper().getAssetDao().callBatchTasks(
                new Callable() {
                    public Object call() throws SQLException {
                        for (int i = 0; i < assets.size(); i++) {
                            AssetVO asset = assets.get(i).asset;
                            getDatabaseHelper().getAssetDao().createOrUpdate(asset);
                            getDatabaseHelper().getAssetDao().clearObjectCache();
                        }
                        return null;
                    }
                });
				getDatabaseHelper().getAssetDao().clearObjectCache();
				getDatabaseHelper().getAssetDao().closeLastIterator();
            } catch (SQLException sqle) {
                Log.e("SQLException: ", sqle.getMessage());
                sqle.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

	}

	/**
	 * Returns the database helper instance.
	 */
	public final DatabaseHelper getDatabaseHelper() {
		// Opens the helper with the current context on first call and caches it; calling it before
		// onHandleIntent has set context would pass null.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	private void saveClientSpace(ClientSpace jsonData) {
		try {
			// Uses create rather than createOrUpdate; both callers clear the ClientSpace table
			// first. A failed insert is printed and the application settings below are still
			// applied.
			getDatabaseHelper().getClientSpaceDao().create(jsonData);
			getDatabaseHelper().getClientSpaceDao().clearObjectCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		application.setSpaceId(jsonData.space_id);
		application.setClientId(jsonData.client_id);
		// Joins name and state with a comma and a space, so "Springfield" and "IL" become
		// "Springfield, IL".
		application.setCityName(jsonData.name + ", " + jsonData.state);
		// A null or empty app_name keeps whatever name the application already has.
		application.setAppName(((jsonData.app_name != null) && !(jsonData.app_name.equals("")) ? jsonData.app_name : application.getAppName()));
		if (jsonData.color != null && !jsonData.color.equals(""))
			application.setPrimaryColor("#" + jsonData.color);
		// Zero leaves the followed state as it was; 1 marks the city followed and any other
		// non-zero value marks it not followed.
		if (jsonData.user_is_following != 0)
			application.setCityFollowed(jsonData.user_is_following == 1);
		if (jsonData.logo != null && !jsonData.logo.equals(""))
			application.setLogo(jsonData.logo);
		if (jsonData.about_text != null && !jsonData.about_text.equals(""))
			application.setCityAbout(jsonData.about_text);
		if (jsonData.skyline != null && !jsonData.skyline.equals("")) {
			application.setSkyline(jsonData.skyline);
		}
		// Always overwritten; these become the fallback coordinates used by the widget thread when
		// no location is known.
		application.setDefaultLatitude(jsonData.latitude);
		application.setDefaultLongitude(jsonData.longitude);
		if ((jsonData.tagline != null) && !jsonData.tagline.equals(""))
			application.setTagline(jsonData.tagline);
		if ((jsonData.website != null) && !jsonData.website.equals(""))
			application.setCityWebsite(jsonData.website);
		application.setSubmittedRequests(jsonData.submitted_requests);
		application.setCompletedRequests(jsonData.completed_requests);
		// The literal text "null" is skipped along with null and empty values.
		if (jsonData.terms_and_conditions != null && !jsonData.terms_and_conditions.equals("") && !jsonData.terms_and_conditions.equals("null"))
			application.setTermsAndConditions(jsonData.terms_and_conditions);
		application.setAllowAnonymous(jsonData.allow_anonymous);

	}

	/**
	 * Expects jsonData.response.widgets to be non-null, which the widget thread checks before
	 * calling; the application's widget list is replaced, not merged.
	 */
	public final void saveWidgets(WidgetDataA jsonData) {
		ArrayList<WidgetVO> widgets = new ArrayList<WidgetVO>();
		for(int i=0; i<jsonData.response.widgets.size(); i++) {
			WidgetVO widget = jsonData.response.widgets.get(i).widget;
			// Dashes in the logo become underscores to match a drawable name, so "city-news" looks
			// up "drawable/widget_city_news"; getIdentifier gives 0 when no such drawable exists.
			String widgetLogoName = "drawable/widget_" + (widget.logo).replace("-","_");
			widget.setImage(getResources().getIdentifier(widgetLogoName,null, getPackageName()));
			// Unwraps each Field_Type into its FieldVO; a null or empty field list is left as it
			// is.
			if(widget.fields != null && !widget.fields.isEmpty()) {
				ArrayList<FieldVO> fields = new ArrayList<FieldVO>();
				for(int j=0; j<widget.fields.size(); j++) {
					fields.add(widget.fields.get(j).field);
				}
				widget.setFields(fields);
			}
			// Only widgets whose mobile-active flag equals 1 are kept, in the order the reply
			// lists them.
			if(widget.getIsActiveMobile() == 1)
				widgets.add(widget);
		}

		application.setWidgets(widgets);
	}
}
