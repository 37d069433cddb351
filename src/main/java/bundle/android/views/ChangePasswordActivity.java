/*
 * Form that changes the signed-in user's password. onCreate wires three password fields and a save
 * button in the city colour. A tap on save reaches changePassword, which checks the input locally
 * and only then, once a network is available, sends the request with the app's API key. The
 * reply's status decides the dialog shown; an empty body or unparsable JSON shows the generic
 * network error instead.
 */
package bundle.android.views;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientPostVolley;
import bundle.android.utils.Utils;
import bundle.android.views.activity.base.AbstractMainActivity;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.android.volley.Response;
import com.raltanex.plainview_tx.R;

import org.json.JSONException;

/**
 * Changes the signed-in user's password: posts the current and the new password to
 * "user_change_password" and shows the server's status message. Confirming the message after a
 * success closes the screen.
 */
public class ChangePasswordActivity extends AbstractMainActivity {

    private EditText currentPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changepassword);

        getSupportActionBar().setTitle(getString(R.string.changePassword));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currentPasswordEditText = (EditText) findViewById(R.id.my_view_editcurrentpassword);
        newPasswordEditText = (EditText) findViewById(R.id.my_view_editnewpassword);
        confirmPasswordEditText = (EditText) findViewById(R.id.my_view_editconfirmpassword);
        // Password fields otherwise get a monospace face; the login screen sets the same.
        currentPasswordEditText.setTypeface(Typeface.SANS_SERIF);
        newPasswordEditText.setTypeface(Typeface.SANS_SERIF);
        confirmPasswordEditText.setTypeface(Typeface.SANS_SERIF);

        Button saveButton = (Button) findViewById(R.id.my_view_buttonsavepw);
        Utils.applyPrimaryColor(app, saveButton);
        // The activity itself is the listener; onClicked acts only on this button's id.
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClicked(View view) {
        if (view.getId() == R.id.my_view_buttonsavepw) {
            changePassword();
        }
    }

    /**
     * The current password must be given, and the new one must have at least 6 characters, as on
     * registration, and match its confirmation. All failures go into one dialog.
     */
    final void changePassword() {
        // Both passwords are read once here and captured by the Runnable, so edits made after
        // tapping save do not change what is sent.
        final String currentPassword = currentPasswordEditText.getText().toString();
        final String newPassword = newPasswordEditText.getText().toString();
        String message = "";

        // This is String.isEmpty, so a current password of only spaces passes; the new password's
        // length counts every character, spaces included.
        if (currentPassword.isEmpty()) {
            message += getString(R.string.currentPasswordErrorMessage) + "\n\n";
        }
        // Messages are joined with blank lines. For example, an empty current password and a
        // 4-character new one give two messages, and trim() later drops the trailing blank line.
        if (newPassword.length() < 6) {
            message += getString(R.string.passwordErrorMessage) + "\n\n";
        }
        // The confirmation is compared exactly, case and spaces included; a mismatch is reported
        // even when the new password is also too short.
        if (!newPassword.equals(confirmPasswordEditText.getText().toString())) {
            message += getString(R.string.passwordMismatchMessage);
        }
        if (!message.isEmpty()) {
            Utils.showMessage(ChangePasswordActivity.this, getString(R.string.errorRequest), message.trim(), false);
            return;
        }

        // false keeps the screen open when the user cancels the no-connection dialog.
        Utils.runOnNetworkCheck(this, new Runnable() {
            @Override
            public void run() {
                final CustomProgressDialog progressDialog = new CustomProgressDialog(ChangePasswordActivity.this, getString(R.string.savingSettings));
                // The progress dialog is not shown over an activity that is already finishing.
                if (!isFinishing()) {
                    progressDialog.show();
                }

                HttpClientPostVolley client = new HttpClientPostVolley(app, new ApiRequestHelper("user_change_password"));
                client.addParameter("api_key", app.getApiKey());
                client.addParameter("current_password", currentPassword);
                client.addParameter("new_password", newPassword);
                client.execute(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only the length is logged, as on the other account screens.
                        Log.d("HttpClientPostVolley - changePassword() - Success", "response length = " + (response != null ? response.length() : 0));
                        // Dismissed before the isFinishing check so the dialog never outlives the
                        // screen.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (isFinishing()) {
                            return;
                        }
                        // An empty body is treated like no answer from the server.
                        if (response == null || response.isEmpty()) {
                            Utils.showNetworkError(ChangePasswordActivity.this);
                            return;
                        }
                        try {
                            JSONParser jsonParser = new JSONParser(response);
                            // Any status type other than "success" counts as a failure and gets an
                            // error title.
                            boolean success = jsonParser.getApiStatus().getType().equals("success");
                            // On success the title is empty and finishOnConfirm is true, so OK
                            // closes the screen; on failure only the dialog closes and the form
                            // keeps its text.
                            Utils.showMessage(ChangePasswordActivity.this, success ? "" : getString(R.string.errorRequest),
                                    jsonParser.getApiStatus().getMessage(), success);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showNetworkError(ChangePasswordActivity.this);
                        }
                    }
                });
            }
        }, false);
    }
}
