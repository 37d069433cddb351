/*
 * Base activity that colours the action bar and status bar from application settings, holds a
 * shared ORMLite database helper, and copies streamed server data into the application object and
 * the database. The helper is fetched lazily by getDatabaseHelper, opened for writing in onCreate
 * and given back in onDestroy. saveWidgets keeps only mobile-active widgets in memory on the
 * application. saveCityData writes request types, surveys, categories and assets through their
 * DAOs, each in its own batch. Clicks go through onClick, which throttles them before handing them
 * to the overridable onClicked.
 */
package bundle.android.views.activity.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import bundle.android.PublicStuff;
import bundle.android.PublicStuffApplication;
import bundle.android.db.DatabaseHelper;
import bundle.android.model.vo.AssetVO;
import bundle.android.model.vo.CategoryTypeVO;
import bundle.android.model.vo.FieldVO;
import bundle.android.model.vo.RequestTypeVO;
import bundle.android.model.vo.WidgetVO;
import bundle.android.model.vo.streaming.Asset_Type;
import bundle.android.model.vo.streaming.Category_Type;
import bundle.android.model.vo.streaming.CityDataA;
import bundle.android.model.vo.streaming.CityDataC;
import bundle.android.model.vo.streaming.CustomFieldOptions_Type;
import bundle.android.model.vo.streaming.CustomField_Type;
import bundle.android.model.vo.streaming.Field_Type;
import bundle.android.model.vo.streaming.Request_Type;
import bundle.android.model.vo.streaming.Survey_Type;
import bundle.android.model.vo.streaming.WidgetDataA;
import bundle.android.utils.DataStore;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class AbstractMainActivity extends ActionBarActivity implements View.OnClickListener{

    private String tag = "AbstractMainActivity";
    public DataStore dataStore;
    public PublicStuffApplication app;
    public Context context;
    /**
     * Elapsed-realtime milliseconds of the latest click, whether accepted or not. It starts at 0,
     * so a first click passes unless it comes within a second of device boot.
     */
    private long lastClickTime;
    /**
     * Non-null means a reference was taken from OpenHelperManager, and onDestroy must return it.
     */
    public DatabaseHelper databaseHelper = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.getDelegate().installViewFactory();
        dataStore = new DataStore(this);
        app = (PublicStuffApplication) getApplicationContext();
        context = this;

        getSupportActionBar().setTitle(app.getAppName());
        getSupportActionBar().show();
        // Color.parseColor throws IllegalArgumentException if the app's primary colour string is
        // not a recognised form such as "#RRGGBB".
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(app.getPrimaryColor())));
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Color.parseColor(app.getPrimaryColor()));


        databaseHelper = getDatabaseHelper();
        // Asking for the writable database here makes any database creation or upgrade happen when
        // the activity starts rather than at the first query.
        getDatabaseHelper().getWritableDatabase();
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        boolean handled = false;
        switch (item.getItemId()) {
            // The action bar's Up arrow is treated exactly like Back.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A release happens only when a helper was taken, which keeps OpenHelperManager's
        // reference count balanced. Nulling the field stops a second release.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper=null;
        }
    }



    /**
     * Takes a helper reference on first use and reuses it afterwards. Being final, subclasses
     * cannot replace where the helper comes from.
     */
    public final DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }



    @Override
    public void onResume(){
        super.onResume();
        // Refreshes the static package name each time the activity comes to the foreground.
        PublicStuff.packageName = getApplicationContext().getPackageName();
    }


    public final void saveWidgets(WidgetDataA streamingdata) {
        ArrayList<WidgetVO> allWidgets = new ArrayList<>();
        WidgetVO widgetVO;
        for (int i = 0; i < streamingdata.response.widgets.size(); i++) {
            widgetVO = streamingdata.response.widgets.get(i).widget;
            // For example, the logo "map-pin" looks up "drawable/widget_map_pin", and
            // getIdentifier returns 0 if there is no such drawable. The logo must be non-null or
            // replace throws.
            String logo = "drawable/widget_" + widgetVO.logo.replace("-", "_");
            widgetVO.setImage(getResources().getIdentifier(logo, null, getPackageName()));
            // Swaps the Field_Type wrappers for their inner FieldVO objects. Null or empty field
            // lists are left as they are.
            if(widgetVO.fields != null && !widgetVO.fields.isEmpty()){
                ArrayList<FieldVO> list = new ArrayList<>();
                ArrayList<Field_Type> fields = widgetVO.fields;
                for(int j = 0; j < fields.size(); j++){
                    list.add(fields.get(j).field);
                }
                widgetVO.setFields(list);
            }
            // Widgets not flagged 1 are still given an image and fields above, but are left out of
            // the list.
            if (widgetVO.getIsActiveMobile() == 1)
                allWidgets.add(widgetVO);
        }
        // The filtered list goes only to the application object; nothing is written to the
        // database here.
        app.setWidgets(allWidgets);
    }


    public final void saveCityData(CityDataA cityDataA) {
        CityDataC cityDataC;

        // The payload nests its data either under response.response or under
        // response.request_types, and response.response is used when present.
        if(cityDataA.response.response == null){
            cityDataC = cityDataA.response.request_types;
        }
        else{
            cityDataC = cityDataA.response.response;
        }

        // Each section below has its own batch and try block, so an exception in one still lets
        // the later sections run.
        if (cityDataC.request_types != null) {
            final ArrayList<Request_Type> requests = cityDataC.request_types;
            try {
                // Runs the whole loop as one ORMLite batch. For each request type, the type is
                // written first, then the options of each custom field, then the field itself.
                getDatabaseHelper().getRequestTypeDao().callBatchTasks(new Callable() {
                    @Override
                    public Object call() throws SQLException {
                        for (int i = 0; i < requests.size(); i++) {
                            RequestTypeVO requestTypeVO = requests.get(i).request_type;
                            getDatabaseHelper().getRequestTypeDao().createOrUpdate(requestTypeVO);

                            // Custom fields are stored only when the flag is true and the list is
                            // non-null. optionsParse must be non-null or the inner loop throws.
                            if (requestTypeVO.getHasCustomField() && requestTypeVO.custom_fields != null) {
                                for (CustomField_Type custom_field : requestTypeVO.custom_fields) {
                                    for (CustomFieldOptions_Type option : custom_field.custom_field.optionsParse) {
                                        getDatabaseHelper().getCustomFieldOptionsDao().createOrUpdate(option.option);
                                        getDatabaseHelper().getCustomFieldOptionsDao().clearObjectCache();
                                    }
                                    getDatabaseHelper().getCustomFieldDao().createOrUpdate(custom_field.custom_field);
                                    getDatabaseHelper().getCustomFieldDao().clearObjectCache();
                                }
                            }
                            // The cache is cleared after every entry, so no stored object stays
                            // cached once the batch ends.
                            getDatabaseHelper().getRequestTypeDao().clearObjectCache();
                        }
                        return null;
                    }
                });
                // Releases any iterator left open on the request-type DAO.
                getDatabaseHelper().getRequestTypeDao().closeLastIterator();
            } catch (final Exception e1) {
                e1.printStackTrace();
            }
        }

        if (cityDataC.survey_types != null) {
            final ArrayList<Survey_Type> surveys = cityDataC.survey_types;
            try {
                // Survey entries also carry a request_type and go into the same request-type
                // table, with the same custom-field handling as above.
                getDatabaseHelper().getRequestTypeDao().callBatchTasks(new Callable() {
                    @Override
                    public Object call() throws SQLException {
                        for (int i = 0; i < surveys.size(); i++) {
                            RequestTypeVO requestTypeVO = surveys.get(i).request_type;
                            getDatabaseHelper().getRequestTypeDao().createOrUpdate(requestTypeVO);
                            if (requestTypeVO.getHasCustomField() && requestTypeVO.custom_fields != null) {
                                for (CustomField_Type custom_field : requestTypeVO.custom_fields) {
                                    for (CustomFieldOptions_Type option : custom_field.custom_field.optionsParse) {
                                        getDatabaseHelper().getCustomFieldOptionsDao().createOrUpdate(option.option);
                                        getDatabaseHelper().getCustomFieldOptionsDao().clearObjectCache();
                                    }
                                    getDatabaseHelper().getCustomFieldDao().createOrUpdate(custom_field.custom_field);
                                    getDatabaseHelper().getCustomFieldDao().clearObjectCache();
                                }
                            }
                            getDatabaseHelper().getRequestTypeDao().clearObjectCache();
                        }
                        return null;
                    }
                });
                getDatabaseHelper().getRequestTypeDao().closeLastIterator();
            } catch (final Exception e1) {
                e1.printStackTrace();
            }
        }

        if (cityDataC.categories != null) {
            final ArrayList<Category_Type> categories = cityDataC.categories;
            try {
                getDatabaseHelper().getCategoryTypeDao().callBatchTasks(new Callable() {
                    @Override
                    public Object call() throws SQLException {
                        for (int i = 0; i < categories.size(); i++) {
                            CategoryTypeVO categoryTypeVO = categories.get(i).category;
                            getDatabaseHelper().getCategoryTypeDao().createOrUpdate(categoryTypeVO);
                            getDatabaseHelper().getCategoryTypeDao().clearObjectCache();
                        }
                        return null;
                    }
                });
                // The cache is cleared once more after the batch, on top of the per-entry clears
                // inside it.
                getDatabaseHelper().getCategoryTypeDao().clearObjectCache();
                getDatabaseHelper().getCategoryTypeDao().closeLastIterator();
            } catch (final SQLException e) {
                Log.e("SQLException: ", e.getMessage());
                e.printStackTrace();
            } catch (final Exception e1) {
                e1.printStackTrace();
            }

        }

        if (cityDataC.assets != null) {
            final ArrayList<Asset_Type> assets = cityDataC.assets;
            try {
                getDatabaseHelper().getAssetDao().callBatchTasks(new Callable() {
                    @Override
                    public Object call() throws SQLException {
                        for (int i = 0; i < assets.size(); i++) {
                            AssetVO assetVO = assets.get(i).asset;
                            getDatabaseHelper().getAssetDao().createOrUpdate(assetVO);
                            getDatabaseHelper().getAssetDao().clearObjectCache();
                        }
                        return null;
                    }
                });
                getDatabaseHelper().getAssetDao().clearObjectCache();
                getDatabaseHelper().getAssetDao().closeLastIterator();
            } catch (final SQLException e) {
                Log.e("SQLException: ", e.getMessage());
                e.printStackTrace();
            } catch (final Exception e1) {
                e1.printStackTrace();
            }
        }

    }


    // Ignores clicks that follow the previous one within a second
    @Override
    public void onClick(View v){
        // elapsedRealtime is monotonic, so changes to the wall clock cannot break the throttle.
        long now = SystemClock.elapsedRealtime();
        if(now - lastClickTime > 1000){
            onClicked(v);
        }
        // The timestamp is updated even for ignored clicks. Clicks at 5000, 5600 and 6200 ms
        // forward only the first, since each later gap is 600 ms.
        lastClickTime = now;
    }


    /**
     * Empty hook that subclasses override to handle clicks that pass the throttle.
     */
    public void onClicked(View v){

    }


}
