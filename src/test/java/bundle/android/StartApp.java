/*
 * Launches the app against the replacement server and waits for the home list to fill. It then
 * renders the whole window to a PNG and prints every visible text, and it stops the server even
 * when a step throws.
 */
package bundle.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raltanex.plainview_tx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.ApiServer;

/**
 * The start example (README: mvn -B test -Dtest=StartApp): starts the replacement server, builds
 * the manifest's launcher activity, plays the host until the city's widgets are shown, saves a
 * screenshot as target/main-screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = AppHost.startServer();
        try {
            final Activity main = AppHost.launch().get();
            // The list must have more than one row. A timeout is only reported, so the screenshot
            // is still taken of whatever did arrive.
            if (!AppHost.waitFor(() -> ((ListView) main.findViewById(R.id.widgetsListView)).getAdapter().getCount() > 1, 20000)) {
                System.out.println("The city's widgets did not arrive.");
            }

            View screen = main.getWindow().getDecorView();
            // Measures and lays out the decor view at its current size so that its children have
            // bounds before drawing. Native graphics mode makes the draw produce real pixels.
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, screen.getWidth(), screen.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and opening the file fails if target
            // does not exist there.
            try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("Main screen (screenshot: target/main-screen.png):");
            printTexts(screen);
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first and skips hidden or gone subtrees. Any TextView with text is
     * printed, including buttons and edit fields; an empty TextView prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
