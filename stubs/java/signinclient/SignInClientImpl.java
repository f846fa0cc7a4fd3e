/*
 * Stand-in for Play services' SignInClientImpl (com.google.android.gms.signin.internal), the
 * client of the Google sign-in service. The served class takes Play services' own sign-in options,
 * not the auth.signin options that the app's builder passes, so this one stands in for it. The
 * service is not rebuilt: the client is a plain GmsClient whose service nothing provides.
 */
package signinclient;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public class SignInClientImpl extends GmsClient<IInterface> {

    /** The id this client gives Play services for the service it asks for. */
    private static final int SIGN_IN_SERVICE_ID = 44;

    public SignInClientImpl(Context context, Looper looper, boolean requiresSignIn, ClientSettings settings,
                            Api.ApiOptions options, ConnectionCallbacks callbacks,
                            OnConnectionFailedListener failedListener) {
        super(context, looper, SIGN_IN_SERVICE_ID, settings, callbacks, failedListener);
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.signin.service.START";
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.signin.internal.ISignInService";
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return null;
    }
}
