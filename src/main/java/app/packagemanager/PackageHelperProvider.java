/*
 * Hands out one process-wide PackageHelper built from the first caller's context, preferring its
 * application context. Later callers get that same helper whatever context they pass, and the
 * synchronized factory prevents two threads from creating two helpers.
 */
package app.packagemanager;

import android.content.Context;

public class PackageHelperProvider {

	private static PackageHelperProvider INSTANCE = new PackageHelperProvider();
	private PackageHelper helper                  = null;


	public static PackageHelper getInstance(Context context) {
		return INSTANCE.getOrCreateHelper(context);
	}

	private synchronized PackageHelper getOrCreateHelper(Context context) {
		if (this.helper == null) {
			if (context.getApplicationContext() != null) {
				context = context.getApplicationContext();

			}

			this.helper = new PackageHelper(context);

		}

		return this.helper;
	}

}
