/*
 * Static helpers used across the app's screens: a Gson setup that reads loosely typed boolean
 * flags, network checks that run a task or show a retry dialog, CustomAlertDialog message boxes,
 * and small text, view and image helpers. The network helpers call each other in a loop.
 * runOnNetworkCheck runs the task when connected and otherwise calls showNoConnectionDialog, whose
 * Retry goes back through runOnNetworkCheck. The class holds no state besides the shared
 * booleanAdapter, which carries none either, so any method can be called from any screen in any
 * order.
 */
package bundle.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bundle.android.PublicStuffApplication;
import bundle.android.views.dialogs.CustomAlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.raltanex.plainview_tx.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helpers shared by the screens and services.
 */
public class Utils {

    /**
     * Reads a boolean given as true/false, 1/0 or "1"/"0" (the API sends flags as numbers).
     */
    public static final TypeAdapter<Boolean> booleanAdapter = new TypeAdapter<Boolean>() {
        // Writing does not mirror reading: a flag read from 1 is written back as true.
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            out.value(value);
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            // Peeks first so the token is not consumed before its kind is known; each branch then
            // consumes exactly one value.
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                // A JSON null becomes false, so Boolean fields never end up null through this
                // adapter.
                return false;
            } else if (token == JsonToken.BOOLEAN) {
                return in.nextBoolean();
            } else if (token == JsonToken.NUMBER) {
                // Any non-zero number counts as true, e.g. 2 or -1; nextInt throws on a number
                // that is not a whole int, such as 1.5.
                return in.nextInt() != 0;
            }
            // For a string token the text decides; an object or array here makes nextString throw.
            String text = in.nextString();
            // Only "1" and "true" in any letter case give true; "0", "false" and any other text
            // give false.
            return text.equals("1") || text.equalsIgnoreCase("true");
        }
    };

    /**
     * Parses UTF-8 JSON with the flags read by booleanAdapter.
     */
    public static <T> T fromStream(InputStream stream, Class<T> type) throws IOException {
        // A new Gson is built on each call; registering for both Boolean and boolean makes the
        // lenient reading apply to wrapper and primitive fields alike.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Boolean.class, booleanAdapter)
                .registerTypeAdapter(boolean.class, booleanAdapter)
                .create();
        // Decoding is fixed to UTF-8 whatever the platform's default charset is.
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        try {
            return gson.fromJson(reader, type);
        } finally {
            // Closing the reader also closes the caller's stream, so the stream cannot be reused
            // after this call, whether parsing succeeded or threw.
            reader.close();
        }
    }

    //region NETWORK
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo gives null when no network is active, which the next line treats as
        // offline; a network that exists but is still connecting also counts as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Runs the task now when there is a network; else offers to retry it, and with
     * finishOnCancel, cancelling closes the activity.
     */
    public static void runOnNetworkCheck(Activity activity, Runnable task, boolean finishOnCancel) {
        // When connected, the task runs synchronously on the calling thread.
        if (isNetworkAvailable(activity)) {
            task.run();
        } else {
            showNoConnectionDialog(activity, task, finishOnCancel);
        }
    }

    /**
     * Tells that there is no connection; Retry runs the task once the network is back (else asks
     * again), Cancel closes the dialog, and with finishOnCancel the activity too.
     */
    public static void showNoConnectionDialog(final Activity activity, final Runnable retry, final boolean finishOnCancel) {
        final CustomAlertDialog dialog = new CustomAlertDialog(activity, activity.getString(R.string.dialogNoConnection),
                activity.getString(R.string.dialogRetry), activity.getString(R.string.cancel));
        dialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so a retry that fails again replaces this dialog with a new one
                // rather than showing on top of it.
                dialog.dismiss();
                // Any click not on alertConfirm counts as Cancel. Retry goes through
                // runOnNetworkCheck again, so it repeats until the network returns or the user
                // cancels.
                if (v.getId() == R.id.alertConfirm) {
                    runOnNetworkCheck(activity, retry, finishOnCancel);
                } else if (finishOnCancel) {
                    activity.finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * Tells that the server gave no answer.
     */
    public static void showNetworkError(Context context) {
        showMessage(context, context.getString(R.string.an_error_occured));
    }
    //endregion

    //region DIALOGS
    public static void showEnterAddressDialog(Activity activity) {
        showMessage(activity, activity.getString(R.string.enterAddress));
    }

    /**
     * Confirms a submitted request: its number, the city, the type's own message, and whether it
     * was sent privately. A request without an address names the app's city.
     */
    public static void showRequestConfirmation(Activity activity, int requestId, String cityName, String requestTypeMessage,
                                               boolean isPrivate, boolean isForeignId) {
        // isEmpty also treats a whitespace-only name as missing, so "  " is replaced by the
        // application's city name too.
        if (isEmpty(cityName)) {
            cityName = ((PublicStuffApplication) activity.getApplication()).getCityName();
        }
        // Example: a request with a type message that was sent privately shows the submitted line,
        // a blank line, the type message, a blank line, then the private note.
        StringBuilder message = new StringBuilder(activity.getString(R.string.requestSubmittedMessage, requestId, cityName));
        if (!isEmpty(requestTypeMessage)) {
            message.append("\n\n").append(requestTypeMessage);
        }
        if (isPrivate) {
            message.append("\n\n").append(activity.getString(R.string.privateRequestNote));
        }
        final CustomAlertDialog dialog = new CustomAlertDialog(activity, activity.getString(R.string.thankyou),
                message.toString(), activity.getString(R.string.OkButton), null);
        // The listener only closes the dialog; nothing else follows the confirmation.
        dialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Untitled, and OK only closes the dialog.
     */
    private static void showMessage(Context context, String message) {
        showMessage(context, null, message, false);
    }

    /**
     * Shows one message with an OK button; with finishOnConfirm, OK also closes the activity that
     * shows it.
     */
    public static void showMessage(final Context context, String title, String message, final boolean finishOnConfirm) {
        final CustomAlertDialog dialog = new CustomAlertDialog(context, title, message, context.getString(R.string.OkButton), null);
        dialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With finishOnConfirm the context must be an Activity; the cast throws
                // ClassCastException otherwise.
                if (finishOnConfirm) {
                    ((Activity) context).finish();
                }
            }
        });
        dialog.show();
    }
    //endregion

    //region TEXT
    public static boolean isEmpty(String text) {
        // trim() drops leading and trailing whitespace, so "  " counts as empty while " a " does
        // not.
        return text == null || text.trim().isEmpty();
    }

    /**
     * Whether the address text needs no look-up before it is used: an optional address left
     * blank (a required one is refused before this is asked). Any other text must be found by the
     * device's geocoder.
     */
    public static boolean isKnownAddress(String address) {
        // Same test as isEmpty: null, empty and whitespace-only text all count as known.
        return isEmpty(address);
    }

    /**
     * The time as "5 minutes ago", "2 days ago" and the like; the time is in milliseconds.
     */
    public static String formatTimestamp(long time, Context context) {
        // The finest unit is a minute, so a time only seconds away is still given in minutes; a
        // time after now is phrased as the future, e.g. "in 2 hours".
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
    //endregion

    //region VIEWS
    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: at a density of 1.5, 16 dp gives 24 px and 15 dp gives
        // 22.5, rounded to 23.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** Gives the view the city's colour as its background. */
    public static void applyPrimaryColor(PublicStuffApplication app, View view) {
        // Color.parseColor throws IllegalArgumentException when the stored colour is not a
        // recognised form such as "#RRGGBB", so the colour must be set and valid before this is
        // called.
        view.setBackgroundColor(Color.parseColor(app.getPrimaryColor()));
    }

    /** Colours the drawable (a null one is left alone); mutated first so no other user changes. */
    public static void tintDrawable(Drawable drawable, String color) {
        if (drawable != null) {
            // SRC_ATOP paints the colour only over the drawable's visible pixels, keeping its
            // shape and transparency.
            drawable.mutate().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /** Sets the app's typeface on every text in the view. */
    public static void applyFont(PublicStuffApplication app, View view) {
        // Buttons and EditTexts are TextViews too, so they are covered; other leaf views are left
        // as they are.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(Typeface.SANS_SERIF);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The recursion visits every descendant depth first, so nested layouts get the
                // typeface at any depth.
                applyFont(app, group.getChildAt(i));
            }
        }
    }
    //endregion

    //region IMAGES
    /** The file the camera writes a new photo to. */
    public static File getCameraImageFile(Context context) {
        // getExternalFilesDir gives null when shared storage is not available; the app's internal
        // files directory is used then.
        File dir = context.getExternalFilesDir(null);
        // The name is fixed, so each new photo overwrites the previous one in the same directory.
        return new File(dir != null ? dir : context.getFilesDir(), "camera.jpg");
    }

    /** The file path behind a picked image's Uri, or null when it has none. */
    public static String getRealPathFromUri(Uri uri, ContentResolver resolver) {
        if (uri == null) {
            return null;
        }
        // A file Uri already holds the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Other Uris are looked up through the resolver, asking only for the media DATA column.
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null; closing in finally frees the cursor on every path,
            // including a thrown exception.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Decodes an image file scaled down by powers of two to at most 1024 pixels a side; null when
     * the file is not an image.
     */
    public static Bitmap decodeBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles until the longer side divided by the sample size is at most 1024. For 3000x2000
        // the quotients are 3000, 1500, 750, so sampleSize is 4 and the result is 750x500; 2048
        // stops at 2. For a file that is not an image, outWidth and outHeight are -1 and
        // sampleSize stays 1.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > 1024) {
            sampleSize *= 2;
        }
        // Fresh options, so inJustDecodeBounds is off and the second pass decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
    //endregion
}
