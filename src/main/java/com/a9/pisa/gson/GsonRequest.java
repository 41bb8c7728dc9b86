/*
 * Turns an HTTP answer into a typed object. Volley calls parseNetworkResponse on a worker thread,
 * which decodes the body with the shared Gson instance. The result then goes to deliverResponse,
 * which hands it to the listener. Parse failures become ParseError results, which Volley routes to
 * the error listener instead. The Gson instance is static, so its adapter and exclusion strategy
 * apply to every response class.
 */
package com.a9.pisa.gson;

import android.graphics.Bitmap;

import com.a9.pisa.details.PISAProductDetailsResponse;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

/**
 * A Volley request whose JSON answer is parsed by Gson into an object of the given class.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * Bitmap fields (thumbnails) are filled by the image loader, never by the server, and Gson
     * cannot reflect into Bitmap, so they are skipped. Product details need their own adapter.
     */
    private static final Gson s_gson = new GsonBuilder()
            .registerTypeAdapter(PISAProductDetailsResponse.class, new PISAProductDetailsResponse.ProductLookupResponseAdapter())
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // No field is skipped by name; only whole classes are excluded, in
                    // shouldSkipClass.
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return clazz == Bitmap.class;
                }
            })
            .create();

    private final Class<T> m_clazz;
    private final Map<String, String> m_headers;
    private final Response.Listener<T> m_listener;

    /**
     * @param a_headers extra HTTP headers, or null for none
     */
    public GsonRequest(int a_method, String a_url, Class<T> a_clazz, Map<String, String> a_headers,
                       Response.Listener<T> a_listener, Response.ErrorListener a_errorListener) {
        super(a_method, a_url, a_errorListener);
        m_clazz = a_clazz;
        // Null is replaced by an empty map, so getHeaders never returns null to Volley.
        m_headers = a_headers != null ? a_headers : Collections.<String, String>emptyMap();
        m_listener = a_listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return m_headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse a_response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when none is named.
            String json = new String(a_response.data, HttpHeaderParser.parseCharset(a_response.headers, "UTF-8"));
            // The response's cache headers decide how long Volley may reuse this parsed result.
            return Response.success(s_gson.fromJson(json, m_clazz), HttpHeaderParser.parseCacheHeaders(a_response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // Malformed JSON also becomes a ParseError. Other runtime exceptions from Gson or the
            // type adapter are not caught here.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T a_response) {
        // Runs only for successful parses. m_listener is not null-checked, so a listener must be
        // supplied.
        m_listener.onResponse(a_response);
    }
}
