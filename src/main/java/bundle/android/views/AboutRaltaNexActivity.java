/*
 * Sets up the about screen's action bar with an up arrow, then fills in the app label and version
 * name from the package manager.
 */
package bundle.android.views;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import bundle.android.views.activity.base.AbstractMainActivity;

import com.raltanex.plainview_tx.R;

/**
 * Shows the app's name and version, both read from the package manager.
 */
public class AboutRaltaNexActivity extends AbstractMainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // The activity's theme must provide an action bar, as getSupportActionBar is used without
        // a null check.
        getSupportActionBar().setTitle(getString(R.string.action_about));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PackageManager packageManager = getPackageManager();
        ((TextView) findViewById(R.id.my_view_textappname)).setText(packageManager.getApplicationLabel(getApplicationInfo()));

        // An unknown package cannot happen for the app itself; the version line then stays empty.
        try {
            // Flag 0 asks for the basic package info only, which already holds versionName.
            String versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.my_view_textversion)).setText(getString(R.string.versionLabel, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
