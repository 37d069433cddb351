/*
 * Shows the current city's about text and a button that either opens the stored city website in
 * WebViewActivity or, when no website is stored, sends a city signup request through
 * HttpClientGetVolley and reports the returned API status in a dialog. The application field is
 * set in onCreate, and the click handlers read it, so onCreate must run first. onCreate also
 * records "City Details" as the current event in DataStore and sets the action bar subtitle from
 * the CITY_TAGLINE setting. Other entry points open the request type list and an About screen from
 * the options menu.
 */
package bundle.android.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bundle.android.PublicStuffApplication;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientGetVolley;
import bundle.android.utils.DataStore;
import bundle.android.utils.Utils;
import bundle.android.views.activity.base.AbstractMainActivity;
import bundle.android.views.activity.base.RequestTypeListActivityV3;
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.android.volley.Response;
import com.raltanex.plainview_tx.R;

import org.json.JSONException;

public class CityDetailsActivity extends AbstractMainActivity {
    /**
     * Assigned in onCreate and read later by websitePetition, so it is null until onCreate has
     * run.
     */
    PublicStuffApplication application;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.citydetails);

        application = (PublicStuffApplication) this.getApplicationContext();

        TextView tv = (TextView)this.findViewById(R.id.cityAbout);
        // getCityAbout must not return null, because equals is called on it. An empty string
        // leaves the text that the layout already has.
        if (!application.getCityAbout().equals("")) {
            tv.setText(application.getCityAbout());
        }

        Button pb = (Button)this.findViewById(R.id.websitePetition);
        // This is the same empty-string test that websitePetition uses, so the button label always
        // matches the action it will take: a website label when a URL is stored, and a petition
        // label otherwise.
        if (!application.getCityWebsite().equals("")) {
            pb.setText(getString(R.string.visitcityweb));
        } else {
            pb.setText(getString(R.string.petitioncity));
        }

        DataStore dataStore = new DataStore(application);

        // The "currentEvent" key is overwritten by each screen that sets it, so it holds only the
        // most recent screen's label.
        dataStore.putString("currentEvent", "City Details");

        // If CITY_TAGLINE was never saved, the subtitle is set to an empty string.
        getSupportActionBar().setSubtitle(application.settings.getString("CITY_TAGLINE", ""));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Enables up button

    }

    /**
     * Takes a View in the form used by layout click handlers; the argument is not used.
     */
    public void newRequestActivity(View v) {
        // The map screen needs a request type, so a new request starts by choosing one.
        Intent intent = new Intent(this, RequestTypeListActivityV3.class);
        startActivityForResult(intent, 0);
        // Finishing here removes this screen from the back stack, so leaving the request type list
        // does not return to it.
        finish();
    }

    public void websitePetition(View v) {

        if (!application.getCityWebsite().equals("")) {
            Bundle extras = new Bundle();
            extras.putString("url", application.getCityWebsite());
            extras.putString("title", application.getCityName() + " Website");
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        } else {
            // The dialog stays up until onResponse dismisses it. That only happens when a response
            // arrives while the activity is not finishing.
            final CustomProgressDialog progressDialog = new CustomProgressDialog(this, getString(R.string.loadingDialog));
            progressDialog.show();

            HttpClientGetVolley task = new HttpClientGetVolley(application, new ApiRequestHelper("city_signup"));
            // The space_id is fixed. The locale is the two-letter language code, for example "en",
            // and the bundle_id is the package name. The api_key is sent only when it is non-null
            // and non-empty, so a missing key lets the server answer with the "Api Key not
            // provided" status handled below.
            task.addParameter("space_id", "27780");
            task.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
            task.addParameter("bundle_id", application.getPackageName());
            if(application.getApiKey() != null && !application.getApiKey().equals("")) {
                task.addParameter("api_key", application.getApiKey());
            }

            task.execute(new Response.Listener<String>() {
                @Override
                public void onResponse(final String responseString) {
                    Log.d("HttpClientGetVolley - websitePetition() - Success", "response = " + responseString);

                    // Once the activity is finishing, its window may be gone. Showing or
                    // dismissing dialogs on it can then throw, so the whole response is ignored.
                    if(isFinishing() != true) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // A null or empty body is treated the same as a JSON parse failure: both
                        // show the network error.
                        if ((responseString != null) && (!responseString.isEmpty())) {
                            try {
                                final JSONParser jsonParser = new JSONParser(responseString);

                                // The message must match this exact text. When it does, the user
                                // is offered a login dialog instead of the server's message.
                                if (jsonParser.getApiStatus().getMessage().equals("Api Key not provided")) {
                                    final CustomAlertDialog dialog = new CustomAlertDialog(CityDetailsActivity.this, getString(R.string.login), getString(R.string.petitionCityVerbose),
                                            getString(R.string.login), getString(R.string.cancel));

                                    dialog.setButtonListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Cancel only closes the dialog. Confirm also finishes
                                            // this activity, returning the user to whatever screen
                                            // is beneath it.
                                            switch (v.getId()) {
                                                case R.id.alertCancel:
                                                    dialog.dismiss();
                                                    break;
                                                case R.id.alertConfirm:
                                                    dialog.dismiss();
                                                    finish();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });

                                    dialog.show();

                                } else {

                                    String dialogTitle;

                                    // Only the type "error" gets the error title. Any other type,
                                    // including an empty one, is shown as a thank-you with the
                                    // server's message as the body.
                                    if (jsonParser.getApiStatus().getType().equals("error")) {
                                        dialogTitle = application.getResources().getString(R.string.ErrorPastTense);
                                    } else {
                                        dialogTitle = application.getResources().getString(R.string.thankyou);
                                    }

                                    // A null second button label gives a dialog with only the OK
                                    // button, so only alertConfirm needs handling.
                                    final CustomAlertDialog dialog = new CustomAlertDialog(CityDetailsActivity.this, dialogTitle, jsonParser.getApiStatus().getMessage(),
                                            getString(R.string.OkButton), null);

                                    dialog.setButtonListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            switch (v.getId()) {
                                                case R.id.alertConfirm:
                                                    dialog.dismiss();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });

                                    dialog.show();
                                }
                            } catch (JSONException e) {
                                // Malformed JSON is reported to the user as a network error, not
                                // as a parse error.
                                e.printStackTrace();
                                Utils.showNetworkError(CityDetailsActivity.this);
                            }
                        } else {
                            Utils.showNetworkError(CityDetailsActivity.this);
                        }
                    }
                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.citydetailsmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledOption = true;

        switch (item.getItemId()) {

            case R.id.action_about:
                Intent intent = new Intent(this, AboutRaltaNexActivity.class);
                startActivity(intent);

                // The About entry starts its own screen and then returns false instead of true.
                // Every other item, such as the up button, is passed to the base class.
                handledOption = false;
                break;
            default:
                handledOption = super.onOptionsItemSelected(item);
        }

        return handledOption;

    }

}
