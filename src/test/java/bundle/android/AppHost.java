/*
 * Stands in for the device and the system while the app runs inside Robolectric. startServer or
 * startServerWithout first wipes process-wide state and installs a replacement server. signedIn
 * may then store a session, and launch resolves and sets up the launcher activity. next,
 * returnResult and click move between screens, and waitFor drains the main looper and the queued
 * service starts until a condition holds. The state these methods read and reset is the static
 * Model fields, the VolleySingleton instance and Robolectric's recorded intents.
 */
package bundle.android;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import bundle.android.model.vo.Model;
import bundle.android.model.vo.UserNotificationsVO;
import bundle.android.model.vo.UserVO;
import bundle.android.utils.volley.VolleySingleton;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests and the start example: starts the replacement server and
 * points the app at it, builds the manifest's launcher activity, runs the services the app starts
 * (Robolectric only records them), and turns the main looper while the app's network replies
 * arrive.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Starts a fresh replacement server and points the app's settings at it. Each test is a new run
     * of the app, so what a new process would not hold is dropped first: the shared request queue
     * (whose threads may still wait on an earlier test's server) and the app's static lists.
     */
    public static ApiServer startServer() {
        newProcess();
        return ApiServer.start().install();
    }

    /**
     * Reaches the singleton's private fields by reflection. The old queue is stopped before the
     * instance is dropped, so its threads take no more work. A missing or renamed field becomes an
     * IllegalStateException and fails the test at setup.
     */
    private static void newProcess() {
        try {
            Field instance = VolleySingleton.class.getDeclaredField("instance");
            instance.setAccessible(true);
            VolleySingleton volley = (VolleySingleton) instance.get(null);
            if (volley != null) {
                Field queue = VolleySingleton.class.getDeclaredField("requestQueue");
                queue.setAccessible(true);
                ((RequestQueue) queue.get(volley)).stop();
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Static lists and flags outlive a test within one JVM. Each is therefore set back to what
        // a fresh start holds: empty lists, false flags, new empty value objects and null maps.
        Model.userRequestsList.clear();
        Model.followedRequestsList.clear();
        Model.commentedRequestsList.clear();
        Model.requestsList.clear();
        Model.notificationsArrayList.clear();
        Model.locationDetermined = false;
        Model.gotNotification = false;
        Model.gotProfile = false;
        Model.userInfo = new UserVO();
        Model.userEmailSettings = new UserNotificationsVO();
        Model.userPushSettings = new UserNotificationsVO();
        Model.relationMap = null;
        Model.localRelationMap = null;
    }

    /**
     * Keeps the session of a user who logged in during an earlier run, as the app stores it: call
     * before launch().
     */
    public static void signedIn(ApiServer server, String email) {
        ((PublicStuffApplication) RuntimeEnvironment.getApplication()).setApiKey(server.issueApiKey(email));
    }

    /** Taps the view as a person would: more than a second after the previous tap (the app ignores quicker ones). */
    public static void click(View view) {
        // Moving the fake clock forward 1.1 seconds puts every tap past the one-second guard, even
        // two taps in a row. Any work that falls due on the main looper in that time also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
    }

    /** Builds, creates, starts and resumes the activity that the manifest names as the launcher. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // The first launcher match is taken; if there is none, the call throws
        // IndexOutOfBoundsException. setup then runs create, start, postCreate, resume and
        // visible.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, main).setup();
    }

    /**
     * Opens the activity that the given one started last, as the system would (knowing its caller when it
     * was started for a result); null when it started none.
     */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // The for-result record is read without being removed, before getNextStartedActivity takes
        // the plain intent off the queue.
        ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent);
        // Reference equality ties the for-result record to this exact intent. If the latest
        // for-result start used another intent, the new activity gets no calling activity, as
        // after a plain startActivity.
        if (forResult != null && forResult.intent == intent) {
            shadowOf(started.get()).setCallingActivity(from.getComponentName());
        }
        return started.setup().get();
    }

    /** Hands the result that the started activity finished with to the activity that started it for a result. */
    public static void returnResult(Activity from, Activity started) {
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Runs each service the app has started, as the system would, until none is left. */
    public static void runStartedServices() {
        Intent intent;
        // A service may start more services while it runs, so the loop continues until the
        // recorded queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    private static void runService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Service service = controller.get();
            // An IntentService's work method is called directly on the test thread, so it finishes
            // before this returns; the service is then destroyed. Other services only get
            // onStartCommand, with no flags and start id 1, and they stay created.
            if (service instanceof IntentService) {
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
                controller.destroy();
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run " + intent, e);
        }
    }

    /**
     * Turns the main looper and runs started services until the condition holds; false when it
     * still does not hold after the timeout.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Uses wall-clock time, because network replies arrive on real threads and not through the
        // looper's fake clock. A 20000 ms timeout allows at most about a thousand rounds with the
        // 20 ms pause.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The looper is drained both before and after services run. A delivered reply can
            // start a service, and a service can post work back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline is checked only after the condition, so a reply that lands during the
            // last pause still counts.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Starts a fresh replacement server whose seed has the named lists (e.g. "requests") emptied, and points the app at it. */
    public static ApiServer startServerWithout(String... seedLists) throws java.io.IOException {
        newProcess();
        return ApiServer.startWithSeed(seedWithout(seedLists)).install();
    }

    /** The replacement server's seed with the named lists emptied. */
    public static String seedWithout(String... seedLists) throws java.io.IOException {
        // Reads the seed file the server normally loads, as UTF-8 JSON, and requires its top level
        // to be an object.
        com.google.gson.JsonObject seed = com.google.gson.JsonParser.parseString(new String(
                java.nio.file.Files.readAllBytes(ApiServer.locateSeed()), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        for (String name : seedLists) {
            // add replaces a member of the same name, so seedWithout("requests") turns "requests":
            // [...] into "requests": []. A name that is not in the seed is added as an empty list.
            seed.add(name, new com.google.gson.JsonArray());
        }
        return seed.toString();
    }
}
