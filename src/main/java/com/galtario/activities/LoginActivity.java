/*
 * Gatekeeps app start-up: it applies theme and night-mode settings and migrates a few stored
 * preferences. It then either resumes a stored session or signs a user in, loads the music
 * library, and hands off to MainActivity. On phones, sign-in uses an email/password form, or
 * credentials passed as intent extras, through UserLoginTask. On TV devices it runs an OAuth
 * device-code flow through AuthChain, which shows a URL, a user code and a QR image. Both paths
 * converge on startLoadDatabase, whose LibraryChain callback launches MainActivity and finishes
 * this screen. State is shared through Application.preferences(), the authTask field that blocks
 * duplicate logins, and the isLeanback flag chosen once in onCreate.
 */
package com.galtario.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.ForgotPasswordDialogFragment;
import com.galtario.fragments.WebDisplayFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.endpoints.EndpointManager;
import com.galtario.iblib.api.response.BaseResponse;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.task.LogoutTask;
import com.galtario.iblib.api.task.UserLoginTask;
import com.galtario.iblib.chain.AuthChain;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.chain.LibraryChain;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.oAuth.task.CreateOAuthQRCodeTask;
import com.galtario.iblib.types.TrackSubtitleType;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.SystemUtil;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Registers itself as the SnackbarManager listener in setupFullLogin, so form and login errors on
 * the phone path surface as snackbars here; the TV path reports errors through its own progress
 * text and retry button instead.
 */
public class LoginActivity extends SnackbarActivity {
  /**
   * Written to preferences on every onCreate and again after a successful email/password login, so
   * the stored dev-mode flag is reset to this value each time.
   */
  public static final boolean FORCE_DEV_MODE = false;
  public static final String TAG = "LoginActivity";
  /**
   * Optional intent extra, read only when LOGGED_OUT_EXTRA is present; on TV a non-null message
   * stops the flow at a retry screen showing this text instead of restarting OAuth.
   */
  public static final String LOGGED_OUT_MESSAGE = "logged_out_message";
  /**
   * The presence of this extra, not its value, triggers the logout branch in onCreate, which
   * clears the stored user and OAuth state and sends an API logout before any login screen logic
   * runs.
   */
  public static final String LOGGED_OUT_EXTRA = "logged_out_extra";

  /**
   * Non-null while an email or token login is in flight, and attemptLogin returns early while it
   * is set. Failure and cancellation reset it to null, but success leaves it set, so the form
   * cannot start a second login while the database loads and the activity finishes.
   */
  private UserLoginTask authTask = null;
  /**
   * Holds the chain started by startLoadDatabase; its listener drives the hand-off to MainActivity
   * or the error display.
   */
  private LibraryChain libraryChain = null;

  // UI references.
  private EditText emailView;
  private EditText passwordView;
  private View loginFormView;
  private View progressView;
  private View rootView;
  private TextView progressTextView;
  private TextView forgotPasswordView;
  private TextView createAccountView;
  private ImageView logoImage;
  private Button loginButton;
  private LinearLayout loginLayout;

  /* TV Landing Elements */
  private LinearLayout tvLandingLayout;
  private Button loginTVButton;
  private Button loginRetry;
  private LinearLayout leanbackOAuthInfoLayout;
  private TextView leanbackOAuthUrl;
  private TextView leanbackOAuthUserCode;
  private RelativeLayout leanbackOAuthQRLayout;
  private RelativeLayout leanbackOrLayout;
  private ImageView leanbackOAuthQRCode;

  /**
   * Fixed once in onCreate from SystemUtil.isTVDevice(). It picks the theme, the layout and the
   * setup method, and it selects several branches, such as the logout handling and which views
   * showProgress touches.
   */
  protected boolean isLeanback = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the launcher fires a MAIN intent at an activity that is not the task root, the task
    // already has screens open; finishing here lets the existing task come forward rather than
    // starting a second login flow on top of it.
    if (!isTaskRoot() &&
       getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
       getIntent().getAction() != null &&
       getIntent().getAction().equals(Intent.ACTION_MAIN)) {

      finish();
      return;
    }

    Application.preferences().setDevMode(FORCE_DEV_MODE);

    if (SystemUtil.isTVDevice()) {
      isLeanback = true;
    }

    // Set theme based on device, night mode and settings.
    if (isLeanback) {
      // TV devices always use the default theme and skip all of the night-mode handling below.
      setTheme(R.style.AppTheme);
    } else {
      if (Application.preferences().getTheme().equals(0)) {
        // Set night mode based on setting.
        if (AppCompatDelegate.getDefaultNightMode() != Application.preferences().getNightMode()) {
          // The switch only logs. -1 is AppCompatDelegate's follow-system value, any other value
          // is silently not logged, and the stored mode is applied on the line after the switch
          // either way.
          switch (Application.preferences().getNightMode()) {
            case -1:
              Application.log().addGeneral(TAG, "Switching day/night mode to SYSTEM", DebugLogLevel.INFO);
              break;

            case AppCompatDelegate.MODE_NIGHT_YES:
              Application.log().addGeneral(TAG, "Switching day/night mode to NIGHT", DebugLogLevel.INFO);
              break;

            case AppCompatDelegate.MODE_NIGHT_NO:
              Application.log().addGeneral(TAG, "Switching day/night mode to DAY", DebugLogLevel.INFO);
              break;
          }

          AppCompatDelegate.setDefaultNightMode(Application.preferences().getNightMode());
        }

        // Recreate the activity if the stored night mode no longer matches the current UI mode.
        if ((Application.preferences().getTheme().equals(0) ||
          (Application.preferences().getTheme().equals(2)) ||
          (Application.preferences().getTheme().equals(3))) &&
          Application.preferences().getLastNightMode() !=
            (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)) {

          Application.log().addGeneral(TAG, "Recreating app for day/night mode change (onResume)", DebugLogLevel.INFO);

          // Storing the current night bits before recreate() makes the next onCreate see a match,
          // so the activity recreates once instead of looping; the return stops setup on an
          // instance that is about to be replaced. Example: the stored value is UI_MODE_NIGHT_NO
          // and the system switched to dark, so uiMode masks to UI_MODE_NIGHT_YES; the values
          // differ, the new value is stored and the activity restarts.
          if (Application.preferences().getTheme().equals(0)) {
            Application.preferences().setLastNightMode(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
          }

          recreate();
          return;
        }
      } else {
        // Disable night mode for themes other than the default one.
        Application.log().addGeneral(TAG, "Force disabling night mode for theme", DebugLogLevel.INFO);
        if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
          // Recording UI_MODE_NIGHT_NO while forcing MODE_NIGHT_NO keeps the stored last mode
          // consistent with the forced day mode; recreate() and return restart the activity so the
          // change applies before any layout is inflated.
          Application.preferences().setLastNightMode(Configuration.UI_MODE_NIGHT_NO);
          recreate();
          return;
        }
      }

      // The theme must be set before setContentView below so the inflated views pick up its
      // attributes. Themes 2 and 3 each pick a night or day variant from SystemUtil.isNightMode(),
      // and values outside 0 to 3 leave whatever theme the activity already has.
      if (Application.preferences().getTheme().equals(0)) {
        setTheme(R.style.AppTheme);
      } else if (Application.preferences().getTheme().equals(1)) {
        setTheme(R.style.AppTheme_Black);
      } else if (Application.preferences().getTheme().equals(2)) {
        if (SystemUtil.isNightMode()) {
          setTheme(R.style.AppTheme_MaterialColorsNight);
        } else {
          setTheme(R.style.AppTheme_MaterialColors);
        }
      } else if (Application.preferences().getTheme().equals(3)) {
        if (SystemUtil.isNightMode()) {
          setTheme(R.style.AppTheme_DynamicColorsNight);
        } else {
          setTheme(R.style.AppTheme_DynamicColors);
        }
      }
    }

    if (isLeanback) {
      Application.log().addGeneral(TAG, "Starting TV Login Activity", DebugLogLevel.INFO);
      setContentView(R.layout.activity_login_tv);
    } else {
      Application.log().addGeneral(TAG, "Starting Login Activity", DebugLogLevel.INFO);
      setContentView(R.layout.activity_login);
    }

    // A MAIN intent carrying data with the shortcut scheme is treated as a shortcut launch: the
    // scheme prefix is stripped and the rest stored, so the prefix followed by "abc" is saved as
    // "abc".
    String action = getIntent().getAction();
    if (getIntent().getData() != null && action != null && action.equals(Intent.ACTION_MAIN)) {
      String data = getIntent().getDataString();

      if (data != null && data.startsWith("ibshortcut://")) {
        Application.preferences().setShortcutLaunchData(getIntent().getDataString().replace("ibshortcut://", ""));
      }
    }

    SystemUtil.setWindowTheme(getWindow());

    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }

    // A stored version code of 0 marks a fresh install; otherwise, a mismatch with the running
    // build is logged as an upgrade. The current code is stored afterwards in every case, so the
    // upgrade message appears only on the first launch of a new build.
    if (Application.preferences().getVersionCode() == 0) {
      BroadcastApplication.log().addGeneral(TAG, "Fresh Install", DebugLogLevel.INFO);
    } else {
      if (Application.getVersionCode() != Application.preferences().getVersionCode()) {
        BroadcastApplication.log().addGeneral(TAG, "Upgrading from " + Application.preferences().getVersionCode() + " to " + Application.getVersionCode(), DebugLogLevel.INFO);
      }
    }
    Application.preferences().setVersionCode(Application.getVersionCode());

    // One-time migrations: a stored sample rate of "file" becomes "auto", and the old show-artwork
    // flag becomes the ARTWORK track subtitle flag; clearing that flag first means the artwork
    // migration does not run again on later launches.
    if (Application.preferences().getSampleRate().equals("file")) {
      Application.preferences().setSampleRate("auto");
    }

    if (Application.preferences().getShowTrackArtwork()) {
      Application.preferences().setShowTrackArtwork(false);
      if (!TrackSubtitleType.hasTypeSelected(TrackSubtitleType.ARTWORK)) {
        // Enable artwork by default.
        TrackSubtitleType.addFlag(TrackSubtitleType.ARTWORK);
      }
    }

    // These three views are looked up before either setup method runs because showProgress and the
    // TV logout callback use them.
    rootView = findViewById(R.id.root_content);
    progressView = findViewById(R.id.login_progress);
    progressTextView = (TextView) findViewById(R.id.login_progress_text);

    if (isLeanback) {
      setupLeanbackLogin();
    } else {
      setupFullLogin();
    }

    if (getIntent().hasExtra(LOGGED_OUT_EXTRA)) {
      // Both branches clear the stored user id and OAuth data before sending the logout, so the
      // session is dropped locally whatever the API call returns. Each branch returns, so a logout
      // launch never reaches the stored-user check or init below.
      if (isLeanback) {
        String message = null;
        if (getIntent().hasExtra(LOGGED_OUT_MESSAGE)) {
          message = getIntent().getStringExtra(LOGGED_OUT_MESSAGE);
        }

        // Clear the stored user.
        BroadcastApplication.preferences().setUserId(0L);

        // Clear OAuth
        OAuth.clearOAuth();
        AnswersManager.logEvent("logout", "library", null);
        Application.log().addGeneral("LoginActivity", "Sending API Logout", DebugLogLevel.INFO);

        final String finalLogoutMessage = message;

        // On TV the callback decides what the user sees next: with a message, the spinner is
        // hidden and the message shown with a focused retry button; without one, the device-code
        // login starts straight away.
        LogoutTask logoutTask = new LogoutTask((success, response) -> {
          Application.log().addGeneral("LoginActivity", "API Logout Complete", DebugLogLevel.INFO);

          if (finalLogoutMessage != null) {
            progressView.setVisibility(View.INVISIBLE);
            loginRetry.setVisibility(View.VISIBLE);
            loginRetry.requestFocus();
            progressTextView.setVisibility(View.VISIBLE);
            progressTextView.setText(finalLogoutMessage);
            return;
          }

          startOAuthLogin();
        });
        logoutTask.execute();

        return;
      } else {
        String message = null;
        if (getIntent().hasExtra(LOGGED_OUT_MESSAGE)) {
          message = getIntent().getStringExtra(LOGGED_OUT_MESSAGE);
        }

        // Clear the stored user.
        BroadcastApplication.preferences().setUserId(0L);

        // Clear OAuth
        OAuth.clearOAuth();
        AnswersManager.logEvent("logout", "library", null);
        Application.log().addGeneral(TAG, "Sending API Logout", DebugLogLevel.INFO);

        // On phones the login form from setupFullLogin is already on screen, so the logout
        // callback only logs the result.
        LogoutTask logoutTask = new LogoutTask((success, response) ->
          Application.log().addGeneral(TAG, "API Logout Complete", DebugLogLevel.INFO));
        logoutTask.execute();

        return;
      }
    }

    // A non-zero stored user id means a session exists, and init() then skips cache setup and goes
    // on to startLoadDatabase. With no user, TV shows the landing screen and waits for the sign-in
    // button, while phones run init() and then check for credentials passed in the intent.
    if (BroadcastApplication.preferences().getUserId() != 0L) {
      showProgress(true);
      init();
    } else {
      if (isLeanback) {
        showTVLanding();
      } else {
        init();
        handleTokenExtras();
      }
    }
  }

  /**
   * Application.initialize() and the checks after it run in a runnable queued on the main looper.
   * When called from onCreate, they therefore run only after onCreate returns, which on the phone
   * path is after handleTokenExtras. With no stored user it only picks cache directories; with one
   * it tags crash reports and loads the database. Devices failing the hasNEON check get the
   * unsupported-hardware dialog and go no further.
   */
  private void init() {
    // Ensure the initialize call executes and code continues on the UI thread.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      public void run() {
        Application.initialize();

        // Empty listener.
        BroadcastApplication.networkMonitor().setListener(status -> {
        });

        if (!Application.player().hasNEON()) {
          showHardwareUnsupported();
          return;
        }

        if (BroadcastApplication.preferences().getUserId() == 0) {
          setCacheDirectories();
          return;
        }

        setCrashlyticsData();
        startLoadDatabase();
      }
    });
  }

  /**
   * Acts on two extra pairs, email plus pwd or userid plus token; with neither, it only logs that
   * the login view was shown. When the extras name the stored user and a token is already stored,
   * the database loads without a new login. Otherwise a login task runs. Email/password wins when
   * both pairs are present, and it reads the text fields, which setupFullLogin has already filled
   * from these same extras.
   */
  private void handleTokenExtras() {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();

    boolean hasLogin = intent.hasExtra("email") && intent.hasExtra("pwd");
    boolean hasToken = intent.hasExtra("userid") && intent.hasExtra("token");

    if (!hasLogin && !hasToken) {
      AnswersManager.logEvent("show_view", "login", null);
      return;
    }

    String email = extras.getString("email");
    // sameUser is true when the email extra equals the stored email or the userid extra equals the
    // stored user id. For example, userid 42 with 42 stored and a non-empty stored token resumes
    // the existing session, while userid 43 logs in anew.
    boolean sameUser = hasLogin && BroadcastApplication.preferences().getUserEmail().equals(email);
    sameUser = sameUser || hasToken && extras.getLong("userid") == BroadcastApplication.preferences().getUserId();
    boolean noOldToken = TextUtils.isEmpty(BroadcastApplication.preferences().getUserToken());

    // Use current credentials
    if (!noOldToken && sameUser) {
      startLoadDatabase();
    } else {
      // Login with new credentials.
      if (noOldToken) {
        if (hasLogin) {
          Application.log().addGeneral(TAG, "new user EMAIL/PASSWORD", DebugLogLevel.INFO);
          startLoginTask(emailView.getText().toString(), passwordView.getText().toString());
        } else if (hasToken) {
          Application.log().addGeneral(TAG, "new user ID/TOKEN", DebugLogLevel.INFO);
          startLoginTask(intent.getLongExtra("userid", 0), intent.getStringExtra("token"));
        }
      } else {
        Application.log().addGeneral(TAG, "new user replacing old logged in user", DebugLogLevel.INFO);
        if (hasLogin) {
          startLoginTask(emailView.getText().toString(), passwordView.getText().toString());
        } else {
          startLoginTask(intent.getLongExtra("userid", 0), intent.getStringExtra("token"));
        }
      }
    }
  }

  /**
   * Binds the phone form, prefills it from the email and pwd extras, and sizes it. It also wires
   * the sign-in, create-account, forgot-password and policy-link actions. It must run before
   * handleTokenExtras, which reads the prefilled fields.
   */
  private void setupFullLogin() {
    SnackbarManager.setListener(this);

    emailView = (EditText) findViewById(R.id.login_email);
    passwordView = (EditText) findViewById(R.id.login_password);
    loginButton = (Button) findViewById(R.id.login_sign_in_button);
    loginFormView = findViewById(R.id.login_form);
    createAccountView = (TextView) findViewById(R.id.login_create_account);
    forgotPasswordView = (TextView) findViewById(R.id.login_forgot_password);
    logoImage = (ImageView) findViewById(R.id.login_logo_image);
    loginLayout = (LinearLayout) findViewById(R.id.login_layout);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();

    if (extras != null && intent.hasExtra("email")) {
      emailView.setText(extras.getString("email"));
    }

    if (extras != null && intent.hasExtra("pwd")) {
      passwordView.setText(extras.getString("pwd"));
    }

    DisplayMetrics displayMetrics = rootView.getResources().getDisplayMetrics();
    boolean isLargeTablet = SystemUtil.isLargeTablet(rootView.getContext());

    // The form width is the screen's height in landscape and its width in portrait, keeping it at
    // the shorter side: a 1080x2340 phone gets 1080px either way, since rotation swaps the two
    // metrics. Large tablets also get 300px of padding on both sides.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      loginLayout.getLayoutParams().width = displayMetrics.heightPixels;
    } else {
      loginLayout.getLayoutParams().width = displayMetrics.widthPixels;
    }

    if (isLargeTablet) {
      loginLayout.setPadding(300, loginLayout.getPaddingTop(), 300, loginLayout.getPaddingBottom());
    }

    loginButton.setBackgroundColor(ColorUtil.getAttrColor(rootView.getContext(), R.attr.themeColorPrimary));

    loginButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Application.log().addUI(TAG, "Login", DebugLogLevel.INFO);
        attemptLogin();
      }
    });

    passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // R.id.login is the custom IME action id and IME_NULL comes from an Enter key, so both
        // submit the form; other actions return false and get default handling.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
          attemptLogin();
          return true;
        }
        return false;
      }
    });

    createAccountView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Application.log().addUI(TAG, "Create Account", DebugLogLevel.INFO);
        AnswersManager.logEvent("create_account", "login", null);
        // The sign-up URL carries the client agent, the device model with its OS release, and the
        // API client, each passed through Uri.encode so spaces and parentheses survive as query
        // values.
        String os = Build.MODEL + " (" + Build.VERSION.RELEASE + ")";
        String client = Api.getClient();
        String url = "https://www.galtario.com/create/?s=android&version=" + Uri.encode(BroadcastApplication.getClientAgent());
        url += "&osversion=" + Uri.encode(os);
        url += "&client=" + Uri.encode(client);

        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // startActivity throws when no installed app can handle the view intent; the catch turns
        // that into a logged error and a snackbar instead of a crash.
        try {
          startActivity(browser);
        } catch (Exception e) {
          Application.log().addGeneral(TAG, "Unable to launch create account page", DebugLogLevel.ERROR);
          SnackbarManager.show("Unable to launch browser, please visit ibroadcast.com to create an account.", null, false);
        }
      }
    });

    forgotPasswordView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Application.log().addUI(TAG, "Forgot Password", DebugLogLevel.INFO);
        AnswersManager.logEvent("forgot_password", "login", null);
        ForgotPasswordDialogFragment
          .newInstance()
          .show(getSupportFragmentManager(), "ForgotPasswordDialogFragment");
      }
    });

    ClickableSpan privacyClick = new ClickableSpan() {
      public void onClick(View tv) {
        Application.log().addUI(TAG, "Privacy Policy", DebugLogLevel.INFO);
        showWebPage(EndpointManager.getPrivacyUrl(), "Privacy Policy", false);
      }
    };

    ClickableSpan termsClick = new ClickableSpan() {
      public void onClick(View tv) {
        Application.log().addUI(TAG, "Terms of Use", DebugLogLevel.INFO);
        showWebPage(EndpointManager.getTermsUrl(), "Terms of Use", false);
      }
    };

    String signUp = getResources().getString(R.string.ib_login_sign_up);
    String privacyPolicy = getResources().getString(R.string.ib_login_privacy_policy);
    String signUpAnd = getResources().getString(R.string.ib_login_sign_up_and);
    String termsOfUse = getResources().getString(R.string.ib_login_terms_of_use);

    TextView policyTV = (TextView) findViewById(R.id.login_policy_text);
    // The policy line joins four string resources, and each span covers the first occurrence of
    // its text found by indexOf. If the privacy or terms text also appeared earlier in the
    // sentence, the link would sit on that earlier copy. LinkMovementMethod is what routes taps to
    // the ClickableSpans.
    SpannableString ss = new SpannableString(signUp + privacyPolicy + signUpAnd + termsOfUse);
    ss.setSpan(privacyClick, ss.toString().indexOf(privacyPolicy), ss.toString().indexOf(privacyPolicy) + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    ss.setSpan(termsClick, ss.toString().indexOf(termsOfUse), ss.toString().indexOf(termsOfUse) + termsOfUse.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    policyTV.setText(ss);
    policyTV.setLinkTextColor(ColorUtil.getAttrColor(rootView.getContext(), R.attr.themeColorPrimary));
    policyTV.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Attempts to sign in the account specified by the login form.
   * If there are form errors (invalid email, missing fields, etc.), the
   * errors are presented and no actual login attempt is made.
   */
  private void attemptLogin() {
    // The progress label and keyboard hiding happen before the in-flight guard, so they run even
    // when a login is already running.
    progressTextView.setText(getResources().getString(R.string.ib_attempting_login));
    SystemUtil.hideSoftKeyboard(this);

    if (authTask != null) {
      return;
    }

    // Reset errors.
    emailView.setError(null);
    passwordView.setError(null);

    // Store values at the time of the login attempt.
    String email = emailView.getText().toString();
    String password = passwordView.getText().toString();

    boolean cancel = false;
    View focusView = null;

    // Check for a valid password, if the user entered one.
    if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
      passwordView.setError(getString(R.string.ib_error_invalid_password));
      focusView = passwordView;
      cancel = true;
    }

    // Check for a valid email address.
    if (TextUtils.isEmpty(email)) {
      emailView.setError(getString(R.string.ib_error_field_required));
      focusView = emailView;
      cancel = true;
    } else if (!isEmailValid(email)) {
      emailView.setError(getString(R.string.ib_error_invalid_email));
      focusView = emailView;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt login and focus the first
      // form field with an error.
      focusView.requestFocus();
    } else {
      // Show a progress spinner, and kick off a background task to
      // perform the user login attempt.
      startLoginTask(email, password);
    }
  }

  /**
   * Only requires an @ somewhere, so a value such as "a@" passes this check.
   */
  private boolean isEmailValid(String email) {
    return email.contains("@");
  }

  private boolean isPasswordValid(String password) {
    return !password.isEmpty();
  }

  /**
   * Shows the progress UI and hides the login form.
   */
  private void showProgress(final boolean show) {
    // On TV the OAuth panels are hidden whether show is true or false; showLeanbackLogin is the
    // only method that makes them visible again. On phones the form and logo take the opposite
    // visibility of the spinner.
    if (isLeanback) {
      leanbackOAuthInfoLayout.setVisibility(View.GONE);
      leanbackOAuthQRLayout.setVisibility(View.GONE);
      leanbackOrLayout.setVisibility(View.GONE);
    }

    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    progressTextView.setVisibility(show ? View.VISIBLE : View.GONE);

    if (!isLeanback) {
      loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
      logoImage.setVisibility(show ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Email/password login. On success, setUser stores the account, the dev-mode flag is reset and
   * the database load begins, with authTask left set. On failure, a null response shows the
   * generic connection error, otherwise the response's message appears, and the form returns with
   * authTask cleared.
   */
  private void startLoginTask(String email, String password) {
    showProgress(true);

    authTask = new UserLoginTask(email, password, new UserLoginTask.UserLoginListener() {
      @Override
      public void onComplete(SimpleResponse response) {

        if (response != null && response.isSuccess()) {
          setUser(response);
          Application.preferences().setDevMode(FORCE_DEV_MODE);

          // User handling complete, now load the DB.
          progressTextView.setText(getResources().getString(R.string.ib_downloading_database));
          startLoadDatabase();
        } else {
          if (response == null) {
            SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
          } else {
            SnackbarManager.show(response.getMessage(), null, false);
          }

          showProgress(false);
          authTask = null;
        }
      }

      @Override
      public void onCancelled() {
        authTask = null;
        showProgress(false);
      }
    });

    authTask.execute();
  }

  /**
   * Token login used for the userid/token extras; it behaves like the email overload except that
   * it leaves the dev-mode preference untouched.
   */
  private void startLoginTask(Long id, String token) {
    showProgress(true);

    authTask = new UserLoginTask(id, token, new UserLoginTask.UserLoginListener() {
      @Override
      public void onComplete(SimpleResponse response) {

        if (response != null && response.isSuccess()) {
          setUser(response);

          // User handling complete, now load the DB.
          progressTextView.setText(getResources().getString(R.string.ib_downloading_database));
          startLoadDatabase();
        } else {
          if (response == null) {
            SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
          } else {
            SnackbarManager.show(response.getMessage(), null, false);
          }

          showProgress(false);
          authTask = null;
        }
      }

      @Override
      public void onCancelled() {
        authTask = null;
        showProgress(false);
      }
    });

    authTask.execute();
  }

  private void startLoadDatabase() {
    // Skip if a DB load is already in progress.
    if (!Application.db().getLoaded() && Application.db().isLoadingStarted()) {
      Application.log().addGeneral(TAG, "DB is already loading", DebugLogLevel.INFO);
      return;
    }

    showProgress(true);
    Application.preferences().setLibraryLoadError("");
    progressTextView.setText(getResources().getString(R.string.ib_loading_database));
    libraryChain = new LibraryChain(new LibraryChain.LibraryChainListener() {
      @Override
      public void onUpdated(int numberOfTracksChanged) {
        Application.log().addGeneral(TAG, "Library Updated - numberOfTracksChanged: " + numberOfTracksChanged, DebugLogLevel.INFO);
      }

      @Override
      public void onValidated() {
        progressTextView.setText(getResources().getString(R.string.ib_starting_ibroadcast));
        launchMainActivity();
      }

      @Override
      public void onException(final ChainException exception) {
        // The handling is posted with runOnUiThread because it touches views and launches an
        // activity. TV shows the error with a retry button, while other devices load a blank
        // database from assets and still open MainActivity.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (SystemUtil.isTVDevice()) {
              displayChainException(exception);
            } else {
              Application.log().addGeneral(TAG, "Unable to load library (loading blank): " + String.valueOf(exception), DebugLogLevel.ERROR);
              Application.db().loadBlank(getAssets());
              launchMainActivity();
            }
          }
        });
      }
    });

    libraryChain.load(false);
  }

  /**
   * Chooses where cached data lives and writes it to the cache-location preference. The internal
   * candidate is Downloader.getExternalFilesDirectory(), or getFilesDir() if that is null. The
   * external candidate is the first non-null mount that differs from it. The external one is used
   * only if a test file can be created there and more than 200,000,000 bytes stay free; otherwise
   * the internal candidate is stored, and if neither exists nothing is stored.
   */
  private void setCacheDirectories() {
    // Prefer a writable external storage location for the cache, falling back to internal storage.
    File[] mounts = Downloader.getMountedDirectories();
    File internalMount = Downloader.getExternalFilesDirectory();
    File cacheDirectory = null;

    if (internalMount != null) {
      Application.log().addGeneral(TAG, "found internal cache location " + internalMount.getAbsolutePath(), DebugLogLevel.INFO);
    } else {
      Application.log().addGeneral(TAG, "unable to find internal cache location", DebugLogLevel.INFO);

      // Unlikely but we use getFilesDir() as a fallback.
      internalMount = Application.getContext().getFilesDir();

      if (internalMount != null) {
        Application.log().addGeneral(TAG, "using cache using files directory", DebugLogLevel.INFO);
      } else {
        Application.log().addGeneral(TAG, "unable to set cache using files directory", DebugLogLevel.INFO);
      }
    }

    if (mounts != null) {
      for (File f : mounts) {
        if (internalMount != null && internalMount.equals(f)) {
          // Skip matching set internal directory.
          continue;
        }

        if (f != null) {
          Application.log().addGeneral(TAG, "found external cache location " + f.getAbsolutePath(), DebugLogLevel.INFO);

          cacheDirectory = f;
          break;
        } else {
          Application.log().addGeneral(TAG, "found external cache location but it is unavailable", DebugLogLevel.INFO);
        }
      }
    }

    if (cacheDirectory != null) {
      boolean validated = false;

      try {
        Application.log().addGeneral(TAG, "testing external target " + cacheDirectory.getAbsolutePath(), DebugLogLevel.INFO);
        // test.ib is left in place after a successful check, so later runs delete it first;
        // createNewFile returns false for an existing file, which would otherwise mark a usable
        // directory invalid.
        File testFile = new File(cacheDirectory.getAbsolutePath() + "/test.ib");
        boolean testOK = true;
        if (testFile.exists()) {
          Application.log().addGeneral(TAG, "external target exists, deleting", DebugLogLevel.INFO);
          if (!testFile.delete()) {
            Application.log().addGeneral(TAG, "unable to delete test file", DebugLogLevel.INFO);
            testOK = false;
          }
        }

        if (testOK) {
          validated = testFile.createNewFile();

          if (validated) {
            Application.log().addGeneral(TAG, "external target is valid", DebugLogLevel.INFO);
          } else {
            Application.log().addGeneral(TAG, "external target is NOT valid", DebugLogLevel.INFO);
          }
        } else {
          validated = false;
        }
      } catch (Exception e) {
        Application.log().addGeneral(TAG, "external target is NOT valid", DebugLogLevel.INFO);
      }

      if (validated) {
        // Keep at least 200MB free on the external storage.
        long minimumBytes = 200000000L;
        // Example: 150,000,000 usable bytes minus 200,000,000 is negative, so the internal
        // directory is used; 500,000,000 usable leaves 300,000,000, and the external directory is
        // chosen.
        boolean cacheEnough = SystemUtil.getUsableSpace(cacheDirectory) - minimumBytes > 0;

        if (cacheEnough) {
          Application.log().addGeneral(TAG, "setting cache to external directory " + cacheDirectory.getAbsolutePath(), DebugLogLevel.INFO);
          Application.preferences().setCacheLocation(cacheDirectory.getAbsolutePath());

          try {
            // Images are flagged external and Glide is re-initialized with a default builder; a
            // failure there is only logged, and the cache location already saved stays in place.
            Application.preferences().setImagesExternal(true);

            // Set Glide to external directory.
            Glide.init(Application.getContext(), new GlideBuilder());
          } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to set glide directory to external", DebugLogLevel.ERROR);
          }
        } else {
          Application.log().addGeneral(TAG, "unable to set cache to external directory due to space limitations", DebugLogLevel.INFO);

          if (internalMount != null) {
            Application.log().addGeneral(TAG, "setting cache to internal directory " + internalMount.getAbsolutePath(), DebugLogLevel.INFO);
            Application.preferences().setCacheLocation(internalMount.getAbsolutePath());
          }
        }
      } else {
        // External storage could not be validated, fall back to the internal directory.
        Application.log().addGeneral(TAG, "unable to validate internal path", DebugLogLevel.INFO);
        if (internalMount != null) {
          Application.preferences().setCacheLocation(internalMount.getAbsolutePath());
        }
      }
    } else {
      if (internalMount != null) {
        Application.log().addGeneral(TAG, "setting cache to internal directory " + internalMount.getAbsolutePath(), DebugLogLevel.INFO);
        Application.preferences().setCacheLocation(internalMount.getAbsolutePath());
      }
    }
  }

  private void launchMainActivity() {
    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
    startActivity(mainIntent);
    // Removing this screen means Back from MainActivity does not return to the login screen.
    finish(); // End this activity.
  }

  private void setTokenUser(String userAuthToken, Long userId) {
    Application.preferences().setUserToken(userAuthToken);
    Application.preferences().setUserId(userId);
  }

  /**
   * Runs after every successful login: from setUser on the form and token paths, and from
   * AuthChain on TV. It builds a File from the stored cache location, so one must already have
   * been saved. Apart from the cache size, it only records crash data and a login event.
   */
  private void completeOAuthLogin() {
    setCrashlyticsData();

    // Raise the cache size when the cache location has enough free space.
    File cacheDirectory = new File(BroadcastApplication.preferences().getCacheLocation());
    long totalSpace = cacheDirectory.getTotalSpace();
    long availableSpace = SystemUtil.getUsableSpace(cacheDirectory);
    // percentOfSpace is usable space divided by a tenth of the total, so it is non-zero once a
    // tenth of the volume is free; the size becomes 7 only if more than 200,000,000 bytes are free
    // as well. Example: 64,000,000,000 total gives 6,400,000,000; 10,000,000,000 usable gives 1
    // and sets 7, while 5,000,000,000 gives 0 and leaves the size unchanged.
    long onePercentOfTotalSpace = totalSpace / 10;

    long percentOfSpace = 0;

    if (onePercentOfTotalSpace > 0) {
      percentOfSpace = availableSpace / onePercentOfTotalSpace;
    }

    if (availableSpace >= 0) {
      long extra = 200000000L;
      long difference = availableSpace - extra;

      if (difference > 0) {
        if (percentOfSpace != 0) {
          BroadcastApplication.preferences().setCacheSize(7);
        }
      }
    }

    AnswersManager.logLoginEvent("login");
  }

  /**
   * Does nothing on non-TV devices. On TV it hides the OAuth panels and spinner and shows the
   * chain's display message with the retry button, whose click restarts startOAuthLogin. Posting
   * through runOnUiThread lets callers on any thread use it.
   */
  private void displayChainException(final ChainException exception) {
    if (SystemUtil.isTVDevice()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          leanbackOAuthInfoLayout.setVisibility(View.GONE);
          leanbackOAuthQRLayout.setVisibility(View.GONE);
          leanbackOrLayout.setVisibility(View.GONE);
          progressView.setVisibility(View.INVISIBLE);
          progressTextView.setVisibility(View.VISIBLE);
          loginRetry.setVisibility(View.VISIBLE);
          progressTextView.setText(exception.getDisplayMessage());
        }
      });
    }
  }

  /**
   * Copies the login response into preferences and the live artwork and streaming endpoints, then
   * records the device session and updates HomeAudio sessions before completeOAuthLogin. It reads
   * user, status, settings and the user's session without null checks, so a successful response
   * has to carry all of them.
   */
  private void setUser(BaseResponse response) {
    Application.preferences().setUserEmail(response.getUser().getEmail());
    Application.preferences().setUserToken(response.getUser().getToken());
    Application.preferences().setUserId(response.getUser().getId());
    Application.preferences().setUserIsTester(response.getUser().getTester());
    Application.preferences().setUserIsPremium(response.getUser().isPremium());
    Application.preferences().setPlaysCount(response.getStatus().getPlaysCount());
    Application.api().getEndpointManager().getLiveEndpoints().setArtwork(response.getSettings().getArtworkServer());
    Application.api().getEndpointManager().getLiveEndpoints().setStreaming(response.getSettings().getStreamingServer());
    Application.preferences().setLibraryLastUpdated(response.getStatus().getLastModifiedDate().getTime());

    Application.preferences().setDeviceSessionId(response.getUser().getSession().getSessionUuid());
    HomeAudio.sessionManager.updateSessions(response.getUser().getSession().getSessions());

    completeOAuthLogin();
  }

  private void setCrashlyticsData() {
    // Tags Crashlytics and the analytics manager with the stored user id, as a string, unless
    // SystemUtil's device-family check returns true.
    if (!SystemUtil.isAmazonDevice()) {
      FirebaseCrashlytics.getInstance().setUserId(String.valueOf(Application.preferences().getUserId()));
      AnswersManager.setUserId(String.valueOf(Application.preferences().getUserId()));
    }
  }

  /**
   * Replaces the whole content view with a WebDisplayFragment on the back stack. The fragment's
   * close listener pops it, and the catch logs a failure such as popping after state has been
   * saved. executePendingTransactions applies the commit at once rather than on a later loop pass.
   */
  private void showWebPage(String url, String title, Boolean sandbox) {
    int viewId = findViewById(android.R.id.content).getId();
    WebDisplayFragment webBroadcast = WebDisplayFragment.newInstance(url, title, true, sandbox);
    webBroadcast.setListener(() -> {
      try {
        getSupportFragmentManager().popBackStackImmediate();
      } catch (Exception e) {
        Application.log().silentFail(e);
      }
    });
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(
      R.anim.settings_in, R.anim.settings_out,
      R.anim.settings_in, R.anim.settings_out
    );
    transaction
      .replace(viewId, webBroadcast)
      .addToBackStack("WebDisplayFragment")
      .commit();

    getSupportFragmentManager().executePendingTransactions();
  }

  public void showWebBrowser(String url) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /**
   * Shown when the hasNEON check fails in init, which then stops before any login or database
   * work. onCancel opens the help-center page in a browser, while onOk and onDismiss do nothing.
   */
  private void showHardwareUnsupported() {
    Application.log().addGeneral(TAG, "Device hardware not supported", DebugLogLevel.WARN);
    ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(
      "Unsupported Device Hardware",
      "Sorry your hardware is not supported.",
      "OK",
      "More Information"
    );

    confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
      @Override
      public void onOk() {
      }

      @Override
      public void onDismiss() {
      }

      @Override
      public void onCancel() {
        showWebBrowser(Application.api().getEndpointManager().getEndpoints().getHelpCenter());
      }
    });

    confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
  }

  /**
   * Sets up the TV landing screen and the OAuth device login views.
   */
  public void setupLeanbackLogin() {
    // The landing button runs init() and then startOAuthLogin(); because init only queues its
    // work, the device-code flow starts before Application.initialize runs. The retry button,
    // shown after errors or a logout message, restarts the OAuth flow.
    tvLandingLayout = (LinearLayout) findViewById(R.id.leanback_landing_layout);

    loginTVButton = (Button) findViewById(R.id.leanback_landing_sign_in_button);
    loginTVButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        init();
        startOAuthLogin();
      }
    });

    progressView = findViewById(R.id.login_progress);
    progressTextView = (TextView) findViewById(R.id.login_progress_text);
    loginRetry = (Button) findViewById(R.id.login_retry_button);
    loginRetry.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        loginRetry.setVisibility(View.GONE);
        startOAuthLogin();
      }
    });

    progressView.setVisibility(View.VISIBLE);

    leanbackOAuthInfoLayout = (LinearLayout) findViewById(R.id.leanback_oauth_info_layout);
    leanbackOAuthQRLayout = (RelativeLayout) findViewById(R.id.leanback_oauth_qr_layout);
    leanbackOrLayout = (RelativeLayout) findViewById(R.id.leanback_oauth_or_qr_layout);
    leanbackOAuthInfoLayout.setVisibility(View.GONE);
    leanbackOAuthQRLayout.setVisibility(View.GONE);
    leanbackOrLayout.setVisibility(View.GONE);

    leanbackOAuthUrl = (TextView) findViewById(R.id.leanback_oauth_url);
    leanbackOAuthUserCode = (TextView) findViewById(R.id.leanback_oauth_user_code);
    leanbackOAuthQRCode = (ImageView) findViewById(R.id.login_qr_image);

    // The focus request is posted so it runs after layout, putting D-pad focus on the sign-in
    // button rather than wherever the root view placed it.
    rootView.post(new Runnable() {
      @Override
      public void run() {
        rootView.clearFocus();
        loginTVButton.requestFocus();
      }
    });
  }

  /**
   * Show the address and user code for the OAuth device login, along with a QR code.
   *
   * @param webAddress URL to show a user for logging in.
   * @param userCode   User code in the scenario they are unable to scan a QR Code.
   * @param oAuthUrl   URL to create a QR Code so a user can scan directly.
   */
  private void showLeanbackLogin(String webAddress, String userCode, String oAuthUrl) {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // The QR side is a quarter of the screen width: a 1920px-wide screen gives 1920 / 2 * 0.5 =
    // 480px.
    final int size = (int) ((metrics.widthPixels / 2f) * 0.5);

    progressView.setVisibility(View.GONE);
    progressTextView.setVisibility(View.GONE);
    loginRetry.setVisibility(View.GONE);
    leanbackOAuthUrl.setText(webAddress);
    leanbackOAuthUserCode.setText(userCode);
    leanbackOAuthInfoLayout.setVisibility(View.VISIBLE);
    leanbackOAuthQRLayout.setVisibility(View.VISIBLE);
    leanbackOrLayout.setVisibility(View.VISIBLE);

    // The QR image is rendered by a task and set when its listener fires; the address and user
    // code are already shown, so the user can proceed before the image appears.
    CreateOAuthQRCodeTask createOAuthQRCodeTask = new CreateOAuthQRCodeTask(size, oAuthUrl, new CreateOAuthQRCodeTask.CreateOAuthQRCodeListner() {
      @Override
      public void onComplete(Bitmap bitmap) {
        leanbackOAuthQRCode.setImageBitmap(bitmap);
      }
    });
    createOAuthQRCodeTask.execute();
  }

  private void showTVLanding() {
    // showProgress(false) also hides the spinner and OAuth panels, leaving only the landing layout
    // visible.
    showProgress(false);
    tvLandingLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Hides the landing layout, shows the spinner, then runs AuthChain. A device code shows the
   * address, user code and QR image. Login completion goes through completeOAuthLogin and then
   * loads the database. Any exception goes to displayChainException with a retry button. Unlike
   * the form path, this path does not call setUser.
   */
  private void startOAuthLogin() {
    tvLandingLayout.setVisibility(View.GONE);
    showProgress(true);
    progressTextView.setText(R.string.ib_device_code);

    AuthChain chain = new AuthChain(new AuthChain.AuthChainListener() {
      @Override
      public void onReceivedDeviceCode(String userCode, String activateWebAddress, String activateOauthUrl) {
        Application.log().addGeneral(TAG, "Showing device code UI", DebugLogLevel.INFO);
        showLeanbackLogin(activateWebAddress, userCode, activateOauthUrl);
      }

      @Override
      public void onLoggedIn(@Nullable SimpleResponse response) {
        Application.log().addGeneral(TAG, "Logged In", DebugLogLevel.INFO);

        completeOAuthLogin();

        showProgress(true);
        progressTextView.setText(getResources().getString(R.string.ib_downloading_database));
        startLoadDatabase();
      }

      @Override
      public void onException(ChainException exception) {
        displayChainException(exception);
      }
    });

    chain.login();
  }
}
