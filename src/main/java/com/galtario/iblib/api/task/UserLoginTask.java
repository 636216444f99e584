/*
 * Logs a user in either with an email and password or with a stored user ID and token, depending
 * on which constructor built the task. The email path also sends a SHA-256 fingerprint of the
 * device name, app version, client and user agent. After a successful, authenticated login, the
 * current user is logged out locally if the returned email differs from the stored one. The
 * response is kept for getResponse and handed to the listener in onPostExecute, while cancellation
 * is reported through onCancelled instead.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.SystemUtil;

import java.security.MessageDigest;

public class UserLoginTask extends AsyncExecutor {
    public static final String TAG = "UserLoginTask";

    private String email;
    private String password;
    private Long user_id;
    private String token;
    private final UserLoginListener listener;
    private SimpleResponse response;

    public interface UserLoginListener {
        void onComplete(SimpleResponse response);
        void onCancelled();
    }

    /**
     * Returns null until doInBackground produces a response. It stays null if neither credential
     * pair was complete or if an exception was thrown on the email path.
     */
    public SimpleResponse getResponse() {
        return response;
    }

    public UserLoginTask(String email, String password, UserLoginListener listener) {
        this.email = email;
        this.password = password;
        this.listener = listener;
    }

    public UserLoginTask(Long user_id, String token, UserLoginListener listener) {
        this.user_id = user_id;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        // Email and password take precedence; the token path runs only when either of them is
        // null.
        if(email != null && password != null) {
            String unique = SystemUtil.getDeviceName();
            String version = Application.generateVersion();
            String clientId = Api.getClient();
            String userAgent = Api.getUserAgent();

            MessageDigest md;
            StringBuilder sb = new StringBuilder();

            try {
                // Device fingerprint sent with the login: SHA-256 hex of device, version, client and user agent
                md = MessageDigest.getInstance("SHA-256");
                // The four values are joined with colons and hashed, and getBytes() uses the
                // platform default charset.
                md.update(String.format("%s:%s:%s:%s", unique, version, clientId, userAgent).getBytes());

                for (byte b : md.digest()) {
                    // Each of the 32 digest bytes becomes two lowercase hex digits, giving a
                    // 64-character string; for example, byte 0x0a is written as "0a".
                    sb.append(String.format("%02x", b));
                }

                response = Application.api().login(email, password, sb.toString());
            } catch (Exception ex) {
                Application.log().silentFail(ex);
                Application.log().addGeneral(TAG, "Unable to generate hex " + ex.getMessage(), DebugLogLevel.ERROR);
            }
        } else if(user_id != null && token != null) {
            response = Application.api().login(user_id, token);
        }

        if(response != null && response.isSuccess() && response.getAuthenticated()) {
            // Compares the returned user's email with the stored one; a mismatch calls logoutUser.
            if(!response.getUser().getEmail().equals(Application.preferences().getUserEmail())) {
                Application.logoutUser();
            }
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if(listener != null) {
            listener.onComplete(response);
        }
    }

    @Override
    public void onCancelled() {
        if(listener != null) {
            listener.onCancelled();
        }
    }
}
