/*
 * Signs a user in with Facebook and then with the app's own API. The login button asks only for
 * the email read permission. The UiLifecycleHelper is created in onCreate and gets every lifecycle
 * callback below, and it reports session changes to statusCallback. When the session opens, a
 * Graph "me" request fetches the user, and the name, email and id are posted as URL-encoded JSON
 * to the user_fb_login API call along with device details. A success reply stores the fblogin flag
 * and API key, starts four background services and finishes the host activity; any other reply
 * shows the server's message in a dialog.
 */
package bundle.android.views.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.raltanex.plainview_tx.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

public class FragmentFacebookV3 extends Fragment {
    /**
     * Links the Facebook session to this fragment's lifecycle. Every lifecycle override below
     * forwards to it, so the SDK sees each event and the login activity's result.
     */
    private UiLifecycleHelper uiLifecycleHelper;
    Context context;
    PublicStuffApplication application;
    DataStore dataStore;
    /**
     * Read from the callerActivity argument. After a successful login it decides between returning
     * RESULT_OK to the caller and opening BaseFragmentActivity.
     */
    String callerActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stores the context, application and DataStore that the login callbacks use later, when
        // no view is being built.
        context = getActivity();
        application = (PublicStuffApplication) getActivity().getApplicationContext();
        dataStore = new DataStore(application);
        // Callers must supply arguments with a callerActivity string, because the success path
        // calls equals on this value.
        callerActivity = getArguments().getString("callerActivity");

        View mView = inflater.inflate(R.layout.fbauth, container, false);

        LoginButton authButton = (LoginButton) mView.findViewById(R.id.fbAuthButton);
        // setFragment sends the login activity's result to this fragment's onActivityResult, which
        // hands it to uiLifecycleHelper.
        authButton.setFragment(this);
        authButton.setReadPermissions(Arrays.asList("email"));

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // statusCallback is a field initialiser, so it already exists when onCreate hands it to
        // the helper.
        uiLifecycleHelper = new UiLifecycleHelper(getActivity(), statusCallback);
        uiLifecycleHelper.onCreate(savedInstanceState);
    }

    /**
     * The SDK calls this on each session state change. Only an opened session starts the server
     * login; a closed one is only logged.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state.isOpened()) {
                Log.i("FragmentFacebookV3", "Logged in...");
                // The "me" request runs asynchronously and calls onCompleted with the profile. A
                // null user ends the flow without any dialog or message.
                Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            JSONObject fbUser = user.getInnerJSONObject();
                            JSONObject fbUserData = new JSONObject();
                            JSONObject jsonData = new JSONObject();
                            try {
                                // A key the user did not grant, for example email, is left out
                                // of fbUserData and the login still goes ahead.
                                fbUserData.put("first_name", fbUser.opt("first_name"));
                                fbUserData.put("last_name", fbUser.opt("last_name"));
                                fbUserData.put("email", fbUser.opt("email"));
                                // Unlike the optional fields above, id uses get, which throws
                                // JSONException if the field is absent. The outer catch then only
                                // logs, and no server call is made.
                                fbUserData.put("id", fbUser.get("id"));
                                // Resulting payload: {"fb_user": {"first_name": ..., "last_name":
                                // ..., "email": ..., "id": ...}}.
                                jsonData.put("fb_user", fbUserData);
                                final CustomProgressDialog progressDialog = new CustomProgressDialog(context, context.getString(R.string.loggingIn));
                                // The progress dialog is shown only while the activity is not
                                // finishing, so no window is attached to an activity that is going
                                // away.
                                if (!getActivity().isFinishing()) {
                                    progressDialog.show();
                                }
                                HttpClientPostVolley fbUserLoginVolley = new HttpClientPostVolley(application, new ApiRequestHelper("user_fb_login"));
                                try {
                                    // The JSON text is URL-encoded before it is added. Java
                                    // guarantees UTF-8 support, so the catch is not expected to
                                    // run.
                                    fbUserLoginVolley.addParameter("jsonData", URLEncoder.encode(jsonData.toString(), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // space_id, device and bundle_id are sent on every login, whatever
                                // the token state.
                                fbUserLoginVolley.addParameter("space_id", "27780");
                                fbUserLoginVolley.addParameter("device", "android");
                                // The push-related fields are added only when a device token is
                                // known; an empty token sends none of them. getDeviceToken() must
                                // not return null, since contentEquals is called on it.
                                if (!application.getDeviceToken().contentEquals("")) {
                                    fbUserLoginVolley.addParameter("api_key", application.getApiKey());
                                    fbUserLoginVolley.addParameter("push_system", "android");
                                    fbUserLoginVolley.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
                                    fbUserLoginVolley.addParameter("device_token", application.getDeviceToken());
                                    Log.e("app package:", application.getPackageName());
                                    fbUserLoginVolley.addParameter("device_uid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                                }
                                fbUserLoginVolley.addParameter("bundle_id", application.getPackageName());
                                // Device model and OS version are each added only when the
                                // platform provides a value.
                                if (Build.PRODUCT != null)
                                    fbUserLoginVolley.addParameter("device_model", Build.PRODUCT);
                                if (Build.VERSION.RELEASE != null)
                                    fbUserLoginVolley.addParameter("device_os", Build.VERSION.RELEASE);
                                // Only a success listener is passed. Its body handles three
                                // outcomes: an empty reply, a success status, and any other
                                // status.
                                fbUserLoginVolley.execute(new com.android.volley.Response.Listener<String>() {
                                    @Override
                                    public final void onResponse(String response) {
                                        Log.d("HttpClientPostVolley - fb_user_login() - Success", "response received");
                                        // A null or empty body counts as a network failure: the
                                        // dialog is dismissed, a generic error is shown, and
                                        // nothing is stored.
                                        if (response == null || response.isEmpty()) {
                                            if (!getActivity().isFinishing()) {
                                                if (progressDialog != null && progressDialog.isShowing())
                                                    progressDialog.dismiss();
                                            }
                                            Utils.showNetworkError(context);
                                            return;
                                        }

                                        try {
                                            JSONParser jsonParser = new JSONParser(response);
                                            String messageType = jsonParser.getApiStatus().getType();
                                            // Only the exact status type "success" counts as a
                                            // login; messageType holds the same value for the
                                            // failure dialog.
                                            if (jsonParser.getApiStatus().getType().equals("success")) {
                                                dataStore.putBoolean("fblogin", true);
                                                // The server-issued api_key is stored on the
                                                // application before the services below are started.
                                                application.setApiKey(jsonParser.getResponse().getString("api_key"));
                                                // All four services are started with plain intents
                                                // that carry no extras.
                                                Intent notificationServiceIntent = new Intent(getActivity(), NotificationService.class);
                                                getActivity().startService(notificationServiceIntent);
                                                Intent nearbyServiceIntent = new Intent(getActivity(), NearByRequestService.class);
                                                getActivity().startService(nearbyServiceIntent);
                                                Intent requestListServiceIntent = new Intent(getActivity(), RequestListService.class);
                                                getActivity().startService(requestListServiceIntent);
                                                Intent profileServiceIntent = new Intent(getActivity(), UserProfileServiceV3.class);
                                                getActivity().startService(profileServiceIntent);
                                                // When opened from request confirmation or the
                                                // dashboard, the caller receives RESULT_OK. From any
                                                // other caller, BaseFragmentActivity is started
                                                // instead. Both paths then finish the host activity.
                                                if (callerActivity.equals("requestconfirmation") || callerActivity.equals("dashboard")) {
                                                    Intent intent = new Intent();
                                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                                } else {
                                                    Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
                                                    startActivityForResult(intent, 0);
                                                }
                                                progressDialog.dismiss();
                                                getActivity().finish();
                                            } else {
                                                // The server's status message becomes the dialog
                                                // text, and it is passed together with the status
                                                // type.
                                                String error = jsonParser.getApiStatus().getMessage();
                                                final CustomAlertDialog cDialog = new CustomAlertDialog(context, messageType, error,
                                                        context.getString(R.string.OkButton), null);
                                                // The OK button only closes the dialog, so the user
                                                // stays on this screen and can try again.
                                                cDialog.setButtonListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        switch (v.getId()) {
                                                            case R.id.alertConfirm:
                                                                cDialog.dismiss();
                                                                break;
                                                        }
                                                    }
                                                });
                                                cDialog.show();
                                            }
                                        } catch (JSONException e) {
                                            // A reply that cannot be parsed is reported as a
                                            // network error, the same as an empty one.
                                            e.printStackTrace();
                                            Utils.showNetworkError(context);
                                        } finally {
                                            // Runs on every parsed path. On success the dialog was
                                            // dismissed before finish(), since isFinishing() then
                                            // skips dismissal here.
                                            if (!getActivity().isFinishing()) {
                                                if (progressDialog != null && progressDialog.isShowing())
                                                    progressDialog.dismiss();
                                            }
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).executeAsync();
            } else if (state.isClosed()) {
                // A closed session needs no server call, so it is only logged.
                Log.i("FragmentFacebookV3", "Logged out...");
            }
        }
    };

    /**
     * Each lifecycle override calls super first and then forwards to uiLifecycleHelper.
     */
    @Override
    public void onResume() {
        super.onResume();
        uiLifecycleHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gives the Facebook login activity's result to the SDK, which can then open the session
        // and call statusCallback.
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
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
        uiLifecycleHelper.onSaveInstanceState(savedState);
    }

}
