/*
 * Client builder that refuses to build: every call to buildClient throws NoSuchMethodError, so an
 * API using it can never produce a client.
 */
package auth.signin;

import android.content.Context;
import android.os.Looper;

import api.Api;
import api.ConnectionCallbacks;
import api.ConnectionFailedListener;
import common.ClientSettings;

final class UnsupportedClientFactory extends Api.ClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper,
                               ClientSettings settings, Object options, ConnectionCallbacks callbacks,
                               ConnectionFailedListener failedListener) {
        throw new NoSuchMethodError();
    }
}
