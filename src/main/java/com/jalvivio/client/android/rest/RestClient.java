package com.jalvivio.client.android.rest;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST (JSON) Interface to the server.
 * This concrete class uses the HttpClient library to send an HTTP request
 * and return the JSON response.
 *
 * Private class.  Not for public consumption.
 */
public class RestClient {
    private static final String TAG_GET = "get";
    private static final String TAG_POST = "post";
    private static final String TAG_HEADER = "Header";

    // more Android v-specific pandering
    static {
        // Build.VERSION.SDK is a string, so it is parsed here. This runs once when the class loads
        // and turns off HTTP keep-alive for the whole process on API level 7 and below.
        if (Integer.parseInt(Build.VERSION.SDK) <= 7) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * GET basic account information for a printed card.
     * Returns null if no printed card number is given.
     *
     * @param mContext application context
     * @param server Base URL of the merchant server
     * @param api String describing the API desired, i.e. "rest", "soap", etc.
     * @param mid Merchant ID
     * @param printedCardNumber Printed card number, i.e. number on the front of the card
     * @param accessToken OAuth access token
     * @param clientId OAuth client ID
     * @param clientSecret OAuth client secret; if null the client ID is sent as a query parameter
     * @return JSONObject that describes the result
     * @throws IOException, PxException
     */
    public static JSONObject getAccountInformation(Context mContext, String server, String api, String mid, String printedCardNumber, String accessToken, String clientId, String clientSecret)
            throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        StringBuffer url = new StringBuffer(server)
                .append(api)
                .append("/guest/accountInformation.json")
                .append("?authentication=oauth");
        // Stays null, and no request is made, when printedCardNumber is null.
        JSONObject result = null;
        Map<String,String> hdr = null;
        if (printedCardNumber != null) {
            // Values are appended to the query as given, with no URL encoding, so they must
            // already be valid in a query string.
            url.append("&merchantId=").append(mid);
            url.append("&printedCardNumber=").append(printedCardNumber);
            url.append("&access_token=").append(accessToken);
            hdr = new HashMap<String, String>();
            // With no secret, the client ID travels in the query. Otherwise the ID and secret are
            // joined with a colon and sent as HTTP Basic credentials, e.g. "abc" and "xyz" give
            // "abc:xyz" before Base64.
            if (clientSecret ==  null) {
                url.append("&client_id=").append(clientId);
            }
            else {
                String creds = clientId + ":" + clientSecret;
                hdr.put("Authorization", "Basic " + new String(Base64.encode(creds.getBytes("UTF-8")), "UTF-8"));
            }
            result = get(mContext, url.toString(), hdr);
        }
        return result;
    }

    /**
     * GET nearby locations for a merchant.
     * Returns JSON version of the result.
     *
     * @param mContext application context
     * @param server Base URL of the merchant server
     * @param api String describing the API desired, i.e. "rest", "soap", etc.
     * @param mid Merchant ID
     * @param latitude Search-from latitude
     * @param longitude Search-from longitude
     * @param maxDistance Max distance from (lat,lng) pair; defaults to 10
     * @param limit Max number of locations; defaults to 100
     * @return JSONObject that describes the locations
     * @throws IOException, PxException
     */
    public static JSONObject getNearbyLocations(Context mContext, String server, String api, String mid, double latitude, double longitude, Double maxDistance, Integer limit)
            throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        StringBuffer url = new StringBuffer(server)
                .append(api)
                .append("/store/nearbyLocations.json")
                .append("?merchantId=").append(mid)
                .append("&authentication=anonymous")
                .append("&latitude=").append(latitude)
                .append("&longitude=").append(longitude)
                .append("&maxDistance=");
        // Doubles are appended with Double.toString, so 42.36 gives "42.36", but a value below
        // 0.001 such as 0.0001 gives "1.0E-4".
        if (maxDistance != null)
            url.append(maxDistance);
        else
            url.append("10");
        url.append("&maxLocations=");
        if (limit != null)
            url.append(limit);
        else
            url.append("100");
        // This endpoint uses anonymous authentication, so no headers are sent.
        return get(mContext, url.toString(), null);
    }

    /**
     * Base GET implementation.
     */
    private static JSONObject get(Context mContext, String server, Map<String,String> headers)
            throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        // log without the query string, which may carry an access token
        int query = server.indexOf('?');
        Log.d(TAG_GET, query < 0 ? server : server.substring(0, query));
        HttpGet http = new HttpGet(server);
        if (headers != null) {
            for (Map.Entry<String,String> e : headers.entrySet()) {
                http.setHeader(e.getKey(), e.getValue());
            }
        }
        return execute(mContext, http);
    }

    /**
     * POST request guest token case.
     * Returns JSON version of the result.
     *
     * @param mContext application context
     * @param server Base URL of the merchant server
     * @param api String describing the API desired, i.e. "rest", "soap", etc.
     * @param body POST body text
     * @return JSONObject that describes the result
     * @throws IOException, PxException
     */
    public static JSONObject requestGuestToken(Context mContext, String server, String api, String body)
            throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        StringBuffer url = new StringBuffer(server)
                .append(api)
                .append("/oauth/requestGuestToken.json");
        return post(mContext, url.toString(), body);
    }

    /**
     * POST create and register case.
     * Returns JSON version of the result.
     *
     * @param mContext application context
     * @param server Base URL of the merchant server
     * @param api String describing the API desired, i.e. "rest", "soap", etc.
     * @param body POST body text
     * @return JSONObject that describes the result
     * @throws IOException, PxException
     */
    public static JSONObject postCreateAndRegister(Context mContext, String server, String api, String body)
            throws IOException, PxException {
        StringBuffer url = new StringBuffer(server)
                .append(api)
                .append("/enrollment/createAndRegister.json");
        // Token failures are folded into a plain PxException that keeps the message but not the
        // response body. Callers of this method therefore see only PxException or IOException.
        try {
            return post(mContext, url.toString(), body);
        } catch (PxInvalidTokenException e) {
            throw new PxException(e.getMessage(), null);
        } catch (PxInsufficientTokenScopeException e) {
            throw new PxException(e.getMessage(), null);
        }
    }

    /**
     * POST register case.
     * Returns JSON version of the result.
     *
     * @param mContext application context
     * @param server Base URL of the merchant server
     * @param api String describing the API desired, i.e. "rest", "soap", etc.
     * @param body POST body text
     * @return JSONObject that describes the result
     * @throws IOException, PxException
     */
    public static JSONObject postRegister(Context mContext, String server, String api, String body)
            throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        StringBuffer url = new StringBuffer(server)
                .append(api)
                .append("/enrollment/register.json");
        return post(mContext, url.toString(), body);
    }

    /**
     * POST check in case.
     * Returns JSON version of the result.
     *
     * @param mContext application context
     * @param server Base URL of the merchant server
     * @param api String describing the API desired, i.e. "rest", "soap", etc.
     * @param body POST body text
     * @return JSONObject that describes the result
     * @throws IOException, PxException
     */
    public static JSONObject postCheckin(Context mContext, String server, String api, String body)
            throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        StringBuffer url = new StringBuffer(server)
                .append(api)
                .append("/checkin/checkinAccount.json");
        return post(mContext, url.toString(), body);
    }

    /**
     * POST edit external accounts from an existing account.
     * Returns the updated guest info
     *
     * @param mContext application context.
     * @param server Base URL of the merchant server
     * @param api String describing the API desired, i.e. "rest", "soap", etc.
     * @param body POST body text
     * @return JSONObject that describes the result
     * @throws IOException, PxException
     */
    public static JSONObject postEditExternalAccounts(Context mContext, String server, String api, String body) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        StringBuffer url = new StringBuffer(server)
                .append(api)
                .append("/enrollment/editExternalAccounts.json");
        return post(mContext, url.toString(), body);
    }

    /**
     * Base POST implementation.
     */
    private static JSONObject post(Context mContext, String server, String body)
            throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        // The whole URL is logged; the POST URLs built in this class carry no query string.
        Log.d(TAG_POST, server);
        HttpPost http = new HttpPost(server);
        try {
            // The body is sent as UTF-8 text.
            http.setEntity(new StringEntity(body, "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            throw new PxException(uee.getMessage(), null);
        }
        return execute(mContext, http);
    }

    /**
     * Base HTTP call implementation.
     */
    private static JSONObject execute(Context mContext, HttpUriRequest method)
            throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        JSONObject jsonObj = null;
        // A new client is made per call, so no connections or cookies are shared between requests.
        HttpClient client = new DefaultHttpClient();
        String resp = null;
        try {
            HttpResponse response = client.execute(method);
            dumpResponse(response);
            int rc = response.getStatusLine().getStatusCode();
            // Error bodies are read directly because BasicResponseHandler throws on any status of
            // 300 or above. That would lose the body the server sends with the error.
            if (rc >= 400) {
                // generally expect the body to be in text.
                // fall back to basic response handler if empty
                resp = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (resp == null || resp.length() == 0) {
                    // Only reached with an empty error body. The handler then throws
                    // HttpResponseException, a ClientProtocolException, which becomes a
                    // PxException carrying the status reason.
                    resp = new BasicResponseHandler().handleResponse(response);
                }
                // check for OAuth related errors
                if (rc == 401) {
                    Map<String,String> hdrMap =
                            parseHeader(response.getFirstHeader("WWW-Authenticate"));
                    // Header elements split on commas, so the scheme and the first parameter form
                    // one name. For example, Bearer realm="Jalvivio REST", error="invalid_token"
                    // yields the keys "Bearer realm" and "error", with the quotes removed.
                    if ("Jalvivio REST".equals(hdrMap.get("Bearer realm"))) {
                        String err = hdrMap.get("error");
                        String desc = hdrMap.get("error_description");
                        if ("invalid_token".equals(err)) {
                            throw new PxInvalidTokenException(desc);
                        } else if ("insufficient_scope".equals(err)) {
                            throw new PxInsufficientTokenScopeException(desc, resp);
                        }
                    }
                }
            } else {
                // Any 3xx that reaches here throws inside the handler and ends up as a
                // PxException.
                resp = new BasicResponseHandler().handleResponse(response);
            }
        } catch (ClientProtocolException cpe) {
            throw new PxException(cpe.getMessage(), null);
        }
        // A success with an empty body is reported as an error, not as an empty result.
        if (resp == null || resp.length() == 0) {
            throw new PxException("No response", null);
        }
        try {
            // The body must be a JSON object. An array or non-JSON text becomes a PxException that
            // carries the raw body.
            jsonObj = new JSONObject(resp);
        } catch (JSONException jex) {
            throw new PxException(jex.getMessage(), resp);
        }

        return jsonObj;
    }

    /**
     * Logs the status and every header at debug level. It does not touch the entity, so the body
     * can still be read afterwards.
     */
    private static void dumpResponse(HttpResponse response) throws IOException {
        int rc = response.getStatusLine().getStatusCode();
        Log.d("responseCode", String.valueOf(rc));
        StringBuilder sb;
        for (Header h : response.getAllHeaders()) {
            sb = new StringBuilder(String.valueOf(h.getName()))
                    .append(" = ")
                    .append(h.getValue());
            Log.d(TAG_HEADER, sb.toString());
        }
    }

    /**
     * Parse the given header text into a name-value store.
     */
    private static Map<String,String> parseHeader(Header header) {
        // Never returns null; a missing header gives an empty map, so callers can call get without
        // checking.
        Map<String,String> hdrMap = new HashMap<String,String>();
        if (header != null) {
            if (header.getElements() != null) {
                for (HeaderElement hel : header.getElements()) {
                    // If a name repeats, the last value wins.
                    hdrMap.put(hel.getName(), hel.getValue());
                }
            }
        }
        return hdrMap;
    }
}
