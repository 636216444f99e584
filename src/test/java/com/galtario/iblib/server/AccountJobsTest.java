/*
 * Checks account jobs against the server from ServerJobs.server(): email login, OAuth device login
 * with token refresh, status polling and logout, each through the iblib classes the app calls.
 * Results are compared on both sides: the client's preferences and the server's envelope and
 * session list. Chains report through listeners that store their outcome in an AtomicReference,
 * which ServerJobs.await polls until it is set. A change made at the server from another device is
 * undone in a finally block.
 */
package com.galtario.iblib.server;

import static com.galtario.iblib.server.ServerJobs.ADA;
import static com.galtario.iblib.server.ServerJobs.ADA_PASSWORD;
import static com.galtario.iblib.server.ServerJobs.await;
import static com.galtario.iblib.server.ServerJobs.login;
import static com.galtario.iblib.server.ServerJobs.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.task.LogoutTask;
import com.galtario.iblib.chain.AuthChain;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.chain.StatusChain;
import com.galtario.iblib.oAuth.OAuth;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Account jobs against the stand-in server, through the iblib code the login screen and the main screen call. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** UserLoginTask → Api.login; the user and token as the client reads them; a wrong password. */
    @Test
    public void emailLoginReturnsUserAndTokenAndRefusesWrongPassword() {
        // After a refused login the stored user id must still be 0.
        SimpleResponse wrong = login(ADA, "not-the-password");
        assertFalse(wrong.isSuccess());
        assertFalse(wrong.getAuthenticated());
        assertEquals("The email address or password is incorrect.", wrong.getMessage());
        assertEquals(0L, Application.preferences().getUserId());

        SimpleResponse r = login(ADA, ADA_PASSWORD);
        assertTrue(r.isSuccess());
        assertEquals(1001L, r.getUser().getId());
        assertEquals(ADA, r.getUser().getEmail());
        // The token is checked against the server's own envelope for the account, and the session
        // against its session list.
        assertEquals(server().envelope(ADA).getAsJsonObject("user").get("token").getAsString(), r.getUser().getToken());
        assertTrue(server().sessions(ADA).contains(r.getUser().getSession().getSessionUuid()));

        // Copies the user id, token and session id from the response into preferences, where the
        // client reads them afterwards.
        Api.updateFromResponse(r);
        assertEquals(1001L, Application.preferences().getUserId());
        assertEquals(r.getUser().getToken(), Application.preferences().getUserToken());
        assertEquals(r.getUser().getSession().getSessionUuid(), Application.preferences().getDeviceSessionId());
    }

    /** AuthChain device login up to a token, then a refresh of an expired token and a refused one. */
    @Test
    public void oauthDeviceLoginAndTokenUpkeep() {
        Application.initialize();
        AtomicReference<String> code = new AtomicReference<>();
        AtomicReference<Object> result = new AtomicReference<>();
        // One listener serves all three logins. result holds a SimpleResponse, the "no status"
        // marker standing for a null response, or a ChainException, so each await stops on any
        // outcome.
        AuthChain.AuthChainListener listener = new AuthChain.AuthChainListener() {
            @Override
            public void onReceivedDeviceCode(String userCode, String uri, String uriComplete) {
                code.set(userCode);
            }

            @Override
            public void onLoggedIn(SimpleResponse response) {
                result.set(response == null ? "no status" : response);
            }

            @Override
            public void onException(ChainException exception) {
                result.set(exception);
            }
        };
        new AuthChain(listener).login();
        // The chain waits at the device code until the server approves it for the account, as a
        // user would elsewhere, and then goes on to the token.
        await("device code", () -> code.get() != null);
        assertTrue(server().approveDeviceCode(code.get(), ADA));
        await("token", () -> result.get() != null);
        SimpleResponse status = (SimpleResponse) result.get();
        assertEquals(1001L, status.getUser().getId());
        assertEquals(1001L, Application.preferences().getUserId());
        String token = Application.preferences().getOAuthToken();
        assertFalse(token.isEmpty());
        assertTrue(server().sessions(ADA).contains(Application.preferences().getDeviceSessionId()));

        // An expiry of 0 makes the token count as expired, so this login refreshes it. The
        // listener gets a null response, the token changes and the new expiry lies ahead.
        Application.preferences().setOAuthTokenExpires(0L);
        result.set(null);
        new AuthChain(listener).login();
        await("refresh", () -> result.get() != null);
        assertEquals("no status", result.get());
        assertNotEquals(token, Application.preferences().getOAuthToken());
        assertTrue(Application.preferences().getOAuthTokenExpires() > System.currentTimeMillis());

        // With a refresh token the server does not know, the refresh ends in a ChainException and
        // the stored OAuth state is cleared.
        Application.preferences().setOAuthRefreshToken("not-a-refresh-token");
        Application.preferences().setOAuthTokenExpires(0L);
        result.set(null);
        new AuthChain(listener).login();
        await("refused refresh", () -> result.get() != null);
        assertTrue(result.get() instanceof ChainException);
        assertFalse(OAuth.hasOAuth());
    }

    /** StatusChain brings a change made elsewhere into the client; an unknown token is an auth failure. */
    @Test
    public void statusPollUpdatesClientAndRefusesUnknownToken() {
        // Another of the account's devices turns radio on at the server; the finally block sets it
        // back to 0 for later tests.
        ServerJobs.loginAda();
        JsonObject other = ServerJobs.otherAdaDevice();
        other.addProperty("preference", "radio");
        other.addProperty("value", "1");
        assertTrue(ServerJobs.otherDevice("set_preference", other).get("result").getAsBoolean());
        try {
            AtomicReference<Object> result = new AtomicReference<>();
            StatusChain.StatusChainListener listener = new StatusChain.StatusChainListener() {
                @Override
                public void onReceivedStatus(SimpleResponse response) {
                    result.set(response);
                }

                @Override
                public void onException(ChainException exception) {
                    result.set(exception);
                }
            };
            // The status must carry the radio change into preferences and fill the achievements,
            // with first_play still unachieved.
            new StatusChain(listener).get(null);
            await("status", () -> result.get() != null);
            assertTrue(result.get() instanceof SimpleResponse);
            assertTrue(Application.preferences().getUseRadio());
            assertNotNull(Application.achievements().getAchievements());
            assertFalse(Application.achievements().isAchieved("first_play"));

            // An unknown token makes the same call end in a ChainException of type AUTH_FAILURE.
            Application.preferences().setUserToken("not-a-token");
            result.set(null);
            new StatusChain(listener).get(null);
            await("refused status", () -> result.get() != null);
            assertEquals(ChainException.Type.AUTH_FAILURE, ((ChainException) result.get()).getType());
        } finally {
            other.addProperty("value", "0");
            ServerJobs.otherDevice("set_preference", other);
        }
    }

    /** Logout as the login screen runs it (user id and OAuth cleared, then LogoutTask) ends the session. */
    @Test
    public void logoutEndsTheServerSession() {
        ServerJobs.loginAda();
        // The session id is read before anything is cleared, so the last check names the exact
        // session that must be gone.
        String session = Application.preferences().getDeviceSessionId();
        assertTrue(server().sessions(ADA).contains(session));

        // User id and OAuth are cleared first, in the login screen's order, and LogoutTask must
        // still end the recorded session.
        Application.preferences().setUserId(0L);
        OAuth.clearOAuth();
        AtomicReference<Boolean> success = new AtomicReference<>();
        new LogoutTask((ok, response) -> success.set(ok)).execute();
        await("logout", () -> success.get() != null);
        assertTrue(success.get());
        assertFalse(server().sessions(ADA).contains(session));
    }
}
