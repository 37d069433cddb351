/*
 * Robolectric tests of the confirmation step of a new request, with DeviceGeocoder installed as a
 * shadow. Each test starts a fresh stub server and reaches the confirmation screen through
 * NewRequestSteps by a path of request types. It then drives the photo choices, the summary's
 * links back to type and place, the custom field inputs and the submit. The checks cover what the
 * server stored, which screen opens next and what stays in the app's drafts. Sign-in decides the
 * submit path: signed in, the request goes out at once; otherwise an account screen comes first,
 * and its result must be fed back to the confirmation before the submit continues.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import bundle.android.AppHost;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubserver.ApiServer;
import stubserver.Entities.ServiceRequest;

import static bundle.android.views.activity.base.NewRequestSteps.dialogMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class RequestConfirmationV3Test {

    /**
     * Started before and stopped after each test; some tests also sign in or change the server's
     * state in between.
     */
    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Picks the item of the photo choices (take, gallery, remove) that the screen shows. */
    private static void choosePhotoAction(int item) {
        // Idling first lets the choice dialog appear; idling after the click runs the work it
        // posts. The latest dialog must be the photo choices.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a small picture to the file, as a camera or the gallery would; its bytes. */
    private static byte[] picture(File file) throws Exception {
        // A 40 by 30 bitmap filled with one colour is written as a PNG at quality 100; the bytes
        // are read back from disk, so comparisons use exactly what the file holds.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** Takes a photo through the FAB: the camera writes it where its output Uri is kept; its bytes. */
    private static byte[] takePhoto(RequestConfirmationV3 confirmation) throws Exception {
        // The media store and the camera feature are set up before the FAB is tapped, so choice 0
        // starts a capture intent instead of only showing the no-camera toast.
        DeviceMediaStore media = DeviceMediaStore.install();
        shadowOf(confirmation.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppHost.click(confirmation.findViewById(R.id.fabAddPhoto));
        choosePhotoAction(0);
        Intent camera = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is written to the file behind the capture's output Uri, and the result
        // carries an empty Intent, so the screen must find the photo through the Uri it kept.
        byte[] photo = picture(media.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(confirmation).receiveResult(camera, Activity.RESULT_OK, new Intent());
        return photo;
    }

    /** The input of the custom field with that id. */
    private static ViewGroup input(RequestConfirmationV3 confirmation, int field) {
        // Each custom field's row is found by the tag "custom_field_" plus its id, for example
        // "custom_field_301" for field 301, and then its input container.
        return (ViewGroup) confirmation.findViewById(R.id.customFieldsLayout).findViewWithTag("custom_field_" + field).findViewById(R.id.customFieldInput);
    }

    /** Opens the new request's details once the submit has answered. */
    private static Activity submitted(final RequestConfirmationV3 confirmation) throws Exception {
        // Waits up to 20 seconds for the confirmation to start any activity, which happens only
        // after the submit has been answered, and then follows it.
        assertTrue(AppHost.waitFor(() -> shadowOf(confirmation).peekNextStartedActivity() != null, 20000));
        return AppHost.next(confirmation);
    }

    @Test
    public void aPhotoFromTheCameraOrTheGalleryIsShownAndCanBeRemoved() throws Exception {
        RequestConfirmationV3 confirmation = NewRequestSteps.newRequest("Graffiti");
        ImageView preview = (ImageView) confirmation.findViewById(R.id.mImageViewCameraSelected);
        AppHost.click(confirmation.findViewById(R.id.mLayoutCamera));
        choosePhotoAction(0);
        // With no camera feature set, choice 0 only shows the noCamera toast and starts nothing.
        assertEquals(confirmation.getString(R.string.noCamera), ShadowToast.getTextOfLatestToast());

        byte[] photo = takePhoto(confirmation);
        assertEquals(View.VISIBLE, confirmation.findViewById(R.id.mLayoutCameraSelected).getVisibility());
        assertTrue(preview.getDrawable() != null);
        // pathToImage names the very file the camera wrote, byte for byte.
        assertArrayEquals(photo, Files.readAllBytes(new File(confirmation.pathToImage).toPath()));

        AppHost.click(confirmation.findViewById(R.id.mLayoutCameraSelected));
        // Choice 2 removes the photo: the path and the preview are cleared and the add-photo
        // layout shows again.
        choosePhotoAction(2);
        assertNull(confirmation.pathToImage);
        assertNull(preview.getDrawable());
        assertEquals(View.VISIBLE, confirmation.findViewById(R.id.mLayoutCamera).getVisibility());

        AppHost.click(confirmation.findViewById(R.id.mLayoutCamera));
        choosePhotoAction(1);
        Intent gallery = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File chosen = new File(confirmation.getFilesDir(), "park.png");
        picture(chosen);
        // The gallery hands back a media store Uri for the chosen file, and the screen resolves it
        // to that file's path.
        shadowOf(confirmation).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(DeviceMediaStore.install().addPicture(chosen)));
        assertEquals(chosen.getPath(), confirmation.pathToImage);
        assertTrue(preview.getDrawable() != null);
    }

    @Test
    public void theSummaryShowsTypeAndPlaceAndLeadsBackToThemKeepingTheDraft() throws Exception {
        RequestConfirmationV3 confirmation = NewRequestSteps.newRequest("Graffiti");
        EditText type = (EditText) confirmation.findViewById(R.id.requestTypeText);
        EditText address = (EditText) confirmation.findViewById(R.id.addressText);
        assertEquals("Graffiti", type.getText().toString());
        assertEquals("101 W 5th St, Plainview, TX 79072, USA", address.getText().toString());

        AppHost.click(address);
        // Tapping the address opens the map screen with the draft's index, 0, and its latitude, so
        // the draft can be edited in place.
        Intent map = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(NewRequestMapActivityV3.class.getName(), map.getComponent().getClassName());
        assertEquals(0, map.getIntExtra("requestDraft", -1));
        assertEquals(confirmation.requestDraft.getLatitude(), map.getDoubleExtra("latitude", 0), 0);

        AppHost.click(type);
        RequestTypeListActivityV3 types = NewRequestSteps.types(confirmation);
        NewRequestSteps.tap(types, "Streetlight Out");
        // Choosing another type goes back through the map to a new confirmation; the drafts still
        // number 1, so the draft was changed rather than a second one added.
        RequestConfirmationV3 changed = NewRequestSteps.confirm(NewRequestSteps.map(types));
        assertEquals("Streetlight Out", ((EditText) changed.findViewById(R.id.requestTypeText)).getText().toString());
        assertEquals(1, changed.app.getRequestDrafts().size());
        assertEquals("Streetlight Out", changed.app.getRequestDrafts().get(0).getRequestType().getName());
    }

    @Test
    public void eachCustomFieldHasItsInputAndARequiredOneMustBeFilled() throws Exception {
        RequestConfirmationV3 confirmation = NewRequestSteps.newRequest("Streets & Sidewalks", "Pothole");
        // Each field type has its own input: field 301 an EditText, 302 one CheckBox, 303 three
        // radio rows and 304 three CheckBoxes.
        assertTrue(input(confirmation, 301).getChildAt(0) instanceof EditText);
        assertTrue(input(confirmation, 302).getChildAt(0) instanceof CheckBox);
        assertEquals(3, input(confirmation, 303).getChildCount());
        assertTrue(input(confirmation, 303).getChildAt(0).findViewById(R.id.customFieldRadio) instanceof RadioButton);
        assertEquals(3, input(confirmation, 304).getChildCount());
        assertTrue(input(confirmation, 304).getChildAt(0) instanceof CheckBox);

        AppHost.click(confirmation.findViewById(R.id.submitButtonLinearLayout));
        // Submitting with a required field empty shows the requiredField message naming
        // "Severity"; after it is dismissed no dialog is left and no submit was recorded.
        assertEquals(String.format(confirmation.getString(R.string.requiredField), "Severity"), dialogMessage());
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.alertConfirm));
        assertNull(dialogMessage());
        assertTrue(server.calls("request_submit").isEmpty());
    }

    @Test
    public void signedInTheRequestIsSentWithItsPhotoAndFieldsAndItsDetailsOpen() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        RequestConfirmationV3 confirmation = NewRequestSteps.newRequest("Streets & Sidewalks", "Pothole");
        byte[] photo = takePhoto(confirmation);
        ((EditText) confirmation.findViewById(R.id.editSelect)).setText("Deep hole by the curb");
        ((EditText) input(confirmation, 301).getChildAt(0)).setText("2 ft");
        // The checked box of 302 is sent as "1". Radio 303 gets clicks on rows 0 and 2 and keeps
        // only the last, while both clicks on 304 stay checked and are joined with ", ".
        input(confirmation, 302).getChildAt(0).performClick();
        input(confirmation, 303).getChildAt(0).performClick();
        input(confirmation, 303).getChildAt(2).performClick();
        input(confirmation, 304).getChildAt(0).performClick();
        input(confirmation, 304).getChildAt(2).performClick();

        AppHost.click(confirmation.findViewById(R.id.submitButtonLinearLayout));
        Activity details = submitted(confirmation);
        assertEquals(RequestDetailsActivityV3.class, details.getClass());
        ServiceRequest request = server.request(details.getIntent().getIntExtra("request_id", 0));
        assertEquals(server.user("jane@example.com").id, request.userId);
        assertEquals("Deep hole by the curb", request.description);
        // The stored values follow the field ids in order, 301 to 304.
        assertEquals("[301=2 ft, 302=1, 303=High, 304=Standing water, Near a school]", request.customValues.values().toString());
        assertArrayEquals(photo, server.image(request.imageName).bytes());
        // After the details open, a message dialog with the type's own review note appears; the
        // sent request also leaves no draft behind.
        assertTrue(AppHost.waitFor(() -> dialogMessage() != null && dialogMessage().contains("Street crews review pothole reports"), 20000));
        assertTrue(confirmation.app.getRequestDrafts().isEmpty());
    }

    @Test
    public void notSignedInAnAnonymousRequestIsSentAfterSkippingTheAccount() throws Exception {
        RequestConfirmationV3 confirmation = NewRequestSteps.newRequest("Graffiti");
        AppHost.click(confirmation.findViewById(R.id.submitButtonLinearLayout));
        // Not signed in, submit opens the account screen first. Skipping finishes it, and
        // returnResult hands its result to the confirmation, which then sends the request.
        Activity account = AppHost.next(confirmation);
        AppHost.click(account.findViewById(R.id.my_view_textskip));
        AppHost.returnResult(confirmation, account);

        Activity details = submitted(confirmation);
        ServiceRequest request = server.request(details.getIntent().getIntExtra("request_id", 0));
        // An anonymous request is stored with user id 0, and its submit carries no api_key
        // parameter.
        assertEquals(0, request.userId);
        assertFalse(server.calls("request_submit").get(0).params.containsKey("api_key"));
    }

    @Test
    public void notSignedInAPrivateRequestWithoutAnAddressIsConfirmedOnTheMainScreen() throws Exception {
        Activity main = NewRequestSteps.home();
        NewRequestSteps.tapHomeRow(main, "Report an Issue");
        RequestTypeListActivityV3 types = NewRequestSteps.types(main);
        NewRequestSteps.tap(types, "General Question");
        final Activity map = AppHost.next(types);
        // On this path the map screen moves on to the confirmation by itself, so the test waits
        // for it to start that activity.
        assertTrue(AppHost.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null, 20000));
        RequestConfirmationV3 confirmation = (RequestConfirmationV3) AppHost.next(map);
        AppHost.click(confirmation.findViewById(R.id.submitButtonLinearLayout));
        Activity account = AppHost.next(confirmation);
        AppHost.click(account.findViewById(R.id.my_view_textskip));
        AppHost.returnResult(confirmation, account);

        Activity shown = submitted(confirmation);
        // For this request the main screen is shown instead of the details, without a
        // callerActivity extra.
        assertEquals(BaseFragmentActivity.class, shown.getClass());
        assertFalse(shown.getIntent().hasExtra("callerActivity"));
        ServiceRequest request = server.request(shown.getIntent().getIntExtra("request_id", 0));
        assertEquals(0, request.userId);
        // The request is stored as not visible, and the message is the submitted text for its id
        // and the city followed by the private-request note.
        assertFalse(request.visible);
        String message = dialogMessage();
        assertTrue(message, message.startsWith(shown.getString(R.string.requestSubmittedMessage, request.id, confirmation.app.getCityName())));
        assertTrue(message.endsWith(shown.getString(R.string.privateRequestNote)));
    }

    @Test
    public void whereAnonymousRequestsAreNotAllowedTheUserLogsInFirst() throws Exception {
        RequestConfirmationV3 confirmation = NewRequestSteps.newRequest("Streets & Sidewalks", "Traffic Signs & Signals", "Broken Traffic Signal");
        AppHost.click(confirmation.findViewById(R.id.submitButtonLinearLayout));
        Activity account = AppHost.next(confirmation);
        // For this type the account screen hides its skip option, so signing in is the only way
        // on.
        assertEquals(View.GONE, account.findViewById(R.id.my_view_textskip).getVisibility());
        AppHost.click(account.findViewById(R.id.my_view_textaccountexists));
        final Activity login = AppHost.next(account);
        ((EditText) login.findViewById(R.id.my_view_editemailaddress)).setText("jane@example.com");
        ((EditText) login.findViewById(R.id.my_view_editpassword)).setText("password123");
        AppHost.click(login.findViewById(R.id.my_view_linearlogin));
        // Results travel back down the chain in order: the finished login to the account screen,
        // then the account screen to the confirmation.
        assertTrue(AppHost.waitFor(login::isFinishing, 20000));
        AppHost.returnResult(account, login);
        AppHost.returnResult(confirmation, account);

        Activity details = submitted(confirmation);
        assertEquals(server.user("jane@example.com").id, server.request(details.getIntent().getIntExtra("request_id", 0)).userId);
    }

    @Test
    public void aFailedSubmitKeepsTheRequestInTheDrafts() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        final RequestConfirmationV3 confirmation = NewRequestSteps.newRequest("Graffiti");
        ((EditText) confirmation.findViewById(R.id.editSelect)).setText("Tags on the underpass");
        // With the key revoked the server refuses the submit, and that refusal is the failure
        // under test.
        server.revokeApiKey(confirmation.app.getApiKey());

        AppHost.click(confirmation.findViewById(R.id.submitButtonLinearLayout));
        // On failure the draft is kept with its description, the savedToDrafts toast shows, the
        // loading dialog is closed and no next screen starts.
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast(confirmation.getString(R.string.savedToDrafts)), 20000));
        assertEquals(1, confirmation.app.getRequestDrafts().size());
        assertEquals("Tags on the underpass", confirmation.app.getRequestDrafts().get(0).getDescription());
        assertFalse(confirmation.mLoadingDialog.isShowing());
        assertNull(shadowOf(confirmation).peekNextStartedActivity());
    }

    @Test
    public void aSubmitThatCannotReachTheServerKeepsTheRequestInTheDrafts() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        final RequestConfirmationV3 confirmation = NewRequestSteps.newRequest("Graffiti");
        // the city's server stops answering while the app still points at it
        server.stop();
        // Here the submit gets no answer at all, unlike the refusal above, yet the draft is kept
        // and the loading dialog closes just the same.
        server.install();

        AppHost.click(confirmation.findViewById(R.id.submitButtonLinearLayout));
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast(confirmation.getString(R.string.savedToDrafts)), 20000));
        assertEquals(1, confirmation.app.getRequestDrafts().size());
        assertFalse(confirmation.mLoadingDialog.isShowing());
    }
}
