package bundle.android.views.activity.base;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientPostVolley;
import bundle.android.utils.Utils;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.android.volley.Response;
import com.raltanex.plainview_tx.R;

import org.json.JSONException;

/**
 * Password reset: posts the entered email to "user_forgot_password" and shows the server's status
 * message. Confirming the message after a success closes the screen.
 */
public class ForgotPasswordActivityV3 extends AbstractMainActivity {

    private EditText emailEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3forgotpassword);

        getSupportActionBar().setTitle(getString(R.string.forgotPassword));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emailEditText = (EditText) findViewById(R.id.my_view_editemailaddress);
        Button resetButton = (Button) findViewById(R.id.my_view_buttonresetpw);
        Utils.applyPrimaryColor(app, resetButton);
        resetButton.setOnClickListener(this);
    }

    @Override
    public void onClicked(View view) {
        if (view.getId() == R.id.my_view_buttonresetpw) {
            sendResetRequest();
        }
    }

    /**
     * The email gets the same loose check as on the login screen: an "@" and a "." anywhere.
     */
    final void sendResetRequest() {
        final String email = emailEditText.getText().toString().trim();
        if (!email.contains("@") || !email.contains(".")) {
            Utils.showMessage(ForgotPasswordActivityV3.this, getString(R.string.errorRequest), getString(R.string.emailErrorMessage), false);
            return;
        }
        Utils.runOnNetworkCheck(this, new Runnable() {
            @Override
            public void run() {
                final CustomProgressDialog progressDialog = new CustomProgressDialog(ForgotPasswordActivityV3.this, getString(R.string.sendingRequest));
                if (!isFinishing()) {
                    progressDialog.show();
                }

                HttpClientPostVolley client = new HttpClientPostVolley(app, new ApiRequestHelper("user_forgot_password"));
                client.addParameter("email", email);
                client.execute(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("HttpClientPostVolley - forgotPassword() - Success", "response = " + response);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (isFinishing()) {
                            return;
                        }
                        if (response == null || response.isEmpty()) {
                            Utils.showNetworkError(ForgotPasswordActivityV3.this);
                            return;
                        }
                        try {
                            JSONParser jsonParser = new JSONParser(response);
                            boolean success = jsonParser.getApiStatus().getType().equals("success");
                            // The status message tells either that the mail went out or why not.
                            Utils.showMessage(ForgotPasswordActivityV3.this, success ? getString(R.string.thankyou) : getString(R.string.errorRequest),
                                    jsonParser.getApiStatus().getMessage(), success);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showNetworkError(ForgotPasswordActivityV3.this);
                        }
                    }
                });
            }
        }, false);
    }
}
