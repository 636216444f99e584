/*
 * Wraps the server's JSON-over-HTTP API: each endpoint method builds a request object, turns it
 * into a JSON body with createBody, posts it with post to the API base URL plus the request's
 * mode, and parses the body into a typed response with the shared Gson instance. Two OkHttp
 * clients are built from the same header-adding lambda and share one NetworkInterceptor: the
 * standard client allows long transfers, and the fast client gives up after five seconds. Most
 * endpoints first check SystemUtil.isBlockingData and, when it is set, answer with a locally built
 * error response instead of touching the network. Exceptions become locally built responses whose
 * message comes from reportError. updateFromResponse copies an accepted response's account data
 * into preferences, live endpoints, sessions, achievements and messages.
 */
package com.galtario.iblib.api;

import android.os.Build;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;
import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.api.endpoints.EndpointManager;
import com.galtario.iblib.api.model.Receipt;
import com.galtario.iblib.api.model.UpdateTrack;
import com.galtario.iblib.api.network.DateDeserializer;
import com.galtario.iblib.api.network.NetworkInterceptor;
import com.galtario.iblib.api.request.AppendPlaylistRequest;
import com.galtario.iblib.api.request.ArchiveTracksRequest;
import com.galtario.iblib.api.request.AuthRequest;
import com.galtario.iblib.api.request.AuthenticateDeviceRequest;
import com.galtario.iblib.api.request.ChangeEmailRequest;
import com.galtario.iblib.api.request.ChangePasswordRequest;
import com.galtario.iblib.api.request.CreateAlbumRequest;
import com.galtario.iblib.api.request.CreateArtistRequest;
import com.galtario.iblib.api.request.CreatePlaylistFolderRequest;
import com.galtario.iblib.api.request.CreatePlaylistRequest;
import com.galtario.iblib.api.request.CreateTagRequest;
import com.galtario.iblib.api.request.DeletePlaylistRequest;
import com.galtario.iblib.api.request.DeleteTagRequest;
import com.galtario.iblib.api.request.DeleteTrackUserDataRequest;
import com.galtario.iblib.api.request.EmptyTrashRequest;
import com.galtario.iblib.api.request.ForgotPasswordRequest;
import com.galtario.iblib.api.request.GetArtworkRequest;
import com.galtario.iblib.api.request.GetBookmarksRequest;
import com.galtario.iblib.api.request.GetRandomTracksRequest;
import com.galtario.iblib.api.request.GetTrackUserDataRequest;
import com.galtario.iblib.api.request.LoginRequest;
import com.galtario.iblib.api.request.LogoutRequest;
import com.galtario.iblib.api.request.MessageReadRequest;
import com.galtario.iblib.api.request.MessageSendRequest;
import com.galtario.iblib.api.request.PlaySimilarTracksRequest;
import com.galtario.iblib.api.request.ReorderPlaylistRequest;
import com.galtario.iblib.api.request.RepairTrackRequest;
import com.galtario.iblib.api.request.ReportPaymentRequest;
import com.galtario.iblib.api.request.RestoreTracksRequest;
import com.galtario.iblib.api.request.RevokePlaylistShareRequest;
import com.galtario.iblib.api.request.RevokeTokenRequest;
import com.galtario.iblib.api.request.SendDebugLogRequest;
import com.galtario.iblib.api.request.SetAlbumRatingRequest;
import com.galtario.iblib.api.request.SetArtistArtworkRequest;
import com.galtario.iblib.api.request.SetArtistRatingRequest;
import com.galtario.iblib.api.request.SetArtworkRequest;
import com.galtario.iblib.api.request.SetBookmarksRequest;
import com.galtario.iblib.api.request.SetOtherDeviceKBPSRequest;
import com.galtario.iblib.api.request.SetPlaylistArtworkRequest;
import com.galtario.iblib.api.request.SetPreferenceRequest;
import com.galtario.iblib.api.request.SetTrackRatingRequest;
import com.galtario.iblib.api.request.SetTrackUserDataRequest;
import com.galtario.iblib.api.request.SharePlaylistRequest;
import com.galtario.iblib.api.request.StreamingUsageRequest;
import com.galtario.iblib.api.request.TagTracksRequest;
import com.galtario.iblib.api.request.TokenLoginRequest;
import com.galtario.iblib.api.request.TrashTrackRequest;
import com.galtario.iblib.api.request.UpdatePlaylistRequest;
import com.galtario.iblib.api.request.UpdateTracksRequest;
import com.galtario.iblib.api.response.AuthResponse;
import com.galtario.iblib.api.response.AuthenticateDeviceResponse;
import com.galtario.iblib.api.response.BaseResponse;
import com.galtario.iblib.api.response.BookmarksResponse;
import com.galtario.iblib.api.response.CreateAlbumResponse;
import com.galtario.iblib.api.response.CreateArtistResponse;
import com.galtario.iblib.api.response.CreatePlaylistResponse;
import com.galtario.iblib.api.response.CreateTagResponse;
import com.galtario.iblib.api.response.GetArtworkResponse;
import com.galtario.iblib.api.response.GetRandomTracksResponse;
import com.galtario.iblib.api.response.GetTrackUserDataResponse;
import com.galtario.iblib.api.response.PlaySimilarTracksResponse;
import com.galtario.iblib.api.response.RateTrackResponse;
import com.galtario.iblib.api.response.ReportPaymentResponse;
import com.galtario.iblib.api.response.SetTrackUserDataResponse;
import com.galtario.iblib.api.response.SharePlaylistResponse;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.response.StreamingUsageResponse;
import com.galtario.iblib.api.response.TokenLoginResponse;
import com.galtario.iblib.api.response.UpdatePlaylistResponse;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.smartPause.Bookmark;
import com.galtario.iblib.types.PlaybackRate;
import com.galtario.iblib.util.SystemUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Primary interface point to the API.
 *
 * <p>Handling basic http requests.
 */
public class Api {

    /**
     * Log tag passed with every entry this class writes through Application.log().
     */
    public static final String TAG = "API";

    public static final int DEFAULT_FAST_POLLING = 30;
    public static final int DEFAULT_SLOW_POLLING = 300;

    /**
     * Header carrying the client kind from getClient; the interceptors put it on every request
     * either client sends.
     */
    public static final String HEADER_APP_NAME = "x-ibroadcast-app";
    public static final String HEADER_AUTH = "Authorization";
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * Parsed once from JSON_CONTENT_TYPE and used by createBody, so every request body is labelled
     * as UTF-8 JSON.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse(JSON_CONTENT_TYPE);
    /**
     * Client names sent in the app header; getClient picks one afresh for each request.
     */
    public static final String CLIENT_NAME_AUTO = "androidauto";
    public static final String CLIENT_NAME_TV = "androidtv";
    public static final String CLIENT_NAME = "android";

    /**
     * All timeouts here are seconds, since every use pairs them with TimeUnit.SECONDS: 5 for every
     * limit on the fast client, 30 to connect on the standard client, and 900 (fifteen minutes)
     * for its reads, writes and pool keep-alive.
     */
    public static final int CONNECTION_TIMEOUT_FAST = 5;
    public static final int CONNECTION_TIMEOUT = 30;
    public static final int INCREASED_TIMEOUT = 900;
    /**
     * Maximum number of idle connections each client's pool keeps open.
     */
    public static final int CONNECTION_COUNT = 5;

    /**
     * Built once in the constructor and used for request bodies, response parsing and the
     * subscription JSON in updateFromResponse, so its naming and long policies apply to all of
     * them.
     */
    private final Gson gson;
    /**
     * Supplies the base URLs; post and postFast read the API base and postPayment reads the
     * payments base at call time, so an endpoint change takes effect on the next request without
     * rebuilding anything.
     */
    private final EndpointManager endpointManager = new EndpointManager();

    /**
     * Both clients start as plain defaults only so the constructor can derive configured builders
     * from them; the constructor replaces each one before it returns.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private OkHttpClient fastHttpClient = new OkHttpClient();

    //region Helper Methods
    public Gson getGson() {
        return gson;
    }

    public EndpointManager getEndpointManager() {
        return endpointManager;
    }

    public static String getClient() {
        // Car UI mode is tested before TV, so a device reporting both is named as the car client;
        // anything else gets the plain client name.
        if(SystemUtil.isCarUiMode()) {
            return CLIENT_NAME_AUTO;
        } else if (SystemUtil.isTVDevice()) {
            return CLIENT_NAME_TV;
        } else {
            return CLIENT_NAME;
        }
    }

    /**
     * Rebuilt by the interceptors for every request, so a user id stored after login appears from
     * the next call on.
     */
    public static String getUserAgent() {

        long uid = Application.preferences().getUserId();
        // A stored id of 0 means no user and is written as "-"; for example SDK 34, release "14"
        // and no user give "... 34 (14) - <manufacturer> <model>".
        String strUID = uid != 0 ? String.valueOf(uid) : "-";

        return "iBroadcast Android " + Application.getClientAgent() + " " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ") " + strUID + " " + Build.MANUFACTURER + " " + Build.MODEL;
    }
    //endregion

    public Api() {

        // Field names map between camelCase and snake_case, e.g. sessionUuid <-> session_uuid, and
        // long values are written as JSON strings, so 42L goes out as "42". The strategy call
        // replaces the policy set just before it with the same rule.
        final GsonBuilder gsonBuilder = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setFieldNamingStrategy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setLongSerializationPolicy(LongSerializationPolicy.STRING);
        // Date fields in responses are decoded by DateDeserializer instead of Gson's built-in date
        // handling.
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gson = gsonBuilder.create();

        // newBuilder on a default client starts from OkHttp's defaults; the settings that follow
        // replace them.
        final OkHttpClient.Builder builder = httpClient.newBuilder();
        builder.connectTimeout(Api.CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        // OkHttp read and write timeouts apply to each individual read or write, so a long
        // transfer that keeps moving is not cut off; only fifteen minutes without progress fails
        // it.
        builder.readTimeout(Api.INCREASED_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(Api.INCREASED_TIMEOUT, TimeUnit.SECONDS);
        // Application interceptor run on every call: it rebuilds the request with the app header,
        // a bearer token when one is stored, and the current user agent. It runs before
        // NetworkInterceptor because application interceptors run in the order they are added.
        builder.addInterceptor((Interceptor.Chain chain) -> {
            final Request.Builder requestBuilder = chain.request().newBuilder();
            // addHeader appends a value, whereas header() below replaces any existing one, so an
            // Authorization or User-Agent set by a caller is overwritten here.
            requestBuilder.addHeader(HEADER_APP_NAME, Api.getClient());

            // The token is read from preferences on each request, so logging in or out changes the
            // header on the next call without rebuilding the client; an empty token means no
            // Authorization header is sent at all.
            if (!Application.preferences().getOAuthToken().isEmpty()) {
                requestBuilder.header(HEADER_AUTH, "Bearer " + Application.preferences().getOAuthToken());
            }

            requestBuilder.header(HEADER_USER_AGENT, Api.getUserAgent());

            final Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        // Keeps up to 5 idle connections alive for up to 900 seconds; each client has its own
        // pool, so connections are not shared between the standard and fast clients.
        builder.connectionPool(new ConnectionPool(Api.CONNECTION_COUNT, Api.INCREASED_TIMEOUT, TimeUnit.SECONDS));
        // Lets OkHttp retry certain connection failures on its own before any exception reaches
        // the endpoint methods.
        builder.retryOnConnectionFailure(true);
        // One NetworkInterceptor instance is added to both clients, so any state it keeps covers
        // standard and fast calls alike.
        final Interceptor interceptor = new NetworkInterceptor();
        builder.addInterceptor(interceptor);
        httpClient = builder.build();

        // Configured like the standard client at first; the long timeouts set here are replaced by
        // the five-second ones further down, because each timeout call on a builder overwrites the
        // earlier value.
        final OkHttpClient.Builder fastBuilder = fastHttpClient.newBuilder();
        fastBuilder.connectTimeout(Api.CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        fastBuilder.readTimeout(Api.INCREASED_TIMEOUT, TimeUnit.SECONDS);
        fastBuilder.writeTimeout(Api.INCREASED_TIMEOUT, TimeUnit.SECONDS);
        fastBuilder.addInterceptor((Interceptor.Chain chain) -> {
            final Request.Builder requestBuilder = chain.request().newBuilder();
            requestBuilder.addHeader(HEADER_APP_NAME, Api.getClient());

            if (!Application.preferences().getOAuthToken().isEmpty()) {
                requestBuilder.header(HEADER_AUTH, "Bearer " + Application.preferences().getOAuthToken());
            }

            requestBuilder.header(HEADER_USER_AGENT, Api.getUserAgent());

            final Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        fastBuilder.connectionPool(new ConnectionPool(Api.CONNECTION_COUNT, Api.INCREASED_TIMEOUT, TimeUnit.SECONDS));
        fastBuilder.retryOnConnectionFailure(true);
        fastBuilder.addInterceptor(interceptor);
        // These later calls are the ones that take effect: the fast client connects, reads and
        // writes with a five-second limit each, so a server that pauses six seconds in the middle
        // of a response fails the call.
        fastBuilder.connectTimeout(Api.CONNECTION_TIMEOUT_FAST, TimeUnit.SECONDS);
        fastBuilder.readTimeout(Api.CONNECTION_TIMEOUT_FAST, TimeUnit.SECONDS);
        fastBuilder.writeTimeout(Api.CONNECTION_TIMEOUT_FAST, TimeUnit.SECONDS);
        fastHttpClient = fastBuilder.build();
    }

    //region API Endpoints

    /**
     * User facing login with a username + password
     *
     * @param user     Username of the relevant iBroadcast account
     * @param password Password of the relevant iBroadcast account
     */
    public SimpleResponse login(String user, String password, String deviceName) {

        // Login has no isBlockingData check, so it always goes to the network.
        final LoginRequest request = new LoginRequest(user, password, deviceName);
        // try-with-resources closes the Response, and with it the connection, once the body has
        // been read. The HTTP status is never inspected, so an error status that carries a JSON
        // body is parsed like any other response.
        try (final Response response = post(createBody(request), request.getMode())) {
            return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
        } catch (Exception e) {
            // Any exception ends up here, including IO failures, the NullPointerException from
            // requireNonNull on a missing body, and Gson parse errors. The caller gets a response
            // object carrying reportError's message instead of the exception.
            return new SimpleResponse(true, false, reportError(e));
        }
    }

    /**
     * User facing login with a user id + login token
     *
     * @param user_id    User id of the relevant iBroadcast account
     * @param login_token Login token of the relevant iBroadcast account
     */
    public SimpleResponse login(Long user_id, String login_token) {

        // Variant of login that sends a user id and login token instead of credentials; it has the
        // same unguarded post and the same error handling.
        final LoginRequest request = new LoginRequest(user_id, login_token);
        try (final Response response = post(createBody(request), request.getMode())) {
            return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
        } catch (Exception e) {
            return new SimpleResponse(true, false, reportError(e));
        }
    }

    /**
     * Log the user out
     */
    public SimpleResponse logout() {

        // Logout has no isBlockingData check, and the Authorization header still carries whatever
        // token is stored at the moment it runs.
        final LogoutRequest request = new LogoutRequest();
        try (final Response response = post(createBody(request), request.getMode())) {
            return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
        } catch (Exception e) {
            return new SimpleResponse(true, false, reportError(e));
        }
    }

    /**
     * Logging in via a token.
     *
     * @param token Login token
     */
    public TokenLoginResponse tokenLogin(String token) {

        // Token login also skips the isBlockingData check; its result and its failures are both
        // returned as TokenLoginResponse.
        final TokenLoginRequest request = new TokenLoginRequest(token);

        try (final Response response = post(createBody(request), request.getMode())) {
            return gson.fromJson(Objects.requireNonNull(response.body()).string(), TokenLoginResponse.class);
        } catch (Exception e) {
            return new TokenLoginResponse(true, false, reportError(e));
        }
    }

    public SimpleResponse forgotPassword(String email) {

        // When isBlockingData is true, no request is built and the caller gets an error response
        // holding the restrict-data string resource. Every later endpoint method except
        // reportPayment opens with this same guard.
        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The URL suffix is whatever this request's getMode returns, passed to post together
            // with the serialised body.
            final ForgotPasswordRequest request = new ForgotPasswordRequest(email);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public CreatePlaylistResponse createPlaylist(String name, boolean smart, String rules, Long limit, Long[] tracks, String order) {

        if(SystemUtil.isBlockingData()) {
            return new CreatePlaylistResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // This Gson instance is not set to serialise nulls, so a null rules or limit is left
            // out of the JSON. Long values such as limit and the track ids are written as strings,
            // e.g. 50 becomes "50".
            final CreatePlaylistRequest request = new CreatePlaylistRequest(name, smart, rules, limit, tracks, order);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), CreatePlaylistResponse.class);
            } catch (Exception e) {
                return new CreatePlaylistResponse(true, false, reportError(e));
            }
        }
    }

    public CreatePlaylistResponse createPlaylistFolder(String name) {

        if(SystemUtil.isBlockingData()) {
            return new CreatePlaylistResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final CreatePlaylistFolderRequest request = new CreatePlaylistFolderRequest(name);
            try (final Response response = post(createBody(request), request.getMode())) {
                // A folder is created through its own request type, but the result is parsed into
                // the same CreatePlaylistResponse that createPlaylist uses.
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), CreatePlaylistResponse.class);
            } catch (Exception e) {
                return new CreatePlaylistResponse(true, false, reportError(e));
            }
        }
    }

    public SharePlaylistResponse sharePlaylist(Long id) {

        if(SystemUtil.isBlockingData()) {
            return new SharePlaylistResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final SharePlaylistRequest request = new SharePlaylistRequest(id);
            try (final Response response = post(createBody(request), request.getMode())) {
                // Success and failure both reach the caller as SharePlaylistResponse, so callers
                // tell them apart by the response's contents and not by an exception.
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SharePlaylistResponse.class);
            } catch (Exception e) {
                return new SharePlaylistResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse revokePlaylistShare(Long id) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final RevokePlaylistShareRequest request = new RevokePlaylistShareRequest(id);
            try (final Response response = post(createBody(request), request.getMode())) {
                // Revoking a share takes only the playlist id, and the reply is parsed into
                // SimpleResponse.
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse reorderPlaylist(List<Long> tracks) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final ReorderPlaylistRequest request = new ReorderPlaylistRequest(tracks);
            try (final Response response = post(createBody(request), request.getMode())) {
                // The body is parsed as CreatePlaylistResponse and returned through the
                // SimpleResponse return type, which compiles only because CreatePlaylistResponse
                // is assignable to SimpleResponse; the failure path builds a plain SimpleResponse.
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), CreatePlaylistResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public CreatePlaylistResponse appendPlaylist(long playlistId, List<Long> tracks) {

        if(SystemUtil.isBlockingData()) {
            return new CreatePlaylistResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // Gson writes the tracks list in iteration order, each id as a string under the long
            // policy, e.g. [3, 9] becomes ["3","9"].
            final AppendPlaylistRequest request = new AppendPlaylistRequest(playlistId, tracks);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), CreatePlaylistResponse.class);
            } catch (Exception e) {
                return new CreatePlaylistResponse(true, false, reportError(e));
            }
        }
    }

    public UpdatePlaylistResponse updatePlaylist(long playlistId, List<Long> tracks, String name) {

        if(SystemUtil.isBlockingData()) {
            return new UpdatePlaylistResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The playlist id, the new track list and the name are sent together in one request.
            final UpdatePlaylistRequest request = new UpdatePlaylistRequest(playlistId, tracks, name);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), UpdatePlaylistResponse.class);
            } catch (Exception e) {
                return new UpdatePlaylistResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse deletePlaylist(long playlistId) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final DeletePlaylistRequest request = new DeletePlaylistRequest(playlistId);
            try (final Response response = post(createBody(request), request.getMode())) {
                // A primitive long id means a playlist id is always supplied; it is written as a
                // string in the body.
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public PlaySimilarTracksResponse playSimilarTracks(Long trackId, Integer artistWeight, String yearSpread, Boolean includeOneOffs) {

        if(SystemUtil.isBlockingData()) {
            return new PlaySimilarTracksResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The boxed arguments may be null, and null fields are dropped from the JSON. trackId
            // is a Long, so 987 goes out as "987".
            final PlaySimilarTracksRequest request = new PlaySimilarTracksRequest(trackId, artistWeight, yearSpread, includeOneOffs);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), PlaySimilarTracksResponse.class);
            } catch (Exception e) {
                return new PlaySimilarTracksResponse(true, false, reportError(e));
            }
        }
    }

    public CreateArtistResponse createArtist(String name) {

        if(SystemUtil.isBlockingData()) {
            return new CreateArtistResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final CreateArtistRequest request = new CreateArtistRequest(name);
            try (final Response response = post(createBody(request), request.getMode())) {
                // Parsed into CreateArtistResponse; a blocked or failed call is returned as the
                // same type with an error message.
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), CreateArtistResponse.class);
            } catch (Exception e) {
                return new CreateArtistResponse(true, false, reportError(e));
            }
        }
    }

    public CreateAlbumResponse createAlbum(Long artistId, String albumName) {

        if(SystemUtil.isBlockingData()) {
            return new CreateAlbumResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final CreateAlbumRequest request = new CreateAlbumRequest(artistId, albumName);
            try (final Response response = post(createBody(request), request.getMode())) {
                // Both the artist id and the album name go into one CreateAlbumRequest; the artist
                // id is written as a string.
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), CreateAlbumResponse.class);
            } catch (Exception e) {
                return new CreateAlbumResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse updateTracks(UpdateTrack[] tracks) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The whole UpdateTrack array goes in a single request, so one call covers any number
            // of tracks.
            final UpdateTracksRequest request = new UpdateTracksRequest(tracks);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse deleteTracks(List<Long> tracks) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // Builds a TrashTrackRequest for the given ids, using the same post and error path as
            // the other track operations.
            final TrashTrackRequest request = new TrashTrackRequest(tracks);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse emptyTrash(List<Long> tracks) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // EmptyTrashRequest takes an explicit list of track ids, which is serialised in order.
            final EmptyTrashRequest request = new EmptyTrashRequest(tracks);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    /**
     * Restore song from the trash
     */
    public SimpleResponse restoreTracks(List<Long> tracks) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // RestoreTracksRequest carries the ids; with the long policy each one is sent as a
            // string.
            final RestoreTracksRequest request = new RestoreTracksRequest(tracks);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    /**
     * Revoke a token.
     */
    public SimpleResponse revokeToken(String token) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The token to revoke travels in the body, while the Authorization header is still
            // filled from the stored token, independently of this argument.
            final RevokeTokenRequest request = new RevokeTokenRequest(token);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    /**
     * Authenticate the user
     */
    public AuthResponse authenticate(String username, String password) {

        if(SystemUtil.isBlockingData()) {
            return new AuthResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // AuthRequest carries the username and password, and the reply is parsed into
            // AuthResponse.
            final AuthRequest request = new AuthRequest(username, password);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), AuthResponse.class);
            } catch (Exception e) {
                return new AuthResponse(true, false, reportError(e));
            }
        }
    }

    /**
     * Authenticate the user for a device
     */
    public AuthenticateDeviceResponse authenticateDevice(String username, String password, String deviceName, String deviceType, String deviceId) {

        if (SystemUtil.isBlockingData()) {
            return new AuthenticateDeviceResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // All five device arguments are passed to the request unchanged; nulls among them are
            // left out of the JSON.
            final AuthenticateDeviceRequest request = new AuthenticateDeviceRequest(username, password, deviceName, deviceType, deviceId);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), AuthenticateDeviceResponse.class);
            } catch (Exception e) {
                return new AuthenticateDeviceResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse debugLog(String clientName, String debugContent) {

        if (SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The whole debug content goes in one body through the standard client, whose
            // per-operation limit is fifteen minutes, so a large log is not held to the fast
            // client's five seconds.
            final SendDebugLogRequest request = new SendDebugLogRequest(clientName, debugContent);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse changeEmail(String password, String emailAddress) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The password goes in the body alongside the new address.
            final ChangeEmailRequest request = new ChangeEmailRequest(password, emailAddress);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse changePassword(String old, String newPassword) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // Old and new passwords are both sent in one ChangePasswordRequest; no local checks
            // are made on either.
            final ChangePasswordRequest request = new ChangePasswordRequest(old, newPassword);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse sendMessage(String message) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The message text is wrapped in a MessageSendRequest and the reply is parsed into
            // SimpleResponse.
            final MessageSendRequest request = new MessageSendRequest(message);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse readMessage(long id) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // A primitive long id, written as a string in the body.
            final MessageReadRequest request = new MessageReadRequest(id);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse deleteTag(Long deleteId) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The single id is wrapped in a one-element array, e.g. 17 becomes [17], which goes
            // out as ["17"] under the long-as-string policy.
            final DeleteTagRequest request = new DeleteTagRequest(new Long[]{deleteId});
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public CreateTagResponse createTag(String name) {

        if(SystemUtil.isBlockingData()) {
            return new CreateTagResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // CreateTagRequest carries only the name; the result type is CreateTagResponse.
            final CreateTagRequest request = new CreateTagRequest(name);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), CreateTagResponse.class);
            } catch (Exception e) {
                return new CreateTagResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse tagTracks(Object tags, Object[] selectedTracks, boolean onlyAdd) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // tags and selectedTracks are typed only as Object and Object[] and are passed on
            // unchanged, so Gson serialises them by their runtime types; onlyAdd is passed through
            // as given.
            final TagTracksRequest request = new TagTracksRequest(tags, selectedTracks, onlyAdd);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse archiveTracks(Object[] trackIds, boolean value) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The ids arrive as Object[] and value is a single flag sent with all of them.
            final ArchiveTracksRequest request = new ArchiveTracksRequest(trackIds, value);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public GetArtworkResponse getArtwork(long id) {

        if(SystemUtil.isBlockingData()) {
            return new GetArtworkResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final GetArtworkRequest request = new GetArtworkRequest(id);
            try (final Response response = post(createBody(request), request.getMode())) {
                // Parsed into GetArtworkResponse, which is also the type of the blocked and failed
                // results.
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), GetArtworkResponse.class);
            } catch (Exception e) {
                return new GetArtworkResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse setArtwork(long[] tracks, String artwork) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // Each element of the primitive long[] is written as a string under the long policy.
            final SetArtworkRequest request = new SetArtworkRequest(tracks, artwork);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse setPlaylistArtwork(long playlistId, String artwork) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The playlist id and the artwork string are posted together in one request.
            final SetPlaylistArtworkRequest request = new SetPlaylistArtworkRequest(playlistId, artwork);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse setArtistArtwork(long id, String artwork_id) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The artwork_id string and the long id are passed to the request exactly as received.
            final SetArtistArtworkRequest request = new SetArtistArtworkRequest(id, artwork_id);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse setAlbumRating(Long[] albumIds, Long rating) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The album id array and the rating are both Long values, so each is sent as a string.
            final SetAlbumRatingRequest request = new SetAlbumRatingRequest(albumIds, rating);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse setArtistRating(Long[] artistIds, Long rating) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // Built the same way as setAlbumRating, but with SetArtistRatingRequest and artist
            // ids.
            final SetArtistRatingRequest request = new SetArtistRatingRequest(artistIds, rating);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public RateTrackResponse setTrackRating(Long[] trackId, Long rating) {

        if(SystemUtil.isBlockingData()) {
            return new RateTrackResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final SetTrackRatingRequest request = new SetTrackRatingRequest(trackId, rating);
            try (final Response response = post(createBody(request), request.getMode())) {
                // Track ratings use their own RateTrackResponse type, unlike the album and artist
                // ratings, which return SimpleResponse.
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), RateTrackResponse.class);
            } catch (Exception e) {
                return new RateTrackResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse repairTrack(Long trackId, Integer badKbps, String error) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The track id, the bitrate that failed and the error text are sent together in one
            // RepairTrackRequest.
            final RepairTrackRequest request = new RepairTrackRequest(trackId, badKbps, error);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public GetRandomTracksResponse randomTracks() {

        if(SystemUtil.isBlockingData()) {
            return new GetRandomTracksResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The request takes no arguments; the result and any failure are both returned as
            // GetRandomTracksResponse.
            final GetRandomTracksRequest request = new GetRandomTracksRequest();
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), GetRandomTracksResponse.class);
            } catch (Exception e) {
                return new GetRandomTracksResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse setOtherDevicesKBPS(String otherDevicesKBPS) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The bitrate is passed as a String and is not parsed or checked here.
            final SetOtherDeviceKBPSRequest request = new SetOtherDeviceKBPSRequest(otherDevicesKBPS);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse setPreference(String name, String value) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // Any name and value pair is sent unchanged; both are strings.
            final SetPreferenceRequest request = new SetPreferenceRequest(name, value);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public StreamingUsageResponse getStreamingUsage() {

        if (SystemUtil.isBlockingData()) {
            return new StreamingUsageResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final StreamingUsageRequest request = new StreamingUsageRequest();

            // The request takes no arguments, and the reply is parsed into StreamingUsageResponse.
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), StreamingUsageResponse.class);
            } catch (Exception e) {
                return new StreamingUsageResponse(true, false, reportError(e));
            }
        }
    }

    public ReportPaymentResponse reportPayment(Receipt receipt) {

        // Payment reporting has no isBlockingData guard. It goes to the payments base URL through
        // postPayment, which uses the fast client and its five-second limits.
        final ReportPaymentRequest request = new ReportPaymentRequest(receipt);

        try (final Response response = postPayment(createBody(request), request.getMode())) {
            return gson.fromJson(Objects.requireNonNull(response.body()).string(), ReportPaymentResponse.class);
        } catch (Exception e) {
            // This failure path does not call reportError, so no message is produced and the
            // network monitor gets no entry; the caller only receives
            // ReportPaymentResponse(false).
            return new ReportPaymentResponse(false);
        }
    }

    public SimpleResponse setBookmarks(ConcurrentHashMap<Long, Bookmark> bookmarks) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The caller's ConcurrentHashMap is handed to the request and is serialised only
            // later, when createBody runs.
            final SetBookmarksRequest request = new SetBookmarksRequest(bookmarks);

            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    public BookmarksResponse getBookmarks() {

        if(SystemUtil.isBlockingData()) {
            return new BookmarksResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // No arguments; failures arrive as a BookmarksResponse carrying the error text.
            final GetBookmarksRequest request = new GetBookmarksRequest();

            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), BookmarksResponse.class);
            } catch (Exception e) {
                return new BookmarksResponse(true, false, reportError(e));
            }
        }
    }

    public GetTrackUserDataResponse getTrackUserData(long id) {
        if(SystemUtil.isBlockingData()) {
            return new GetTrackUserDataResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // The id is a primitive long and is sent as a string.
            final GetTrackUserDataRequest request = new GetTrackUserDataRequest(id);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), GetTrackUserDataResponse.class);
            } catch (Exception e) {
                return new GetTrackUserDataResponse(true, false, reportError(e));
            }
        }
    }

    public SetTrackUserDataResponse setTrackUserData(Long trackId, long lastPlayed, String resumePoints, String bookmarks, String status) {

        if(SystemUtil.isBlockingData()) {
            return new SetTrackUserDataResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            // lastPlayed is a primitive long, sent as a string; resume points, bookmarks and
            // status go as strings already encoded by the caller.
            final SetTrackUserDataRequest request = new SetTrackUserDataRequest(trackId, lastPlayed, resumePoints, bookmarks, status);
            try (final Response response = post(createBody(request), request.getMode())) {
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SetTrackUserDataResponse.class);
            } catch (Exception e) {
                return new SetTrackUserDataResponse(true, false, reportError(e));
            }
        }
    }

    public SimpleResponse deleteTrackUserData(long id) {

        if(SystemUtil.isBlockingData()) {
            return new SimpleResponse(true, false, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        } else {
            final DeleteTrackUserDataRequest request = new DeleteTrackUserDataRequest(id);
            try (final Response response = post(createBody(request), request.getMode())) {
                // Deleting takes only the track id, and the reply is parsed into SimpleResponse.
                return gson.fromJson(Objects.requireNonNull(response.body()).string(), SimpleResponse.class);
            } catch (Exception e) {
                return new SimpleResponse(true, false, reportError(e));
            }
        }
    }

    //endregion

    public RequestBody createBody(Object object) {
        // toJsonTree followed by toString gives compact JSON that follows this instance's naming,
        // long and null rules; e.g. a field userId = 5L becomes {"user_id":"5"}.
        final String jsonString = gson.toJsonTree(object).toString();
        // The media type declares a UTF-8 charset, so OkHttp encodes the string as UTF-8.
        return RequestBody.create(jsonString, JSON_MEDIA_TYPE);
    }

    private Response post(RequestBody body, String mode) throws IOException {
        // The mode is appended to the API base by plain concatenation, so with a base ending in
        // "/" the mode "logout" gives "<base>/logout".
        final Request request = new Request.Builder().url(endpointManager.getEndpoints().getApi() + mode).post(body).build();
        // execute() runs on the calling thread and blocks until the response headers arrive or a
        // timeout fires, so Android forbids calling these endpoints on the main thread. The caller
        // owns the returned Response and must close it, as every endpoint here does.
        return httpClient.newCall(request).execute();
    }

    /**
     * Public counterpart of post that builds the same URL but sends through the fast client, so
     * the call fails after five seconds of no progress.
     */
    public Response postFast(RequestBody body, String mode) throws IOException {
        final Request request = new Request.Builder().url(endpointManager.getEndpoints().getApi() + mode).post(body).build();
        return fastHttpClient.newCall(request).execute();
    }

    private Response postPayment(RequestBody body, String mode) throws IOException {
        // Builds its URL from the payments base instead of the API base and sends through the fast
        // client.
        final Request request = new Request.Builder().url(endpointManager.getEndpoints().getPayments() + mode).post(body).build();
        return fastHttpClient.newCall(request).execute();
    }

    public static String reportError(Exception exception) {

        final String message;
        // Maps the exception type to a fixed user-facing text; the branches are tested in order
        // and the first match wins.
        if (exception instanceof IllegalStateException) {
            message = "Network process completed.";
        } else if (exception instanceof ConnectException) {
            message = "Unable to reach iBroadcast servers. The servers are unavailable.";
        } else if (exception instanceof IOException) {
            message = "Unable to reach iBroadcast servers. Please check your internet connection.";
        } else {
            // Everything else ends up here, including the NullPointerException from a missing body
            // and Gson's runtime parse exceptions.
            message = "A error occurred while processing the request. Please try again.";
        }

        // Each call records one false entry with the network monitor before returning, so
        // reporting the same failure twice records it twice.
        Application.networkMonitor().add(false);
        return message;
    }

    public static void updateFromResponse(BaseResponse response) {

        // Only a non-null, authenticated and successful response is applied; any other input
        // changes nothing and is only logged.
        if(isValidResponse(response)) {
            Application.log().addGeneral(TAG, "Updating preferences from response", DebugLogLevel.INFO);
            updateMaintenanceMode(response.isMaintenance(), response.getMessage());

            // The user, its preferences, status, settings and session objects are read without
            // null checks, so the response must contain all of them, or this method ends with an
            // exception partway through the updates.
            Application.preferences().setUserEmail(response.getUser().getEmail());
            Application.preferences().setUserToken(response.getUser().getToken());
            Application.preferences().setUserId(response.getUser().getId());
            Application.preferences().setOneQueue(response.getUser().getPreferences().isOneQueue());
            Application.preferences().setUseRadio(response.getUser().getPreferences().useRadio());
            Application.preferences().setUserIsTester(response.getUser().getTester());
            // Read before the overwrite on the next line, so the check below compares the old
            // premium state with the new one.
            final boolean wasPremium = Application.preferences().getUserIsPremium();
            Application.preferences().setUserIsPremium(response.getUser().isPremium());
            Application.preferences().setPlaysCount(response.getStatus().getPlaysCount());
            // The artwork and streaming hosts come from every accepted response and replace the
            // live endpoints used from then on.
            Application.api().getEndpointManager().getLiveEndpoints().setArtwork(response.getSettings().getArtworkServer());
            Application.api().getEndpointManager().getLiveEndpoints().setStreaming(response.getSettings().getStreamingServer());
            // Any change triggers the update flag. Going from premium to free also resets all four
            // bitrate preferences to 128 kbps, while going from free to premium leaves them alone.
            if(response.getUser().isPremium() != wasPremium) {
                if (!response.getUser().isPremium()) {
                    Application.preferences().setKBPSStreamingCell(PlaybackRate.KBPS_128.getRate());
                    Application.preferences().setKBPSStreamingWifi(PlaybackRate.KBPS_128.getRate());
                    Application.preferences().setKBPS(PlaybackRate.KBPS_128.getRate());
                    Application.preferences().setOtherKBPS(PlaybackRate.KBPS_128.getRate());
                }

                Application.preferences().setTriggerUpdateFromResponse(true);
            }

            // The subscription is kept as a JSON string produced by this class's Gson; a
            // serialisation failure is only logged and leaves the stored JSON as it was.
            try {
                Application.preferences().setSubscriptionJson(Application.api().gson.toJson(response.getUser().getSubscription()));
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to load subscription data: " + e.getMessage(), DebugLogLevel.ERROR);
            }

            // Hands the server's session list to the home-audio session manager, and then loads
            // the achievement definitions and statuses from settings and status.
            HomeAudio.sessionManager.updateSessions(response.getUser().getSession().getSessions());
            Application.achievements().setAchievements(response.getSettings().getAchievements());
            Application.achievements().setAchievementStatuses(response.getStatus().getAchievementStatus());
            if(response.getMessages() != null) {
                Messages.replace(response.getMessages());
            }
            // The server app version and this device's session UUID are stored on every accepted
            // response.
            Application.preferences().setServerAppVersion(response.getStatus().getAppVersion());
            Application.preferences().setDeviceSessionId(response.getUser().getSession().getSessionUuid());

            // Flags may be absent; in that case the review-promotion preference keeps its previous
            // value.
            if(response.getUser().getFlags() != null) {
                Application.preferences().setPromoteReview(response.getUser().getFlags().isAllowReview());
            }

            // "orig" is stored as 0
            {
                Object bitRatePref = response.getUser().getPreferences().getBitRatePref();
                if (bitRatePref != null) {
                    if (!bitRatePref.equals("orig")) {
                        try {
                            // The value's text is parsed as an int, so "320" stores 320. Text such
                            // as "320.0" or "high" throws, is only logged, and leaves the previous
                            // value in place.
                            int kbps = Integer.parseInt(bitRatePref.toString());
                            Application.preferences().setOtherKBPS(kbps);
                        } catch (Exception e) {
                            Application.log().addGeneral(TAG, "Unable to parse other device bitrate", DebugLogLevel.ERROR);
                        }
                    } else {
                        Application.preferences().setOtherKBPS(0);
                    }
                }
            }

            {
                // combineSets may arrive as a string, an integer or a boolean, and each form is
                // converted to one boolean preference.
                Object combineSets = response.getUser().getPreferences().getCombineSets();
                if (combineSets != null) {
                    try {
                        // The null check above means matchType cannot return -1 here; any type it
                        // does not recognise returns -2 and falls to the default branch.
                        switch (ValueTypeMatcher.matchType(combineSets)) {
                            // Only the exact string "1" counts as true, so "0", "true" and "" all
                            // store false.
                            case ValueTypeMatcher.STRING -> Application.preferences().setCombineSets(combineSets.equals("1"));
                            // Integer 1 stores true and any other integer stores false.
                            case ValueTypeMatcher.INTEGER -> Application.preferences().setCombineSets(((Integer) combineSets) == 1);
                            case ValueTypeMatcher.BOOLEAN -> Application.preferences().setCombineSets((Boolean) combineSets);
                            // Other types, such as Long or Double, leave the preference unchanged
                            // and only log an error.
                            default ->
                                    Application.log().addGeneral(TAG, "Unable to parse value for combine sets", DebugLogLevel.ERROR);
                        }
                    } catch (Exception e) {
                        Application.log().addGeneral(TAG, "Unable to set combined sets preference: " + e.getMessage(), DebugLogLevel.ERROR);
                    }

                }
            }
            if (response.getMessages() != null) {
                Messages.replace(response.getMessages());
            }
        } else {
            // Covers null, unauthenticated and unsuccessful responses alike; no preference is
            // touched.
            Application.log().addGeneral(TAG, "Unable to update preferences from unsuccessful response", DebugLogLevel.WARN);
        }
    }

    public static void updateMaintenanceMode(boolean enabled, String message) {
        // Text is stored only when maintenance is on and a message is present, so turning
        // maintenance off, or on with a null message, keeps the earlier text.
        if (enabled && message != null) {
            Application.preferences().setMaintenanceModeText(message);
        }

        //Store even if not enabled to clear variable
        Application.preferences().setMaintenanceMode(enabled);

    }

    public static boolean isValidResponse(BaseResponse response) {
        // Evaluated left to right, so the null check guards the two getters that follow it.
        return response != null && response.getAuthenticated() && response.isSuccess();
    }

    /**
     * Operation names kept as literal strings; Gson's snake_case naming does not apply to them, so
     * mixed case such as createPlaylistFolder stays exactly as written.
     */
    public abstract static class Mode {

        public static final String LIBRARY = "library";
        public static final String PLAY_QUEUE_TOKEN = "playqueue_token";
        public static final String GET_BOOKMARKS = "getbookmarks";
        public static final String STATUS = "status";
        public static final String VERIFY_RECEIPT = "verify_receipt";
        public static final String GET_ARTWORK = "get_artwork";
        public static final String RANDOM_TRACKS = "random_tracks";
        public static final String STREAMING_USAGE = "streaming_usage";
        public static final String GET_TRACK_USER_DATA = "gettrackuserdata";

        public static final String LOGIN_TOKEN = "login_token";
        public static final String LOGOUT = "logout";
        public static final String CREATE_PLAY_LIST = "createplaylist";
        public static final String CREATE_PLAYLIST_FOLDER = "createPlaylistFolder";
        public static final String SHARE_PLAYLIST = "makeplaylistpublic";
        public static final String REVOKE_PLAYLIST_SHARE = "revokeplaylistpublic";
        public static final String REORDER_PLAYLIST = "playlistorder";
        public static final String APPEND_TO_PLAYLIST = "appendplaylist";
        public static final String UPDATE_PLAYLIST = "updateplaylist";
        public static final String DELETE_PLAYLIST = "deleteplaylist";
        public static final String CREATE_TRACK_LIST = "createtracklist";
        public static final String CREATE_ARTIST = "create_artist";
        public static final String CREATE_ALBUM = "create_album";
        public static final String UPDATE_TRACK = "update_track";
        public static final String EMPTY_TRASH = "empty_trash";
        public static final String TRASH_SONG = "trash";
        public static final String DEVICE_AUTH = "device_authentication";
        public static final String REVOKE_TOKEN = "revoke_token";
        public static final String RESTORE_SONG = "restore";
        public static final String AUTH_DEVICE = "authenticate_device";
        public static final String CHANGE_EMAIL = "changeemailaddress";
        public static final String CHANGE_PASSWORD = "changepassword";
        public static final String READ_MESSAGE = "flag_read";
        public static final String SEND_LOG = "blackbox";
        public static final String CREATE_TAG = "createtag";
        public static final String SEND_MESSAGE = "send_message";
        public static final String DELETE_TAG = "deletetags";
        public static final String TAG_TRACKS = "tagtracks";
        public static final String SET_ARTWORK = "set_artwork";
        public static final String SET_PLAYLIST_ARTWORK = "playlist_artwork";
        public static final String SET_ARTIST_ARTWORK = "set_artist_artwork";
        public static final String SET_ALBUM_RATING = "ratealbum";
        public static final String SET_ARTIST_RATING = "rateartist";
        public static final String SET_TRACK_RATING = "ratetrack";
        public static final String REPAIR_TRACK = "badfile";
        public static final String SET_OTHER_DEVICE_KBPS = "setbitratepref";
        public static final String SET_PREFERENCE = "set_preference";
        public static final String ARCHIVE_TRACKS = "archivetracks";
        public static final String SET_BOOKMARKS = "setbookmarks";
        public static final String SET_TRACK_USER_DATA = "settrackuserdata";
        public static final String DELETE_TRACK_USER_DATA = "deletetrackuserdata";
    }

}
