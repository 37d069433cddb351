/*
 * Hosts a sign-up form and a Facebook login button and sends both to the same server-side flow.
 * onCreate ties the Facebook UiLifecycleHelper to sessionCallback and reads the caller tag.
 * onViewCreated binds the views through ViewHolder and attaches the listeners. The register button
 * and the password field's action key reach createAccount, which checks the three fields and posts
 * user_register. An opened Facebook session instead fetches the user's profile and posts
 * user_fb_login. Both reply handlers parse the reply with JSONParser, close the progress dialog
 * and branch on callerActivity, and every lifecycle callback is passed on to the helper so the
 * session keeps step with the fragment.
 */
package bundle.android.views.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bundle.android.PublicStuffApplication;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientPostVolley;
import bundle.android.service.NearByRequestService;
import bundle.android.service.NotificationService;
import bundle.android.service.RequestListService;
import bundle.android.service.UserProfileServiceV3;
import bundle.android.utils.DataStore;
import bundle.android.utils.Utils;
import bundle.android.views.activity.base.BaseFragmentActivity;
import bundle.android.views.activity.base.LoginActivityV3;
import bundle.android.views.activity.base.RegistrationLauncherV3;
import bundle.android.views.activity.base.RequestConfirmationV3;
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;

import butterknife.ButterKnife;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.raltanex.plainview_tx.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration screen with two sign-up paths: the username/email/password form and Facebook login.
 * On success both store the returned api_key, start the same four services and either return
 * RESULT_OK to a "dashboard" or "requestconfirmation" caller or open BaseFragmentActivity. On
 * failure both show the server's status message.
 */
public class FragmentRegistrationV3 extends Fragment implements View.OnClickListener {

    /**
     * Created in onViewCreated; createAccount reads the three text fields through it, so the form
     * can only be submitted after the view exists.
     */
    private ViewHolder viewHolder;
    /**
     * Caller tag taken from the arguments, or "nocalleractivity" when none is given. Only
     * "dashboard" and "requestconfirmation" change behaviour: they are passed on to the login
     * screen, and they make a successful sign-up finish the host with RESULT_OK instead of opening
     * BaseFragmentActivity.
     */
    private String callerActivity;
    /**
     * Set in onCreate. The Facebook callback reads context from here, not from getActivity().
     */
    Context context;
    PublicStuffApplication app;
    /**
     * The fragment's own DataStore over the application; the Facebook path writes fblogin here,
     * while the form path stores the username through app.dataStore.
     */
    DataStore dataStore;
    /**
     * Time of the last click, in elapsedRealtime milliseconds. It starts at 0, so the first click
     * is accepted.
     */
    private long lastClickTime;
    private UiLifecycleHelper uiLifecycleHelper;
    /**
     * Request code for the login screen, which is started through the host activity, so the
     * activity and not this fragment receives its result.
     */
    private final int startRequestCode = 1;
    /**
     * Last opened Facebook session seen by sessionCallback. isSessionChanged compares against it,
     * so repeated callbacks for the same session do not send a second login.
     */
    Session session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sessionCallback is an instance field initializer, so it already exists when onCreate
        // runs and can be handed to the helper here. context and app are read from the host
        // activity, so the fragment must be attached at this point.
        uiLifecycleHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
        uiLifecycleHelper.onCreate(savedInstanceState);
        context = getActivity();
        app = (PublicStuffApplication) getActivity().getApplicationContext();
        dataStore = new DataStore(app);
        // If the arguments or the key are missing, the tag falls back to a value that matches
        // neither special caller.
        if(getArguments() != null && getArguments().containsKey("callerActivity"))
            callerActivity = getArguments().getString("callerActivity");
        else
            callerActivity = "nocalleractivity";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.v3registration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder = new ViewHolder(view);
        viewHolder.passwordEdit.setTypeface(Typeface.SANS_SERIF);
        // The editor listener makes the keyboard's action key on the password field submit the
        // form, the same as tapping the register button.
        viewHolder.passwordEdit.setOnEditorActionListener(new EditTextListener(FragmentRegistrationV3.this));
        // Binding the button to this fragment routes the login result to this fragment's
        // onActivityResult, which passes it to the helper. The email permission is requested so
        // the profile can include an email address.
        viewHolder.fbAuthButton.setFragment(FragmentRegistrationV3.this);
        viewHolder.fbAuthButton.setReadPermissions(Arrays.asList("email"));
        // getCallingActivity is non-null only when the host was started for a result. The
        // description text is replaced only for such a caller that is neither
        // RequestConfirmationV3 nor BaseFragmentActivity; otherwise the layout's own text stays.
        if (getActivity().getCallingActivity() != null && !getActivity().getCallingActivity().getClassName().equals(RequestConfirmationV3.class.getName()) && !getActivity().getCallingActivity().getClassName().equals(BaseFragmentActivity.class.getName())) {
            viewHolder.createAccountDesc.setText(getString(R.string.createAccountDesc));
        }
        // getPrimaryColor() must return a string Color.parseColor accepts, or this throws
        // IllegalArgumentException.
        viewHolder.createAccountDesc.setTextColor(Color.parseColor(app.getPrimaryColor()));
        // All three clickable views share onClick, which tells them apart by id and applies the
        // debounce.
        viewHolder.registerButton.setOnClickListener(this);
        Utils.applyPrimaryColor(app, viewHolder.registerButton);
        viewHolder.accountExistsText.setOnClickListener(this);
        viewHolder.skipText.setOnClickListener(this);
        // Skip is offered only to a request-confirmation caller whose launcher allows anonymous
        // use. This condition casts the host to RegistrationLauncherV3. skipRequested is later
        // passed to the login screen as ENABLE_SKIP_BOTTOM.
        if (getActivity().getCallingActivity() != null && getActivity().getCallingActivity().getClassName().equals(RequestConfirmationV3.class.getName()) && ((RegistrationLauncherV3) getActivity()).allowAnonymous) {
            viewHolder.skipText.setVisibility(View.VISIBLE);
            ((RegistrationLauncherV3) getActivity()).skipRequested = true;
        }
    }

    /**
     * Holds the views of the layout. The constructor fills them through the generated injector,
     * which stops at the first id that is missing from the view.
     */
    static class ViewHolder {
        EditText usernameEdit;
        EditText emailEdit;
        EditText passwordEdit;
        LinearLayout registerButton;
        TextView accountExistsText;
        TextView skipText;
        LoginButton fbAuthButton;
        TextView createAccountDesc;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }


    /**
     * Static nested listener holding an explicit reference to the fragment. It is set only on the
     * password field.
     */
    static class EditTextListener implements TextView.OnEditorActionListener {
        final FragmentRegistrationV3 outer;

        private EditTextListener(final FragmentRegistrationV3 outer) {
            this.outer = outer;
        }

        @Override
        public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent keyEvent) {
            boolean handled = false;
            // Done, Search, Next, or a physical Enter key-down all submit. Enter's key-up is not
            // matched, so one key press submits once. Returning true consumes the action, so Next
            // does not move the focus onward.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NEXT || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                outer.createAccount();
                handled = true;
            }
            return handled;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle method calls super and then the matching helper method; the Facebook SDK
        // relies on these calls to track the session and deliver callbacks.
        uiLifecycleHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent i) {
        super.onActivityResult(requestCode, responseCode, i);
        // Passing the result on here completes a Facebook login started by the button. The helper
        // then updates the session and calls sessionCallback.
        uiLifecycleHelper.onActivityResult(requestCode, responseCode, i);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiLifecycleHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        uiLifecycleHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiLifecycleHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Lets the helper write its session state into the same bundle it reads back in onCreate.
        uiLifecycleHelper.onSaveInstanceState(savedState);
    }

    @Override
    public void onClick(View v) {
        // A click counts only if more than 1000 ms have passed since the previous click.
        // lastClickTime is updated even for ignored clicks. With taps at 5000, 5600 and 6400 ms,
        // only the tap at 5000 runs: 5600 is 600 ms after it and 6400 is 800 ms after 5600.
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime > 1000) {
            switch (v.getId()) {
                case R.id.registerButton:
                    createAccount();
                    break;
                case R.id.my_view_textaccountexists:
                    // The login screen receives fromRegistration, plus the caller tag when it is
                    // one of the two special values. The skip flags are copied only when the host
                    // is a RegistrationLauncherV3, and the instanceof check guards the casts.
                    Intent intentMain = new Intent(getActivity(), LoginActivityV3.class);
                    final Bundle b = new Bundle();
                    b.putBoolean("fromRegistration", true);
                    if (callerActivity.equals("dashboard"))
                        b.putString("callerActivity", "dashboard");
                    else if (callerActivity.equals("requestconfirmation"))
                        b.putString("callerActivity", "requestconfirmation");
                    if (getActivity() instanceof RegistrationLauncherV3) {
                        b.putBoolean("ENABLE_SKIP_TOP", ((RegistrationLauncherV3) getActivity()).showSkipAction);
                        b.putBoolean("ENABLE_SKIP_BOTTOM", ((RegistrationLauncherV3) getActivity()).skipRequested);
                    }
                    intentMain.putExtras(b);
                    getActivity().startActivityForResult(intentMain, startRequestCode);
                    break;
                // This cast has no check. The skip text is only made visible when the host was
                // cast to RegistrationLauncherV3 in onViewCreated.
                case R.id.my_view_textskip:
                    ((RegistrationLauncherV3) getActivity()).skip();
                    break;
                default:
                    break;
            }
        }
        lastClickTime = currentTime;
    }

    /**
     * Checks the form locally and, if it passes, posts user_register. It is called from the
     * register button and from the password field's action key.
     */
    final void createAccount() {
        String message, title = getString(R.string.errorRequest), errorMessages = "";
        String username = viewHolder.usernameEdit.getText().toString();
        String email = viewHolder.emailEdit.getText().toString();
        String password = viewHolder.passwordEdit.getText().toString();
        // Failed checks add up into one message; username and email errors are each followed by a
        // blank line, and the password error comes last. For example, "bob", "bob@mail" and
        // "secret1" fail the username check (3 characters) and the email check (no dot), and pass
        // the password check (7 characters). The email check only needs an @ and a dot somewhere
        // in the text.
        if ((username.length() < 6)) {
            errorMessages += getString(R.string.usernameErrorMessage);
            errorMessages += "\n\n";
        }
        if ((!email.contains("@") || !email.contains("."))) {
            errorMessages += getString(R.string.emailErrorMessage);
            errorMessages += "\n\n";
        }
        if (password.length() < 6) {
            errorMessages += getString(R.string.passwordErrorMessage);
        }
        // An empty message means every check passed. Otherwise a dialog lists the errors and no
        // request is sent.
        if (!errorMessages.equals("")) {
            message = errorMessages;
            final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity(), title, message, getString(R.string.OkButton), null);
            alertDialog.setButtonListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.alertConfirm:
                            alertDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
            alertDialog.show();
        } else {
            final CustomProgressDialog progressDialog = new CustomProgressDialog(getActivity(), getString(R.string.creatingAccount));
            // The dialog is shown only while the host is alive; the dismiss calls in the listener
            // check the same condition before closing it.
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.show();
            }
            // Request fields: the credentials, the fixed space_id and device values, then the push
            // fields, the package name and, when the platform values are present, the device model
            // and OS release.
            HttpClientPostVolley httpClientPost = new HttpClientPostVolley(app, new ApiRequestHelper("user_register"));
            httpClientPost.addParameter("username", username);
            httpClientPost.addParameter("email", email);
            httpClientPost.addParameter("password", password);
            httpClientPost.addParameter("space_id", "27780");
            httpClientPost.addParameter("device", "android");
            // Push fields are added only when a device token is stored. With an empty token the
            // request carries no api_key, locale, device_token or device_uid.
            if (!app.getDeviceToken().contentEquals("")) {
                httpClientPost.addParameter("api_key", app.getApiKey());
                httpClientPost.addParameter("push_system", "android");
                httpClientPost.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
                httpClientPost.addParameter("device_token", app.getDeviceToken());
                Log.e("gcm device token:", app.getDeviceToken());
                Log.e("app package:", app.getPackageName());
                httpClientPost.addParameter("device_uid", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            httpClientPost.addParameter("bundle_id", app.getPackageName());
            if (Build.PRODUCT != null) httpClientPost.addParameter("device_model", android.os.Build.PRODUCT);
            if (Build.VERSION.RELEASE != null) httpClientPost.addParameter("device_os", android.os.Build.VERSION.RELEASE);
            // Volley calls this listener later, when the reply arrives. Before touching the dialog
            // it checks getActivity(), since the fragment may have been detached by then.
            httpClientPost.execute(new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The response carries the api key, so only its length is logged
                    Log.d("HttpClientPostVolley - createAccount() - Success", "response length = " + (response != null ? response.length() : 0));
                    // A null or empty reply counts as a network failure: the dialog is closed and
                    // a network error is shown.
                    if ((response == null) || (response.isEmpty())) {
                        if (getActivity() != null && !getActivity().isFinishing() && (progressDialog != null && progressDialog.isShowing())) {
                            progressDialog.dismiss();
                        }
                        Utils.showNetworkError(getActivity());
                    } else {
                        try {
                            JSONParser jsonParser = new JSONParser(response);
                            // type is kept because it becomes the title of the failure dialog.
                            String type = jsonParser.getApiStatus().getType();
                            if (jsonParser.getApiStatus().getType().equals("success")) {
                                // If parsing or reading these fields throws JSONException, the
                                // catch below shows a network error and none of the four services
                                // is started.
                                app.setApiKey(jsonParser.getResponse().getString("api_key"));
                                app.dataStore.putString("username", jsonParser.getResponse().getString("username"));
                                Intent notificationServiceIntent = new Intent(getActivity(), NotificationService.class);
                                getActivity().startService(notificationServiceIntent);
                                Intent nearbyServiceIntent = new Intent(getActivity(), NearByRequestService.class);
                                getActivity().startService(nearbyServiceIntent);
                                Intent requestlistServiceIntent = new Intent(getActivity(), RequestListService.class);
                                getActivity().startService(requestlistServiceIntent);
                                Intent profileServiceIntent = new Intent(getActivity(), UserProfileServiceV3.class);
                                getActivity().startService(profileServiceIntent);
                                Intent fragmentActivity = new Intent(getActivity(), BaseFragmentActivity.class);
                                // The main screen and the request flow wait for this screen's result.
                                if (callerActivity.equals("requestconfirmation") || callerActivity.equals("dashboard")) {
                                    // Finishing with RESULT_OK hands control back to the waiting
                                    // caller. In the other branch the main screen is started from
                                    // this fragment with request code 0, and this screen stays
                                    // open under it.
                                    getActivity().setResult(Activity.RESULT_OK, new Intent());
                                    progressDialog.dismiss();
                                    getActivity().finish();
                                } else {
                                    startActivityForResult(fragmentActivity, 0);
                                }
                            } else {
                                // Any type other than "success" shows the server's message, with
                                // the type as the title. The form keeps its contents, so the user
                                // can edit it and try again.
                                String message = jsonParser.getApiStatus().getMessage();
                                final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity(), type, message, FragmentRegistrationV3.this.getString(R.string.OkButton), null);
                                alertDialog.setButtonListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        switch (v.getId()) {
                                            case R.id.alertConfirm:
                                                alertDialog.dismiss();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                alertDialog.show();

                            }
                        } catch (JSONException e) {
                            // A parse failure is shown as a network error. The finally block still
                            // dismisses the progress dialog.
                            e.printStackTrace();
                            Utils.showNetworkError(getActivity());
                        } finally {
                            if (getActivity() != null && !getActivity().isFinishing() && (progressDialog != null && progressDialog.isShowing())) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The helper calls this on every session change. An opened session that is new, or that
     * differs from the stored one, triggers one Graph me request and then one user_fb_login post.
     * A closed session is only logged.
     */
    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {

        // This method will be called every time the session status changes.
        // We use this method to set the session if we have a valid user.
        @Override
        public void call(Session curSession, SessionState state,
                         Exception exception) {
            if (state.isOpened()) {

                // Is there an open session?
                if (session == null || isSessionChanged(curSession)) {

                    // We have no former session or it has changed
                    session = curSession;
                    Log.i("FragmentRegistrationV3", "Logged in...");
                    // The me request runs asynchronously. A null user, for example after a failed
                    // Graph call, ends the flow without any message.
                    Request.newMeRequest(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                JSONObject object = user.getInnerJSONObject();
                                JSONObject params = new JSONObject();
                                JSONObject fb_user = new JSONObject();
                                try {
                                    // A field the user did not grant, for example the email, is
                                    // left out of fb_user and the login still goes ahead.
                                    fb_user.put("first_name", object.opt("first_name"));
                                    fb_user.put("last_name", object.opt("last_name"));
                                    fb_user.put("email", object.opt("email"));
                                    // id is read with get, not opt, so a profile without an id
                                    // throws JSONException. The outer catch takes it before any
                                    // dialog or request is created.
                                    fb_user.put("id", object.get("id"));
                                    params.put("fb_user", fb_user);
                                    // The context kept in onCreate is used here, since the callback
                                    // can run after this instance's view is gone.
                                    final CustomProgressDialog progressDialog = new CustomProgressDialog(context, context.getString(R.string.loggingIn));
                                    // As in createAccount, the dialog is shown only while the host
                                    // is alive.
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        progressDialog.show();
                                    }
                                    HttpClientPostVolley httpClientPost = new HttpClientPostVolley(app, new ApiRequestHelper("user_fb_login"));
                                    try {
                                        // The whole fb_user wrapper goes as one URL-encoded JSON
                                        // string in jsonData. For example, {"fb_user":{"id":"42"}}
                                        // is sent with { as %7B and " as %22. UTF-8 is a standard
                                        // charset on the platform, so the catch does not run in
                                        // practice.
                                        httpClientPost.addParameter("jsonData", URLEncoder.encode(params.toString(), "UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    httpClientPost.addParameter("space_id", "27780");
                                    httpClientPost.addParameter("device", "android");
                                    // Same rule as the form path: push fields only when a device
                                    // token is stored. The device id here is read through the
                                    // saved context.
                                    if (!app.getDeviceToken().contentEquals("")) {
                                        httpClientPost.addParameter("api_key", app.getApiKey());
                                        httpClientPost.addParameter("push_system", "android");
                                        httpClientPost.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
                                        httpClientPost.addParameter("device_token", app.getDeviceToken());
                                        Log.e("gcm device token:", app.getDeviceToken());
                                        Log.e("app package:", app.getPackageName());
                                        httpClientPost.addParameter("device_uid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                                    }
                                    httpClientPost.addParameter("bundle_id", app.getPackageName());
                                    if (Build.PRODUCT != null) httpClientPost.addParameter("device_model", android.os.Build.PRODUCT);
                                    if (Build.VERSION.RELEASE != null) httpClientPost.addParameter("device_os", android.os.Build.VERSION.RELEASE);
                                    httpClientPost.execute(new com.android.volley.Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // The response carries the api key, so only its length is logged
                                            Log.d("HttpClientPostVolley - fb_user_login() - Success", "response length = " + (response != null ? response.length() : 0));
                                            if ((response == null) || (response.isEmpty())) {
                                                if (getActivity() != null && !getActivity().isFinishing() && (progressDialog != null && progressDialog.isShowing())) {
                                                    progressDialog.dismiss();
                                                }
                                                // Errors in this listener are shown with the saved
                                                // context, since getActivity() may return null once
                                                // the fragment is detached.
                                                Utils.showNetworkError(context);
                                            } else {
                                                try {
                                                    JSONParser jsonParser = new JSONParser(response);
                                                    String type = jsonParser.getApiStatus().getType();
                                                    if (jsonParser.getApiStatus().getType().equals("success")) {
                                                        // Unlike the form path, this path sets fblogin to
                                                        // true in the fragment's DataStore and does not
                                                        // store a username.
                                                        dataStore.putBoolean("fblogin", true);
                                                        app.setApiKey(jsonParser.getResponse().getString("api_key"));
                                                        Intent notificationServiceIntent = new Intent(getActivity(), NotificationService.class);
                                                        getActivity().startService(notificationServiceIntent);
                                                        Intent nearbyServiceIntent = new Intent(getActivity(), NearByRequestService.class);
                                                        getActivity().startService(nearbyServiceIntent);
                                                        Intent requestlistServiceIntent = new Intent(getActivity(), RequestListService.class);
                                                        getActivity().startService(requestlistServiceIntent);
                                                        Intent profileServiceIntent = new Intent(getActivity(), UserProfileServiceV3.class);
                                                        getActivity().startService(profileServiceIntent);
                                                        Intent fragmentActivity = new Intent(getActivity(), BaseFragmentActivity.class);
                                                        // Same exit as the form path: a special caller gets
                                                        // RESULT_OK and the host finishes; any other caller
                                                        // gets BaseFragmentActivity started from this
                                                        // fragment.
                                                        if (callerActivity.equals("requestconfirmation") || callerActivity.equals("dashboard")) {
                                                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                                                            progressDialog.dismiss();
                                                            getActivity().finish();
                                                        } else {
                                                            startActivityForResult(fragmentActivity, 0);
                                                        }
                                                    } else {
                                                        String message = jsonParser.getApiStatus().getMessage();
                                                        // The failure dialog is built on the saved context
                                                        // and titled with the status type.
                                                        final CustomAlertDialog alertDialog = new CustomAlertDialog(context, type, message, context.getString(R.string.OkButton), null);
                                                        alertDialog.setButtonListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                switch (v.getId()) {
                                                                    case R.id.alertConfirm:
                                                                        alertDialog.dismiss();
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                        });
                                                        alertDialog.show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Utils.showNetworkError(context);
                                                } finally {
                                                    // Closes the progress dialog after every outcome of
                                                    // a non-empty reply, as in createAccount.
                                                    if (getActivity() != null && !getActivity().isFinishing() && (progressDialog != null && progressDialog.isShowing())) {
                                                        progressDialog.dismiss();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    // A JSONException while building fb_user is only printed. No
                                    // dialog appears, no request is sent, and the user stays on
                                    // this screen.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).executeAsync();
                }
            } else if (state.isClosed()) {
                // A closed session changes nothing here; session keeps its last value.
                Log.i("FragmentRegistrationV3", "Logged out...");
            }
        }
    };

    /**
     * Reports a change when the states differ or the access tokens differ, treating two null
     * tokens as equal. session must not be null. Example: both OPENED, with tokens "A" and "B",
     * gives true; both OPENED, with null tokens, gives false.
     */
    private boolean isSessionChanged(Session curSession) {

        // Check if session state changed
        if (session.getState() != curSession.getState())
            return true;

        // Check if accessToken changed
        if (session.getAccessToken() != null) {
            if (!session.getAccessToken().equals(curSession.getAccessToken()))
                return true;
        } else if (curSession.getAccessToken() != null)
            return true;

        return false;
    }

}
