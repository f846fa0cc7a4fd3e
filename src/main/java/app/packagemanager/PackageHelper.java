/*
 * Wraps one Context's PackageManager for permission, package and label lookups, and adds two
 * caller checks. isCallerInstantApp judges the current Binder caller and reuses InstantAppChecker
 * when that caller is this process. isPackageOfUid uses AppOpsManager when
 * PlatformVersion.isAtLeastKitKat() is true and scans the uid's package list otherwise.
 */
package app.packagemanager;

import com.google.android.gms.common.util.PlatformVersion;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

public class PackageHelper {

	private final Context context;


	public PackageHelper(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Uses checkCallingOrSelfPermission, so a grant held by this process counts even outside an
	 * incoming Binder call; the result is PERMISSION_GRANTED or PERMISSION_DENIED.
	 */
	public int checkCallingOrSelfPermission(String permissionName) {
		return this.context.checkCallingOrSelfPermission(permissionName);
	}

	/**
	 * Checks whether the given permission is granted to given package name
	 * 
	 * @param permission
	 *            Permission name
	 * @param packageName
	 * @return PackageManager.PERMISSION_GRANTED or
	 *         PackageManager.PERMISSION_DENIED
	 */
	public int checkPermission(String permission, String packageName) {
		return this.context.getPackageManager().checkPermission(permission, packageName);
	}

	public ApplicationInfo getApplicationInfo(String packageName, int flag) throws NameNotFoundException {
		return this.context.getPackageManager().getApplicationInfo(packageName, flag);
	}

	public CharSequence getApplicationLabel(String packageName) throws NameNotFoundException {
		// Makes two lookups, ApplicationInfo with flags 0 and then its label, so a missing package
		// throws before any label is read.
		return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
	}

	/**
	 * Returns package info for given package name
	 * 
	 * @throws NameNotFoundException
	 */
	public PackageInfo getPackageInfo(String packageName, int flag) throws NameNotFoundException {
		return this.context.getPackageManager().getPackageInfo(packageName, flag);
	}

	/**
	 * Return package names for given uid
	 * 
	 * @param uid
	 * @return Package names owned by the uid or null if there're no packages
	 *         owned by it.
	 */
	public final String[] getPackagesForUid(int uid) {
		return this.context.getPackageManager().getPackagesForUid(uid);
	}

	/**
	 * Tells, whether the caller application is running as an Instant App.
	 */
	public boolean isCallerInstantApp() {
		// Outside an incoming Binder transaction getCallingUid returns this process's uid, so
		// local calls take this branch and get the cached per-context answer.
		if (android.os.Binder.getCallingUid() == android.os.Process.myUid()) {
			return InstantAppChecker.isInstantApp(this.context);

		}
		else {
			// For another uid, PackageManager answers only when PlatformVersion.isAtLeastO() is true; otherwise, or
			// when the uid has no name, the method returns false.
			if (PlatformVersion.isAtLeastO()) {
				String callerPackageName = this.context.getPackageManager().getNameForUid(android.os.Binder.getCallingUid());

				if (callerPackageName != null) {
					return this.context.getPackageManager().isInstantApp(callerPackageName);
				}

			}
		}

		return false;
	}

	/**
	 * Returns package info including signatures for given package name. The int
	 * arguments are not used.
	 * 
	 * @throws NameNotFoundException
	 */
	public final PackageInfo getSignedPackageInfo(String packageName, int expectedHash, int flag) throws NameNotFoundException {
		return this.context.getPackageManager().getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNATURES);
	}

	/**
	 * Checks whether the given package belongs to the given uid
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public final boolean isPackageOfUid(int uid, String packageName) {
		if (PlatformVersion.isAtLeastKitKat()) {
			AppOpsManager appOps = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);

			try {
				// checkPackage reports a mismatch by throwing SecurityException, which becomes
				// false.
				appOps.checkPackage(uid, packageName);
				return true;

			}
			catch (SecurityException se) {
				return false;
			}

		}
		else {
			String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(uid);

			// A null package name or a uid with no packages yields false; otherwise any exact,
			// case-sensitive match counts, so a uid owning {"a.b", "a.c"} with "a.c" returns true.
			if ((packageName != null) && (packagesForUid != null)) {
				for (int i = 0; i < packagesForUid.length; i++) {
					if (packageName.equals(packagesForUid[i])) {
						return true;
					}

				}

			}

			return false;
		}

	}

}
