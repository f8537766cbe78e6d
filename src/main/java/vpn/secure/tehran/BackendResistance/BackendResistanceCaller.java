package vpn.secure.tehran.BackendResistance;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Helper.Validator;
import vpn.secure.tehran.Model.BackendResistance;

/**
 * Asks the given URLs one after another for fresh BackendResistance JSON until one answers with a
 * valid backend address. Volley delivers its callbacks on the main thread.
 */
public class BackendResistanceCaller {

    private final Context context;
    private final ArrayList<String> urls;
    private final int timeoutMs;
    private final OnBackendResistanceCallerResultListener listener;
    private RequestQueue requestQueue;

    public BackendResistanceCaller(Context context, ArrayList<String> urls, int timeoutMs, OnBackendResistanceCallerResultListener listener) {
        this.context = context;
        this.urls = urls;
        this.timeoutMs = timeoutMs;
        this.listener = listener;
    }

    public void start() {
        requestQueue = MainApplication.getRequestQueue();
        callUrl(0);
    }

    /**
     * A failed request or an unusable answer moves on to the next URL; after the last one the job
     * fails.
     */
    private void callUrl(final int index) {
        if (index >= urls.size()) {
            listener.onJobFailed();
            return;
        }
        StringRequest request = new StringRequest(Request.Method.GET, urls.get(index), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                BackendResistance backendResistance = parse(response);
                if (backendResistance != null && Validator.isValid(backendResistance.getBaseUrl())) {
                    listener.onJobDone(backendResistance);
                } else {
                    callUrl(index + 1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callUrl(index + 1);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1.0f));
        requestQueue.add(request);
    }

    private static BackendResistance parse(String response) {
        try {
            return new Gson().fromJson(response, BackendResistance.class);
        } catch (JsonParseException e) {
            // not a JSON object: the next URL is asked
            return null;
        }
    }
}
