/*
 * Handles the two buttons of the alert shown when the location lies outside the supported area.
 * Both buttons dismiss the alert first. Cancel then recenters the shared static googleMap on the
 * application's default coordinates. Confirm leaves for a store listing.
 */
package bundle.android.views.activity.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import bundle.android.views.dialogs.CustomAlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.raltanex.plainview_tx.R;

/**
 * Buttons of the outside-boundary alert. Cancel moves the camera back to the app default position.
 * Confirm opens a market listing, falling back to a web address when nothing handles the market
 * scheme.
 */
class NewRequestMapActivityV3$OutsideBoundaryAlertListener implements View.OnClickListener {
    final NewRequestMapActivityV3 activity;
    final CustomAlertDialog alertDialog;

    NewRequestMapActivityV3$OutsideBoundaryAlertListener(NewRequestMapActivityV3 activity, CustomAlertDialog alertDialog) {
        this.activity = activity;
        this.alertDialog = alertDialog;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel keeps the user in this screen but moves the map back to a supported position.
            case R.id.alertCancel:
                alertDialog.dismiss();
                // This camera move triggers onCameraChange, which reverse geocodes the default
                // position.
                NewRequestMapActivityV3.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(activity.application.getDefaultLatitude(),activity.application.getDefaultLongitude()),NewRequestMapActivityV3.googleMap.getMaxZoomLevel() - 4));
                break;
            case R.id.alertConfirm:
                // The alert is dismissed before the store intent is started.
                alertDialog.dismiss();
                try {
                    // The market scheme is tried first. If no activity handles it, startActivity
                    // throws ActivityNotFoundException and the http listing is opened instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.servicerequests")));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.servicerequests")));
                }
                break;
            // Other ids leave the alert open.
            default:
                break;
        }
    }
}
