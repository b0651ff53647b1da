package com.heyzap.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Extension of {@link ResponseCallback} that parses responses as JSON.
 *
 * Not all responses to this handler will be objects; JSON arrays are accepted but not passed on.
 * In case of failure, the error is reported only if there is no response String or it is not valid JSON.
 */
public class JsonResponseHandler extends ResponseCallback {

    /**
     * Called when the response parses to a JSON object
     *
     * @param response parsed response
     */
    public void onJsonObject(JSONObject response) {

    }

    @Override
    protected void onResponse(String responseBody) {
        super.onResponse(responseBody);
        try {
            Object jsonResponse = parseJson(responseBody);
            if (jsonResponse instanceof JSONObject) {
                onJsonObject((JSONObject) jsonResponse);
            } else if (!(jsonResponse instanceof JSONArray)) {
                throw new JSONException("Unexpected type " + jsonResponse.getClass().getName());
            }
        } catch (JSONException ex) {
            onError(ex);
        }
    }

    /**
     * Returns Object of type {@link JSONTokener#nextValue()}, override to provide custom response parsing
     *
     * @param responseBody response String to be parsed to JSON
     * @return Object parsedResponse
     * @throws org.json.JSONException if any JSON exception occures
     */
    protected Object parseJson(String responseBody) throws JSONException {
        return new JSONTokener(responseBody).nextValue();
    }

    /**
     * Called when request fails
     *
     * @param throwable the underlying cause of the failure
     * @param responseBody response String if any
     */
    @Override
    protected final void onFailure(Throwable throwable, String responseBody) {
        super.onFailure(throwable, responseBody);
        if (responseBody != null) {
            try {
                parseJson(responseBody);
            } catch (JSONException ex) {
                onError(throwable);
            }
        } else {
            this.onError(throwable);
        }
    }
}
