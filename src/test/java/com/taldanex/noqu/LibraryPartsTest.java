/*
 * Checks the small library components the app bundles, each on its own and outside any app screen.
 * Package and instant-app answers are tested against Robolectric's package manager and calling
 * uid. The sign-in account store is tested over its own named preferences file, and the analytics
 * logger over the events list of AppMeasurementSdk. The list-view wrappers are tested against a
 * laid-out ListView that has a header, and the material check box against its theme.
 * makeInstantApp is the shared step that marks a package as an instant app.
 */
package com.taldanex.noqu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Process;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.events.Subscriber;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import analytics.AnalyticsLogger;
import analytics.EventLogger;
import app.listview.AbsListViewAccessor;
import app.listview.ArrayUtils;
import app.listview.ListScrollHelper;
import app.packagemanager.InstantAppChecker;
import app.packagemanager.PackageHelper;
import app.packagemanager.PackageHelperProvider;
import app.ui.checkbox.MaterialCheckBox;
import auth.signin.SignInAccountStore;

/** The library parts the app carries: package checks, the sign-in account store, analytics, list views, the check box. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the flag on the package manager's own stored record, so later package queries see it. A
     * missing package is first installed with a minimal record, and that stored record is then
     * fetched again so the flag lands on it rather than on the local object.
     */
    private void makeInstantApp(String packageName) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(packageName);
        if (info == null) {
            info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            shadowOf(context.getPackageManager()).installPackage(info);
            info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(packageName);
        }
        // OR-ing the flag in keeps any private flags already set.
        info.applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
    }

    @Test
    public void packageHelperChecksUidsAndCallers() {
        PackageHelper helper = new PackageHelper(context);
        // The test's own uid matches only its own package name, and with that uid as caller the
        // answer is not instant.
        assertTrue(helper.isPackageOfUid(Process.myUid(), context.getPackageName()));
        assertFalse(helper.isPackageOfUid(Process.myUid(), "com.example.other"));
        assertFalse(helper.isCallerInstantApp());

        makeInstantApp("com.example.instant");
        // Uid 12345 is named as the instant package and made the Binder calling uid, so the check
        // resolves the caller from the calling uid. The finally block restores the test's own uid.
        shadowOf(context.getPackageManager()).setNameForUid(12345, "com.example.instant");
        ShadowBinder.setCallingUid(12345);
        try {
            assertTrue(helper.isCallerInstantApp());
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }

        // A wrapper around the same application context must return the very same helper instance.
        assertSame(PackageHelperProvider.getInstance(context), PackageHelperProvider.getInstance(new ContextWrapper(context)));
    }

    @Test
    public void instantAppAnswerIsCachedPerApplicationContext() {
        // This first call stores false for the application context. Marking the package instant
        // afterwards does not change the answer for a wrapper whose application context is that
        // same app.
        assertFalse(InstantAppChecker.isInstantApp(context));
        makeInstantApp(context.getPackageName());
        assertFalse(InstantAppChecker.isInstantApp(new ContextWrapper(context)));
        Context otherApplication = new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        // A context that returns itself as its application context gets a fresh check and sees the
        // flag set above.
        assertTrue(InstantAppChecker.isInstantApp(otherApplication));
    }

    @Test
    public void signInAccountIsSavedReadBackAndCleared() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
        SignInAccountStore store = SignInAccountStore.getInstance(context);
        // The default key holds the account id, and the account's JSON is stored under
        // "googleSignInAccount:" plus that id.
        prefs.edit().putString("defaultGoogleSignInAccount", "42")
                .putString("googleSignInAccount:42", "{\"id\":\"42\",\"email\":\"pat@example.com\","
                        + "\"expirationTime\":\"4102444800\",\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"p42\"}")
                .commit();
        assertNotNull(store.getDefaultAccount());
        prefs.edit().putString("googleSignInAccount:42", "{not json").commit();
        // Unparseable JSON gives null rather than an exception, and so does an emptied file.
        assertNull(store.getDefaultAccount());
        prefs.edit().clear().commit();
        assertNull(store.getDefaultAccount());
    }

    @Test
    public void analyticsPassesOnEventsFromAllowedOriginsOnly() {
        // A minimal FirebaseApp built in the test gives the logger the app and the Subscriber it
        // needs.
        FirebaseApp app = FirebaseApp.initializeApp(context,
                new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").build());
        EventLogger logger = AnalyticsLogger.getInstance(app, context, app.get(Subscriber.class));
        List<String> events = AppMeasurementSdk.getInstance(context, null, null, null, null).events();
        // The count is taken before logging, so events recorded by earlier tests are ignored.
        int before = events.size();
        logger.logEvent("fcm", "notification_open", null);
        logger.logEvent("app", "notification_open", new Bundle());
        // The "fcm" event is passed on as "fcm:notification_open", while the "app" origin is
        // dropped even though it carries a Bundle.
        assertEquals(Arrays.asList("fcm:notification_open"), events.subList(before, events.size()));
    }

    @Test
    public void listViewWrappersCountHeadersOut() {
        ListView list = new ListView(context);
        list.addHeaderView(new TextView(context));
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        // Measuring and laying out at 480x800 makes the list create its child views; without this
        // the child count would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        AbsListViewAccessor accessor = new AbsListViewAccessor(list);
        assertEquals(1, accessor.getHeaderViewCount());
        // The header counts as a child, giving 1 + 3 = 4. Through the accessor's adapter, position
        // 0 is the header, so item 2 is "b". Child 2 without headers is 2 − 1 = 1.
        assertEquals(4, accessor.getChildCount());
        assertEquals("b", accessor.getAdapter().getItem(2));
        assertEquals(1, ListScrollHelper.getItemIndexWithoutHeaders(accessor, accessor.getChildAt(2)));

        Animator first = ValueAnimator.ofInt(0, 1), second = ValueAnimator.ofInt(1, 2), last = ValueAnimator.ofInt(2, 3);
        // appendItem joins the first array, then the second, then the single last item: [first] +
        // [second] + last gives [first, second, last].
        assertArrayEquals(new Animator[] {first, second, last},
                ArrayUtils.appendItem(new Animator[] {first}, new Animator[] {second}, last));
    }

    @Test
    public void checkBoxTakesThemeColorsUnlessItHasItsOwnTint() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaterialCheckBox themed = new MaterialCheckBox(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.useMaterialThemeColors, "true").build());
        // Both boxes ask for theme colors, but this one also sets its own buttonTint.
        MaterialCheckBox own = new MaterialCheckBox(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.useMaterialThemeColors, "true").addAttribute(R.attr.buttonTint, "#ffff0000").build());
        LinearLayout content = new LinearLayout(activity);
        content.addView(themed);
        content.addView(own);
        // Both boxes are attached to the activity's content before their tints are read.
        activity.setContentView(content);

        int[] checked = {android.R.attr.state_enabled, android.R.attr.state_checked};
        TypedValue activated = new TypedValue();
        themed.getContext().getTheme().resolveAttribute(R.attr.colorControlActivated, activated, true);
        ColorStateList themeTint = CompoundButtonCompat.getButtonTintList(themed);
        // For the enabled and checked state, the themed box uses the theme's
        // colorControlActivated, while the box with its own tint keeps 0xffff0000.
        assertEquals(activated.data, themeTint.getColorForState(checked, 0));
        assertEquals(0xffff0000, CompoundButtonCompat.getButtonTintList(own).getColorForState(checked, 0));
    }
}
