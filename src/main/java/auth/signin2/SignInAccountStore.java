/*
 * Reads the signed-in account from shared preferences through one process-wide instance.
 * getDefaultAccount first reads the id of the default account, then reads the account JSON stored
 * under a key built from that id, and parses it. A missing id, a missing entry or a parse failure
 * all give null. A static lock guards creation of the instance, and a per-instance lock guards
 * preference reads.
 */
package auth.signin2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

import checks.Checks;

public class SignInAccountStore {
    private static final Lock storeLock = new ReentrantLock();
    @GuardedBy("sLk")
    private static SignInAccountStore instance;
    private final Lock prefsLock = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences prefs;

    private SignInAccountStore(Context context) {
        // Only the application context reaches this constructor, so the static instance keeps no
        // activity alive.
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * The lock is released on the normal path and on any throwable, which is then rethrown.
     * Concurrent first calls therefore create only one instance.
     */
    public static SignInAccountStore getInstance(Context context) {
        Checks.checkNotNull(context);
        Lock lock = storeLock;
        lock.lock();
        try {
            if (instance == null) {
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            SignInAccountStore signInAccountStore = instance;
            lock.unlock();
            return signInAccountStore;
        } catch (Throwable th) {
            storeLock.unlock();
            throw th;
        }
    }

    private static String makeKey(String str, String str2) {
        // The capacity is sized exactly for both parts plus the colon.
        // makeKey("googleSignInAccount", "abc") gives "googleSignInAccount:abc".
        StringBuilder stringBuilder = new StringBuilder((String.valueOf(str).length() + 1) + String.valueOf(str2).length());
        stringBuilder.append(str);
        stringBuilder.append(":");
        stringBuilder.append(str2);
        return stringBuilder.toString();
    }

    @Nullable
    private final GoogleSignInAccount readAccount(String str) {
        // A null or empty id stops the lookup before preferences are read.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String json = readString(makeKey("googleSignInAccount", str));
        if (json != null) {
            try {
                return GoogleSignInAccount.y(json);
            } catch (JSONException unused) {
            }
        }
        return null;
    }

    @Nullable
    private final String readString(String str) {
        this.prefsLock.lock();
        try {
            // An absent key gives null, not an exception.
            String string = this.prefs.getString(str, null);
            return string;
        } finally {
            this.prefsLock.unlock();
        }
    }

    @Nullable
    public GoogleSignInAccount getDefaultAccount() {
        return readAccount(readString("defaultGoogleSignInAccount"));
    }
}
