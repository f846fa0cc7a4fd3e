/*
 * Stand-in for Play services' GoogleSignInAccount (Google sign-in service, not rebuilt) with the
 * one member its caller uses: y(String) makes an account from its stored JSON form.
 */
package com.google.android.gms.auth.api.signin;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {

    private final JSONObject stored;

    private GoogleSignInAccount(JSONObject stored) {
        this.stored = stored;
    }

    /** The account stored as this JSON text; null for no text; JSONException when it is no JSON object. */
    public static GoogleSignInAccount y(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return new GoogleSignInAccount(new JSONObject(json));
    }
}
