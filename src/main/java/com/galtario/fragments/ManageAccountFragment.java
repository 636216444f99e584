/*
 * Runs the account and membership screen: streaming usage, premium status, privacy and terms
 * links, email and password changes, the Sonos link switch, a tester-only developer switch,
 * account deletion and the subscription purchase area. onCreateView wires every view from values
 * cached in Application.preferences(), and onViewCreated then builds a Play Billing client whose
 * successful connection queries the two subscription products, stores them in availableSkuList,
 * checks owned purchases and reveals the subscription layout. Purchases from the billing flow
 * reach purchasesUpdatedListener, and purchases found by checkForPurchases on each resume go
 * through handlePurchase. handlePurchase reports a Receipt to the backend and saves the returned
 * premium flag and subscription JSON, which updateSubscriptionStatus and setPremiumText read when
 * notifyDataRefreshed redraws the screen. The plan to buy arrives through the constructor or
 * setSku and is what subscribe() passes to launchBillingFlow.
 */
package com.galtario.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.SettingsSectionButton;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.EndpointManager;
import com.galtario.iblib.api.model.Receipt;
import com.galtario.iblib.api.model.Subscription;
import com.galtario.iblib.api.task.GetStreamingUsageTask;
import com.galtario.iblib.api.task.ReportPaymentTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.util.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ManageAccountFragment extends BaseFragment {
    /**
     * Source tag for every log entry and payment log written by this fragment.
     */
    public static final String TAG = "ManageAccountFragment";
    public static final String PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions";
    /**
     * Subscription product ids; connectBillingClient queries both, as SUBS products, once billing
     * setup reports OK.
     */
    public static final String MONTHLY = "10241_monthly";
    public static final String YEARLY = "10242_yearly";

    /**
     * Parses the subscription's dueOn and billedOn strings in the subscribe click handler.
     * onViewCreated switches it to UTC, so a daylight-saving change in the device zone between the
     * two instants cannot shift their difference by an hour.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    View view;
    ImageButton backButton;
    FragmentHeader fragmentHeader;

    Button deleteAccount;
    SettingsSectionButton privacyButton, termsButton, changeEmailButton, changePasswordButton;
    SwitchThemed sonosSwitch;

    private TextView streamingUsageTextView, premiumHeaderTextView;
    LinearLayoutCompat joinLinearLayout, premiumLinearLayout;
    GetStreamingUsageTask getStreamingUsageTask;
    TextView premiumText;

    ProgressBar subscriptionProgressBar;
    LinearLayoutCompat subscriptionLayout;
    View subscriptionOptionsSeparator;
    Button subscribeButton, manageSubscriptionButton;

    View termsView, privacyView, devView, devViewSep;

    TextView selectedSubscriptionText, selectedSubscriptionSubText;
    RelativeLayout selectedSubscriptionLayout;

    /**
     * Plan that the subscribe button buys; while null, subscribe() shows a select-a-plan dialog
     * instead of launching billing.
     */
    ProductDetails selectedSkuDetails;
    /**
     * When true, onCreateView hides the streaming usage, account options and delete-account
     * containers, leaving only the membership section visible.
     */
    boolean hideAccountDetails;

    SwitchThemed devSwitch;

    private BillingClient billingClient;
    /**
     * Product details from the billing query, handed unchanged to showSubscriptionPlans when the
     * plan row is tapped; it stays null until that query returns OK.
     */
    List<ProductDetails> availableSkuList;

    /**
     * Receives the results of launchBillingFlow. Purchases are processed only when the code is OK
     * and the list is non-null; a user cancel and every other code are only logged, with the code
     * and debug message for the latter.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener =
            (billingResult, list) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            Application
                    .log()
                    .addPayment(TAG, "Processing successful purchase", DebugLogLevel.INFO);
            // Each purchase in the update is passed to handlePurchase, which decides from its
            // state whether a receipt is reported.
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Application
                    .log()
                    .addPayment(TAG, "Purchase cancelled by user", DebugLogLevel.WARN);
        } else {
            // Handle any other error codes.
            Application
                    .log()
                    .addPayment(TAG,
                            "Error during purchase: " + billingResult.getResponseCode() + " message: " + billingResult.getDebugMessage(),
                            DebugLogLevel.WARN);
        }
    };

    /**
     * Leaves no plan selected and the account details visible.
     */
    public ManageAccountFragment(){}

    public ManageAccountFragment(ProductDetails skuDetails, boolean hideAccountDetails) {
        this.selectedSkuDetails = skuDetails;
        this.hideAccountDetails = hideAccountDetails;
    }

    /**
     * Intentionally does nothing; the header's BACK action pops the back stack itself.
     */
    @Override
    public void backAction() {

    }

    @Override
    public void notifyDataRefreshed(boolean interrupt) {
        // The switch is checked exactly when a non-empty Sonos access token is stored, so it
        // follows the stored link rather than the last tap.
        sonosSwitch.setChecked(!Application.preferences().getSonosAccessToken().isEmpty());
        changeEmailButton.setActiveList(new String[]{Application.preferences().getUserEmail()});
        setHeaderText();
        setPremiumText();
        updateSubscriptionStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_manage_account, container, false);

        fragmentHeader = view.findViewById(R.id.manage_account_fragment_header);
        // BACK pops this fragment off the activity's back stack when attached; every other header
        // action is forwarded to actionListener.
        fragmentHeader.setListener((v, action) -> {
            if(action.equals(FragmentHeader.HeaderActionType.BACK)){
                if (getActivity() != null)
                    getActivity().getSupportFragmentManager().popBackStack();
            } else {
                actionListener.headerAction(action);
            }
        });

        joinLinearLayout = (LinearLayoutCompat) view.findViewById(R.id.join_premium_layout);
        premiumLinearLayout = (LinearLayoutCompat) view.findViewById(R.id.premium_layout);
        premiumText = view.findViewById(R.id.premium_text_desc);
        premiumHeaderTextView = view.findViewById(R.id.premium_text_header);
        streamingUsageTextView = view.findViewById(R.id.streaming_usage_text_view);

        // The cached usage text appears immediately, then a fresh fetch rewrites it if the request
        // succeeds while the fragment is still added.
        setStreamingUsage();
        updateStreamingUsage();

        setHeaderText();
        setPremiumText();

        privacyButton = view.findViewById(R.id.manage_account_privacy_button);
        // Opens the privacy page through actionListener and records an analytics event tagged with
        // this screen.
        privacyButton.set(getResources().getString(R.string.ib_privacy_policy), null, null, view -> {
            Application.log().addUI(TAG, "Privacy Policy", DebugLogLevel.INFO);
            actionListener.showWebPage(EndpointManager.getPrivacyUrl(), "Privacy Policy", false);
            AnswersManager.logEvent("privacy_policy", "manage_account", null);
        });

        termsButton = view.findViewById(R.id.manage_account_terms_button);
        termsButton.set(getResources().getString(R.string.ib_terms_of_use), null, null, view -> {
            Application.log().addUI(TAG, "Terms of Use", DebugLogLevel.INFO);
            actionListener.showWebPage(EndpointManager.getTermsUrl(), "Terms of Use", false);
            AnswersManager.logEvent("terms_of_use", "manage_account", null);
        });

        changeEmailButton = view.findViewById(R.id.manage_account_change_email_button);
        changeEmailButton.set(getResources().getString(R.string.ib_change_email), null, null, view -> {
            BroadcastApplication.log().addUI(TAG, "Change email", DebugLogLevel.INFO);
            actionListener.showChangeEmail();
        });
        // The row's active value is the stored email; notifyDataRefreshed sets it again after an
        // email change.
        changeEmailButton.setActiveList(new String[]{Application.preferences().getUserEmail()});

        changePasswordButton = view.findViewById(R.id.manage_account_change_password_button);
        changePasswordButton.set(getResources().getString(R.string.ib_change_password), null, null, view -> {
            BroadcastApplication.log().addUI(TAG, "Change password", DebugLogLevel.INFO);
            actionListener.showChangePassword();
        });
        // Shows a fixed masked placeholder string, never the actual password.
        changePasswordButton.setActiveList(new String[]{getResources().getString(R.string.ib_masked_password)});

        sonosSwitch = view.findViewById(R.id.manage_account_link_sonos_switch);
        // Initial state follows the stored token, the same rule notifyDataRefreshed applies later.
        sonosSwitch.setChecked(!Application.preferences().getSonosAccessToken().isEmpty());
        // A touch listener is used, and it returns false so the touch still reaches the switch.
        // The checked state read here is the state before this touch: unchecked starts the link
        // flow, checked asks to unlink.
        sonosSwitch.setOnTouchListener((view, motionEvent) -> {
            Application.log().addUI(TAG, "Sonos Switch " + sonosSwitch.isChecked(), DebugLogLevel.INFO);
            if (!sonosSwitch.isChecked()) {
                // Every callback of the link screen first navigates back, so the follow-up dialog
                // opens over this fragment.
                actionListener.showSonosLink(new LinkSonosFragment.LinkSonosListener() {
                    @Override
                    public void onClose() {
                        actionListener.navigateBackAction();
                    }

                    @Override
                    public void onLinkFailed(String reason) {
                        // A failed link logs the reason and shows it in a one-button dialog; OK
                        // redraws the screen so the switch drops back to the stored state.
                        actionListener.navigateBackAction();
                        Application.log().addGeneral(TAG, "Sonos link failed " + reason, DebugLogLevel.ERROR);
                        Bundle bundle  = new Bundle();
                        bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_sonos_link_unsuccessful));
                        bundle.putString("BUNDLE_MESSAGE", reason);
                        bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_ok));
                        bundle .putBoolean("BUNDLE_HIDE_CANCEL", true);
                        ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(bundle);
                        confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                            @Override
                            public void onOk() {
                                notifyDataRefreshed(false);
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onDismiss() {

                            }
                        });
                        if (getActivity() != null)
                            confirmationDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmationDialogFragment");
                    }

                    @Override
                    public void onLinkSuccessful(String accessToken, String refreshToken, Long expiry) {
                        // Tokens and expiry go to linkSonos before Sonos.discover() runs, and the
                        // success dialog's OK redraws so the switch reflects the newly stored
                        // token.
                        actionListener.navigateBackAction();
                        Application.log().addGeneral(TAG, "Sonos link successful", DebugLogLevel.INFO);
                        actionListener.linkSonos(accessToken, refreshToken, expiry);
                        Sonos.discover();
                        Bundle bundle  = new Bundle();
                        bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_sonos_link_successful));
                        bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_sonos_link_successful_text));
                        bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_ok));
                        bundle .putBoolean("BUNDLE_HIDE_CANCEL", true);
                        ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(bundle);
                        confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                            @Override
                            public void onOk() {
                                notifyDataRefreshed(false);
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onDismiss() {

                            }
                        });
                        if (getActivity() != null)
                            confirmationDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmationDialogFragment");
                    }
                });
            } else {
                // Unlinking needs confirmation; only OK passes empty tokens and a zero expiry to
                // linkSonos, after which notifyDataRefreshed sets the switch from whatever token
                // is now stored.
                Application.log().addGeneral(TAG, "Clearing sonos link", DebugLogLevel.INFO);
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_sonos_unlink_sonos));
                bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_sonos_unlink_sonos_text));
                bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_ok));
                bundle.putString("BUNDLE_CANCEL_TEXT", getResources().getString(R.string.ib_cancel));
                ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(bundle);
                confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onOk() {
                        actionListener.linkSonos("", "", 0L);
                        notifyDataRefreshed(false);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });
                if (getActivity() != null)
                    confirmationDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmationDialogFragment");
            }

            sonosSwitch.setClickable(false);

            return false;
        });

        subscriptionProgressBar = view.findViewById(R.id.subscription_options_progress);
        subscriptionLayout = view.findViewById(R.id.subscription_options_layout);
        subscriptionOptionsSeparator = view.findViewById(R.id.subscription_options_separator);

        subscribeButton = view.findViewById(R.id.subscription_option_subscribe_button);
        subscribeButton.setOnClickListener(v -> {

            // The stored subscription JSON is parsed again on every tap, so it reflects the latest
            // backend response saved by handlePurchase.
            Subscription subscription = Application.api().getGson().fromJson(Application.preferences().getSubscriptionJson(), Subscription.class);

            // Subscription without a payment method: warn about the days remaining before subscribing
            if (subscription != null
                    && subscription.getPaymentMethod() != null
                    && (subscription.getPaymentMethod().getType() == null || subscription.getPaymentMethod().getType().isEmpty() || subscription.getPaymentMethod().getType().equalsIgnoreCase("NONE"))) {

                // While the fragment is detached a tap on this branch does nothing, not even the
                // direct subscribe().
                if (getActivity() != null) {

                    Date trialEnd = null;
                    Date now = null;

                    // Both dates are required; a parse failure is logged and leaves a date null,
                    // which skips the dialog and subscribes directly.
                    if (subscription.getDueOn() != null && subscription.getBilledOn() != null) {
                        try {
                            trialEnd = dateFormat.parse(subscription.getDueOn());
                            now = dateFormat.parse(subscription.getBilledOn());
                        } catch (Exception e) {
                            Application.log().addGeneral(TAG, "Unable to parse date " + e.getMessage(), DebugLogLevel.ERROR);
                        }
                    }

                    if (trialEnd != null && now != null) {
                        long timeDiff = trialEnd.getTime() - now.getTime();
                        // Integer division truncates toward zero: a 36-hour gap is 129,600,000 ms
                        // / 86,400,000 = 1 day, and a gap of minus 36 hours gives -1.
                        long remainingDays = timeDiff / (24 * 60 * 60 * 1000);
                        Bundle bundle = new Bundle();
                        bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_confirm));
                        // The remaining days fill the message's placeholder, and only the dialog's
                        // OK path goes on to subscribe().
                        bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_active_membership, String.valueOf(remainingDays)));
                        bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_subscribe));
                        ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(bundle);
                        confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                            @Override
                            public void onOk() {
                                subscribe();
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onDismiss() {

                            }
                        });
                        confirmationDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmationDialogFragment");
                    } else {
                        subscribe();
                    }
                }
            } else {
                subscribe();
            }

        });

        manageSubscriptionButton = view.findViewById(R.id.subscription_option_manage_subscription_button);
        // Hands the Play Store subscription page to whatever app handles an ACTION_VIEW intent, so
        // changes and cancellations are made there.
        manageSubscriptionButton.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Manage subscription", DebugLogLevel.INFO);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(PLAY_STORE_SUBSCRIPTION_URL));
            startActivity(intent);
        });

        selectedSubscriptionText = view.findViewById(R.id.subscription_options_select_plan_text);
        selectedSubscriptionSubText = view.findViewById(R.id.subscription_options_select_plan_subtext);
        selectedSubscriptionLayout = view.findViewById(R.id.subscription_options_plan_layout);
        // Passes availableSkuList as it stands, which is still null if the product query has not
        // returned OK.
        selectedSubscriptionLayout.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Select a plan", DebugLogLevel.INFO);

            actionListener.showSubscriptionPlans(availableSkuList);

        });

        // Fills in price and title when a plan was given to the constructor; with no plan the row
        // keeps its layout text.
        updateSkuDetails();

        // Chooses between the subscribe controls and the manage controls from the stored premium
        // flag and subscription JSON.
        updateSubscriptionStatus();

        devView = view.findViewById(R.id.manage_account_alt_mode);
        devSwitch = view.findViewById(R.id.manage_account_dev_mode_switch);
        devViewSep = view.findViewById(R.id.manage_account_alt_mode_sep);

        // The checked state is set before the listener is attached, so restoring it does not log
        // an event or call setDevMode.
        devSwitch.setChecked(Application.preferences().getDevMode());
        devSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI(TAG, "Developer Switch: " + isChecked, DebugLogLevel.INFO);
            AnswersManager.logEvent("dev_mode", "manage_account", isChecked ? "on" : "off");
            actionListener.setDevMode(isChecked);
        });

        // The developer row and its separator appear only for users flagged as testers.
        if (Application.preferences().getUserIsTester()) {
            devView.setVisibility(View.VISIBLE);
            devViewSep.setVisibility(View.VISIBLE);
        } else {
            devView.setVisibility(View.GONE);
            devViewSep.setVisibility(View.GONE);
        }

        deleteAccount = view.findViewById(R.id.manage_account_delete_account_button);
        deleteAccount.setOnClickListener(v -> {
            actionListener.requestDeleteAccount();
        });

        // Hides three containers after they are wired, so their listeners exist but cannot be
        // reached.
        if (hideAccountDetails) {
            view.findViewById(R.id.streaming_usage_layout_container).setVisibility(View.GONE);
            view.findViewById(R.id.manage_account_options_layout_container).setVisibility(View.GONE);
            view.findViewById(R.id.delete_account_options_layout_container).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Runs before the user can interact with the view, so every parse in the subscribe handler
        // already uses UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The billing client outlives the view and is built only when none exists. A freshly built
        // client is never ready yet, so with Play services present the layout appears only after
        // the product query succeeds; without them the progress bar is hidden at once.
        if (billingClient == null) {
            createBillingClient();
            if (!billingClient.isReady()) {
                if (SystemUtil.hasGooglePlayServices()) {
                    Application.log().addPayment(TAG, "Connecting billing client", DebugLogLevel.INFO);
                    connectBillingClient();
                } else {
                    showSubscriptionLayout();
                }
            } else {
                showSubscriptionLayout();
            }
        } else {
            showSubscriptionLayout();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the billing connection when the fragment itself is destroyed; nulling the field
        // lets a later onViewCreated build and connect a new client.
        super.onDestroy();

        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so subscriptions bought while the screen was away are seen; it does
        // nothing while billingClient is null.
        checkForPurchases();
        AnswersManager.logEvent("show_view", "manage_account", null);
    }

    /**
     * Needs the view to exist, since updateSkuDetails writes to the plan row's text views.
     */
    public void setSku(ProductDetails skuDetails) {
        this.selectedSkuDetails = skuDetails;
        updateSkuDetails();
    }

    /**
     * Posted to the UI thread because the product-details callback also calls it. The progress bar
     * is always hidden, but the options layout becomes visible only when Play services are
     * present.
     */
    private void showSubscriptionLayout() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                subscriptionProgressBar.setVisibility(View.GONE);
                if (SystemUtil.hasGooglePlayServices()) {
                    subscriptionLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Decision order: not premium, empty JSON, JSON parsing to null, or a payment type that is
     * null, empty or NONE (any case) all show the subscribe controls. Any other non-null payment
     * method hides them, showing Manage only for GOOGLE_PLAY_BILLING with Play services present
     * and hiding the whole layout for other sources. A null payment method falls through to the
     * subscribe controls.
     */
    private void updateSubscriptionStatus() {
        if (Application.preferences().getUserIsPremium()) {

            Application
                    .log()
                    .addGeneral(TAG, "User is premium, checking subscription", DebugLogLevel.DEBUG);

            if (!(Application.preferences().getSubscriptionJson().isEmpty())) {
                Application
                        .log()
                        .addGeneral(TAG, "Stored subscription object " + Application.preferences().getSubscriptionJson(), DebugLogLevel.INFO);
                final Subscription subscription = Application.api().getGson().fromJson(Application.preferences().getSubscriptionJson(), Subscription.class);

                if (subscription == null) {
                    Application
                            .log()
                            .addGeneral(TAG, "User is premium but subscription information is null - showing subscription UI", DebugLogLevel.INFO);
                    showSubscribeUI();
                    return;
                } else if (subscription.getPaymentMethod() != null && (subscription.getPaymentMethod().getType() == null || subscription.getPaymentMethod().getType().isEmpty() || subscription.getPaymentMethod().getType().equalsIgnoreCase("NONE"))) {
                    Application
                            .log()
                            .addGeneral(TAG, "Freemium subscription", DebugLogLevel.INFO);
                    showSubscribeUI();
                    return;
                } else if (subscription.getPaymentMethod() != null && (subscription.getPaymentMethod().getType() == null || !subscription.getPaymentMethod().getType().equalsIgnoreCase("NONE"))) {
                    hideSubscribeUI();

                    // equalsIgnoreCase lets a type such as google_play_billing match as well.
                    if (subscription.getPaymentMethod().getType() != null && subscription.getPaymentMethod().getType().equalsIgnoreCase("GOOGLE_PLAY_BILLING")) {
                        Application
                                .log()
                                .addGeneral(TAG, "User is subscribed via google play billing", DebugLogLevel.INFO);

                        if (SystemUtil.hasGooglePlayServices()) {
                            subscriptionLayout.setVisibility(View.VISIBLE);
                            manageSubscriptionButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Application
                                .log()
                                .addGeneral(TAG, "User is subscribed via outside source", DebugLogLevel.INFO);

                        // The subscription is billed elsewhere, so the Play options layout and its
                        // Manage button are hidden entirely.
                        subscriptionLayout.setVisibility(View.GONE);
                        manageSubscriptionButton.setVisibility(View.GONE);
                    }

                    return;
                }

                Application
                        .log()
                        .addGeneral(TAG, "User is premium but subscription information is not available - showing subscription UI", DebugLogLevel.DEBUG);
                showSubscribeUI();
                return;
            }

            Application
                    .log()
                    .addGeneral(TAG, "Subscription JSON has 0 length - showing subscription UI", DebugLogLevel.DEBUG);
            showSubscribeUI();
            return;
        }

        Application
                .log()
                .addGeneral(TAG, "User is NOT premium - showing subscription UI", DebugLogLevel.DEBUG);
        showSubscribeUI();
    }

    /**
     * Leaves the manage button and the options layout to the caller, which sets them according to
     * the payment source.
     */
    private void hideSubscribeUI() {
        subscriptionProgressBar.setVisibility(View.GONE);
        subscriptionOptionsSeparator.setVisibility(View.GONE);
        subscribeButton.setVisibility(View.GONE);
        selectedSubscriptionLayout.setVisibility(View.GONE);
    }

    /**
     * Does not touch the progress bar or the options layout; showSubscriptionLayout controls
     * those.
     */
    private void showSubscribeUI() {
        manageSubscriptionButton.setVisibility(View.GONE);
        subscriptionOptionsSeparator.setVisibility(View.VISIBLE);
        subscribeButton.setVisibility(View.VISIBLE);
        selectedSubscriptionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Built on the application context, so the client is not tied to an activity. Purchase updates
     * go to purchasesUpdatedListener, and pending purchases are enabled for one-time products.
     */
    private void createBillingClient() {
        billingClient = BillingClient.newBuilder(com.galtario.iblib.Application.getContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * Builds a client first when none exists, which the disconnect retry path relies on after
     * onDestroy has cleared it.
     */
    private void connectBillingClient() {

        if (billingClient == null) {
            createBillingClient();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup leads to the product query; any other setup code ends here with
                // nothing logged and the progress bar still showing.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(MONTHLY);
                    skuList.add(YEARLY);

                    // Each product id becomes a SUBS entry in a single details query.
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    for (String productName : skuList) {
                        productList.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productName)
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build());
                    }

                    SkuDetailsParams
                            .newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.ProductType.SUBS);

                    // On OK the product list is stored, owned purchases are checked, and the
                    // layout is revealed. On any other code only a warning is logged, so the plan
                    // row has no products to offer. The size log line runs before the code is
                    // checked.
                    billingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams
                                    .newBuilder()
                                    .setProductList(productList)
                                    .build(), (billingResult1, productDetailsResult) -> {
                                Application
                                        .log()
                                        .addPayment(TAG, "Billing is ready, found " + productDetailsResult.getProductDetailsList().size() + " skus", DebugLogLevel.INFO);
                                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {
                                        Log.d("Billing", "Product: " + productDetails.getName());
                                    }

                                    availableSkuList = productDetailsResult.getProductDetailsList();
                                    checkForPurchases();
                                    showSubscriptionLayout();
                                } else {
                                    Application
                                            .log()
                                            .addPayment(TAG, "Billing response code: " + billingResult1.getResponseCode() + " " + billingResult1.getDebugMessage(), DebugLogLevel.WARN);
                                }
                            }
                    );
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Application
                        .log()
                        .addPayment(TAG, "Billing disconnected, reconnecting", DebugLogLevel.WARN);
                // Reconnects only while the fragment is attached, so a removed fragment does not
                // keep retrying.
                if (ManageAccountFragment.this.isAdded()) {
                    connectBillingClient();
                }
            }
        });
    }

    /**
     * Price comes from the first pricing phase of the first offer, so an offer that opens with an
     * introductory phase shows that phase's price. The subtitle is set whenever a plan exists,
     * even when there is no offer or phase to price.
     */
    private void updateSkuDetails() {

        if (selectedSkuDetails != null) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = selectedSkuDetails.getSubscriptionOfferDetails();

            if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
                List<ProductDetails.PricingPhase> pricingPhases = subscriptionOfferDetailsList.get(0).getPricingPhases().getPricingPhaseList();
                if (!pricingPhases.isEmpty()) {
                    String price = pricingPhases.get(0).getFormattedPrice();
                    selectedSubscriptionText.setText(price);
                }
            }

            // The subtitle text comes from the app's Subscription helper rather than from the
            // product name.
            String desc = com.galtario.Subscription.getSubscriptionTitle(selectedSkuDetails);
            selectedSubscriptionSubText.setText(desc);
            selectedSubscriptionSubText.setVisibility(View.VISIBLE);
        }
    }

    private void setHeaderText() {
        fragmentHeader.setTitleText(getResources().getString(R.string.ib_manage_account_and_membership));
    }

    /**
     * The header text comes from the stored subscription when its JSON parses, but the message is
     * replaced only for premium users. The premium flag alone chooses between the premium layout
     * and the join layout.
     */
    private void setPremiumText() {
        if (!Application.preferences().getSubscriptionJson().isEmpty()) {
            final Subscription subscription = Application.api().getGson().fromJson(Application.preferences().getSubscriptionJson(), Subscription.class);
            if (subscription != null) {
                premiumHeaderTextView.setText(subscription.getDisplayTitle());

                if (Application.preferences().getUserIsPremium()) {
                    premiumText.setText(subscription.getDisplayMessage());
                }
            }
        }

        if (Application.preferences().getUserIsPremium()) {
            joinLinearLayout.setVisibility(View.GONE);
            premiumLinearLayout.setVisibility(View.VISIBLE);
        } else {
            premiumLinearLayout.setVisibility(View.GONE);
            joinLinearLayout.setVisibility(View.VISIBLE);
            // The join layout opens the premium sign-up page in the in-app web page view.
            joinLinearLayout.setOnClickListener(view -> actionListener.showWebPage(EndpointManager.getPremiumUrl(), getString(R.string.ib_join_premium), false));
        }
    }

    private void setStreamingUsage() {

        // The text is written only when a readable value is cached; otherwise the layout's default
        // text remains.
        if (!(Application.preferences().getStreamingUsageReadable().isEmpty())) {
            streamingUsageTextView.setText(
                    streamingUsageTextView.getContext().getString(
                            R.string.ib_account_streaming_usage,
                            Application.preferences().getStreamingUsageReadable(),
                            Application.preferences().getStreamingUsageRBytes()
                    ));
        }
    }

    /**
     * Cancels any earlier request so only one response can update the view. The text is rebuilt
     * from preferences rather than from the response, and only while the fragment is added and the
     * response reports success.
     */
    private void updateStreamingUsage() {
        if (getStreamingUsageTask != null) {
            getStreamingUsageTask.cancel();
            getStreamingUsageTask = null;
        }

        getStreamingUsageTask = new GetStreamingUsageTask(response -> {
            if (isAdded() && response != null && response.isSuccess()) {
                streamingUsageTextView.setText(
                        streamingUsageTextView.getContext().getString(
                                R.string.ib_account_streaming_usage,
                                Application.preferences().getStreamingUsageReadable(),
                                Application.preferences().getStreamingUsageRBytes()
                        ));
            }
        });
        getStreamingUsageTask.execute();
    }

    /**
     * Handle a purchase. Pending and acknowledged purchases are reported to our backend API.
     *
     * @param purchase The purchase we're attempting to handle
     */
    private void handlePurchase(Purchase purchase) {
        // Reports a PENDING purchase every time; a PURCHASED one is reported only when already
        // acknowledged, and an unacknowledged one is only logged. UNSPECIFIED_STATE is logged, and
        // any other state value matches no case.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PENDING:
                Application
                        .log()
                        .addPayment(TAG, "Purchase pending", DebugLogLevel.INFO);
                // Only the first product of the purchase goes into the receipt.
                String sku = purchase.getSkus().get(0);
                Receipt receiptPending = new Receipt(
                        purchase.getOrderId(),
                        purchase.getPurchaseToken(),
                        "PENDING",
                        purchase.getPurchaseTime(),
                        sku,
                        purchase.isAcknowledged(),
                        purchase.isAutoRenewing()
                );

                // Only an authorized result updates the stored premium flag and subscription JSON;
                // a null or rejected response changes nothing and is not logged.
                ReportPaymentTask reportPaymentTaskPending = new ReportPaymentTask(receiptPending, response -> {
                    if (response != null && response.isResult() && response.isAuthorized()) {
                        Application.preferences().setUserIsPremium(response.isPremium());
                        Application.preferences().setSubscriptionJson(Application.api().getGson().toJson(response.getSubscription()));
                    }
                });
                reportPaymentTaskPending.execute();
                break;
            case Purchase.PurchaseState.PURCHASED:
                if (purchase.isAcknowledged()) {
                    Application
                            .log()
                            .addPayment(TAG, "Handling purchase, processing entitlements", DebugLogLevel.INFO);
                    String sku2 = purchase.getSkus().get(0);
                    Receipt receipt = new Receipt(
                            purchase.getOrderId(),
                            purchase.getPurchaseToken(),
                            "PURCHASED",
                            purchase.getPurchaseTime(),
                            sku2,
                            purchase.isAcknowledged(),
                            purchase.isAutoRenewing()
                    );

                    // Send the receipt to the API to add entitlements
                    ReportPaymentTask reportPaymentTask = new ReportPaymentTask(receipt, response -> {
                        /*
                            Parse response and store any relevant information for premium user
                        */
                        if (response != null) {
                            // The saved flag and JSON are what updateSubscriptionStatus,
                            // setPremiumText and the subscribe handler read on their next run.
                            if (response.isResult() && response.isAuthorized()) {
                                Application.preferences().setUserIsPremium(response.isPremium());
                                Application.preferences().setSubscriptionJson(Application.api().getGson().toJson(response.getSubscription()));
                                Application
                                        .log()
                                        .addPayment(TAG, "Report payment response OK. Is user premium " + response.isPremium(), DebugLogLevel.INFO);
                            } else {
                                Application
                                        .log()
                                        .addPayment(TAG, "Error occurred while processing receipt" + ((response.getMessage() != null) ? response.getMessage() : "null message"), DebugLogLevel.INFO);
                            }
                        } else {
                            Application
                                    .log()
                                    .addPayment(TAG, "NULL response from ReportPaymentTask", DebugLogLevel.ERROR);
                        }
                    });
                    reportPaymentTask.execute();

                } else {
                    Application
                            .log()
                            .addPayment(TAG, "Attempting to handle a purchase for an existing subscription", DebugLogLevel.INFO);
                }
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                Application
                        .log()
                        .addPayment(TAG, "Purchase unspecified state", DebugLogLevel.WARN);
                break;
        }
    }

    /**
     * Asks Play for owned SUBS purchases. Pending and unspecified ones are only logged, and only
     * PURCHASED items not yet acknowledged are passed to handlePurchase.
     */
    private void checkForPurchases() {
        if (this.billingClient != null) {
            Application
                    .log()
                    .addPayment(TAG, "Checking play store for purchases", DebugLogLevel.INFO);
            this.billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    (billingResult, list) -> {
                        for (Purchase purchase : list) {
                            switch (purchase.getPurchaseState()) {
                                case Purchase.PurchaseState.PENDING:
                                    Application
                                            .log()
                                            .addPayment(TAG, "Found pending purchase in purchase check", DebugLogLevel.INFO);
                                    break;
                                case Purchase.PurchaseState.PURCHASED:
                                    if (!purchase.isAcknowledged()) {
                                        Application
                                                .log()
                                                .addPayment(TAG, "Found waiting purchase in purchase check... handling purchase", DebugLogLevel.INFO);
                                        handlePurchase(purchase);
                                    }
                                    break;
                                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                                    Application
                                            .log()
                                            .addPayment(TAG, "Found unspecified state in purchase check", DebugLogLevel.INFO);
                                    break;
                            }
                        }
                    }
            );
        }
    }

    /**
     * With no plan chosen, shows a one-button dialog and stops. Otherwise it needs an attached
     * activity and a non-null billingClient, which onViewCreated builds; billingClient is used
     * here without a null check.
     */
    private void subscribe() {

        if (this.selectedSkuDetails == null) {
            Application
                    .log()
                    .addGeneral(TAG, "No plan selected, presenting dialog", DebugLogLevel.ERROR);
            if (getActivity() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_select_a_plan));
                bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_select_a_plan_descr));
                bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_ok));
                bundle.putBoolean("BUNDLE_HIDE_CANCEL", true);
                ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(bundle);
                confirmationDialogFragment.setListener(null);
                confirmationDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmationDialogFragment");
            }
        } else if (getActivity() != null) {

            // Uses the token of the plan's first offer, so the offer order in the product details
            // decides what is bought.
            String offerTokenString = this.selectedSkuDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

            BillingFlowParams.ProductDetailsParams productDetailsParamsList =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(selectedSkuDetails)
                            .setOfferToken(offerTokenString)
                            .build();

            // The user id is sent as a string account identifier with the purchase.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsList))
                    .setObfuscatedAccountId(String.valueOf(Application.preferences().getUserId()))
                    .build();

            // Launch the billing flow
            BillingResult billingResult = billingClient.launchBillingFlow(getActivity() ,billingFlowParams);

            // Only the launch result is logged; the purchase outcome arrives later in
            // purchasesUpdatedListener.
            Application.log().addPayment(TAG, "Billing launched with response code: " + billingResult.getResponseCode(), DebugLogLevel.INFO);
        }
    }
}
