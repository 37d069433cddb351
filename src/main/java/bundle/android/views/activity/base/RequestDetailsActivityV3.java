/*
 * Shows one service request in full: the screen is filled either from a draft passed in the
 * launching intent or from the server through loadRequest, which renders the title, status bar,
 * address, image, custom fields and a web-view map. Menu and button actions (flag, mark private,
 * follow) go through postRequestAction, which reloads the request on success; completing a request
 * runs in a separate activity whose result comes back through onActivityResult. Fields such as
 * requestId, requestData, isUserRequest, isVisible and allowCitizenClosure are written by onCreate
 * and loadRequest and read later by the menu handlers, so the menu's choices depend on a load
 * having finished. A comment photo from the camera or gallery is kept in imagePath and
 * photoSelection and handed to the comments screen. Sharing goes either through a Facebook status
 * update or a plain-text send intent built from requestUrl and urlTitle.
 */
package bundle.android.views.activity.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import bundle.android.PublicStuffApplication;
import bundle.android.adapters.ImageListViewAdapter;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientGetVolley;
import bundle.android.model.vo.ImageDialogVO;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestDraftVO;
import bundle.android.model.vo.RequestListVO;
import bundle.android.utils.DataStore;
import bundle.android.utils.Utils;
import bundle.android.utils.volley.VolleySingleton;
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;
import bundle.android.views.elements.extendedviews.StatusBarView;

import com.android.volley.Response.Listener;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.maps.LocationSource;
import com.raltanex.plainview_tx.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that allows user to view detailed request data like the title,
 * description, and location of a request.
 * 
 */
public class RequestDetailsActivityV3 extends AbstractMainActivity implements LocationSource {
    /**
     * Tag used for most of the log output in this activity.
     */
    String logTag = RequestDetailsActivityV3.class.getName();
    /**
     * Draft passed under the "requestData" extra. When it is present and the caller is not the
     * confirmation screen, onCreate fills the views from it and no request is fetched from the
     * server.
     */
    private RequestDraftVO draftRequest;
    /**
     * Replaced by a new object on each successful loadRequest, and only its status is set. The
     * flag menu reads it, so it stays null until the first load succeeds.
     */
    RequestListVO requestData;
    /**
     * requestId comes from the "request_id" extra and defaults to 0. photoSelection records where
     * the comment photo came from: 0 for none, 1 for the gallery and 2 for the camera, as set in
     * commentImage and onActivityResult.
     */
    int requestId = 0, photoSelection = 0;
    /**
     * Subject line for the email share. It starts as the draft title in onCreate and is
     * overwritten by the server's "url_title" in loadRequest.
     */
    String urlTitle;
    /**
     * Set from the server's "is_visible". It decides whether the flag menu offers marking the
     * request private, and so also shifts which list position means which action.
     */
    boolean isVisible;
    /**
     * Set from "allow_citizen_closure". Together with a status other than completed, it adds the
     * complete-request entry to the flag menu.
     */
    boolean allowCitizenClosure;
    /**
     * Read only by the Facebook post callback, which checks "fblogin" and may set "fbcleartoken".
     */
    DataStore appDataStore;

    /**
     * View references found in onCreate and filled either from the draft or by loadRequest.
     */
    TextView personMessageView, titleView, addressView, descriptionView, publicLabel, requestCodeView;
    NetworkImageView imageView;
    public WebView mapView;
    StatusBarView statusBar;
    LinearLayout supportButton, shareButton, descriptionLabel, detailsLabel;
    ImageButton commentImageButton;
    /**
     * Set from "is_user_request", or from "user_request" when the first key is missing. It gates
     * the full flag menu and decides whether private custom fields are shown.
     */
    boolean isUserRequest;
    /**
     * True once a comment photo has been chosen. It adds the remove-photo entry to the photo
     * dialog.
     */
    boolean hasImage;
    /**
     * Plain-text description sent as the Facebook post description. It comes from the draft or
     * from the server text after HTML is stripped.
     */
    String description;
    /**
     * imagePath is the chosen comment photo path handed to the comments screen. title and
     * imageThumbnailUrl feed the Facebook post, which uses defaults when they are null. requestUrl
     * is the body of the email share.
     */
    String imagePath = "", title, imageThumbnailUrl, requestUrl, callerActivity = "";
    /**
     * Created once in onCreate and reused by every loadRequest call, which dismisses it on each
     * path of its response handler.
     */
    CustomProgressDialog progressDialog;
    // For map webview
    double latitude;
    /**
     * Copied from the last loaded request. The delayed map-marker call reads these fields rather
     * than the local variables in loadRequest.
     */
    double longitude;
    /**
     * Callback passed when a Facebook session is opened for reading; its call method does nothing.
     */
    Session.StatusCallback sessionCallback = new SessionStatusCallback();

    /**
     * Creates the request details screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3requestdetails);

        // The application object supplies the API key. The key decides between opening comments
        // and opening registration, and it signs the API calls.
        app = (PublicStuffApplication) getApplicationContext();
        appDataStore = new DataStore(app);
        // Set Action Bar Custom Title
        getSupportActionBar().setTitle(getResources().getString(R.string.requestdetails));
        // Set back button in ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Single progress dialog shared by every loadRequest call.
        progressDialog = new CustomProgressDialog(this, getString(R.string.requestDetails));

        Bundle extras;

        // Get local extras
        if (getIntent() != null) {
            // All view lookups and any loading sit inside these null checks. An intent without
            // extras therefore leaves every view field null and loads nothing.
            extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("requestData")) {
                    draftRequest = (RequestDraftVO) extras.getSerializable("requestData");
                }
                if (extras.containsKey("request_id")) {
                    requestId = extras.getInt("request_id");
                }
                if (extras.containsKey("callerActivity")) {
                    callerActivity = extras.getString("callerActivity");
                }

                // Any exception during setup is caught and only logged. A failure partway through
                // leaves the later listeners unwired and the map unloaded.
                try {
                    imageView = (NetworkImageView) findViewById(R.id.my_view_imagesubmitted);

                    titleView = (TextView) findViewById(R.id.my_view_textrequesttitle);

                    personMessageView = (TextView) findViewById(R.id.my_view_textrequestpersonmessage);

                    statusBar = (StatusBarView) findViewById(R.id.my_view_status_bar_view);

                    findViewById(R.id.my_view_map_image);

                    publicLabel = (TextView) findViewById(R.id.my_view_textpublicrequest);

                    addressView = (TextView) findViewById(R.id.my_view_textpublicaddress);

                    supportButton = (LinearLayout) findViewById(R.id.my_view_support_button);

                    shareButton = (LinearLayout) findViewById(R.id.my_view_share_button);

                    descriptionLabel = (LinearLayout) findViewById(R.id.my_view_desc_label);

                    detailsLabel = (LinearLayout) findViewById(R.id.my_view_details_label);

                    descriptionView = (TextView) findViewById(R.id.my_view_textdesc);

                    commentImageButton = (ImageButton) findViewById(R.id.commentImage);

                    EditText commentEditText = (EditText) findViewById(R.id.my_view_editcomment);

                    requestCodeView = (TextView) findViewById(R.id.my_view_textrequestcode);

                    // Draft path. Example: extras holding requestData with callerActivity "list"
                    // fill the views locally; the same extras with callerActivity
                    // "requestconfirmation" skip this block and fetch from the server instead.
                    if (draftRequest != null && !callerActivity.equals("requestconfirmation")) {

                        // Set image
                        String imageUrl = draftRequest.getRequestType().getImage();
                        // The request-type image URL wins over a locally taken picture. The
                        // literal text "null" counts as missing, like an empty string or a real
                        // null; the equals calls on the literals also avoid a null dereference.
                        if (!"".equals(imageUrl) && !"null".equals(imageUrl) && imageUrl != null) { // Load from url/server
                            Log.d(logTag, "Volley imageLoader url = " + draftRequest.getRequestType().getImage());

                            imageView.setImageUrl(draftRequest.getRequestType().getImage(), VolleySingleton.getInstance(this).imageLoader);
                        } else {
                            // Path of a picture taken for the draft. It is decoded from the file
                            // only when the request type has no image URL.
                            String imgPath = draftRequest.getPathToImage();
                            if (!"".equals(imgPath) && !"null".equals(imgPath) && imgPath != null) {// taken picture
                                // Retrieve bitmap
                        		Bitmap image = Utils.decodeBitmap(new File(imgPath));
                                // show bitmap
                                imageView.setImageBitmap(image);
                            } else {
                                // With neither an image URL nor a picture path, the image view is
                                // removed from the layout.
                                imageView.setVisibility(View.GONE);
                            }
                        }

                        titleView.setText(draftRequest.getTitle());

                        addressView.setText(draftRequest.getAddress());

                        descriptionView.setText(draftRequest.getDescription());
                        // Kept in a field so a Facebook post can use it later.
                        description = draftRequest.getDescription();

                        urlTitle = draftRequest.getTitle();
                    }

                    // Tint the comment image button white
                    Utils.tintDrawable(commentImageButton.getDrawable(), "#ffffff");

                    // go to comments page
                    commentEditText.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (!app.getApiKey().contentEquals("")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("request_id", requestId);
                                    bundle.putString("imagepath", imagePath);
                                    bundle.putInt("photoSelection", photoSelection);
                                    Intent intent = new Intent(RequestDetailsActivityV3.this, RequestCommentsActivityV3.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    startRegistration();
                                }
                            }
                            return false;
                        }
                    });

                    // The exact opposite of the draft condition above, so exactly one of the two
                    // paths runs: a local fill or a server fetch.
                    if (draftRequest == null || callerActivity.equals("requestconfirmation")) {
                        loadRequest(requestId);
                    }

                    // Map
                    mapView = (WebView) findViewById(R.id.map);
                    // The map page is a bundled asset. Through the "Android" object it can call
                    // WebAppInterface.showBigMap, and loadRequest later places the marker by
                    // running a javascript: URL.
                    mapView.loadUrl("file:///android_asset/requestdetails_map.html");
                    mapView.getSettings().setJavaScriptEnabled(true);
                    mapView.addJavascriptInterface(new WebAppInterface(this), "Android");


                } catch (Exception e) {
                    Log.e(logTag, e.getMessage() != null ? e.getMessage() : "Error");
                }
            }
        }

    }

    /**
     * Opens the registration screen.
     */
    final void startRegistration() {

        // Registration is launched with callerActivity "requestconfirmation" and request code 4.
        // onActivityResult in this class has no branch for code 4, so only the superclass sees
        // that result.
        Intent intent = new Intent(this, RegistrationLauncherV3.class);
        intent.putExtra("callerActivity", "requestconfirmation");
        startActivityForResult(intent, 4);
    }

    /**
     * Sort custom fields by implementing Comparator.
     * @param jsonArray to be sorted
     * @return JSONArray representing the sorted custom fields
     */
    private JSONArray sortCustomFields(JSONArray jsonArray) {
        // Copies the entries into a list so Collections.sort can order them by each entry's
        // custom_field.order. If any element is not a JSON object, the method logs it and returns
        // null instead of a partial array.
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsons.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                Log.e(logTag, e.getMessage());
                return null;
            }
        }
        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                return compareOrder(lhs, rhs);
            }

            // The order is read with getDouble, which also parses numeric strings, so the ordering
            // is numeric. Example: orders "10", "9" and 1.5 sort as 1.5, 9, 10, not as text. An
            // entry missing custom_field or order compares as equal.
            private int compareOrder(JSONObject lhs, JSONObject rhs) {
                int result = 0;
                try {
                    Double leftOrder = lhs.getJSONObject("custom_field").getDouble("order");
                    Double rightOrder = rhs.getJSONObject("custom_field").getDouble("order");
                    result = leftOrder.compareTo(rightOrder);
                } catch (JSONException e) {
                    // Fields without an order compare as equal
                }
                return result;
            }
        });

        // Builds a new JSONArray from the sorted list; the array that was passed in is left
        // unchanged.
        return new JSONArray(jsons);
    }

    /**
     * Display the custom field information.
     * @throws JSONException
     */
    final void displayCustomFields(JSONArray customFields) throws JSONException {
        // Grabs all the parts of the view needed to manipulate.
        TableLayout customFieldTable = (TableLayout) findViewById(R.id.my_view_details);
        TableLayout privateCustomFieldTable = null;
        // Sorted first, so rows are added to the tables in ascending order value.
        customFields = sortCustomFields(customFields);
        // Loops through custom fields and adds them to the custom field section.
        for (int i = 0; i < customFields.length(); i++) {
            // Each array element wraps its data in a "custom_field" object holding name, value,
            // optional type and is_public.
            JSONObject customField = customFields.getJSONObject(i).getJSONObject("custom_field");
            // Inflated with the table as parent but not attached, because the row goes to either
            // the public or the private table further down.
            TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.v3tablerow, customFieldTable, false);

            TextView labelTextView = (TextView) row.findViewById(R.id.mName);
            labelTextView.setText(customField.getString("name"));

            TextView valueTextView = (TextView) row.findViewById(R.id.mValue);
            // Checkbox fields hold an integer value: exactly 1 shows the yes string and any other
            // number shows no, so 0 shows no. Every other type shows the value as text.
            if (customField.has("type") && customField.getString("type").equals("checkbox")) {
                valueTextView.setText(customField.getInt("value") == 1 ? getString(R.string.yes) : getString(R.string.no));
            } else {
                valueTextView.setText(customField.getString("value"));
            }
            // Screen density turns dp values into pixels, and adding 0.5 before truncating rounds
            // the result.
            final float scale = getResources().getDisplayMetrics().density;

            TableRow seperatorRow = new TableRow(this);
            TableRow.LayoutParams seperatorLayout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            // Example at density 2.0: the 0.5 dp padding becomes (int)1.5 = 1 px; below, the 1 dp
            // line height becomes (int)2.5 = 2 px and the 2 dp top margin becomes (int)4.5 = 4 px.
            int leftPadding = (int) (0.5 * scale + 0.5);
            seperatorRow.setPadding(leftPadding, leftPadding, leftPadding, leftPadding);
            seperatorRow.setLayoutParams(seperatorLayout);

            View seperatorLine = new View(this);
            TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, (int) (1 * scale + 0.5f), 1);
            layout.setMargins(0, (int) (2 * scale + 0.5f), 0, 0);
            // The separator line is a fixed grey, 1 dp high, with a weight of 1 so it fills the
            // row width.
            seperatorLine.setBackgroundColor(Color.parseColor("#b7b7b7"));
            seperatorLine.setLayoutParams(layout);
            seperatorRow.addView(seperatorLine);

            // Only an is_public of exactly "1" goes to the public table; any other value, such as
            // "0", counts as private.
            if (customField.getString("is_public").contentEquals("1")) {
                customFieldTable.addView(row);
            } else {
                // The private label and table are looked up on the first private field, and only
                // for the user's own request. For anyone else, private fields are never added to a
                // table.
                if (privateCustomFieldTable == null) {
                    if (isUserRequest) {
                        LinearLayout privateLabel = (LinearLayout) findViewById(R.id.my_view_private_details_label);
                        privateCustomFieldTable = (TableLayout) findViewById(R.id.my_view_private_details);
                        privateLabel.setVisibility(View.VISIBLE);
                        privateLabel.setVisibility(View.VISIBLE);
                    }
                }
                if (isUserRequest) {
                    privateCustomFieldTable.addView(row);
                }
            }
        }
    }

    /**
     * Handles action bar item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        switch (menu.getItemId()) {
            case android.R.id.home:
                // The home arrow runs onBackPressed, so the redirect for the confirmation screen
                // applies to the arrow as well.
                onBackPressed();
                return true;
            case R.id.action_flag:
                // The full menu is only for a logged-in user viewing their own request. Everyone
                // else gets the plain flag confirmation in the else branch.
                if (!app.getApiKey().contentEquals("") && isUserRequest) {
                    // Entries are added in a fixed order: flag always, then private when visible,
                    // then complete when closure is allowed and the status is not completed.
                    // Example: visible and closable gives 0 flag, 1 private, 2 complete; not
                    // visible but closable gives 0 flag, 1 complete.
                    ArrayList<ImageDialogVO> items = new ArrayList<ImageDialogVO>();

                    ImageDialogVO flag_item1 = new ImageDialogVO();
                    flag_item1.setTitle(getString(R.string.flagRequest));
                    items.add(flag_item1);

                    if (isVisible) {
                        ImageDialogVO flag_item2 = new ImageDialogVO();
                        flag_item2.setTitle(getString(R.string.markPrivate));
                        items.add(flag_item2);
                    }
                    // Reads the status stored by the last load, or the status set locally after a
                    // successful close.
                    if (allowCitizenClosure && !requestData.getStatus().contentEquals(Model.REQUEST_STATUS_COMPLETED)) {
                        ImageDialogVO flag_item3 = new ImageDialogVO();
                        flag_item3.setTitle(getString(R.string.completeRequest));
                        items.add(flag_item3);
                    }

                    // A title-less dialog using the shared item_list layout, the same list dialog
                    // used for photos and sharing.
                    final Dialog dialog = new Dialog(RequestDetailsActivityV3.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View rootView = inflater.inflate(R.layout.item_list, null, false);
                    dialog.setContentView(rootView);
                    TextView listTitle = (TextView) dialog.findViewById(R.id.listTitle);
                    listTitle.setText(getString(R.string.flagv3));
                    dialog.show();

                    ImageListViewAdapter listAdapter = new ImageListViewAdapter(RequestDetailsActivityV3.this, items);
                    ListView mListView = (ListView) dialog.findViewById(R.id.item_listview);
                    mListView.setAdapter(listAdapter);

                    mListView.setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                            // The list dialog is dismissed before any confirmation opens, so only
                            // one dialog is on screen.
                            dialog.dismiss();
                            switch (position) {
                                case 0:
                                    AlertDialog.Builder builder0 = new AlertDialog.Builder(context);
                                    builder0.setMessage(getString(R.string.sureFlagRequest));
                                    builder0.setCancelable(false);
                                    builder0.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Sends the flag action. The server reply then decides
                                            // between reloading, a login prompt or an error
                                            // message.
                                            postRequestAction("request_flag");

                                            dialog.cancel();
                                        }
                                    });
                                    builder0.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    builder0.show();
                                    break;
                                case 1:
                                    // Position 1 is tested with the same conditions used to build
                                    // the list, so it means private when the request is visible
                                    // and complete otherwise.
                                    if (isVisible) {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                        builder1.setMessage(getString(R.string.sureMarkPrivate));
                                        builder1.setCancelable(false);
                                        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                postRequestAction("request_private");
                                                dialog.cancel();
                                            }
                                        });
                                        builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                        builder1.show();
                                    } else if (allowCitizenClosure && !requestData.getStatus().contentEquals(Model.REQUEST_STATUS_COMPLETED)) {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                        builder1.setMessage(getString(R.string.sureMarkCompleted));
                                        builder1.setCancelable(false);
                                        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("request_id", requestId);
                                                Intent intent = new Intent(RequestDetailsActivityV3.this, RequestCloseActivityV3.class);
                                                intent.putExtras(bundle);
                                                // Request code 2 makes onActivityResult mark the
                                                // request completed locally, unless the close screen
                                                // was cancelled.
                                                startActivityForResult(intent, 2);
                                            }
                                        });
                                        builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                        builder1.show();

                                    }
                                    break;
                                // Position 2 exists only when both the private and the complete
                                // entries were added, so it always means complete.
                                case 2:
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                                    builder2.setMessage(getString(R.string.sureMarkCompleted));
                                    builder2.setCancelable(false);
                                    builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("request_id", requestId);
                                            Intent intent = new Intent(RequestDetailsActivityV3.this, RequestCloseActivityV3.class);
                                            intent.putExtras(bundle);
                                            startActivityForResult(intent, 2);
                                        }
                                    });
                                    builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    builder2.show();
                                    break;
                                default:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                } else {
                    // Users without a key, or viewing someone else's request, can still flag. If
                    // the server then answers "Api Key not provided", postRequestAction shows a
                    // login prompt.
                    AlertDialog.Builder builder0 = new AlertDialog.Builder(context);
                    builder0.setMessage(getString(R.string.sureFlagRequest));
                    builder0.setCancelable(false);
                    builder0.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            postRequestAction("request_flag");
                        }
                    });
                    builder0.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder0.show();

                }
                return true;

            default:
                return super.onOptionsItemSelected(menu);
        }
    }

    /**
     * Execute the request action.
     * @param API String representing the request action
     */
    final void postRequestAction(final String API) {
        // The prefix is stripped to get the verb for the login prompt. Example: "request_follow"
        // becomes "follow", so the prompt reads "Please login to follow a request".
        final String action = API.replace("request_", "");

        // The endpoint is the action string itself. The API key is sent only when non-empty, so
        // anonymous calls still go out and the server's reply decides the result.
        HttpClientGetVolley httpclient = new HttpClientGetVolley(app, new ApiRequestHelper(API));
        httpclient.addParameter("bundle_id", app.getPackageName());
        httpclient.addParameter("request_id", String.valueOf(requestId));
        if (app.getApiKey() != null && !app.getApiKey().equals(""))
            httpclient.addParameter("api_key", app.getApiKey());
        // Only the language code of the device locale is sent, for example "en".
        httpclient.addParameter("locale", getResources().getConfiguration().locale.getLanguage());

        // Each action gets its own progress dialog, separate from the shared one used by
        // loadRequest.
        final CustomProgressDialog dialog = new CustomProgressDialog(RequestDetailsActivityV3.this, getString(R.string.loadingDialog));
        dialog.show();

        httpclient.execute(new Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("HttpClientGetVolley - API Call - postUserInteraction()", "response = " + result);

                // A response that arrives while the activity is finishing is ignored entirely.
                if (!isFinishing()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (result != null && !result.isEmpty()) {
                        try {
                            JSONParser jParser = new JSONParser(result);
                            // On success the whole request is fetched again, so the follower
                            // count, follow color and status show the server's state.
                            if (jParser.getApiStatus().getType().equals("success")) {
                                loadRequest(requestId);
                            } else if (jParser.getApiStatus().getMessage().equals("Api Key not provided")) {
                                // This local name hides the progress dialog only inside this
                                // branch. The finally block below still refers to the progress
                                // dialog.
                                final CustomAlertDialog dialog = new CustomAlertDialog(RequestDetailsActivityV3.this, getString(R.string.login), "Please login to " + action + " a request", getString(R.string.login), getString(R.string.cancel));
                                dialog.setButtonListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        switch (v.getId()) {
                                            case R.id.alertCancel:
                                                dialog.dismiss();
                                                break;
                                            case R.id.alertConfirm:
                                                dialog.dismiss();
                                                startRegistration();
                                                break;
                                        }
                                    }
                                });
                                dialog.show();
                            } else {
                                final CustomAlertDialog dialog = new CustomAlertDialog(RequestDetailsActivityV3.this, getString(R.string.ErrorPastTense), jParser.getApiStatus().getMessage(), getString(R.string.OkButton), null);
                                dialog.setButtonListener(new OnClickListener() {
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
                        } catch (JSONException e) {
                            // Parse failures are only printed. The finally block still closes the
                            // progress dialog.
                            e.printStackTrace();
                        } finally {
                            //Close the progress Dialog - no matter what
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    } else {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // A null or empty body is treated as a network error.
                        Utils.showNetworkError(RequestDetailsActivityV3.this);
                    }
                }
            }
        });
    }

    /**
     * @category Deactivate
     */
    @Override
    public final void deactivate() {

    }

    /**
     * @category Activate
     */
    @Override
    public final void activate (OnLocationChangedListener listener) {

    }

    /**
     * Goes back to the main activity when opened from the request confirmation.
     */
    @Override
    public void onBackPressed() {
        // When opened from the confirmation screen, back goes to BaseFragmentActivity with
        // CLEAR_TOP and REORDER_TO_FRONT instead of the previous screen. The callerActivity field
        // is never reset, so this redirect holds for the whole life of the activity.
        if (callerActivity.equals("requestconfirmation")) {
            Intent intent = new Intent(this, BaseFragmentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Initialize the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu whose flag item is handled by onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.v3menurequestdetails, menu);
        return true;
    }

    /**
     * @category Comment Image
     */
    public void commentImage(View button) {
        // Entries are camera, then gallery, then remove photo only when a photo is already chosen,
        // so positions 0, 1 and 2 match the cases below.
        ArrayList<ImageDialogVO> items = new ArrayList<ImageDialogVO>();

        ImageDialogVO cameraItem = new ImageDialogVO(R.drawable.holo_light10_device_access_camera, getString(R.string.takePhoto), null, false);
        items.add(cameraItem);

        ImageDialogVO galleryItem = new ImageDialogVO(R.drawable.holo_light5_content_picture, getString(R.string.chooseGallery), null, false);
        items.add(galleryItem);

        if (hasImage) {
            ImageDialogVO removeItem = new ImageDialogVO(R.drawable.holo_light5_content_discard, getString(R.string.removePhoto), null, false);
            items.add(removeItem);
        }

        final Dialog dialog = new Dialog(RequestDetailsActivityV3.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.item_list, null, false);
        dialog.setContentView(rootView);
        TextView listTitle = (TextView) dialog.findViewById(R.id.listTitle);
        listTitle.setText(getString(R.string.addImage));
        dialog.show();

        ImageListViewAdapter listAdapter = new ImageListViewAdapter(RequestDetailsActivityV3.this, items);
        ListView mListView = (ListView) dialog.findViewById(R.id.item_listview);
        mListView.setAdapter(listAdapter);

        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                switch (position) {
                    case 0: // Camera                                    
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        PackageManager packageManager = getPackageManager();
                        // When the device reports neither a back nor a front camera, a toast is
                        // shown and the dialog stays open so another choice can be made.
                        if (!(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))) {
                            Toast noCamera = Toast.makeText(RequestDetailsActivityV3.this, getString(R.string.noCamera), Toast.LENGTH_SHORT);
                            noCamera.show();
                            noCamera.setGravity(Gravity.BOTTOM, 0, 0);
                        } else {
                            // The camera app is asked to write the full image to the file from
                            // Utils.getCameraImageFile. Request code 1 sends the result to the
                            // camera branch of onActivityResult.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Utils.getCameraImageFile(getApplicationContext())));
                            startActivityForResult(cameraIntent, 1);
                            dialog.dismiss();
                        }
                        break;
                    case 1: // Gallery
                        Uri data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, data);
                        // A gallery pick uses request code 0, which onActivityResult turns into a
                        // file path.
                        startActivityForResult(galleryIntent, 0);
                        dialog.dismiss();

                        break;
                    case 2: // Remove Image
                        // Removing the photo resets the path, the flag and the source code
                        // together, and restores the placeholder icon, so the comments screen
                        // receives no photo.
                        imagePath = "";
                        hasImage = false;
                        photoSelection = 0;
                        commentImageButton.setImageResource(R.drawable.widget_photo);
                        commentImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        dialog.dismiss();

                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
    }

    /**
     * Handling result.
     * @category Override onActivityResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored for every request code, so a cancelled close screen leaves
        // the status unchanged.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 0: // Gallery
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // The picked content URI is turned into a file path so the photo can be
                        // decoded from disk and later passed to the comments screen.
                        String filePath = Utils.getRealPathFromUri(selectedImage, getContentResolver());
                        Log.e(logTag, "filePath = " + filePath);
                        imagePath = filePath;
                        Bitmap backgroundBitmap = Utils.decodeBitmap(new File(imagePath));
                        commentImageButton.setImageBitmap(backgroundBitmap);
                        commentImageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        hasImage = true;
                        photoSelection = 1;
                    } else {
                        Log.e(logTag, "data == null");
                    }
                    break;
                case 1: // Camera
                    try {
                        // The path is read again from the same helper that chose EXTRA_OUTPUT in
                        // commentImage.
                        imagePath = Utils.getCameraImageFile(getApplicationContext()).getAbsolutePath();
                        Log.e(logTag, "filePath = " + imagePath);
                        // The camera result is read back by calling getCameraImageFile again. This
                        // only finds the captured photo if that call yields the same file that was
                        // passed as EXTRA_OUTPUT when the camera was launched.
                        Bitmap backgroundBitmap = Utils.decodeBitmap(Utils.getCameraImageFile(getApplicationContext()));
                        commentImageButton.setImageBitmap(backgroundBitmap);
                        commentImageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        hasImage = true;
                        photoSelection = 2;
                    } catch (Exception e) {
                        // Any failure while decoding the camera file is logged, and the earlier
                        // photo state is kept.
                        Log.e("TakePhoto", e.getMessage());
                    }
                    break;
                case 2: // Request closed
                    // The status is set locally without a reload: the bar takes it in lowercase,
                    // the flag menu compares it with Model.REQUEST_STATUS_COMPLETED.
                    statusBar.setRequestStatus("completed");
                    requestData.setStatus(Model.REQUEST_STATUS_COMPLETED);
                    break;
            }
        }
    }

    /**
     * Http call to load request details.
     * 
     * @param request_id
     */
    private void loadRequest(int request_id) {
        // Fetches the request through "request_view". The API key is added only when non-empty, so
        // anonymous viewers still get the public data.
        HttpClientGetVolley httpClient = new HttpClientGetVolley(app, new ApiRequestHelper("request_view"));
        httpClient.addParameter("bundle_id", app.getPackageName());
        httpClient.addParameter("request_id", String.valueOf(request_id));
        httpClient.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
        if (app.getApiKey() != null && !app.getApiKey().equals("")) // Key could be empty
            httpClient.addParameter("api_key", app.getApiKey());

        // The shared progress dialog is shown here and closed on every path of the handler below.
        progressDialog.show();
        httpClient.execute(new Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("HttpClientGetVolley - getRequestData() - Success", "response = " + result);

                // Nothing is updated once the activity is finishing, and the progress dialog is
                // not touched either.
                if (!isFinishing())
                {
                    if (result != null && !result.isEmpty()) {
                        try {
                            JSONParser jParser = new JSONParser(result);
                            if (jParser.getApiStatus().getType().equals("success")) {
                                JSONObject json = jParser.getResponse();

                                try {
                                    // A new object replaces the earlier one, so a reload drops any
                                    // status that was set locally.
                                    requestData = new RequestListVO();
                                    // When display_foreign_id is the string "true", the server's
                                    // foreign_id is shown, or the pending text if it is missing or
                                    // "null". Otherwise the local id is shown with a hash sign;
                                    // for example, requestId 57 shows "#57".
                                    if (json.has("display_foreign_id") && json.getString("display_foreign_id").equals("true")) {
                                        requestCodeView.setText(json.has("foreign_id") && json.get("foreign_id") != null && !json.getString("foreign_id").equals("null") ? json.getString("foreign_id") : getString(R.string.pending));
                                    } else {
                                        requestCodeView.setText("#" + String.valueOf(requestId));
                                    }
                                    // Status bar
                                    if (json.has("request_status")) {
                                        requestData.setStatus(json.getString("request_status"));
                                    }
                                    // is_user_request is preferred over user_request. If neither
                                    // is present, the value from an earlier load is kept.
                                    if (json.has("is_user_request")) {
                                        isUserRequest = json.getBoolean("is_user_request");
                                    } else if (json.has("user_request")) {
                                        isUserRequest = json.getBoolean("user_request");
                                    }
                                    if (json.has("is_visible")) {
                                        isVisible = json.getBoolean("is_visible");
                                    }
                                    if (json.has("allow_citizen_closure")) {
                                        allowCitizenClosure = json.getBoolean("allow_citizen_closure");
                                    }

                                    // title, date_created, user, lat, lon, is_visible and
                                    // count_followers are read without has checks. If any is
                                    // missing, the exception jumps to the catch further down and
                                    // the remaining views are not updated.
                                    titleView.setText(json.getString("title"));
                                    title = json.getString("title");

                                    long createdTimestamp = json.getLong("date_created");
                                    // person message
                                    personMessageView.setText(json.getString("user") + " submitted an issue " + Utils.formatTimestamp(createdTimestamp, context));

                                    if (json.has("request_status")) {
                                        statusBar.setSubmittedString(getResources().getString(R.string.statusSubmitted));
                                        statusBar.setReceivedString(getResources().getString(R.string.statusReceived));
                                        statusBar.setInProgressString(getResources().getString(R.string.statusInProgress));
                                        statusBar.setCompletedString(getResources().getString(R.string.statusCompleted));
                                        // Lowercasing with the English locale keeps the status
                                        // text the same on devices whose locale changes letter
                                        // case, for example Turkish.
                                        statusBar.setRequestStatus(json.getString("request_status").toLowerCase(Locale.ENGLISH));
                                        statusBar.setVisibility(View.VISIBLE);
                                    }

                                    // Map
                                    double latitude = json.getDouble("lat");
                                    double longitude = json.getDouble("lon");

                                    // Stored in fields because the delayed Runnable below reads
                                    // the fields, not the local variables.
                                    RequestDetailsActivityV3.this.latitude = latitude;
                                    RequestDetailsActivityV3.this.longitude = longitude;

                                    // The Handler is tied to the thread running this callback,
                                    // which is the main thread because Volley delivers responses
                                    // there. After 2000 ms it calls the page's placeSingleMarker
                                    // with both values quoted, for example
                                    // placeSingleMarker('40.7','-74.0').
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mapView.loadUrl("javascript:placeSingleMarker('" + RequestDetailsActivityV3.this.latitude + "','" + RequestDetailsActivityV3.this.longitude + "')");
                                        }
                                    }, 2000);

                                    // publicLabel
                                    if (json.getBoolean("is_visible")) {
                                        publicLabel.setTextColor(getResources().getColor(R.color.request_public_green));
                                        publicLabel.setVisibility(View.VISIBLE);
                                    } else {
                                        publicLabel.setText(getResources().getString(R.string.privateRequestLabel));
                                        publicLabel.setTextColor(getResources().getColor(R.color.raltanex_overdue_red));
                                        publicLabel.setVisibility(View.VISIBLE);
                                    }

                                    // Address
                                    addressView.setText(formatAddress(json));

                                    // Support button
                                    LayerDrawable shape = (LayerDrawable) ((StateListDrawable) supportButton.getBackground()).getCurrent();
                                    GradientDrawable gradientDrawable = (GradientDrawable) shape.findDrawableByLayerId(R.id.layerBaseColor);

                                    if (json.has("is_user_following") && json.getBoolean("is_user_following")) {
                                        gradientDrawable.setColor(0xFF70BB4D);
                                    } else {
                                        gradientDrawable.setColor(0xFFF24C24);
                                    }
                                    int supporterCount = json.getInt("count_followers");
                                    // Singular only for exactly one supporter. Example: 0 shows "0
                                    // supporters", 1 shows "1 supporter" and 5 shows "5
                                    // supporters".
                                    String supporterText = ((supporterCount <= 1 && supporterCount != 0) ? getResources().getString(R.string.supporter) : getResources().getString(R.string.supporters));
                                    // TextView
                                    TextView supportText = (TextView) findViewById(R.id.my_view_support_text);

                                    // Share button
                                    shape = (LayerDrawable) ((StateListDrawable) shareButton.getBackground()).getCurrent();
                                    gradientDrawable = (GradientDrawable) shape.findDrawableByLayerId(R.id.layerBaseColor);
                                    gradientDrawable.setColor(0xFF43669D);

                                    supportText.setText(supporterCount + " " + supporterText);

                                    // HTML markup in the server description is removed to plain
                                    // text before it is shown or shared.
                                    String description = Html.fromHtml(json.getString("description")).toString();

                                    // When both the description and the thumbnail are empty, the
                                    // whole description section is hidden. Otherwise each part is
                                    // shown or hidden on its own, and a description of "null"
                                    // counts as empty.
                                    if (description.equals("") && json.getString("image_thumbnail").equals("")) {
                                        descriptionLabel.setVisibility(View.GONE);
                                        descriptionView.setVisibility(View.GONE);
                                        imageView.setVisibility(View.GONE);
                                    } else {
                                        if (description.equals("") || description.equals("null")) {
                                            descriptionLabel.setVisibility(View.GONE);
                                            descriptionView.setVisibility(View.GONE);
                                        } else {
                                            descriptionView.setText(description);
                                            RequestDetailsActivityV3.this.description = description;
                                        }
                                        if ("".equals(json.getString("image_thumbnail"))) {
                                            imageView.setVisibility(View.GONE);
                                        } else {
                                            imageThumbnailUrl = json.getString("image_thumbnail");
                                            Log.d(logTag, "Volley imageLoader url = " + imageThumbnailUrl);

                                            // The thumbnail URL is kept in a field so a Facebook
                                            // post can use it as its picture.
                                            imageView.setImageUrl(imageThumbnailUrl, VolleySingleton.getInstance(RequestDetailsActivityV3.this).imageLoader);
                                        }
                                    }

                                    // These two values are used by the email share.
                                    requestUrl = json.getString("request_url");
                                    urlTitle = json.getString("url_title");

                                    // With no custom_fields key the details label is hidden; with
                                    // the key present, even an empty array leaves it showing.
                                    if (json.has("custom_fields")) {
                                        displayCustomFields(json.getJSONArray("custom_fields"));
                                    } else {
                                        detailsLabel.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    Log.e(logTag, e.getMessage());
                                }

                                if (callerActivity.equals("requestconfirmation")) {
                                    Bundle extras = getIntent().getExtras();
                                    // is_foreign_id is put into the extras bundle so it is read
                                    // back with the other values just below.
                                    if (json.has("display_foreign_id") && json.getString("display_foreign_id").equals("true")) {
                                        extras.putBoolean("is_foreign_id", true);
                                    }
                                    // Each value falls back to a default when its extra is
                                    // missing: 0, an empty string or false.
                                    int requestId = extras.containsKey("request_id") ? extras.getInt("request_id") : 0;
                                    String cityName = extras.containsKey("city_name") ? extras.getString("city_name") : "";
                                    String requestTypeMessage = extras.containsKey("request_type_message") ? extras.getString("request_type_message") : "";
                                    boolean isPrivate = extras.containsKey("is_private") ? extras.getBoolean("is_private") : false;
                                    boolean isForeignID = extras.containsKey("is_foreign_id") ? extras.getBoolean("is_foreign_id") : false;

                                    getIntent().removeExtra("callerActivity");
                                    // Shows the confirmation for the request that was just
                                    // submitted, using the values carried in the launching intent.
                                    Utils.showRequestConfirmation(RequestDetailsActivityV3.this, requestId, cityName, requestTypeMessage, isPrivate, isForeignID);
                                }
                            }
                        } catch (JSONException e) {
                            // Errors from parsing the outer response are only printed; the finally
                            // block still closes the progress dialog.
                            e.printStackTrace();
                        } finally {
                            //Close the progress Dialog - no matter what
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A null or empty body gives a network error instead of an update.
                        Utils.showNetworkError(RequestDetailsActivityV3.this);
                    }
                }
            }
        });
    }

    /**
     * FORMAT ADDRESS
     *
     * @param JSONObject
     * @return String - address
     */
    private static String formatAddress(JSONObject json) {
        // Each part is skipped when it is absent or the literal "null". Example: address "12 Main
        // St", location "Springfield" and no zipcode give "12 Main St Springfield " with a
        // trailing space. A JSONException partway through returns the parts joined so far.
        String addressString = "";
        try {

            if (json.has("address") && json.getString("address") != null && !json.getString("address").contentEquals("null")) {
                addressString += json.getString("address") + " ";
            }
            if (json.has("location") && json.getString("location") != null && !json.getString("location").contentEquals("null")) {
                addressString += json.getString("location") + " ";
            }
            if (json.has("zipcode") && json.getString("zipcode") != null && !json.getString("zipcode").contentEquals("null")) {
                addressString += json.getString("zipcode");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addressString;
    }

    // JavaScript bridge for the map web view
    public class WebAppInterface {
        Context context;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context context) {
            this.context = context;
        }

        /**
         * BIG MAP
         * Opens the full-screen map at the given coordinates.
         *
         * @param Strings - latitude, longitude
         */
        @JavascriptInterface
        public void showBigMap(String latitude, String longitude) {
            // Runs when the map page calls Android.showBigMap. Such bridge calls run on a WebView
            // background thread, not the main thread. Both strings must parse as numbers, or
            // Double.parseDouble throws before the full-screen map opens.
            Intent intent = new Intent(RequestDetailsActivityV3.this, RequestDetailsLocationActivityV3.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", Double.parseDouble(latitude));
            bundle.putDouble("longitude", Double.parseDouble(longitude));
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Facebook session status callback.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        }
    }

    /**
     * Opening facebook session.
     */
    private void openFacebookSession() {
        // When no session exists, a new one is created and made active. A session is opened for
        // reading only when it is in the CREATED or CREATED_TOKEN_LOADED state; sessions in any
        // other state are left alone.
        Session session = Session.getActiveSession();

        if (session == null) {
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) || session.getState().equals(SessionState.CREATED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
            }
        } else if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) || session.getState().equals(SessionState.CREATED)) {
            session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
        }
    }

    /**
     * @category Facebook
     */
    private void requestPublishPermissions(Session session) {
        // Both publish permissions are requested together on the given session; nothing is
        // requested when the session is null.
        List<String> permissions = new ArrayList<String>();
        permissions.add("publish_actions");

        permissions.add("publish_stream");

        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, permissions);
        if (session != null) {
            session.requestNewPublishPermissions(newPermissionsRequest);
        }

    }

    /**
     * @category Facebook
     */
    static boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        // Checks only for "publish_actions" on the active session, and returns false when there is
        // no session.
        return session != null && session.getPermissions().contains("publish_actions");
    }

    /**
     * Posting status update on facebook.
     */
    private void postStatusUpdate() {
        // The progress dialog is closed in the request callback, whether the post succeeded or
        // failed.
        final CustomProgressDialog PostingDialog = new CustomProgressDialog(this, getString(R.string.posting_the_tweet));
        PostingDialog.show();

        // The status update is created with an empty message, and its parameters are filled in
        // below before it runs.
        Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), "", new Request.Callback() {
            public void onCompleted(Response response) {
                PostingDialog.dismiss();
                Session session = Session.getActiveSession();
                if (response.getError() == null) {
                    Toast.makeText(RequestDetailsActivityV3.this, getString(R.string.successfully_posted), Toast.LENGTH_SHORT).show();
                    // After a successful post, "fbcleartoken" is set only when the stored
                    // "fblogin" flag is false.
                    if (!appDataStore.getBoolean("fblogin", false)) {
                        appDataStore.putBoolean("fbcleartoken", true);
                    }
                } else {
                    try {
                        // The error text is parsed as JSON. An HttpStatus of "-1" reopens the
                        // session; error text that is not JSON only prints its exception.
                        JSONObject jobject = new JSONObject(response.getError().toString());
                        String HttpStatus = jobject.getString("HttpStatus");

                        if (HttpStatus.contentEquals("-1")) {
                            openFacebookSession();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The post links to the request by id, uses the stored description or an empty one, adds
        // the title to the name when known, and uses the thumbnail or a fixed logo as the picture.
        Bundle postParams = request.getParameters();
        postParams.putString("link", "http://www.citydesk.example/request/" + requestId);

        postParams.putString("description", description != null ? description : "");

        if (title != null) {
            postParams.putString("name", "CityDesk" + " - " + title);
        } else {
            postParams.putString("name", "CityDesk");
        }

        if (imageThumbnailUrl != null) {
            postParams.putString("picture", imageThumbnailUrl);
        } else {
            postParams.putString("picture", "http://www.citydesk.example/static/img/small_logo/app_icon.png");
        }

        request.setParameters(postParams);

        Session session = Session.getActiveSession();

        // The request runs in all three branches. When the session is open but lacks publish
        // permission, permissions are requested first and the post is sent right after.
        if (session.isOpened()) {

            if (hasPublishPermission()) {

                request.executeAsync();
            } else {
                requestPublishPermissions(session);
                request.executeAsync();
            }
        } else {
            request.executeAsync();
        }
    }

    public void followRequest(View button) {
        // Following needs an API key; without one, registration opens instead of the server call.
        if (!app.getApiKey().contentEquals("")) {
            postRequestAction("request_follow");
        } else {
            startRegistration();
        }
    }

    public void shareRequest(View button) {
        // Sharing via Facebook and email
        ArrayList<ImageDialogVO> items = new ArrayList<ImageDialogVO>();

        // Two entries, Facebook at position 0 and email at position 1, matching the switch below.
        ImageDialogVO item = new ImageDialogVO(R.drawable.ic_light_facebook, getString(R.string.socialFacebook), null, false);
        items.add(item);

        item = new ImageDialogVO(R.drawable.holo_light5_content_email, getString(R.string.socialEmail), null, false);
        items.add(item);

        final Dialog dialog = new Dialog(RequestDetailsActivityV3.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.item_list, null, false);
        dialog.setContentView(rootView);
        TextView listTitle = (TextView) dialog.findViewById(R.id.listTitle);
        listTitle.setText(getString(R.string.shareRequest));
        dialog.show();

        ImageListViewAdapter listAdapter = new ImageListViewAdapter(RequestDetailsActivityV3.this, items);
        ListView mListView = (ListView) dialog.findViewById(R.id.item_listview);
        mListView.setAdapter(listAdapter);

        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                switch (position) {
                    case 0: // Facebook
                        // The active session is captured before openFacebookSession, which may
                        // create and activate a new one. The callback compares it with the
                        // then-active session, and on a mismatch opens again and posts.
                        final Session activeSession = Session.getActiveSession();
                        openFacebookSession();
                        Request.newMeRequest(activeSession, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if (activeSession == Session.getActiveSession()) {
                                    if (user != null) {
                                        if (activeSession != null && activeSession.isOpened()) {
                                            if (hasPublishPermission()) {
                                                postStatusUpdate();
                                                dialog.dismiss();
                                            } else {
                                                requestPublishPermissions(activeSession);
                                                postStatusUpdate();
                                                dialog.dismiss();
                                            }
                                        }
                                    } else {
                                        openFacebookSession();
                                        postStatusUpdate();
                                        dialog.dismiss();
                                    }
                                } else {
                                    openFacebookSession();
                                    postStatusUpdate();
                                    dialog.dismiss();
                                }
                                response.getError();
                            }
                        }).executeAsync();
                        break;
                    case 1: // Email
                        // Plain-text send intent with urlTitle as subject and requestUrl as body.
                        // When no app can handle it, the exception is only printed and the dialog
                        // still closes.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, urlTitle);
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, requestUrl);
                        try {
                            startActivity(Intent.createChooser(emailIntent, ""));
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        dialog.dismiss();
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
    }

}
