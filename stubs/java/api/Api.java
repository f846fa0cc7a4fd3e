/*
 * Stand-in for Play services' Api descriptor (com.google.android.gms.common.api.Api) of the
 * Google sign-in service, which is not rebuilt: a named API with the builder that makes its
 * client and the key the client is known by.
 */
package api;

import android.content.Context;
import android.os.Looper;

import common.ClientSettings;

public final class Api<O> {

    private final String name;
    private final ClientBuilder<?, O> clientBuilder;
    private final ClientKey<?> clientKey;

    public <C extends Client> Api(String name, ClientBuilder<C, O> clientBuilder, ClientKey<C> clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }

    /** A connection to the service. */
    public interface Client {
    }

    /** The options an API's client is built with. */
    public interface Options {
    }

    /** Identifies a kind of client. */
    public static final class ClientKey<C extends Client> {
    }

    /** Makes an API's client. */
    public abstract static class ClientBuilder<T extends Client, O> {
        public abstract T buildClient(Context context, Looper looper, ClientSettings settings, O options,
                                      ConnectionCallbacks callbacks, ConnectionFailedListener failedListener);
    }
}
