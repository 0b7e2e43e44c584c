/*
 * Posts JSON requests to one server URL through a Volley queue and passes the parsed reply to a
 * callback. getInstance returns the shared client, and init must run before any request, because
 * it creates the queue and reads the URL. Each request overload wraps its callback in a Reply that
 * parses the body as an array or as an object. send adds the code and mac from AppPreferences,
 * posts the JSON, and routes a parse failure to the same onError that network errors reach. Volley
 * delivers both outcomes on the main thread.
 */
package com.britetro.cobratv.network;

import android.content.Context;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.britetro.cobratv.R;
import com.britetro.cobratv.utils.AppPreferences;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs request objects to the IPTV server, with the activation code and mac added, and calls
 * back on the main thread.
 */
public class ApiClient {
    /**
     * Created lazily by getInstance; its queue and URL stay null until init is called.
     */
    private static ApiClient instance;
    private RequestQueue requestQueue;
    private String serverUrl;

    public interface ArrayCallback {
        void onSuccess(JSONArray jsonArray);
        void onError(VolleyError error);
    }

    public interface ActivationCallback {
        void onSuccess(JSONObject jsonObject);
        void onError(VolleyError error);
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Uses the application context so the queue does not hold an activity. Calling it again
     * replaces the queue.
     */
    public void init(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        serverUrl = context.getString(R.string.server_url);
    }

    /** One reply handler for both callback kinds: onReply parses the body for its callback. */
    private interface Reply {
        void onReply(String body) throws JSONException;

        void onError(VolleyError error);
    }

    /**
     * Expects the reply body to be a JSON array.
     */
    public void request(JSONObject params, final ArrayCallback callback) {
        send(params, new Reply() {
            @Override
            public void onReply(String body) throws JSONException {
                callback.onSuccess(new JSONArray(body));
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Expects the reply body to be a JSON object.
     */
    public void request(JSONObject params, final ActivationCallback callback) {
        send(params, new Reply() {
            @Override
            public void onReply(String body) throws JSONException {
                callback.onSuccess(new JSONObject(body));
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    private void send(JSONObject params, final Reply reply) {
        try {
            // Adds to the caller's params object, so a reused object keeps these keys. The values
            // are read at send time, so they must be set before the first request.
            params.put("code", AppPreferences.activeCode);
            params.put("mac", AppPreferences.macAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Encoded once here, so getBody returns the same bytes every time Volley asks, including
        // on retries.
        final byte[] body = params.toString().getBytes(StandardCharsets.UTF_8);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    reply.onReply(response);
                } catch (JSONException e) {
                    // A body that does not parse as the expected array or object reaches onError
                    // as a ParseError instead of onSuccess.
                    reply.onError(new ParseError(e));
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                reply.onError(error);
            }
        };
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body;
            }
        };
        // Turns off Volley's response cache so every POST goes to the server.
        request.setShouldCache(false);
        requestQueue.add(request);
    }
}
