package com.galtario.iblib.oAuth;

import android.net.TrafficStats;

import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.response.OAuthGetDeviceCodeResponse;
import com.galtario.iblib.oAuth.response.OAuthGetTokenResponse;
import com.galtario.iblib.util.SystemUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Device-code sign-in and token refresh against the OAuth endpoint. Tokens and their expiry are
 * kept in Application preferences.
 */
public class OAuth
{
  public static String TAG = "OAuth";

  public static String TV_CLIENT_ID = "YOUR_TV_CLIENT_ID";

  public static String APP_CLIENT_ID = "";
  public static final String GRANT_CLIENT_ID = "client_id";

  public static final String GRANT_TYPE = "grant_type";
  public static final String GRANT_DEVICE_CODE = "device_code";
  public static final String GRANT_REFRESH_TOKEN = "refresh_token";
  public static final String AUTH_PENDING = "authorization_pending";
  public static final String SLOW_DOWN = "slow_down";

  public static final String AUTH_INVALID_GRANT = "invalid_grant";

  public static final String MODE_TOKEN = "token";
  public static final String MODE_REVOKE = "revoke";

  public static final int CONNECTION_TIMEOUT = 30;

  private static final int OK_HTTP_CLIENT_TAG = 467328;

  /**
   * TV devices use a separate client id. The chosen id is sent with every device-code, token and
   * revoke request.
   */
  public static String getClientId()
  {
    if (SystemUtil.isTVDevice()){
      return TV_CLIENT_ID;
    }

    return APP_CLIENT_ID;
  }


  /**
   * Check to see if there is a current authentication token saved in Application Preferences
   *
   * @return true if there is a non-empty token in Preferences
   */
  public static boolean hasOAuth()
  {
    String authToken = Application.preferences().getOAuthToken();
    // An empty string means signed out; clearOAuth stores "" for exactly this check.
    return !authToken.isEmpty();
  }

  /**
   * A non-200 reply clears all stored tokens before throwing, so hasOAuth becomes false. When data
   * is blocked, it throws before any network call.
   */
  public static OAuthGetTokenResponse refreshAuthToken() throws ChainException
  {
    if (SystemUtil.isBlockingData())
    {
      throw new ChainException(TAG, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
    }

    Application.log().addGeneral(TAG, "Refreshing auth token", DebugLogLevel.INFO);
    Request request = buildOAuthTokenRequest(GRANT_REFRESH_TOKEN, Application.preferences().getOAuthRefreshToken());
    Call call = OK_HTTP_CLIENT.newCall(request);
    try (Response response = call.execute())
    {
      String body = Objects.requireNonNull(response.body()).string();
      OAuthGetTokenResponse tokenResponse = Application.api().getGson().fromJson(body, OAuthGetTokenResponse.class);
      tokenResponse.setCode(response.code());
      tokenResponse.setMessage(response.message());
      if (tokenResponse.getCode() == HttpURLConnection.HTTP_OK)
      {
        Application.log().addGeneral(TAG, "Received refreshed auth token", DebugLogLevel.INFO);
        setOAuth(tokenResponse);
      }
      else
      {
        Application.log().addGeneral(TAG, "ERROR getting device refresh token:  code: " + tokenResponse.getCode() + " " + tokenResponse.getMessage(), DebugLogLevel.ERROR);
        clearOAuth();
        throw new ChainException(TAG,tokenResponse.getCode(), tokenResponse.getMessage());
      }
      return tokenResponse;

    }
    catch (IOException e){
      throw new ChainException(TAG, e);
    }
  }

  public static OAuthGetDeviceCodeResponse getDeviceCode() throws ChainException
  {
    if (SystemUtil.isBlockingData())
    {
      throw new ChainException(TAG, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
    }

    Application.log().addGeneral(TAG, "Requesting device code", DebugLogLevel.INFO);

    String path = "device/code?client_id=" + getClientId() + "&scope=user.account:read";

    try (Response response = getOAuth(path))
    {
      String body = Objects.requireNonNull(response.body()).string();
      OAuthGetDeviceCodeResponse deviceCode = Application.api().getGson().fromJson(body, OAuthGetDeviceCodeResponse.class);
      deviceCode.setCode(response.code());
      deviceCode.setMessage(response.message());
      // A reply with no device code is a failure, reported with the HTTP code and message.
      if (deviceCode.getDeviceCode() == null || deviceCode.getDeviceCode().isEmpty())
      {
        throw new ChainException(TAG,  deviceCode.getCode(), deviceCode.getMessage(), null, null);
      }
      Application.log().addGeneral(TAG, "Received device code", DebugLogLevel.INFO);
      return deviceCode;
    }
    catch (IOException e){
      throw new ChainException(TAG, e);
    }
  }
  /**
   * Polls every interval seconds, e.g. interval 5 sleeps 5000 ms. It stops on 200, on
   * invalid_grant, on any other 400 error except authorization_pending, and on a 429 other than
   * slow_down. Other status codes keep polling.
   */
  public static OAuthGetTokenResponse getAuthToken(OAuthGetDeviceCodeResponse deviceCode) throws ChainException
  {
    if (SystemUtil.isBlockingData())
    {
      throw new ChainException(TAG, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
    }

    Application.log().addGeneral(TAG, "Waiting for auth token", DebugLogLevel.INFO);

    String code = deviceCode.getDeviceCode();
    long timeStart = System.currentTimeMillis();
    long timeLimit = deviceCode.getExpiresIn();
    int tokenPollDelay = deviceCode.getInterval();

    /**
     * Poll until the device auth_token is available.
     * It's empty until the user authenticates on this device or another device
     */
    while (true)
    {

      Request request = buildOAuthTokenRequest(GRANT_DEVICE_CODE, code);
      Call call = OK_HTTP_CLIENT.newCall(request);
      try (Response response = call.execute())
      {
        String body = Objects.requireNonNull(response.body()).string();
        OAuthGetTokenResponse tokenResponse = Application.api().getGson().fromJson(body, OAuthGetTokenResponse.class);
        tokenResponse.setCode(response.code());
        tokenResponse.setMessage(response.message());
        /**
         * Pending and slow-down responses are expected as part of the normal flow until auth_token is retrieved successfully
         */
        if (tokenResponse.getCode() == HttpURLConnection.HTTP_OK)
        {
          Application.log().addGeneral(TAG, "Auth token acquired", DebugLogLevel.INFO);
          setOAuth(tokenResponse);
          return tokenResponse;
        }
        else if(tokenResponse.getCode() == HttpURLConnection.HTTP_BAD_REQUEST){
          if(tokenResponse.getError().equals(AUTH_INVALID_GRANT)){
            throw new ChainException(TAG, tokenResponse.getCode(), tokenResponse.getError());
          }else if(tokenResponse.getError().equals(AUTH_PENDING)){
            // the user has not entered the device code yet, keep polling
          }
          else{
            throw new ChainException(TAG, tokenResponse.getCode(), tokenResponse.getMessage());
          }
        }else if(tokenResponse.getCode() == 429){
          if(!tokenResponse.getError().equals(SLOW_DOWN)){
            throw new ChainException(TAG,  tokenResponse.getCode(), tokenResponse.getMessage());
          }
        }
      }catch (IOException e){
        throw new ChainException(TAG, e);
      }

      try
      {
        Thread.sleep(tokenPollDelay * 1000L);
      }
      catch (InterruptedException e)
      {
        // An interrupt ends polling as a ChainException.
        throw new ChainException(TAG, null, "Error waiting for auth token", e, null);
      }

    }
  }

  /**
   * Sends the refresh token for revocation. The body is read only to consume it. Stored tokens are
   * not cleared here. Always returns null.
   */
  public static Void revokeAuthToken() throws ChainException
  {
    Application.log().addGeneral(TAG, "Revoking token", DebugLogLevel.INFO);
    Request request = buildOAuthRevokeRequest(Application.preferences().getOAuthRefreshToken());
    Call call = OK_HTTP_CLIENT.newCall(request);
    try (Response response = call.execute())
    {
      Objects.requireNonNull(response.body()).string();
    }
    catch (Exception e)
    {
      throw new ChainException(TAG, e);
    }
    return null;
  }

  /**
   * Refreshes only when a token exists and its stored expiry (epoch ms) has passed. Failures are
   * logged, not thrown; a non-200 refresh has already cleared the tokens.
   */
  public static void validateTokenOrRefresh(){
    // Check if we have a token
    if (hasOAuth())
    {
      //  check for expired token and refresh if needed
      if (Application.preferences().getOAuthTokenExpires() < System.currentTimeMillis()){
        Application.log().addGeneral(TAG,  "Current auth token is expired - refreshing", DebugLogLevel.INFO);
        try {
          refreshAuthToken();
        } catch (ChainException e) {
          Application.log().addGeneral(TAG, "API TokenRefresh - Exception refreshing token: " + e, DebugLogLevel.ERROR);

        }

      }

    }
  }

  /**
   * Perform a GET request to the OAuth server
   *
   * path will be appended to the base URL for the OAuth server
   *
   * @param path the remaining path for the request
   * @return an Response object for the request
   * @throws IOException thrown if the request can't be completed
   */
  public static Response getOAuth(String path) throws IOException
  {
    String endpoint = Application.api().getEndpointManager().getEndpoints().getOAuth();
    // Path is appended with no separator added.
    String url = endpoint + path;
    Request request = new Request.Builder().url(url).get().build();
    return OK_HTTP_CLIENT.newCall(request).execute();
  }

  /**
   * Perform a POST request to the OAuth server
   *
   * path will be appended to the base URL for the OAuth server
   *
   * @param requestBody the Request Body for the POST request
   * @param path the remaining path for the request
   * @return an Response object for the request
   * @throws IOException thrown if the request can't be completed
   */
  public static Response postOAuth(RequestBody requestBody, String path) throws IOException
  {
    String endpoint = Application.api().getEndpointManager().getEndpoints().getOAuth();
    String url = endpoint + path;
    Request request = new Request.Builder().url(url).post(requestBody).header("Content-Type", URL_ENCODED_CONTENT_TYPE).build();
    return OK_HTTP_CLIENT.newCall(request).execute();
  }

  public static final String URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
  public static final MediaType URL_ENCODED_MEDIA_TYPE = MediaType.parse(URL_ENCODED_CONTENT_TYPE);
  public static OkHttpClient okHttpClient = null;
  /**
   * Must stay below okHttpClient. Static fields initialise in textual order; if this came first,
   * the later "= null" would wipe the cached client, and the next getHttpClient call would build a
   * second one.
   */
  public static final OkHttpClient OK_HTTP_CLIENT = getHttpClient();

  /**
   * Builds one shared client lazily. Each phase has a 30 s limit; the whole call has 35 s.
   */
  public static synchronized OkHttpClient getHttpClient()
  {
    if (okHttpClient == null)
    {
      OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
      httpBuilder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
      httpBuilder.readTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
      httpBuilder.writeTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
      httpBuilder.callTimeout(CONNECTION_TIMEOUT + 5, TimeUnit.SECONDS);

      // Add an interceptor to add the App Header to every request
      httpBuilder.addInterceptor(new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
          // Tags this thread's socket traffic for TrafficStats accounting.
          TrafficStats.setThreadStatsTag(OK_HTTP_CLIENT_TAG);
          Request.Builder requestBuilder = chain.request().newBuilder();
          // addHeader appends the app header; header replaces any existing User-Agent.
          requestBuilder.addHeader("x-ibroadcast-app", Api.getClient());
          requestBuilder.header("User-Agent", Api.getUserAgent());
          return chain.proceed(requestBuilder.build());
        }
      });
      // Keeps up to 5 idle connections for 30 s. OkHttp does not retry a failed connection on its
      // own.
      httpBuilder.connectionPool(new ConnectionPool(5, 30, TimeUnit.SECONDS));
      httpBuilder.retryOnConnectionFailure(false);
      okHttpClient = httpBuilder.build();
    }
    return okHttpClient;
  }

  /**
   * Build an OkHttp request to get an OAuth authorisation token.  The grant_type indicates
   * the form of authentication being performed.
   *
   * @param grant_type     the type of grant for the authorisation request ('device_code' or 'refresh_token')
   * @param grant_argument the value to include in this request for the grant type (the device code or refresh token)
   * @return an OkHttp Request object
   */
  public static Request buildOAuthTokenRequest(String grant_type, String grant_argument)
  {
    FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add(GRANT_TYPE, grant_type);
    formBuilder.add(GRANT_CLIENT_ID, getClientId());
    // The grant type name doubles as the field name for its argument, e.g.
    // grant_type=refresh_token plus refresh_token=<token>.
    formBuilder.add(grant_type, grant_argument);

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(Application.api().getEndpointManager().getEndpoints().getOAuth() + MODE_TOKEN);
    requestBuilder.post(formBuilder.build());
    requestBuilder.header("Content-Type", URL_ENCODED_CONTENT_TYPE);
    return requestBuilder.build();
  }

  public static Request buildOAuthRevokeRequest(String refreshToken)
  {
    FormBody.Builder formBuilder = new FormBody.Builder();
    // The revoke form carries no grant_type field.
    formBuilder.add(GRANT_REFRESH_TOKEN, refreshToken);
    formBuilder.add(GRANT_CLIENT_ID, getClientId());

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(Application.api().getEndpointManager().getEndpoints().getOAuth() + MODE_REVOKE);
    requestBuilder.post(formBuilder.build());
    requestBuilder.header("Content-Type", URL_ENCODED_CONTENT_TYPE);
    return requestBuilder.build();
  }

  public static void setOAuth(OAuthGetTokenResponse tokenResponse)
  {
    Application.preferences().setOAuthToken(tokenResponse.getAccessToken());
    Application.preferences().setOAuthRefreshToken(tokenResponse.getRefreshToken());
    long now = System.currentTimeMillis();
    // expires_in is in seconds, e.g. 3600 stores now + 3,600,000 ms.
    long tokenExpiry = now + (tokenResponse.getExpiresIn() * 1000L);
    Application.preferences().setOAuthTokenExpires(tokenExpiry);
  }

  public static void clearOAuth()
  {
    Application.preferences().setOAuthToken("");
    Application.preferences().setOAuthRefreshToken("");
    // Expiry 0 is always in the past, but hasOAuth is already false once the token is empty.
    Application.preferences().setOAuthTokenExpires(0L);
  }
}
