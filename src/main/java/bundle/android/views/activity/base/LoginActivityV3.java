/*
 * Login screen that checks an email and password locally and posts them, with device details, to
 * the "user_login" API through Volley. On success it stores the returned api key, starts the
 * background services, and then either opens the main screen or returns a result to the caller.
 * onCreate binds the views, reads the skip flags and caller name from the intent extras, and adds
 * the Facebook fragment; clicks, the keyboard action and the menu all lead to attemptLogin or
 * skipAndFinish. The caller name, the application object and the data store sit in static fields,
 * so the inner listener and receiver classes read the values set by the latest onCreate. A
 * broadcast receiver, registered in onResume and unregistered in onPause, sends the user to the
 * main screen once the city list arrives.
 */
package bundle.android.views.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bundle.android.PublicStuffApplication;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientPostVolley;
import bundle.android.model.vo.Model;
import bundle.android.service.NearByRequestService;
import bundle.android.service.NotificationService;
import bundle.android.service.RequestListService;
import bundle.android.service.UserProfileServiceV3;
import bundle.android.utils.DataStore;
import bundle.android.utils.Utils;
import bundle.android.views.activities.fragments.FragmentFacebookV3;
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.raltanex.plainview_tx.R;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginActivityV3 extends AbstractMainActivity {

    /**
     * ResponseReceiver checks whether this dialog is showing to choose how to reach the main
     * screen; attemptLogin creates its own dialog under the same name for the login request.
     */
    CustomProgressDialog progressDialog;
    static PublicStuffApplication sharedApp;
    /**
     * Name of the screen that opened this one, or "nocalleractivity" when the intent gives none;
     * it decides whether skipping and logging in return a result or open the main screen.
     */
    static String callerActivity;
    static DataStore sharedDataStore;
    private ViewHolder viewHolder;
    private ResponseReceiver responseReceiver;
    private Bundle extras;
    /**
     * Set from the ENABLE_SKIP_TOP extra and shows the skip menu item; both flags stay false when
     * the extras do not carry them.
     */
    private boolean skipTopEnabled = false;
    /**
     * Set from the ENABLE_SKIP_BOTTOM extra and shows the skip text under the form.
     */
    private boolean skipBottomEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v3login);

        // The holder looks the views up in the decor view, so it has to be built after
        // setContentView.
        viewHolder = new ViewHolder(getWindow().getDecorView());

        sharedApp = (PublicStuffApplication) getApplicationContext();
        sharedDataStore = new DataStore(sharedApp);

        // getExtras returns null for an intent without extras, hence the check before reading
        // either flag.
        extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("ENABLE_SKIP_TOP")) {
                skipTopEnabled = extras.getBoolean("ENABLE_SKIP_TOP");
            }
            if(extras.containsKey("ENABLE_SKIP_BOTTOM")) {
                skipBottomEnabled = extras.getBoolean("ENABLE_SKIP_BOTTOM");
            }
        }

        getSupportActionBar().setTitle(getResources().getString(R.string.login));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new CustomProgressDialog(this, getString(R.string.findingLocation));

        viewHolder.passwordEditText.setTypeface(Typeface.SANS_SERIF);
        // Done, Next, Search or Enter on the password field submits the form through
        // EditTextListener.
        viewHolder.passwordEditText.setOnEditorActionListener(new EditTextListener());
        // The login layout, forgot-password text and skip text all route their clicks to
        // onClicked.
        viewHolder.loginLayout.setOnClickListener(this);
        Utils.applyPrimaryColor(sharedApp, viewHolder.loginLayout);

        viewHolder.forgotPasswordText.setOnClickListener(this);

        viewHolder.skipText.setOnClickListener(this);
        // The skip text is only made visible here, and only when ENABLE_SKIP_BOTTOM is true.
        if (skipBottomEnabled) {
            viewHolder.skipText.setVisibility(View.VISIBLE);
        }

        if (getIntent().hasExtra("callerActivity")) {
            callerActivity = getIntent().getExtras().getString("callerActivity");
        } else {
            callerActivity = "nocalleractivity";
        }

        // On recreation the fragment manager restores the Facebook fragment itself, so it is added
        // only on a first creation; adding it again would put a second copy in the frame.
        if (savedInstanceState == null) {
            FragmentFacebookV3 facebookFragment = new FragmentFacebookV3();

            // Create a Bundle and give the bundle some arguments
            Bundle facebookBundle = new Bundle();

            // add passed arguments
            facebookBundle.putString("callerActivity", callerActivity);
            // set arguments
            facebookFragment.setArguments(facebookBundle);

            // start a fragment transaction and add the Facebook fragment
            getSupportFragmentManager().beginTransaction().add(R.id.create_account_frameview, facebookFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Up closes the screen without setting a result; action_skip takes the same path as the
        // skip text.
        switch (item.getItemId()) {
            case android.R.id.home:
                handled = false;
                finish();
                break;
            case R.id.action_skip:
                handled = skipAndFinish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClicked(View view) {
        // Dispatches by view id; any other id is ignored.
        switch (view.getId()) {
            case R.id.my_view_linearlogin:
                attemptLogin();
                break;
            case R.id.my_view_textskip:
                skipAndFinish();
                break;
            case R.id.my_view_textforgotpwd:
                Intent intent = new Intent(this, ForgotPasswordActivityV3.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.v3signupmenu, menu);
        // The skip item is only made visible here, and only when the top flag is set.
        if (skipTopEnabled) menu.findItem(R.id.action_skip).setVisible(true);
        return true;
    }

    /**
     * Always returns true, so onOptionsItemSelected reports the skip item as handled. When opened
     * from "requestconfirmation" it returns RESULT_OK to that caller; otherwise it opens
     * BaseFragmentActivity only once Model.locationDetermined is true, then closes in either case.
     */
    private boolean skipAndFinish() {
        if (callerActivity != null && callerActivity.equals("requestconfirmation")) {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            if (Model.locationDetermined) {
                Intent intent = new Intent(this, BaseFragmentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
            finish();
        }
        return true;
    }

    /**
     * Nothing is sent unless both checks pass, and errors from both checks are joined into one
     * alert. For example, email "a@b" with password "12345" fails both: the alert shows the email
     * message, a blank line, and then the password message.
     */
    final void attemptLogin() {
        String title = getString(R.string.errorRequest);
        String message = "";

        String email = viewHolder.emailEditText.getText().toString();
        String password = viewHolder.passwordEditText.getText().toString();

        // This is only a loose shape check: "a@b" fails for lack of '.', while "a.b@c" passes. The
        // blank lines separate it from a password error that may follow.
        if (!email.contains("@") || !email.contains(".")) {
            message += getString(R.string.emailErrorMessage);
            message += "\n\n";
        }

        // A 5-character password such as "12345" fails; "123456" passes.
        if (password.length() < 6) {
            message += getString(R.string.passwordErrorMessage);
        }

        // An empty message means both checks passed.
        if (!message.equals("")) {
            CustomAlertDialog alert = new CustomAlertDialog(this, title, message, getString(R.string.OkButton), null);
            alert.setButtonListener(new AlertDismissListener(this, alert));
            alert.show();
        } else {
            CustomProgressDialog progressDialog = new CustomProgressDialog(this, getString(R.string.loggingIn));
            // The dialog is only shown while the activity is not finishing, but the request is
            // sent either way.
            if (!isFinishing()) {
                progressDialog.show();
            }

            ApiRequestHelper apiRequestHelper = new ApiRequestHelper("user_login");
            HttpClientPostVolley task = new HttpClientPostVolley(sharedApp, apiRequestHelper);

            task.addParameter("email", email);
            task.addParameter("password", password);

            // The push registration fields (current api key, push system, language, device token
            // and Android ID) are sent only when a device token is stored; with an empty token the
            // login goes without them.
            if (!sharedApp.getDeviceToken().contentEquals("")) {
                task.addParameter("api_key", sharedApp.getApiKey());
                task.addParameter("push_system", "android");
                task.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
                task.addParameter("device_token", sharedApp.getDeviceToken());
                Log.e("app package:", sharedApp.getPackageName());
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                task.addParameter("device_uid", android_id);
            }

            // These fields go with every login. space_id is a fixed value, and the same number is
            // looked for in the response's city_follows.
            task.addParameter("bundle_id", sharedApp.getPackageName());
            if (Build.PRODUCT != null)
                task.addParameter("device_model", Build.PRODUCT);
            if (Build.VERSION.RELEASE != null)
                task.addParameter("device_os", Build.VERSION.RELEASE);
            task.addParameter("space_id", "27780");
            task.addParameter("device", "android");

            // The response arrives asynchronously in LoginResponseListener, which takes over
            // dismissing this progress dialog.
            task.execute(new LoginResponseListener(this, progressDialog));
        }

    }

    /**
     * A new receiver is registered on each resume and unregistered in onPause, so city-list
     * broadcasts are only handled while the screen is in the foreground; exceptions are logged,
     * not rethrown.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            IntentFilter filter = new IntentFilter(Model.EXTRA_INTENT_SERVICE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new ResponseReceiver();
            registerReceiver(responseReceiver, filter);
        } catch (Exception e) {
            Log.d("LoginActivityV3", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (responseReceiver != null)
                unregisterReceiver(responseReceiver);
        } catch (Exception e) {
            Log.d("LoginActivityV3", e.getMessage());
        }
    }

    /**
     * Any exception from unregistering here is logged and not rethrown.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (responseReceiver != null)
                unregisterReceiver(responseReceiver);
        } catch (Exception e) {
            Log.d("LoginActivityV3", e.getMessage());
        }
    }

    /**
     * ButterKnife.inject fills these fields by resource id through the matching ViewInjector.
     */
    static class ViewHolder {
        EditText emailEditText;
        EditText passwordEditText;
        LinearLayout loginLayout;
        TextView forgotPasswordText;
        TextView skipText;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Treats Search, Done, Next, or a key-down of a hardware Enter as submit, and returns true to
     * consume it; any other action returns false and keeps the default handling. The null check is
     * needed because keyboard actions can arrive without a KeyEvent.
     */
    private class EditTextListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || (keyEvent != null
                    && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                    && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                attemptLogin();
                return true;
            }
            return false;
        }
    }

    /**
     * Receives the response body as a String and holds the dialog created for this one login
     * attempt.
     */
    private class LoginResponseListener implements Response.Listener {
        final CustomProgressDialog progressDialog;
        final LoginActivityV3 activity;

        LoginResponseListener(final LoginActivityV3 activity, final CustomProgressDialog progressDialog) {
            this.activity = activity;
            this.progressDialog = progressDialog;
        }
        @Override
        public final void onResponse(final Object response) {
            final String mResponse = (String)response;
            // the body carries the user's api key, so it is not written to the log
            Log.d("HttpClientPostVolley - login() - Success", "response received");
            // A null or empty body is reported as a network error without being parsed.
            if (mResponse == null || mResponse.isEmpty()) {
                if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Utils.showNetworkError(activity);
                return;
            }
            try {
                final JSONParser jsonParser = new JSONParser(mResponse);
                final String type = jsonParser.getApiStatus().getType();
                // On success the api key is stored before the services start, and fblogin is set
                // false to record a password login.
                if (jsonParser.getApiStatus().getType().equals("success")) {
                    sharedApp.setApiKey(jsonParser.getResponse().getString("api_key"));
                    sharedDataStore.putBoolean("fblogin", false);
                    // city_follows is optional. The flag is set when any entry's city_follow
                    // equals the id sent as space_id, and is never cleared here.
                    if (jsonParser.getResponse().has("city_follows")) {
                        final JSONArray jsonArray = jsonParser.getResponse().getJSONArray("city_follows");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.getJSONObject(i).getInt("city_follow") == 27780) {
                                sharedApp.setCityFollowed(true);
                            }
                        }
                    }
                    // These four services are started only after the new api key has been stored.
                    activity.startService(new Intent(activity, NotificationService.class));
                    activity.startService(new Intent(activity, NearByRequestService.class));
                    activity.startService(new Intent(activity, RequestListService.class));
                    activity.startService(new Intent(activity, UserProfileServiceV3.class));
                    // Callers "requestconfirmation" and "dashboard" get only RESULT_OK; any other
                    // caller, including "nocalleractivity", also gets the main screen opened.
                    if (!callerActivity.equals("requestconfirmation")
                            && !callerActivity.equals("dashboard")) {
                        Intent intent = new Intent(activity, BaseFragmentActivity.class);
                        activity.startActivity(intent);
                    }
                    Intent returnIntent = new Intent();
                    activity.setResult(RESULT_OK, returnIntent);
                    progressDialog.dismiss();
                    activity.finish();
                } else {
                    final String message = jsonParser.getApiStatus().getMessage();
                    final CustomAlertDialog alert = new CustomAlertDialog(activity, type, message, activity.getString(R.string.OkButton), null);
                    alert.setButtonListener(new AlertDismissListener(activity, alert));
                    alert.show();
                }
            } catch ( final JSONException e) {
                e.printStackTrace();
                Utils.showNetworkError(activity);
            } finally {
                if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Dismisses the failure alert shown from onResponse when its confirm button is pressed;
         * other view ids do nothing.
         */
        private class AlertDismissListener implements View.OnClickListener {
            final LoginActivityV3 activity;
            final CustomAlertDialog dialog;

            AlertDismissListener(final LoginActivityV3 activity, final CustomAlertDialog dialog) {
                this.activity = activity;
                this.dialog = dialog;
            }
            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                    case R.id.alertConfirm:
                        this.dialog.dismiss();
                        break;
                }
            }

        }
    }

    /**
     * Dismisses attemptLogin's validation alert when its confirm button is pressed; other view ids
     * do nothing.
     */
    private class AlertDismissListener implements View.OnClickListener {
        final LoginActivityV3 activity;
        final CustomAlertDialog dialog;

        AlertDismissListener(final LoginActivityV3 activity, final CustomAlertDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.alertConfirm:
                    this.dialog.dismiss();
                    break;
            }

        }
    }

    /**
     * Acts only on broadcasts whose EXTRA_INTENT_SERVICE extra equals the gotcitylist string. If
     * the location dialog is showing, it is cancelled and the main screen opened. Otherwise, with
     * an api key already stored, three services start before the main screen opens; with neither,
     * the broadcast changes nothing.
     */
    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentServiceString = intent.getStringExtra(Model.EXTRA_INTENT_SERVICE);

            if (intentServiceString.contentEquals(getResources().getString(R.string.gotcitylist))) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                    Intent mainIntent = new Intent(LoginActivityV3.this, BaseFragmentActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(mainIntent);
                    finish();
                } else if (!sharedApp.getApiKey().contentEquals("")) {
                    startService(new Intent(LoginActivityV3.this, NotificationService.class));
                    startService(new Intent(LoginActivityV3.this, NearByRequestService.class));
                    startService(new Intent(LoginActivityV3.this, RequestListService.class));
                    Intent mainIntent = new Intent(LoginActivityV3.this, BaseFragmentActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(mainIntent);
                    finish();
                }
            }
        }
    }
}
