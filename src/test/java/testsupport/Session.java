package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.taldanex.noqu.R;
import com.taldanex.noqu.activity.LoadingActivity;
import com.taldanex.noqu.activity.LoginActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signs in through the app's own screens: the launcher LoginActivity as Android starts it, the e-mail and
 * password typed and Sign in tapped, then the LoadingActivity it starts, until the account is loaded.
 */
public final class Session {

    private Session() {
    }

    /** Signs in with a customer of stubs/backend/data.json; returns once LoadingActivity has stored the account,
     * with no started activity left to read. */
    public static void signIn(String email, String password) {
        BackendStub.ensureRunning();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((TextView) login.findViewById(R.id.emailaddress)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        waitUntil(() -> noErrorDialog() && shadowOf(login).peekNextStartedActivity() != null);
        Robolectric.buildActivity(LoadingActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        waitUntil(() -> noErrorDialog() && PreferenceManager.getDefaultSharedPreferences(login).getBoolean("LOADED", false));
        shadowOf(login).clearNextStartedActivities();
    }

    private static boolean noErrorDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
            throw new AssertionError("sign-in failed: " + shadowOf(dialog).getMessage());
        }
        return true;
    }

    /** Runs the main looper's due tasks until the condition holds (the app's OkHttp calls answer on other threads). */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 60 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
