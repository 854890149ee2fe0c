package com.jalvivio.client.android.api;

/**
 * Makes the JalvivioAPI that talks to the merchant's REST server.
 */
public class JalvivioAPIFactory {
    /**
     * @param mid          merchant id
     * @param server       base URL of the merchant's server, ending in "/"
     * @param restVersion  the API path under it, such as "rest"
     * @param clientId     OAuth client id of the app
     * @param clientSecret OAuth client secret of the app
     * @param scope        the scope the app asks its tokens for
     */
    public static JalvivioAPI getInstance(String mid, String server, String restVersion,
            String clientId, String clientSecret, String scope) {
        return new JalvivioAPIImpl(mid, server, restVersion, clientId, clientSecret, scope);
    }
}
