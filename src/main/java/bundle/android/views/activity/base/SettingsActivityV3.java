/*
 * Runs the settings screen where a signed-in user edits profile text fields and push and email
 * notification switches, changes password or city, or logs out. The layout's views come from the
 * ViewHolder, and the fields are filled from the shared Model once the profile is known: right
 * away in onCreate, or when ProfileReceiver gets the profile broadcast while the progress dialog
 * is up. Text watchers and switch listeners only raise the settingsChanged flag. Pressing back
 * checks that flag: with no edits the screen returns the caller's userSettings, otherwise it
 * validates, copies edits into Model and pendingChanges, and posts them with saveSettings, which
 * closes the screen once the server answers. logOutUser wipes local data, unregisters from GCM and
 * posts a logout call whose reply finishes the screen.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.EditText;

import bundle.android.PublicStuffApplication;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientPostVolley;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.NotificationVO;
import bundle.android.model.vo.RequestDraftVO;
import bundle.android.model.vo.RequestListVO;
import bundle.android.model.vo.UserNotificationsVO;
import bundle.android.model.vo.UserVO;
import bundle.android.utils.DataStore;
import bundle.android.utils.Utils;
import bundle.android.views.ChangePasswordActivity;
import bundle.android.views.CitiesListActivity;
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;

import butterknife.ButterKnife;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.raltanex.plainview_tx.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivityV3 extends AbstractMainActivity {

    /**
     * Built in onCreate right after setContentView, so the bound views already exist in the
     * window.
     */
    private ViewHolder viewHolder;

    /**
     * Taken from the launching intent's extras and put back unchanged into the result extras each
     * time the screen closes with RESULT_OK.
     */
    HashMap<String, String> userSettings;
    /**
     * The launching intent's extras; reused as the result bundle, so the caller gets back its own
     * extras plus userSettings.
     */
    Bundle extras;

    /**
     * Server parameter names mapped to new values. It is filled in onBackPressed and every entry
     * becomes a request parameter in saveSettings.
     */
    private final HashMap<String, String> pendingChanges = new HashMap<String, String>();
    /**
     * Raised by any text edit or switch toggle after binding; it decides whether back closes the
     * screen or starts a save.
     */
    boolean settingsChanged = false;

    /**
     * Shown in onCreate while the profile is not yet loaded; ProfileReceiver treats "still
     * showing" as the sign that the views have not been bound yet.
     */
    CustomProgressDialog progressDialog;

    /**
     * Registered in onResume and unregistered in onPause, so profile broadcasts are only handled
     * while the screen is in the foreground.
     */
    private ProfileReceiver profileReceiver;

    /**
     * Log tag used when unregistering the receiver throws.
     */
    private String tag = SettingsActivityV3.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3settings);
        // Must follow setContentView; before it the decor view has none of the layout's views to
        // bind.
        this.viewHolder = new ViewHolder(getWindow().getDecorView());

        // app and context are inherited fields; later calls such as registerReceiver and the
        // dialogs go through them.
        this.app = (PublicStuffApplication) this.getApplicationContext();
        this.context = this;

        // Datastore
        dataStore = new DataStore(app);

        getSupportActionBar().setTitle(getResources().getString(R.string.action_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created here but only shown when the profile is missing, so its isShowing state doubles
        // as a flag for ProfileReceiver.
        this.progressDialog = new CustomProgressDialog(context, getString(R.string.loading_please_wait_msg));

        // userSettings keeps whatever the caller passed and is never edited here; it only travels
        // back in the result.
        if (getIntent() != null) {
            extras = getIntent().getExtras();
            userSettings = (HashMap<String, String>) extras.getSerializable("userSettings");
        }

        // When the profile is still loading, binding is deferred to ProfileReceiver so the fields
        // are not filled from an empty Model.
        if (!Model.gotProfile) {
            //if no profile data yet, the progress is shown until the profile call has finished, else, views will be initialised
            progressDialog.show();
        } else {
            initViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only broadcasts with this action and the default category reach the receiver;
        // ProfileReceiver itself does not check the intent.
        IntentFilter filter = new IntentFilter(Model.EXTRA_INTENT_PROFILE_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        profileReceiver = new ProfileReceiver();
        // A new receiver object is made on each resume, which matches the unregister in every
        // onPause.
        context.registerReceiver(profileReceiver, filter);
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // The catch only logs the exception's message, so a failed unregister does not stop
            // the activity from pausing.
            if (profileReceiver != null) {
                context.unregisterReceiver(profileReceiver);
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Same unregister as in onPause; any exception is logged and otherwise ignored.
            if (profileReceiver != null) {
                context.unregisterReceiver(profileReceiver);

            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }
    }

    /**
     * Back is the only path that saves: without changes it returns the result and finishes; with
     * changes it either shows a validation alert and stays, or hands over to saveSettings, whose
     * reply closes the screen.
     */
    @Override
    public void onBackPressed() {
        //if settings were changed, user info is saved, settings are saved and pendingChanges are uploaded to server
        if (settingsChanged) {
            String message = "";
            String title = getString(R.string.errorRequest);

            // Both blank checks run, so the alert can name both problems; for example, with both
            // fields empty the message is the username warning, a newline, then the email warning.
            if (viewHolder.usernameField.getText().toString().isEmpty()) {
                message = message + getString(R.string.usernameWarning);
            }
            if (viewHolder.emailField.getText().toString().isEmpty()) {
                message = message + (message.length() > 0 ? "\n" : "") + getString(R.string.emailWarning);
            }

            //show validation alerts in case either username or email are blank
            if (!message.isEmpty()) {
                // The alert has only a confirm button, which just dismisses it; the screen stays
                // open with settingsChanged still true, so the next back runs the checks again.
                final CustomAlertDialog dialog = new CustomAlertDialog(this, title, message, getString(R.string.OkButton), null);
                dialog.setButtonListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.alertConfirm:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                dialog.show();
            } else {
                // Each field is compared with Model.userInfo; a difference adds the value under
                // the server's parameter name and also updates the Model right away, before the
                // request is sent. A null Model value never equals the field text, so even an
                // empty field is then added.
                if (!viewHolder.usernameField.getText().toString().equals(Model.userInfo.getUserName())) {
                    pendingChanges.put("username", viewHolder.usernameField.getText().toString());
                    Model.userInfo.setUserName(viewHolder.usernameField.getText().toString());
                }
                if (!viewHolder.firstNameField.getText().toString().equals(Model.userInfo.getFirstName())) {
                    pendingChanges.put("firstname", viewHolder.firstNameField.getText().toString());
                    Model.userInfo.setFirstName(viewHolder.firstNameField.getText().toString());
                }
                if (!viewHolder.lastNameField.getText().toString().equals(Model.userInfo.getLastName())) {
                    pendingChanges.put("lastname", viewHolder.lastNameField.getText().toString());
                    Model.userInfo.setLastName(viewHolder.lastNameField.getText().toString());
                }
                if (!viewHolder.emailField.getText().toString().equals(Model.userInfo.getEmail())) {
                    pendingChanges.put("email", viewHolder.emailField.getText().toString());
                    Model.userInfo.setEmail(viewHolder.emailField.getText().toString());
                }
                if (!viewHolder.phoneField.getText().toString().equals(Model.userInfo.getPhone())) {
                    pendingChanges.put("phone", viewHolder.phoneField.getText().toString());
                    Model.userInfo.setPhone(viewHolder.phoneField.getText().toString());
                }
                if (!viewHolder.homeAddressField.getText().toString().equals(Model.userInfo.getHomeAddress())) {
                    pendingChanges.put("home_address", viewHolder.homeAddressField.getText().toString());
                    Model.userInfo.setHomeAddress(viewHolder.homeAddressField.getText().toString());
                }
                if (!viewHolder.workAddressField.getText().toString().equals(Model.userInfo.getWorkAddress())) {
                    pendingChanges.put("work_address", viewHolder.workAddressField.getText().toString());
                    Model.userInfo.setWorkAddress(viewHolder.workAddressField.getText().toString());
                }

                // The six switches are copied into the push and email setting objects only where
                // they differ; nothing is added to pendingChanges here, because both whole setting
                // objects are added below.
                if (viewHolder.pushAllChangesSwitch.isChecked() != Model.userPushSettings.getRequestsAllChanges()) {
                    Model.userPushSettings.setRequestsAllChanges(viewHolder.pushAllChangesSwitch.isChecked());
                }
                if (viewHolder.pushOnlyCompletedSwitch.isChecked() != Model.userPushSettings.getRequestsOnlyCompleted()) {
                    Model.userPushSettings.setRequestsOnlyCompleted(viewHolder.pushOnlyCompletedSwitch.isChecked());
                }
                if (viewHolder.pushCommentsSwitch.isChecked() != Model.userPushSettings.getRequestsComments()) {
                    Model.userPushSettings.setRequestsComments(viewHolder.pushCommentsSwitch.isChecked());
                }

                if (viewHolder.emailAllChangesSwitch.isChecked() != Model.userEmailSettings.getRequestsAllChanges()) {
                    Model.userEmailSettings.setRequestsAllChanges(viewHolder.emailAllChangesSwitch.isChecked());
                }
                if (viewHolder.emailOnlyCompletedSwitch.isChecked() != Model.userEmailSettings.getRequestsOnlyCompleted()) {
                    Model.userEmailSettings.setRequestsOnlyCompleted(viewHolder.emailOnlyCompletedSwitch.isChecked());
                }
                if (viewHolder.emailCommentsSwitch.isChecked() != Model.userEmailSettings.getRequestsComments()) {
                    Model.userEmailSettings.setRequestsComments(viewHolder.emailCommentsSwitch.isChecked());
                }

                // Both setting objects are always sent, whether or not any switch changed, each as
                // the string form of getNewSerializable().
                pendingChanges.put("pushSettings", Model.userPushSettings.getNewSerializable().toString());
                pendingChanges.put("emailSettings", Model.userEmailSettings.getNewSerializable().toString());
                // The screen stays open here; the save response either shows an alert whose
                // confirm finishes, or clears settingsChanged and calls back again.
                saveSettings();
            }
        } else {
            //if no changes, user is redirected to previous screen
            extras.putSerializable("userSettings", userSettings);
            // With no edits the caller gets RESULT_OK and its own extras back, including
            // userSettings.
            Intent returnIntent = new Intent();
            returnIntent.putExtras(extras);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Fills the views from Model and attaches the listeners. It runs once, from onCreate or from
     * the first profile broadcast, and relies on Model.userInfo and both notification setting
     * objects being loaded.
     */
    final void initViews() {
        /*****************************************************************************
         CHANGE PASSWORD ROW
         *****************************************************************************/
        viewHolder.changePasswordButton.setOnClickListener(this);

        /*****************************************************************************
         CITIES LIST ROW
         *****************************************************************************/
        viewHolder.cityRow.setOnClickListener(this);

        /*****************************************************************************
         USER INFORMATION
         *****************************************************************************/
        if (Model.userInfo.getUserName() != null && !Model.userInfo.getUserName().isEmpty()) {
            // Text is set before the watcher is added, so filling the field does not mark the
            // settings as changed; null or empty values leave the layout's own text in place.
            viewHolder.usernameField.setText(Model.userInfo.getUserName());
        }
        // Each field gets its own EditTextListener; all of them only raise settingsChanged.
        viewHolder.usernameField.addTextChangedListener(new EditTextListener());

        if (Model.userInfo.getFirstName() != null && !Model.userInfo.getFirstName().isEmpty()) {
            viewHolder.firstNameField.setText(Model.userInfo.getFirstName());
        }
        viewHolder.firstNameField.addTextChangedListener(new EditTextListener());

        if (Model.userInfo.getLastName() != null && !Model.userInfo.getLastName().isEmpty()) {
            viewHolder.lastNameField.setText(Model.userInfo.getLastName());
        }
        viewHolder.lastNameField.addTextChangedListener(new EditTextListener());

        if (Model.userInfo.getEmail() != null && !Model.userInfo.getEmail().isEmpty()) {
            viewHolder.emailField.setText(Model.userInfo.getEmail());
        }
        viewHolder.emailField.addTextChangedListener(new EditTextListener());

        if (Model.userInfo.getPhone() != null && !Model.userInfo.getPhone().isEmpty()) {
            viewHolder.phoneField.setText(Model.userInfo.getPhone());
        }
        viewHolder.phoneField.addTextChangedListener(new EditTextListener());

        if (Model.userInfo.getHomeAddress() != null && !Model.userInfo.getHomeAddress().isEmpty()) {
            viewHolder.homeAddressField.setText(Model.userInfo.getHomeAddress());
        }
        viewHolder.homeAddressField.addTextChangedListener(new EditTextListener());

        if (Model.userInfo.getWorkAddress() != null && !Model.userInfo.getWorkAddress().isEmpty()) {
            viewHolder.workAddressField.setText(Model.userInfo.getWorkAddress());
        }
        viewHolder.workAddressField.addTextChangedListener(new EditTextListener());


        /*****************************************************************************
         NOTIFICATION SETTINGS
         *****************************************************************************/

        //Push Notifications
        bindNotificationSwitches(Model.userPushSettings, viewHolder.pushMasterSwitch, viewHolder.pushAllChangesSwitch, viewHolder.pushOnlyCompletedSwitch, viewHolder.pushCommentsSwitch);

        //Email Notification
        bindNotificationSwitches(Model.userEmailSettings, viewHolder.emailMasterSwitch, viewHolder.emailAllChangesSwitch, viewHolder.emailOnlyCompletedSwitch, viewHolder.emailCommentsSwitch);

        // Applies the app's font to the footer; it is the last step of binding.
        Utils.applyFont(app, viewHolder.footerView);
    }

    /**
     * Binds a set of switches for a notification category.
     * This method has the logic for setting the correct state of switches depending on user preferences.
     */
    private void bindNotificationSwitches(UserNotificationsVO userNotifications,
                                          SwitchCompat masterSwitch,
                                          final SwitchCompat allChangesSwitch,
                                          final SwitchCompat onlyCompletedSwitch,
                                          final SwitchCompat commentsSwitch)
    {
        // Master switch
        if (!userNotifications.getRequestsAllChanges()
                && !userNotifications.getRequestsOnlyCompleted()
                && !userNotifications.getRequestsComments())
        {
            // The master switch is on when at least one of the three options is on; for example
            // all changes off, only completed on and comments off gives a master that is on.
            masterSwitch.setChecked(false);
        }
        else {
            masterSwitch.setChecked(true);
        }
        // Initial states are all set before their listeners are attached, so binding alone never
        // raises settingsChanged.
        masterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsChanged = true;
                // Turning master on checks all changes, which in turn disables only completed;
                // turning it off unchecks all changes and re-enables only completed. Either way
                // only completed ends unchecked and comments follows the master.
                allChangesSwitch.setChecked(isChecked);
                // turning on/off master toggle will turn off only completed toggle
                onlyCompletedSwitch.setChecked(false);
                commentsSwitch.setChecked(isChecked);
            }
        });

        // All changes
        allChangesSwitch.setChecked(userNotifications.getRequestsAllChanges());
        // All changes and only completed exclude each other: while all changes is on, only
        // completed is forced off and disabled.
        allChangesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsChanged = true;
                if(isChecked && onlyCompletedSwitch.isChecked()) { // turning on all changes toggle will turn off only completed toggle
                    onlyCompletedSwitch.setChecked(false);
                }
                // Disabling stops the user from turning only completed on while all changes is on;
                // it is enabled again as soon as all changes goes off.
                onlyCompletedSwitch.setEnabled(!isChecked);
            }
        });

        // Only completed changes
        onlyCompletedSwitch.setEnabled(!userNotifications.getRequestsAllChanges());
        // The same exclusion is kept at bind time: if stored settings had all changes on, only
        // completed shows off even when its stored value is true.
        if (userNotifications.getRequestsAllChanges()) {
            onlyCompletedSwitch.setChecked(false);
        }
        else {
            onlyCompletedSwitch.setChecked(userNotifications.getRequestsOnlyCompleted());
        }
        // Toggling only completed or comments just marks the change; the Model is only updated
        // from the switches in onBackPressed.
        onlyCompletedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsChanged = true;
            }
        });

        // Comments
        commentsSwitch.setChecked(userNotifications.getRequestsComments());
        commentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsChanged = true;
            }
        });
    }

    public void logOut(View v) {
        // Unsent drafts are wiped by logOutUser, so with any draft stored the user is asked first;
        // with none the logout starts at once.
        if (app.getRequestDrafts().size() > 0) {
            final CustomAlertDialog dialog = new CustomAlertDialog(this,
                    getString(R.string.logOut),
                    getString(R.string.logOutWarning),
                    getString(R.string.logOut),
                    getString(R.string.cancel));

            dialog.setButtonListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // alertConfirm has no break, so after logOutUser runs the code falls into the
                    // cancel case and dismisses the dialog too; cancel only dismisses.
                    switch (v.getId()) {
                        case R.id.alertConfirm:
                            logOutUser();
                        case R.id.alertCancel:
                            dialog.dismiss();
                            break;

                    }
                }
            });
            dialog.show();
        } else {
            logOutUser();
        }
    }

    /**
     * Clears local state first, then tells the server. Every later step of the logout, including
     * finishing the screen, happens in the response listener.
     */
    final void logOutUser() {
        //last sync time is reset to the start of 2000.
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at zero, so these fields give the first day of that year at
        // midnight; seconds and milliseconds keep the current time's values.
        calendar.set(2000, 0, 1, 0, 0);
        app.setCityFollowed(false);
        // lastSyncTime is stored as epoch milliseconds from that Calendar.
        app.lastSyncTime = calendar.getTime().getTime();

        ArrayList<RequestDraftVO> drafts = app.getRequestDrafts();
        // The same list object is cleared and stored back, so the app keeps an empty draft list
        // rather than none.
        drafts.clear();
        app.setRequestDrafts(drafts);

        //clear list and update datastore when loging out
        ArrayList<NotificationVO> notifications = app.dataStore.getNotifications();
        notifications.clear();
        // run() is called directly, so the empty notification list is saved on this thread before
        // the request is built.
        new DataStore.SaveNotificationsTask(app.dataStore, notifications).run();

        ArrayList<RequestListVO> requests = app.dataStore.getRequestList("nearby_requests");
        // One emptied list is saved under all five keys below, so every stored request list ends
        // up empty whatever it held before.
        requests.clear();

        app.dataStore.saveRequestList(requests, "nearby_requests");
        app.dataStore.saveRequestList(requests, "my_requests");
        app.dataStore.saveRequestList(requests, "followed_requests");
        app.dataStore.saveRequestList(requests, "commented_requests");
        app.dataStore.saveRequestList(requests, "voted_requests");

        // A freshly built UserVO replaces the stored user.
        UserVO userVO = new UserVO();
        new DataStore.SaveUserTask(app.dataStore, userVO).run();

        //POST To server calling the logout api
        HttpClientPostVolley client = new HttpClientPostVolley(app, new ApiRequestHelper("user_logout"));
        //comes from GCM
        String deviceToken = GCMRegistrar.getRegistrationId(this);

        // GCMRegistrar.getRegistrationId returns an empty string when the device has no
        // registration; only a real id is sent, together with the push system name.
        if (!deviceToken.equals("")) {
            client.addParameter("device_token", deviceToken);
            client.addParameter("push_system", "android");
        }

        // The id is read before unregistering so that it can still be sent with the logout
        // request.
        GCMRegistrar.unregister(this);

        // The api key is only sent when present; it is cleared locally once the server answers.
        if (app.getApiKey() != null && !app.getApiKey().equals("")) {
            client.addParameter("api_key", app.getApiKey());
        }
        if (android.os.Build.PRODUCT != null) {
            client.addParameter("device_model", android.os.Build.PRODUCT);
        }
        if (android.os.Build.VERSION.RELEASE != null) {
            client.addParameter("device_os", android.os.Build.VERSION.RELEASE);
        }
        client.addParameter("bundle_id", app.getPackageName());
        // The same fixed value is compared with each city_follow entry in the response.
        client.addParameter("space_id", "27780");
        client.addParameter("locale", getResources().getConfiguration().locale.getLanguage());

        // This listener is the only place that finishes the screen after logout, so without a
        // response the screen stays open.
        client.execute(new com.android.volley.Response.Listener<String>() {
            @Override
            public final void onResponse(final String response) {
                Log.d("HttpClientPostVolley - logOutUser() - Success", "response = " + response);
                // Cleared for every response, empty or not, before any parsing.
                app.setApiKey("");

                // An empty response skips parsing: the Facebook session is cleared, the fblogin
                // flag is reset and a logout action broadcast is sent, which differs from the
                // broadcast sent on the parsed path.
                if (response == null || response.isEmpty()) {
                    if (Session.getActiveSession() != null) {
                        Session.getActiveSession().closeAndClearTokenInformation();
                    }
                    dataStore.putBoolean("fblogin", false);
                    Intent intent = new Intent();
                    intent.setAction("com.package.ACTION_LOGOUT");
                    sendBroadcast(intent);
                    finish();
                } else {
                    // Parsing runs on a separate thread; the session clearing, broadcast and
                    // finish on this path also run from that thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONParser jsonParser;
                            try {
                                jsonParser = new JSONParser(response);

                                // cityFollowed was reset to false at the start of logout and is
                                // only set again when the status is success and city_follows holds
                                // an entry whose city_follow equals that fixed value.
                                if (jsonParser.getApiStatus().getType().equals("success")
                                        && jsonParser.getResponse().has("city_follows")) {
                                    JSONArray jsonArray = jsonParser.getResponse().getJSONArray("city_follows");

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject temp = jsonArray.getJSONObject(i);
                                        // Each matching entry sets the same flag, so duplicates
                                        // change nothing.
                                        if (temp.getInt("city_follow") == 27780) {
                                            app.setCityFollowed(true);
                                        }
                                    }
                                }
                                // These steps run whether or not city_follows was found; the catch
                                // below repeats them, so a JSON error still ends in the same
                                // logout broadcast and finish.
                                if (Session.getActiveSession() != null) {
                                    Session.getActiveSession().closeAndClearTokenInformation();
                                }
                                dataStore.putBoolean("fblogin", false);

                                Intent intent = new Intent();
                                // Listeners registered for Model.EXTRA_INTENT_SERVICE with the
                                // default category get "userdidlogout" as the extra under that
                                // same key.
                                intent.setAction(Model.EXTRA_INTENT_SERVICE);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(Model.EXTRA_INTENT_SERVICE, "userdidlogout");
                                sendBroadcast(intent);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (Session.getActiveSession() != null) {
                                    Session.getActiveSession().closeAndClearTokenInformation();
                                }
                                dataStore.putBoolean("fblogin", false);

                                Intent intent = new Intent();
                                intent.setAction(Model.EXTRA_INTENT_SERVICE);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(Model.EXTRA_INTENT_SERVICE, "userdidlogout");
                                sendBroadcast(intent);

                                finish();
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Posts every pendingChanges entry plus the three push and three email flags as URL-encoded
     * JSON in jsonData. The reply decides whether the screen closes, shows an alert first, or
     * stays open after an error.
     */
    private void saveSettings() {

        final CustomProgressDialog dialog = new CustomProgressDialog(this, getString(R.string.savingSettings));
        // The progress dialog is not shown when the activity is already finishing, but it is still
        // dismissed in the listener.
        if (!isFinishing()) {
            dialog.show();
        }

        HttpClientPostVolley client = new HttpClientPostVolley(app, new ApiRequestHelper("user_update"));
        client.addParameter("api_key", app.getApiKey());
        client.addParameter("bundle_id", app.getPackageName());
        client.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
        // Parameter order follows the HashMap, so it is not fixed; the server receives the same
        // keys either way.
        for (Map.Entry<String, String> entry : pendingChanges.entrySet()) {
            client.addParameter(entry.getKey(), entry.getValue());
        }

        try {
            JSONObject json = new JSONObject();
            JSONObject pushJsonSettings = new JSONObject();
            pushJsonSettings.put("requests_all_changes", Model.userPushSettings.getRequestsAllChanges());
            pushJsonSettings.put("requests_only_completed", Model.userPushSettings.getRequestsOnlyCompleted());
            pushJsonSettings.put("requests_comments", Model.userPushSettings.getRequestsComments());

            JSONObject emailJsonSettings = new JSONObject();
            emailJsonSettings.put("requests_all_changes", Model.userEmailSettings.getRequestsAllChanges());
            emailJsonSettings.put("requests_only_completed", Model.userEmailSettings.getRequestsOnlyCompleted());
            emailJsonSettings.put("requests_comments", Model.userEmailSettings.getRequestsComments());

            json.put("pushSettings", pushJsonSettings);
            json.put("emailSettings", emailJsonSettings);

            // If encoding or JSON building throws, only the stack trace is printed and the request
            // is sent without jsonData.
            client.addParameter("jsonData", URLEncoder.encode(json.toString(), "UTF-8"));

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        client.execute(new com.android.volley.Response.Listener<String>() {
            @Override
            public final void onResponse(String response) {
                // Dismissed first for every response, so the progress dialog never stays behind an
                // alert.
                dialog.dismiss();

                // An empty response shows an error whose confirm only dismisses; settingsChanged
                // stays true, so back will try to save again.
                if (response == null || response.isEmpty()) {

                    final CustomAlertDialog dialog = new CustomAlertDialog(SettingsActivityV3.this, "", getString(R.string.errorSavingSettings), getString(R.string.OkButton), null);

                    dialog.setButtonListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.alertConfirm:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });

                    dialog.show();
                } else {
                    try {
                        boolean showMessage = false;

                        JSONParser jsonResp = new JSONParser(response);
                        // success leaves showMessage false; notice, failure and any other status
                        // type show the API error text, or an empty message when it is null.
                        if (jsonResp.getApiStatus().getType().equals("success")) {

                        } else if (jsonResp.getApiStatus().getType().equals("notice")) {
                            showMessage = true;

                        } else if (jsonResp.getApiStatus().getType().equals("failure")) {
                            showMessage = true;

                        } else {
                            showMessage = true;
                        }

                        if (showMessage) {
                            String apierror = (jsonResp.getApiStatus().getError() == null) ? "" : jsonResp.getApiStatus().getError();
                            final CustomAlertDialog dialog = new CustomAlertDialog(SettingsActivityV3.this, "", apierror, getString(R.string.OkButton), null);

                            dialog.setButtonListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.alertConfirm:

                                            // Closing after an error or notice still returns
                                            // RESULT_OK with the caller's userSettings.
                                            extras.putSerializable("userSettings", userSettings);
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtras(extras);
                                            setResult(Activity.RESULT_OK, returnIntent);

                                            dialog.dismiss();
                                            finish();
                                            break;
                                    }
                                }
                            });

                            dialog.show();
                        } else {
                            // alerts
                            if (jsonResp.getApiStatus().getAlerts().length() > 0) {
                                // A successful save that carries alerts shows them first, then
                                // returns the result and finishes when the user confirms.
                                final CustomAlertDialog dialog = new CustomAlertDialog(SettingsActivityV3.this, "", jsonResp.getApiStatus().getAlerts(), getString(R.string.OkButton), null);

                                dialog.setButtonListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        switch (v.getId()) {
                                            case R.id.alertConfirm:

                                                extras.putSerializable("userSettings", userSettings);
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtras(extras);
                                                setResult(Activity.RESULT_OK, returnIntent);

                                                dialog.dismiss();
                                                finish();
                                                break;
                                        }
                                    }
                                });

                                dialog.show();
                            } else {
                                // Saved with nothing to show: the screen closes as back does
                                // without changes.
                                settingsChanged = false;
                                // With settingsChanged false, back takes the no-change path and
                                // finishes with RESULT_OK.
                                onBackPressed();
                            }
                        }
                    } catch (Exception e) {
                        // This dismisses the progress dialog; the name dialog still refers to it
                        // here, because the error alert declared below has not come into scope
                        // yet.
                        dialog.dismiss();

                        final CustomAlertDialog dialog = new CustomAlertDialog(SettingsActivityV3.this, "", getString(R.string.errorSavingSettings), getString(R.string.OkButton), null);

                        dialog.setButtonListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.alertConfirm:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });

                        dialog.show();
                    }
                }
            }
        });
    }

    /**********************************************************************************************
     * RECEIVERS AND LISTENERS
     **********************************************************************************************/

    /**
     * Listens for profile service to return the user profile and behaves according to if the activity was initialised before or not
     */
    private class ProfileReceiver extends BroadcastReceiver {
        /**
         * Any exception while parsing a non-empty reply also ends here, leaving the screen open.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            // On first arrival (the progress dialog of onCreate still up) the whole screen is
            // bound here. Later broadcasts only copy changed profile text into the fields and
            // leave listeners and switches as they are.
            if (progressDialog.isShowing()) {
                //if user profile wasn't yet received (when app is opened) the view will init with user info
                initViews();
            } else {
                //if profile has already been able to get user info (a refresh has been previously requested by the user),
                //it will update user info instead of reinitialising the view
                if (!Model.userInfo.getUserName().equals(viewHolder.usernameField.getText().toString())) {
                    // A field is only rewritten when its text differs from the Model; setText here
                    // fires the field's EditTextListener, so a changed value also sets
                    // settingsChanged.
                    viewHolder.usernameField.setText(Model.userInfo.getUserName());
                }
                if (!Model.userInfo.getFirstName().equals(viewHolder.firstNameField.getText().toString())) {
                    viewHolder.firstNameField.setText(Model.userInfo.getFirstName());
                }
                if (!Model.userInfo.getLastName().equals(viewHolder.lastNameField.getText().toString())) {
                    viewHolder.lastNameField.setText(Model.userInfo.getLastName());
                }
                if (!Model.userInfo.getEmail().equals(viewHolder.emailField.getText().toString())) {
                    viewHolder.emailField.setText(Model.userInfo.getEmail());
                }
                if (!Model.userInfo.getPhone().equals(viewHolder.phoneField.getText().toString())) {
                    viewHolder.phoneField.setText(Model.userInfo.getPhone());
                }
                if (!Model.userInfo.getHomeAddress().equals(viewHolder.homeAddressField.getText().toString())) {
                    viewHolder.homeAddressField.setText(Model.userInfo.getHomeAddress());
                }
                if (!Model.userInfo.getWorkAddress().equals(viewHolder.workAddressField.getText().toString())) {
                    viewHolder.workAddressField.setText(Model.userInfo.getWorkAddress());
                }
            }
            // Dismissed after binding so the next broadcast takes the update branch.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Listen for changing in editTexts so settings are only updated when settings are changed
     */
    private class EditTextListener implements TextWatcher {
        /**
         * Only onTextChanged matters; any keystroke or programmatic setText after the listener is
         * attached counts as a change, even one that restores the old text.
         */
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            settingsChanged = true;
        }
    }

    /**********************************************************************************************
     * CLICK LISTENER
     **********************************************************************************************/
    @Override
    public void onClicked(View view) {
        // Only the password and city ids open a screen; both start their activity without waiting
        // for a result, and any other id is ignored.
        int id = view.getId();
        switch (id) {


            case R.id.my_view_change_pw:
                startActivity(new Intent(SettingsActivityV3.this, ChangePasswordActivity.class));
                break;

            case R.id.my_view_change_city:
                startActivity(new Intent(SettingsActivityV3.this, CitiesListActivity.class));
                break;

            default:
                break;
        }

    }

    /**
     * Created in onCreate from the app; used in logout to reset the fblogin flag.
     */
    DataStore dataStore;

    /**********************************************************************************************
     * VIEW HOLDER
     **********************************************************************************************/

    /**
     * The views of v3settings, bound by SettingsActivityV3$ViewHolder$$ViewInjector.
     */
    static class ViewHolder {
        /**
         * The seven text fields are sent under the keys username, firstname, lastname, email,
         * phone, home_address and work_address.
         */
        EditText usernameField;
        EditText firstNameField;
        EditText lastNameField;
        EditText emailField;
        EditText phoneField;
        EditText homeAddressField;
        EditText workAddressField;
        /**
         * Each notification kind has a master switch and three option switches, bound together by
         * bindNotificationSwitches.
         */
        SwitchCompat pushMasterSwitch;
        SwitchCompat pushAllChangesSwitch;
        SwitchCompat pushOnlyCompletedSwitch;
        SwitchCompat pushCommentsSwitch;
        SwitchCompat emailMasterSwitch;
        SwitchCompat emailAllChangesSwitch;
        SwitchCompat emailOnlyCompletedSwitch;
        SwitchCompat emailCommentsSwitch;
        /**
         * changePasswordButton and cityRow get the activity as click listener; footerView only
         * gets the app font.
         */
        View changePasswordButton;
        View cityRow;
        View footerView;

        /**
         * ButterKnife binds the views from the given root view into this holder's fields.
         */
        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

}
