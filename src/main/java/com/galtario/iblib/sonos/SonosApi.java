/*
 * Wraps Sonos control HTTP endpoints as blocking calls that each return a typed response object
 * instead of throwing. Every public method builds a request object or a path, serializes the
 * request through the shared Gson instance via createBody, and sends it with get or post on the
 * shared OkHttpClient. A 200 response with a body is parsed into the response type. Any other
 * status produces a failure response carrying the status code and the X-Sonos-Reason header, and
 * any exception produces a failure response with code 0. Every request passes through an
 * interceptor that reads the bearer token from preferences at send time, so a token written there
 * is used from the next call on without rebuilding the client.
 */
package com.galtario.iblib.sonos;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.LongSerializationPolicy;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.network.DateDeserializer;
import com.galtario.iblib.api.network.NetworkInterceptor;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.model.HttpAuthorization;
import com.galtario.iblib.sonos.model.PlayModes;
import com.galtario.iblib.sonos.model.TrackMetadata;
import com.galtario.iblib.sonos.request.CreateOrJoinRequest;
import com.galtario.iblib.sonos.request.LoadCloudQueueRequest;
import com.galtario.iblib.sonos.request.MatchAccountRequest;
import com.galtario.iblib.sonos.request.PlaybackPlayPauseRequest;
import com.galtario.iblib.sonos.request.PlaybackSeekRequest;
import com.galtario.iblib.sonos.request.RefreshCloudQueueRequest;
import com.galtario.iblib.sonos.request.SetPlayModeRequest;
import com.galtario.iblib.sonos.request.SetVolumeRequest;
import com.galtario.iblib.sonos.request.SkipToItemRequest;
import com.galtario.iblib.sonos.response.CreateOrJoinResponse;
import com.galtario.iblib.sonos.response.GroupsResponse;
import com.galtario.iblib.sonos.response.HouseholdsResponse;
import com.galtario.iblib.sonos.response.LoadCloudQueueResponse;
import com.galtario.iblib.sonos.response.MatchAccountResponse;
import com.galtario.iblib.sonos.response.PlaybackPlayPauseResponse;
import com.galtario.iblib.sonos.response.PlaybackResponse;
import com.galtario.iblib.sonos.response.PlaybackSeekResponse;
import com.galtario.iblib.sonos.response.RefreshCloudQueueResponse;
import com.galtario.iblib.sonos.response.RefreshResponse;
import com.galtario.iblib.sonos.response.SetPlayModeResponse;
import com.galtario.iblib.sonos.response.SetVolumeResponse;
import com.galtario.iblib.sonos.response.SkipToItemResponse;
import com.galtario.iblib.sonos.response.SonosResponse;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each instance owns its own client, and therefore its own connection pool, plus one Gson
 * configuration used both to write request bodies and to read response bodies.
 */
public class SonosApi {

    public static final String TAG = "SonosApi";

    private OkHttpClient httpClient;
    /**
     * Shared by createBody, loadCloudQueue and every response parse, so a change to its naming or
     * Long policy changes both outgoing JSON and how incoming fields are matched.
     */
    private Gson gson;

    public SonosApi(){

        httpClient = new OkHttpClient();

        // With LOWER_CASE_WITH_UNDERSCORES, a Java field named sessionId is written and read as
        // session_id. With the STRING Long policy, a Long such as 42 is serialized as the JSON
        // string "42" rather than a number.
        GsonBuilder builder = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setFieldNamingStrategy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setLongSerializationPolicy(LongSerializationPolicy.STRING);

        // Date fields in parsed responses go through DateDeserializer instead of Gson's default
        // date handling.
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        gson = builder.create();

        OkHttpClient.Builder httpClientBuilder = httpClient.newBuilder();

        // Connecting fails after 30 seconds, but an established call may wait up to 900 seconds
        // for reads or writes. Because every call uses execute(), the calling thread can stay
        // blocked for that long.
        httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(900, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(900, TimeUnit.SECONDS);

        // Added before NetworkInterceptor, and OkHttp runs application interceptors in the order
        // they are added, so NetworkInterceptor sees the request with these headers already set.
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request original = chain.request();

                // header() replaces any existing value rather than adding a second one. The token
                // is fetched on each request, so it is never cached inside the client.
                Request request = original.newBuilder()
                        .header("User-Agent", Sonos.getUserAgent())
                        .header("Authorization", "Bearer " + Application.preferences().getSonosAccessToken())
                        .build();

                return chain.proceed(request);
            }

        });

        // Keeps at most 5 idle connections, each for up to 900 seconds, before they are evicted.
        httpClientBuilder.connectionPool(new ConnectionPool(5, 900, TimeUnit.SECONDS));
        // Lets OkHttp silently retry a request on another route when a connection fails.
        httpClientBuilder.retryOnConnectionFailure(true);
        httpClientBuilder.addInterceptor(new NetworkInterceptor());

        // Only this built client carries the timeouts, interceptors and pool; calls made before
        // this assignment would use the plain default client.
        httpClient = httpClientBuilder.build();

    }

    /**
     * Joins the group's playback session, or creates one, under the fixed app id with the given
     * context type. The request body carries the user id from preferences.
     */
    public CreateOrJoinResponse createOrJoin(String groupId, String contextType) {

        try {
            // The user id is formatted as a decimal string with %d under Locale.ROOT.
            CreateOrJoinRequest request = new CreateOrJoinRequest(String.format(Locale.ROOT,"%d",Application.preferences().getUserId()), "com.galtario.sonos", contextType);
            // With a group id of g1, the posted path is /groups/g1/playbackSession/joinOrCreate,
            // appended directly to the Sonos endpoint.
            Response response = post(createBody(request), Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format(Locale.getDefault(),"/groups/%1$s/playbackSession/joinOrCreate",groupId));

            // Only status 200 counts as success; any other 2xx, such as 204, takes the failure
            // branch and gets a message from getError.
            if(response.body() != null && response.code() == 200){
                // ResponseBody.string() reads the whole body and closes it, so the body can be
                // consumed only once and the response needs no further close here.
                return gson.fromJson(response.body().string(), CreateOrJoinResponse.class);
            } else {
                // An HTTP-level failure keeps the real status code, so callers can tell, for
                // example, a 401 from a 404.
                CreateOrJoinResponse createOrJoinResponse = new CreateOrJoinResponse();
                createOrJoinResponse.setSuccess(false);
                createOrJoinResponse.setMessage(getError(response));
                createOrJoinResponse.setCode(response.code());
                return createOrJoinResponse;
            }

        } catch (Exception ex){

            // The exception is logged twice: once through silentFail and once as a network error
            // whose text is the exception message.
            Application.log().silentFail(ex);
            Application.log().addNetwork(TAG, "Unable to " + ex.getMessage(), DebugLogLevel.ERROR);

            // Code 0 marks a failure where no HTTP status was received or parsing failed; the
            // message stays unset on this path.
            CreateOrJoinResponse response = new CreateOrJoinResponse();
            response.setSuccess(false);
            response.setCode(0);
            return response;
        }

    }

    /**
     * Lists the households visible to the current token, using the same success and failure
     * handling as createOrJoin.
     */
    public HouseholdsResponse getHouseholds() {

        try {
            Response response = get(Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),"/households");

            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), HouseholdsResponse.class);
            } else {
                HouseholdsResponse householdsResponse = new HouseholdsResponse();
                householdsResponse.setSuccess(false);
                householdsResponse.setMessage(getError(response));
                householdsResponse.setCode(response.code());
                return householdsResponse;
            }
        } catch (Exception ex){

            Application.log().silentFail(ex);
            Application.log().addNetwork(TAG, "Unable to " + ex.getMessage(), DebugLogLevel.ERROR);

            HouseholdsResponse response = new HouseholdsResponse();
            response.setSuccess(false);
            response.setCode(0);
            return response;
        }

    }

    /**
     * Lists the groups in one household; the id is inserted verbatim into the path, so
     * /households/h1/groups for h1.
     */
    public GroupsResponse getGroups(String householdId) {

        try {
            Response response = get(Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format("/households/%1$s/groups",householdId));

            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), GroupsResponse.class);
            } else {
                GroupsResponse groupsResponse = new GroupsResponse();
                groupsResponse.setSuccess(false);
                groupsResponse.setMessage(getError(response));
                groupsResponse.setCode(response.code());
                return groupsResponse;
            }
        } catch (Exception ex){

            Application.log().silentFail(ex);
            Application.log().addNetwork(TAG, "Unable to " + ex.getMessage(), DebugLogLevel.ERROR);

            GroupsResponse response = new GroupsResponse();
            response.setSuccess(false);
            response.setCode(0);
            return response;
        }

    }

    /**
     * Asks the refresh endpoint for new authorization using the stored refresh token. Nothing is
     * written back to preferences here.
     */
    public RefreshResponse refreshAuthorization(){
        try {
            // The base becomes the IB endpoint plus /control/oauth, and the path appends /refresh
            // with the refresh token as a query parameter. Unlike the other calls, this one does
            // not target the Sonos endpoint.
            Response response = get(String.format("%1$s/control/oauth", Application.api().getEndpointManager().getEndpoints().getSonosIBEndpoint()),String.format("/refresh?refresh_token=%1$s", Application.preferences().getSonosRefreshToken()));

            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), RefreshResponse.class);
            } else {
                RefreshResponse refreshResponse = new RefreshResponse();
                refreshResponse.setSuccess(false);
                refreshResponse.setMessage(getError(response));
                refreshResponse.setCode(response.code());
                return refreshResponse;
            }
        } catch (Exception ex){

            Application.log().silentFail(ex);
            Application.log().addNetwork(TAG, "Unable to " + ex.getMessage(), DebugLogLevel.ERROR);

            RefreshResponse response = new RefreshResponse();
            response.setSuccess(false);
            response.setCode(0);
            return response;
        }
    }

    /**
     * Posts the account, household and device ids to the household's music service account match
     * path and returns the parsed result.
     */
    public MatchAccountResponse matchAccount(String householdId, String accountId, String deviceId){
        try {
            MatchAccountRequest request = new MatchAccountRequest(accountId, householdId, deviceId);
            Response response = post(createBody(request), Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format("/households/%1$s/musicServiceAccounts/match",householdId));

            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), MatchAccountResponse.class);
            } else {
                MatchAccountResponse matchAccountResponse = new MatchAccountResponse();
                matchAccountResponse.setSuccess(false);
                matchAccountResponse.setMessage(getError(response));
                matchAccountResponse.setCode(response.code());
                return matchAccountResponse;
            }
        } catch (Exception ex){

            Application.log().silentFail(ex);
            Application.log().addNetwork(TAG, "Unable to " + ex.getMessage(), DebugLogLevel.ERROR);

            MatchAccountResponse response = new MatchAccountResponse();
            response.setSuccess(false);
            response.setCode(0);
            return response;
        }
    }

    /**
     * Fetches the current playback state of one group.
     */
    public PlaybackResponse getPlayback(String groupId) {

        try {
            Response response = get(Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format("/groups/%1$s/playback",groupId));

            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), PlaybackResponse.class);
            } else {
                PlaybackResponse information = new PlaybackResponse();
                information.setSuccess(false);
                information.setMessage(getError(response));
                information.setCode(response.code());
                return information;
            }
        } catch (Exception ex){

            Application.log().silentFail(ex);
            Application.log().addNetwork(TAG, "Unable to " + ex.getMessage(), DebugLogLevel.ERROR);

            PlaybackResponse response = new PlaybackResponse();
            response.setSuccess(false);
            response.setCode(0);
            return response;
        }

    }

    /**
     * Sends play or pause for a group, with the session id carried in the JSON body rather than in
     * the path.
     */
    public PlaybackPlayPauseResponse playbackPlayPause(Sonos.PlaybackMode playbackMode, String groupId, String sessionId){

        try {
            PlaybackPlayPauseRequest request = new PlaybackPlayPauseRequest(sessionId);
            RequestBody body = createBody(request);

            String path = "";
            switch (playbackMode){
                case PAUSE: {
                    path = "/groups/%1$s/playback/pause";
                    break;
                } case PLAY: {
                    path = "/groups/%1$s/playback/play";
                    break;
                }
                default: {
                    Application.log().addGeneral(TAG, "unable to process " + playbackMode, DebugLogLevel.ERROR);
                    break;
                }

            }

            // With PLAY and group g1, the URL is the Sonos endpoint followed by
            // /groups/g1/playback/play.
            Response response = post(body, Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format(path,groupId));

            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), PlaybackPlayPauseResponse.class);
            } else {
                PlaybackPlayPauseResponse playbackPlayPauseResponse = new PlaybackPlayPauseResponse();
                playbackPlayPauseResponse.setSuccess(false);
                playbackPlayPauseResponse.setMessage(getError(response));
                playbackPlayPauseResponse.setCode(response.code());
                return playbackPlayPauseResponse;
            }

        } catch (Exception ex){

            Application.log().silentFail(ex);
            Application.log().addNetwork(TAG, "Unable to " + ex.getMessage(), DebugLogLevel.ERROR);

            PlaybackPlayPauseResponse response = new PlaybackPlayPauseResponse();
            response.setSuccess(false);
            response.setCode(0);
            return response;
        }

    }

    /**
     * Seeks the group's playback. The session id and the seek value go into the body, and the Long
     * is written as a JSON string under the Gson policy.
     */
    public PlaybackSeekResponse playbackSeek(String groupId, String sessionId, Long seek) {
        try{

            PlaybackSeekRequest request = new PlaybackSeekRequest(sessionId,seek);
            RequestBody body = createBody(request);

            Response response = post(body, Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format("/groups/%1$s/playback/seek",groupId));

            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), PlaybackSeekResponse.class);
            } else {
                PlaybackSeekResponse playbackSeekResponse = new PlaybackSeekResponse();
                playbackSeekResponse.setSuccess(false);
                playbackSeekResponse.setMessage(getError(response));
                playbackSeekResponse.setCode(response.code());
                return playbackSeekResponse;
            }
        } catch (Exception ex){

            Application.log().silentFail(ex);
            Application.log().addNetwork(TAG, "Unable to " + ex.getMessage(), DebugLogLevel.ERROR);

            PlaybackSeekResponse response = new PlaybackSeekResponse();
            response.setSuccess(false);
            response.setCode(0);
            return response;
        }

    }

    /**
     * Sets the group volume. The Integer is serialized as a JSON number, since the STRING policy
     * applies only to longs.
     */
    public SetVolumeResponse setVolume(String groupId, String sessionId, Integer volume) {

        try{

            SetVolumeRequest request = new SetVolumeRequest(sessionId,volume);
            RequestBody body = createBody(request);

            Response response = post(body, Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format("/groups/%1$s/groupVolume",groupId));

            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), SetVolumeResponse.class);
            } else {
                SetVolumeResponse setVolumeResponse = new SetVolumeResponse();
                setVolumeResponse.setSuccess(false);
                setVolumeResponse.setMessage(getError(response));
                setVolumeResponse.setCode(response.code());
                return setVolumeResponse;
            }
        } catch (Exception ex){

            // Unlike the methods above, the exception path here, and in every method below it,
            // only calls silentFail and adds no network log entry.
            Application.log().silentFail(ex);

            SetVolumeResponse setVolumeResponse = new SetVolumeResponse();
            setVolumeResponse.setSuccess(false);
            setVolumeResponse.setCode(0);
            return setVolumeResponse;
        }

    }

    /**
     * Sets the play mode for a group. The request body carries only the PlayModes object, with no
     * session id.
     */
    public SetPlayModeResponse setPlayMode(String groupId, PlayModes playMode) {

        try{

            SetPlayModeRequest request = new SetPlayModeRequest(playMode);
            RequestBody body = createBody(request);

            Response response = post(body, Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format("/groups/%1$s/playback/playMode",groupId));

            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), SetPlayModeResponse.class);
            } else {
                SetPlayModeResponse setPlayModeResponse = new SetPlayModeResponse();
                setPlayModeResponse.setSuccess(false);
                setPlayModeResponse.setMessage(getError(response));
                setPlayModeResponse.setCode(response.code());
                return setPlayModeResponse;
            }
        } catch (Exception ex){

            Application.log().silentFail(ex);

            SetPlayModeResponse setPlayModeResponse = new SetPlayModeResponse();
            setPlayModeResponse.setSuccess(false);
            setPlayModeResponse.setCode(0);
            return setPlayModeResponse;
        }

    }

    /**
     * Posts an empty RefreshCloudQueueRequest to the path built from the given session id.
     */
    public RefreshCloudQueueResponse refreshCloudQueue(String sessionId) {
        try{

            RefreshCloudQueueRequest request = new RefreshCloudQueueRequest();
            RequestBody body = createBody(request);

            Response response = post(body, Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format("/playbackSessions/%1$s/playbackSession/refreshCloudQueue",sessionId));
            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), RefreshCloudQueueResponse.class);
            } else {
                RefreshCloudQueueResponse refreshCloudQueueResponse = new RefreshCloudQueueResponse();
                refreshCloudQueueResponse.setSuccess(false);
                refreshCloudQueueResponse.setMessage(getError(response));
                refreshCloudQueueResponse.setCode(response.code());
                return refreshCloudQueueResponse;
            }
        } catch (Exception ex){

            Application.log().silentFail(ex);

            RefreshCloudQueueResponse refreshCloudQueueResponse = new RefreshCloudQueueResponse();
            refreshCloudQueueResponse.setSuccess(false);
            refreshCloudQueueResponse.setCode(0);
            return refreshCloudQueueResponse;
        }

    }

    /**
     * Loads a cloud queue into the given playback session, combining track metadata, container,
     * position, checksum, authorization, play-after flag and player id in one request.
     */
    public LoadCloudQueueResponse loadCloudQueue(String sessionId, TrackMetadata trackMetadata, String containerId, Long position, String requestChecksum, HttpAuthorization authorization, Boolean playAfter, Long playerId) {
        try{

            // The authorization is turned into a JSON text and passed to the request as a string,
            // so it is sent as an escaped string value inside the body rather than as a nested
            // object. A null authorization becomes the text null.
            String json = gson.toJsonTree(authorization).toString();

            LoadCloudQueueRequest request = new LoadCloudQueueRequest(trackMetadata,containerId,position,requestChecksum,json,playAfter,playerId);
            RequestBody body = createBody(request);

            // Like refreshCloudQueue, this path uses the sessionId argument.
            Response response = post(body, Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format("/playbackSessions/%1$s/playbackSession/loadCloudQueue",sessionId));
            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), LoadCloudQueueResponse.class);
            } else {
                LoadCloudQueueResponse loadCloudQueueResponse = new LoadCloudQueueResponse();
                loadCloudQueueResponse.setSuccess(false);
                loadCloudQueueResponse.setMessage(getError(response));
                loadCloudQueueResponse.setCode(response.code());
                return loadCloudQueueResponse;
            }
        } catch (Exception ex){

            Application.log().silentFail(ex);

            LoadCloudQueueResponse loadCloudQueueResponse = new LoadCloudQueueResponse();
            loadCloudQueueResponse.setSuccess(false);
            loadCloudQueueResponse.setCode(0);
            return loadCloudQueueResponse;
        }

    }

    /**
     * Asks the session to skip to a queue position, with the track metadata and play-after flag
     * sent in the body.
     */
    public SkipToItemResponse skipToItem(String sessionId, Long position, TrackMetadata trackMetadata, Boolean playAfter) {

        try{

            SkipToItemRequest request = new SkipToItemRequest(sessionId,position,trackMetadata,playAfter);
            RequestBody body = createBody(request);

            // The path takes its session id from Sonos.getSessionId(), while the sessionId
            // argument is used only inside the request body.
            Response response = post(body, Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),String.format("/playbackSessions/%1$s/playbackSession/skipToItem",Sonos.getSessionId()));
            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), SkipToItemResponse.class);
            } else {
                SkipToItemResponse skipToItemResponse = new SkipToItemResponse();
                skipToItemResponse.setSuccess(false);
                skipToItemResponse.setMessage(getError(response));
                skipToItemResponse.setCode(response.code());
                return skipToItemResponse;
            }
        } catch (Exception ex){

            Application.log().silentFail(ex);

            SkipToItemResponse skipToItemResponse = new SkipToItemResponse();
            skipToItemResponse.setSuccess(false);
            skipToItemResponse.setCode(0);
            return skipToItemResponse;
        }

    }

    /**
     * Posts to a caller-supplied path, appended directly to the Sonos endpoint, and parses the
     * reply as a generic SonosResponse. That makes it usable for any endpoint that accepts an
     * empty JSON object.
     */
    public SonosResponse subscribe(String path){

        try{

            // An empty JsonObject serializes to {}, so the request always has a JSON body even
            // though it has no fields.
            JsonObject object = new JsonObject();
            RequestBody body = createBody(object);

            Response response = post(body, Application.api().getEndpointManager().getEndpoints().getSonosEndpoint(),path);
            if(response.body() != null && response.code() == 200){
                return gson.fromJson(response.body().string(), SonosResponse.class);
            } else {
                SonosResponse sonosResponse = new SonosResponse();
                sonosResponse.setSuccess(false);
                sonosResponse.setMessage(getError(response));
                sonosResponse.setCode(response.code());
                return sonosResponse;
            }
        } catch (Exception ex){
            Application.log().silentFail(ex);
            SonosResponse response = new SonosResponse();
            response.setSuccess(false);
            response.setCode(0);
            return response;
        }
    }

    /**
     * Returns the X-Sonos-Reason header when present, otherwise a fixed fallback text. The result
     * is never null. The response is closed here; its headers and code stay readable.
     */
    private String getError(Response response){
        // Closing first releases the connection for failed responses, whose body is otherwise
        // never read.
        response.close();
        return Objects.requireNonNullElse(response.headers().get("X-Sonos-Reason"),"Sonos API error (no reason provided)");
    }

    /**
     * Goes through toJsonTree and then toString, so the same Gson naming and Long policies apply
     * to every outgoing body. OkHttp encodes the string as UTF-8 unless the media type names
     * another charset.
     */
    private RequestBody createBody(Object object) {
        return RequestBody.create(gson.toJsonTree(object).toString(),Sonos.JSON_MEDIA_TYPE);
    }

    /**
     * Joins base and path by plain concatenation, so the base must not end with a slash and the
     * path must start with one. The request runs synchronously and returns the open Response to
     * the caller.
     */
    private Response get(String baseUrl, String url) throws Exception {

        // Request.Builder.url throws IllegalArgumentException for a string that is not a valid
        // HTTP or HTTPS URL; each public method catches that as a code 0 failure.
        Request request = new Request.Builder().url(baseUrl + url).get().build();
        return httpClient.newCall(request).execute();
    }

    /**
     * Same URL joining as get. The caller's body is sent as is, and the open Response is returned
     * for the caller to read or close.
     */
    private Response post(RequestBody body, String baseUrl, String url) throws Exception {

        Request request = new Request.Builder().url(baseUrl + url).post(body).build();
        return httpClient.newCall(request).execute();
    }
}
