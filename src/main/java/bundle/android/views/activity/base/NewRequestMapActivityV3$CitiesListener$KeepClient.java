/*
 * Dialog button handler reached through a CitiesListener: it clears the chosen client by setting
 * the activity's localClientId to -1 and moves the shared static map to the application's default
 * coordinates.
 */
package bundle.android.views.activity.base;

import android.content.DialogInterface;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

class NewRequestMapActivityV3$CitiesListener$KeepClient implements DialogInterface.OnClickListener {
    final NewRequestMapActivityV3$CitiesListener parentListener;

    NewRequestMapActivityV3$CitiesListener$KeepClient(NewRequestMapActivityV3$CitiesListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        parentListener.activity.localClientId = -1;
        LatLng latLng = new LatLng(parentListener.activity.application.getDefaultLatitude(),parentListener.activity.application.getDefaultLongitude());
        // Zoom is four levels below the map maximum, as in initMap; a maximum of 21 gives 17.
        NewRequestMapActivityV3.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, NewRequestMapActivityV3.googleMap.getMaxZoomLevel() - 4));
    }
}
