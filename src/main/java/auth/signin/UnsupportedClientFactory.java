/*
 * Client builder that refuses to build: every call to buildClient throws NoSuchMethodError, so an
 * API using it can never produce a client.
 */
package auth.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;


final class UnsupportedClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper,
                               ClientSettings settings, Object options, ConnectionCallbacks callbacks,
                               OnConnectionFailedListener failedListener) {
        throw new NoSuchMethodError();
    }
}
