// Stand-in for Google Play services, which is not available here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

	/** SUCCESS when the package "com.google.android.gms" is installed, else SERVICE_MISSING. */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/** A plain dialog saying Play services are missing; the caller shows it. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Google Play services");
		builder.setMessage("Google Play services are missing.");
		builder.setPositiveButton("OK", null);
		return builder.create();
	}
}
