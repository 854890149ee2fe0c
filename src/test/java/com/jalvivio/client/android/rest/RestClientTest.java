/*
 * Checks under Robolectric how RestClient reports the server's error answers. An unknown access
 * token must raise PxInvalidTokenException. A token without the needed scope must raise
 * PxInsufficientTokenScopeException, which carries the raw response body. A rejected client secret
 * on the token request must come back as the parsed error body instead of an exception. Every call
 * takes its base URL, API version, merchant id and client credentials from the app's string
 * resources.
 */
package com.jalvivio.client.android.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.AppHost;
import com.jalvivio.client.android.app.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How RestClient maps the server's 401 answers. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
    @Rule
    public final ExternalResource server = AppHost.server();

    /**
     * Resolved for each test instance, so the fields below read the Robolectric application's
     * resources; they must stay after ctx because they use it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final String url = ctx.getString(R.string.rest_url);
    private final String api = ctx.getString(R.string.rest_version);
    private final String mid = ctx.getString(R.string.mid);
    private final String clientId = ctx.getString(R.string.client_id);

    /**
     * Asks for a guest token for the card and registration code used throughout these tests, with
     * the caller's secret and scope. It returns whatever JSON RestClient hands back, which may be
     * an error body rather than a token.
     */
    private JSONObject token(String secret, String scope) throws Exception {
        JSONObject body = new JSONObject().put("merchantId", mid).put("client_id", clientId)
                .put("client_secret", secret).put("scope", scope).put("cardTemplateCode", "10")
                .put("guest", new JSONObject().put("printedCardNumber", "7001100000123457").put("registrationCode", "4821"));
        return RestClient.requestGuestToken(ctx, url, api, body.toString());
    }

    @Test
    public void unknownTokenIsAnInvalidTokenException() throws Exception {
        try {
            // The access token is a literal that no request here obtained, so the server cannot
            // match it to this card.
            RestClient.getAccountInformation(ctx, url, api, mid, "7001100000123457", "0badc0de", clientId,
                    ctx.getString(R.string.client_secret));
            // Reached only if no exception was thrown; an exception of another type propagates and
            // also fails the test.
            fail();
        } catch (PxInvalidTokenException e) {
            assertNotNull(e.getMessage());
        }
    }

    @Test
    public void tokenWithoutTheScopeIsAnInsufficientScopeException() throws Exception {
        // Uses the correct secret but only the guest scope, so the check-in below fails on scope
        // rather than on the token itself.
        String accessToken = token(ctx.getString(R.string.client_secret), "guest").getString("access_token");
        JSONObject checkin = new JSONObject().put("merchantId", mid).put("access_token", accessToken)
                .put("printedCardNumber", "7001100000123457").put("locationCode", "101");
        try {
            RestClient.postCheckin(ctx, url, api, checkin.toString());
            fail();
        } catch (PxInsufficientTokenScopeException e) {
            // The exception keeps the server's body, whose error field must name the missing
            // scope.
            assertEquals("insufficient_scope", new JSONObject(e.getResponseBody()).getString("error"));
        }
    }

    @Test
    public void otherUnauthorizedAnswersComeBackAsTheirBody() throws Exception {
        // A wrong secret gives a 401 that RestClient returns as its JSON body without throwing, so
        // the error code can be read directly.
        assertEquals("invalid_client", token("wrong", "guest").getString("error"));
    }
}
