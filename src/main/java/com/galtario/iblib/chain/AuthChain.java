/*
 * Runs OAuth login, token refresh and token revocation off the main thread, and reports each
 * outcome to an AuthChainListener on the main thread. login picks one path from the stored token:
 * with none it starts the device-code flow, an expired token is refreshed, and a valid one reports
 * login at once. The device-code flow has three steps: fetch the device code and show it to the
 * user, request the token, then fetch account status through a StatusChain. Errors from any step
 * go to handleThrowable, except a 400 invalid_grant from the token step, which restarts the
 * device-code flow.
 */
package com.galtario.iblib.chain;

import android.os.Handler;
import android.os.Looper;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.oAuth.response.OAuthGetDeviceCodeResponse;
import com.galtario.iblib.oAuth.response.OAuthGetTokenResponse;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public class AuthChain extends Chain {
    public static final String TAG = "AuthChain";

    public AuthChain(AuthChainListener listener) {
        super(listener);
    }

    /**
     * The empty-token test comes first, so expiry, an epoch millisecond time, is checked only when
     * a token exists. onLoggedIn gets null on the valid-token path because no status is fetched
     * here.
     */
    public void login() {
        Application.log().addGeneral(TAG, "Login started", DebugLogLevel.INFO);

        if (Application.preferences().getOAuthToken().isEmpty()) {
            Application.log().addGeneral(TAG, "No auth token - starting OAuth", DebugLogLevel.INFO);

            executeDeviceCode();
        } else if (Application.preferences().getOAuthTokenExpires() < System.currentTimeMillis()) {
            Application.log().addGeneral(TAG, "Current auth token is expired - refreshing", DebugLogLevel.INFO);

            executeTokenRefresh();
        } else {
            Application.log().addGeneral(TAG, "Current auth token is valid - login complete", DebugLogLevel.INFO);

            post(() -> ((AuthChainListener) listener).onLoggedIn(null));
        }
    }

    public void revoke() {
        Application.log().addGeneral(TAG, "Auth revoke started", DebugLogLevel.INFO);

        executeRevokeToken();
    }

    private void executeDeviceCode() {
        CompletableFuture<OAuthGetDeviceCodeResponse> device = CompletableFuture.supplyAsync(() -> {
            try {
                return OAuth.getDeviceCode();
            } catch (ChainException e) {
                // ChainException extends Throwable, so it is wrapped to leave the supplier;
                // getChainException later finds it again by walking the cause chain.
                throw new RuntimeException(e);
            }
        }, executor);

        device.thenCompose((response) -> {
            // The codes reach the listener before the token request starts, so the user can act on
            // them while the next stage runs.
            post(() -> ((AuthChainListener) listener).onReceivedDeviceCode(response.getUserCode(), response.getVerificationUri(), response.getVerificationUriComplete()));

            return executeAuthToken(response);
        }).exceptionally((e) -> {
            handleThrowable(e);
            return null;
        });
    }

    private CompletableFuture<Void> executeAuthToken(OAuthGetDeviceCodeResponse response) {
        CompletableFuture<OAuthGetTokenResponse> token = CompletableFuture.supplyAsync(() -> {
            try {
                return OAuth.getAuthToken(response);
            } catch (ChainException e) {
                throw new RuntimeException(e);
            }
        }, executor);

        return token.thenCompose(response1 -> {
            // Once the token arrives, account status is fetched, and its response is what
            // onLoggedIn receives.
            return new StatusChain(new StatusChain.StatusChainListener() {
                @Override
                public void onReceivedStatus(SimpleResponse response) {
                    post(() -> ((AuthChainListener) listener).onLoggedIn(response));
                }

                @Override
                public void onException(ChainException exception) {
                    throw new RuntimeException(exception);
                }
            }).get(null);
        }).exceptionally(e -> {
            Object throwable = getChainException(e);

            if (throwable instanceof ChainException) {
                ChainException chainException = (ChainException) throwable;

                // An expired or already used device code restarts the device flow
                if (
                    chainException.getErrorCode() != null
                        && chainException.getErrorCode().equals(400)
                        && chainException.getMessage() != null
                        && chainException.getMessage().equals("invalid_grant")
                ) {
                    // The new device-code flow is started from the main thread. This failed stage
                    // ends with null, so no error reaches the listener.
                    new Handler(Looper.getMainLooper()).post(() -> executeDeviceCode());
                    return null;
                }
            }

            handleThrowable(e);
            return null;
        });
    }

    private void executeRevokeToken() {
        CompletableFuture<Void> status = CompletableFuture.supplyAsync(() -> {
            try {
                return OAuth.revokeAuthToken();
            } catch (ChainException e) {
                throw new RuntimeException(e);
            }
        }, executor);

        status.thenAccept((response) -> {
            post(() -> ((AuthChainListener) listener).onTokenRevoked());
        }).exceptionally(e -> {
            handleThrowable(e);
            return null;
        });
    }

    private void executeTokenRefresh() {
        CompletableFuture<OAuthGetTokenResponse> refreshToken = CompletableFuture.supplyAsync(() -> {
            try {
                return OAuth.refreshAuthToken();
            } catch (ChainException e) {
                throw new RuntimeException(e);
            }
        }, executor);

        // The refresh response is not read here; only its success matters, and onLoggedIn gets
        // null as on the valid-token path.
        refreshToken.thenAcceptAsync((response) -> {
            post(() -> ((AuthChainListener) listener).onLoggedIn(null));
        }, executor).exceptionally(e -> {
            handleThrowable(e);
            return null;
        });
    }

    /**
     * Every callback has an empty default, so a caller overrides only the ones it needs;
     * onException still comes from ChainListener.
     */
    public interface AuthChainListener extends ChainListener {
        default void onReceivedDeviceCode(String userCode, String verificationUri, String verificationUriComplete) {}

        default void onLoggedIn(@Nullable SimpleResponse response) {}

        default void onTokenRevoked() {}
    }
}
