package com.iab.omid.library.microsoft.attestation;

import org.json.JSONObject;

/**
 * Handles the "attest" messages that scripts post to omidJsAttestationListener.
 */
public final class AttestationMessageHandler {

    private AttestationMessageHandler() {
    }

    public static void handle(JSONObject data) {
        JsAttestationState.getInstance().setAttestationData(data);
    }
}
