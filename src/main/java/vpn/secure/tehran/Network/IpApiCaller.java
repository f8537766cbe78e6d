package vpn.secure.tehran.Network;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Helper.Validator;
import vpn.secure.tehran.Model.NetworkDetails;

/**
 * Asks the saved ip-api style URLs one after another until one answers with usable network
 * details. Volley delivers its callbacks on the main thread.
 */
public class IpApiCaller {

    public interface OnJobResultListener {
        void onJobDone(NetworkDetails networkDetails);

        void onJobFailed();
    }

    private static final String KEY_URLS = "networkDetailsUrls";

    private final Context context;
    private final int timeoutMs;
    private final OnJobResultListener listener;
    private ArrayList<String> urls;
    private RequestQueue requestQueue;

    public IpApiCaller(Context context, int timeoutMs, OnJobResultListener listener) {
        this.context = context;
        this.timeoutMs = timeoutMs;
        this.listener = listener;
    }

    public void start() {
        urls = getNetworkDetailsUrls(context);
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
                NetworkDetails networkDetails = parse(response);
                if (networkDetails != null) {
                    listener.onJobDone(networkDetails);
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

    /**
     * The answer is read only when it is a JSON object with a non-blank ip ("query") and country;
     * NetworkDetails itself would quietly fill missing keys with "unknown".
     */
    private static NetworkDetails parse(String response) {
        try {
            JsonObject json = new Gson().fromJson(response, JsonObject.class);
            if (json != null && isValid(json.get("query")) && isValid(json.get("country"))) {
                return new Gson().fromJson(json, NetworkDetails.class);
            }
        } catch (JsonParseException e) {
            // not a JSON object: the next URL is asked
        }
        return null;
    }

    private static boolean isValid(JsonElement element) {
        return element != null && element.isJsonPrimitive() && Validator.isValid(element.getAsString());
    }

    public static void setNetworkDetailsUrls(Context context, ArrayList<String> urls) {
        getPreferences(context).edit().putString(KEY_URLS, new Gson().toJson(urls)).apply();
    }

    private static ArrayList<String> getNetworkDetailsUrls(Context context) {
        ArrayList<String> urls = new Gson().fromJson(getPreferences(context).getString(KEY_URLS, null),
                new TypeToken<ArrayList<String>>() {
                }.getType());
        return urls == null ? new ArrayList<String>() : urls;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("IpApiCaller", Context.MODE_PRIVATE);
    }
}
