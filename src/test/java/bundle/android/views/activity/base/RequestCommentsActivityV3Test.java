/*
 * Robolectric tests of a request's comments screen, run against a fresh stub API server with one
 * user signed in. Each test opens request 1002 from the app's start through openFromNearby, taps
 * its comment box and waits for the list to load. It then reads the rendered title and rows, or
 * posts a comment and checks what the server stored and which "comment_submit" call it recorded.
 * The photo tests hand back a real resource image, through the gallery result or the camera's
 * output file, before posting, and compare the uploaded bytes with the file.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.AppHost;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.ApiServer;
import stubserver.Entities.ApiCall;
import stubserver.Entities.Comment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static bundle.android.views.activity.base.RequestDetailsActivityV3Test.openFromNearby;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestCommentsActivityV3Test {

    /** A real image file of the app's own resources, for the camera and the gallery to hand back. */
    private static final String PHOTO = "src/main/res/drawable/ic_map_pin_orange.png";

    /**
     * Set before every test and stopped after it, so recorded calls and posted comments never
     * carry from one test into the next.
     */
    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
        // Every test here runs as this user, which is why the first seeded row's author is this
        // user's username.
        AppHost.signedIn(server, "jane@example.com");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the comment box of the request's details (reached from the app's start) and waits for the comments. */
    private static RequestCommentsActivityV3 openComments(RequestDetailsActivityV3 details) throws Exception {
        View box = details.findViewById(R.id.my_view_editcomment);
        long now = SystemClock.uptimeMillis();
        // A raw down/up touch pair at (5, 5) with one timestamp is dispatched to the box, so it
        // gets the events a finger tap would give and not only a click.
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        RequestCommentsActivityV3 comments = (RequestCommentsActivityV3) AppHost.next(details);
        // Waits up to 20 seconds for commentsAdapter to be set, so title and row read the loaded
        // list and not an empty one; a timeout fails the assertion here.
        assertTrue(AppHost.waitFor(() -> comments.commentsAdapter != null, 20000));
        return comments;
    }

    private static String title(Activity comments) {
        return ((TextView) comments.findViewById(R.id.my_view_textcomments)).getText().toString();
    }

    private static List<String> row(RequestCommentsActivityV3 comments, int position) {
        ListView list = (ListView) comments.findViewById(R.id.comment_listview);
        // The row is built straight from the adapter with no recycled view, so any position can be
        // read whether or not it is on screen; a position past the count throws.
        View row = list.getAdapter().getView(position, null, list);
        return Arrays.asList(((TextView) row.findViewById(R.id.commentUsername)).getText().toString(),
                ((TextView) row.findViewById(R.id.commentDate)).getText().toString(),
                ((TextView) row.findViewById(R.id.commentText)).getText().toString());
    }

    /** Types the comment and taps the post button. */
    private static void post(RequestCommentsActivityV3 comments, String text) {
        comments.commentInput.setText(text);
        // The post button is taken as the third child (index 2) of the input's parent, so this
        // depends on the order of that layout's children.
        AppHost.click(((ViewGroup) comments.commentInput.getParent()).getChildAt(2));
    }

    private Comment lastComment() {
        List<Comment> all = server.comments(1002);
        // The server keeps comments in stored order, so the last is the newest; this throws if
        // request 1002 has no comments.
        return all.get(all.size() - 1);
    }

    private ApiCall lastSubmit() {
        List<ApiCall> calls = server.calls("comment_submit");
        // Throws when no submit was recorded, so it is only called after a post has been awaited.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void commentsShowAuthorTimeAndText() throws Exception {
        RequestCommentsActivityV3 comments = openComments(openFromNearby(1002));

        // The title counts the comments: the two seeded ones give "Comments (2)", and the rows
        // follow oldest first with relative dates.
        assertEquals("Comments (2)", title(comments));
        assertEquals(Arrays.asList(server.user("jane@example.com").username, "5 days ago", "Still out as of last night."),
                row(comments, 0));
        assertEquals(Arrays.asList(server.user("staff@city.example").username, "4 days ago", "The part is on order."),
                row(comments, 1));
    }

    @Test
    public void postedCommentShowsInTheReloadedList() throws Exception {
        RequestCommentsActivityV3 comments = openComments(openFromNearby(1002));

        post(comments, "Fixed as of this evening, thanks!");

        // A count of 3 shows that the post was stored and the list was fetched again; the new
        // comment is the last row, at position 2.
        assertTrue(AppHost.waitFor(() -> title(comments).equals("Comments (3)"), 20000));
        assertEquals("Fixed as of this evening, thanks!", row(comments, 2).get(2));
        assertEquals("Fixed as of this evening, thanks!", lastComment().text);
        // A text-only post sends no file parts, and the input is emptied once it succeeds.
        assertEquals(Collections.emptyList(), lastSubmit().files);
        assertEquals("", comments.commentInput.getText().toString());
    }

    @Test
    public void commentWithAGalleryPhotoUploadsTheImage() throws Exception {
        RequestCommentsActivityV3 comments = openComments(openFromNearby(1002));
        File picked = new File(comments.getCacheDir(), "picked.png");
        // The picked file is placed in the app's own cache directory, so the file Uri handed back
        // points at something the app can read.
        Files.copy(Paths.get(PHOTO), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);

        AppHost.click(comments.findViewById(R.id.commentImage));
        // Option 1 of the photo choices starts a pick from the external images store, as the next
        // two assertions check.
        RequestDetailsActivityV3Test.pickOption(1);
        Intent pick = shadowOf(comments).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(comments).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        post(comments, "Photo of the pole");

        assertTrue(AppHost.waitFor(() -> title(comments).equals("Comments (3)"), 20000));
        // An image post sends exactly one file part, "image", together with has_image=1, and the
        // server keeps the same bytes as the picked file.
        assertEquals(Arrays.asList("image"), lastSubmit().files);
        assertEquals("1", lastSubmit().params.get("has_image"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), server.image(lastComment().imageName).bytes());
    }

    @Test
    public void photoTakenOnTheDetailsGoesWithTheComment() throws Exception {
        // The camera choice depends on the package manager reporting a camera, and
        // DeviceMediaStore must be installed before the details open so the output Uri can be
        // mapped to a file.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        DeviceMediaStore media = DeviceMediaStore.install();
        RequestDetailsActivityV3 details = openFromNearby(1002);

        AppHost.click(details.findViewById(R.id.commentImage));
        RequestDetailsActivityV3Test.pickOption(0);
        Intent camera = shadowOf(details).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture result carries no data, so the app has to read the photo from the output Uri
        // it chose; the test writes the image there first.
        File shot = media.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.copy(Paths.get(PHOTO), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(details).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo is taken on the details screen and the comments screen is opened only
        // afterwards, yet the post still uploads it.
        RequestCommentsActivityV3 comments = openComments(details);
        post(comments, "Here is how it looks at night");

        assertTrue(AppHost.waitFor(() -> title(comments).equals("Comments (3)"), 20000));
        assertEquals(Arrays.asList("image"), lastSubmit().files);
        assertArrayEquals(Files.readAllBytes(Paths.get(PHOTO)), server.image(lastComment().imageName).bytes());
    }

    @Test
    public void emptyCommentIsRefusedWithAnAlert() throws Exception {
        RequestCommentsActivityV3 comments = openComments(openFromNearby(1002));

        post(comments, "");

        // An empty text is refused before any request is made: an alert shows, no submit call is
        // recorded and the count stays at 2.
        assertEquals("Please enter a comment.", RequestDetailsActivityV3Test.alert());
        assertTrue(server.calls("comment_submit").isEmpty());
        assertEquals(2, server.comments(1002).size());
    }
}
