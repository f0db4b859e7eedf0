/*
 * Builds one User-Agent header from the app's label, its installed version name and the Android
 * release, and sets it on the request. The version part stays empty when the package info or its
 * version name is missing.
 */
package se.norrotec.restful;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Sets the User-Agent header of outgoing requests to "<app label>/<versionName> (Android <release>)".
 */
public final class UserAgent {

	private UserAgent() {
	}

	public static void set(final Context context, final HttpRequestBase request) {
		final PackageManager packageManager = context.getPackageManager();
		// The empty default keeps the header in the form "label/ (Android release)" when no
		// version is found.
		String version = "";
		try {
			final String versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
			if (versionName != null) {
				version = versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always installed; the version is left empty.
		}
		final CharSequence label = context.getApplicationInfo().loadLabel(packageManager);
		request.setHeader("User-Agent", label + "/" + version + " (Android " + Build.VERSION.RELEASE + ")");
	}
}
