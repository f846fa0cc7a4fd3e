/*
 * Reads the signed-in account from shared preferences through one process-wide instance.
 * getDefaultAccount first reads the id of the default account, then reads the account JSON stored
 * under a key built from that id, and parses it. A missing id, a missing entry or a parse failure
 * all give null. A static lock guards creation of the instance, and a per-instance lock guards
 * preference reads.
 */
package auth.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInAccountStore {
    private static final Lock storeLock = new ReentrantLock();
    @GuardedBy("storeLock")
    private static SignInAccountStore instance;
    private final Lock prefsLock = new ReentrantLock();
    @GuardedBy("prefsLock")
    private final SharedPreferences prefs;

    private SignInAccountStore(Context context) {
        // Only the application context reaches this constructor, so the static instance keeps no
        // activity alive.
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * The lock is released on the normal path and on any throwable, which is then rethrown.
     * Concurrent first calls therefore create only one instance.
     */
    public static SignInAccountStore getInstance(Context context) {
        Preconditions.checkNotNull(context);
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

    private static String makeKey(String prefix, String id) {
        // The capacity is sized exactly for both parts plus the colon.
        // makeKey("googleSignInAccount", "abc") gives "googleSignInAccount:abc".
        StringBuilder stringBuilder = new StringBuilder((String.valueOf(prefix).length() + 1) + String.valueOf(id).length());
        stringBuilder.append(prefix);
        stringBuilder.append(":");
        stringBuilder.append(id);
        return stringBuilder.toString();
    }

    @Nullable
    private final GoogleSignInAccount readAccount(String id) {
        // A null or empty id stops the lookup before preferences are read.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String json = readString(makeKey("googleSignInAccount", id));
        if (json != null) {
            try {
                return GoogleSignInAccount.zaa(json);
            } catch (JSONException unused) {
            }
        }
        return null;
    }

    @Nullable
    private final String readString(String key) {
        this.prefsLock.lock();
        try {
            // An absent key gives null, not an exception.
            return this.prefs.getString(key, null);
        } finally {
            this.prefsLock.unlock();
        }
    }

    @Nullable
    public GoogleSignInAccount getDefaultAccount() {
        return readAccount(readString("defaultGoogleSignInAccount"));
    }
}
