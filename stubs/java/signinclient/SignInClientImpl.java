/*
 * Stand-in for Play services' SignInClientImpl (com.google.android.gms.signin.internal), the
 * client of the Google sign-in service. The service is not rebuilt: the client is made with the
 * arguments its builder passes and connects to nothing.
 */
package signinclient;

import android.content.Context;
import android.os.Looper;

import api.Api;
import api.ConnectionCallbacks;
import api.ConnectionFailedListener;
import common.ClientSettings;

public class SignInClientImpl implements Api.Client {

    public SignInClientImpl(Context context, Looper looper, boolean requiresSignIn, ClientSettings settings,
                            Api.Options options, ConnectionCallbacks callbacks,
                            ConnectionFailedListener failedListener) {
    }
}
