/*
 * Fetches the server status, optionally uploading pending stats, and delivers it to a
 * StatusChainListener. get runs the request on the chain's executor, and postStatus then posts the
 * response, syncing smart pause bookmarks before it calls the listener; failures go to
 * handleThrowable. The stats list from Application.stats() is shared: it is serialised under its
 * own lock and cleared after a successful upload.
 */
package com.galtario.iblib.chain;

import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.request.StatusRequest;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.stats.StatsItem;
import com.galtario.iblib.util.SystemUtil;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import okhttp3.RequestBody;
import okhttp3.Response;

public class StatusChain extends Chain {

    public static final String TAG = "StatusChain";

    public StatusChain(StatusChainListener l){
        super(l);
    }

    /**
     * The request and the hand-off to postStatus both run on this.executor. The returned future
     * completes with null whether the call succeeds or fails, because exceptionally handles the
     * error and returns null.
     */
    public CompletableFuture<Void> get(@Nullable List<StatsItem> statItems){

        return CompletableFuture.supplyAsync(()->{
            try {
                OAuth.validateTokenOrRefresh();

                return getStatus(statItems);
            } catch (ChainException e) {
                // Wrap the checked exception so it can pass through the future.
                throw new RuntimeException(e);
            }
        }, this.executor).thenAcceptAsync(this::postStatus, this.executor).exceptionally(e -> {
            // Reuse the method for handling throwables.
            handleThrowable(e);
            return null;
        });

    }

    /**
     * Static, so it can be called without a chain instance. It throws ChainException for
     * restricted data, API errors and IOException, and applies a valid response through
     * Api.updateFromResponse before returning it.
     */
    public static SimpleResponse getStatus(@Nullable List<StatsItem> stats) throws ChainException {
        if (SystemUtil.isBlockingData()) {

            throw new ChainException(TAG, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        }

        Application.log().addGeneral(TAG, "Getting status", DebugLogLevel.INFO);

        // Validate Token and refresh
        OAuth.validateTokenOrRefresh();

        StatusRequest request = new StatusRequest(stats);
        SimpleResponse response;

        // The stats list is serialised under the same lock that guards its changes.
        RequestBody body;
        synchronized (Application.stats()) {
            body = Application.api().createBody(request);
        }
        try (Response raw = Application.api().postFast(body, request.getMode())) {
            response = Application.api().getGson().fromJson(Objects.requireNonNull(raw.body()).string(), SimpleResponse.class);

            if (!Api.isValidResponse(response)) {
                throw getApiException(response);
            }

            Api.updateFromResponse(response);

            // Reset stats list when a stats sync is sent
            if (stats != null && Api.isValidResponse(response)) {
                Application.stats().clear();
                Application.preferences().setPlaysCount(response.getStatus().getPlaysCount());
            }
        } catch (IOException e) {
            throw new ChainException(TAG, e);
        }

        return response;
    }

    protected void postStatus(SimpleResponse response)
    {
        post(() -> {
            // The smart pause sync is called before the listener, inside the same posted task.
            Application.smartPause().sync(response.getStatus().getBookmarksLastModified());

            ((StatusChainListener) listener).onReceivedStatus(response);
        });
    }

    public interface StatusChainListener extends ChainListener {
        /**
         * The default does nothing, so listeners may ignore status results.
         */
        default void onReceivedStatus(SimpleResponse response) {

        }
    }

}
