package com.iab.omid.library.microsoft.attestation;

import org.json.JSONObject;

/**
 * The one shared attestation state: the latest attestation data that a script reported.
 */
public class JsAttestationState {

    private static final JsAttestationState instance = new JsAttestationState();

    private volatile JSONObject attestationData;

    public static JsAttestationState getInstance() {
        return instance;
    }

    private JsAttestationState() {
    }

    public JSONObject getAttestationData() {
        return attestationData;
    }

    public void setAttestationData(JSONObject attestationData) {
        this.attestationData = attestationData;
    }
}
