/*
 * Registers the device for GCM push: after checking device and manifest support, it either starts
 * a new registration or, if an id is already stored, copies it onto the application object.
 */
package com.raltanex.plainview_tx;

import android.content.Context;
import android.util.Log;

import bundle.android.PublicStuffApplication;

import com.google.android.gcm.GCMRegistrar;

public class GCMCalls {
	
	public static void registerDevice(Context context) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);

		final String regId = GCMRegistrar.getRegistrationId(context);
		Log.d("GCM RegistrationId: ", regId);

		// An empty id means no registration yet; the new id arrives later through
		// GCMIntentService.onRegistered. The cast in the else branch requires the passed context
		// to be the application object.
		if (regId.equals("")) {
			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		} else {
			((PublicStuffApplication)context).setRegistrationId(regId);
			Log.v("Log Report: ", "Already registered");
		}
	}
}
