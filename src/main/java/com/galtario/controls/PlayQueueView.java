/*
 * Shows a row naming the remote home-audio session that playback is connected to, with an icon
 * picked from the session's client type, and hides itself when the app is connected to itself.
 * init inflates the layout and wires a click handler that asks the hosting ActionListener to show
 * the device list. It then calls update once, and callers call update again whenever the
 * connection may have changed. update compares the connected session id with lastSessionId to skip
 * redrawing an unchanged connection. showIcon chooses between an icon-plus-name display and a
 * prefixed text-only display.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;

public class PlayQueueView extends LinearLayout {

    public static final String TAG = "PlayQueueView";

    private View viewSep;
    private TextView deviceName;
    private ImageView deviceIcon;

    /**
     * Id of the session last drawn or hidden by update. It is null until the first update records
     * one, so the first call never takes the early return.
     */
    private String lastSessionId = null;
    /**
     * Put directly before the device name, with no separator added, when the icon is not shown.
     */
    private String textPrefix;
    private Boolean showIcon;
    private Boolean clickable;

    /**
     * Set in init only when the context implements ActionListener; otherwise clicks are logged and
     * do nothing else.
     */
    private ActionListener actionListener;

    public PlayQueueView(Context context) {
        super(context);
        init(context);
    }

    public PlayQueueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayQueueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Only the separator view is toggled here. The icon and name follow the new setting the next
     * time update redraws, which it does not do while the same session stays connected.
     */
    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;

        if(!showIcon) {
            viewSep.setVisibility(GONE);
        } else {
            viewSep.setVisibility(VISIBLE);
        }
    }

    public void setClickable(Boolean clickable) {

        // An existing click listener is kept rather than replaced, so enabling twice does not
        // stack handlers. Disabling removes whatever listener is attached.
        if (clickable) {
            if (!hasOnClickListeners()) {
                this.setOnClickListener(view -> {
                    Application.log().addUI(TAG,"Show My Devices", DebugLogLevel.INFO);
                    if (actionListener != null) actionListener.showMyDevices();
                });
            }
        } else {
            this.setOnClickListener(null);
        }

        this.clickable = clickable;
    }

    private void init(Context context) {

        inflate(context,R.layout.play_queue_view,this);

        if (context instanceof ActionListener) {
            actionListener = (ActionListener) context;
        }

        showIcon = true;
        clickable = true;
        textPrefix = context.getResources().getString(R.string.ib_home_audio_connected_to);

        if(clickable) {
            this.setOnClickListener(view -> {
                Application.log().addUI(TAG,"Show My Devices", DebugLogLevel.INFO);
                if (actionListener != null) actionListener.showMyDevices();
            });
        }

        viewSep = findViewById(R.id.play_queue_device_sep);
        deviceName = (TextView) findViewById(R.id.play_queue_device);
        deviceIcon = (ImageView) findViewById(R.id.play_queue_icon);

        // The layout editor preview skips update, so it never calls into HomeAudio or Server.
        if (!this.isInEditMode()) {
            update();
        }
    }

    public void update() {

        // Nothing is redrawn when a non-empty connected id equals the one last drawn and the
        // server socket is still connected; two calls in a row with the same id return here on the
        // second. A dropped socket or a new id falls through to a full redraw.
        if (!HomeAudio.getConnectedSessionId().isEmpty() && lastSessionId != null && Server.isConnected() && HomeAudio.getConnectedSessionId().equals(lastSessionId)) {
            return;
        }

        // Connected to this device itself: the row is hidden and the id recorded, so repeated
        // calls for the same self-connection return early above.
        if (HomeAudio.isConnectedToSelf()) {

            if(this.getVisibility() != GONE) {
                this.setVisibility(GONE);
            }

            lastSessionId = HomeAudio.getConnectedSessionId();
            return;
        }

        if(this.getVisibility() != VISIBLE) {
            this.setVisibility(VISIBLE);
        }

        // With no connected session, the row stays visible with whatever it last showed, and
        // lastSessionId is left unchanged.
        Session connectedSession = HomeAudio.sessionManager.getConnectedSession();
        if (connectedSession != null) {

            if (connectedSession.isChromecast() || connectedSession.isChromecastSession()) {
                deviceIcon.setImageResource(R.drawable.i_device_chromecast);
                deviceIcon.setVisibility(VISIBLE);
            } else if (connectedSession.getClient() != null) {

                // Matching ignores case, so a client of "Android" or "IOS" gets the mobile icon,
                // and an unrecognized client clears the drawable. A null client leaves the
                // previous icon in place.
                switch (connectedSession.getClient().toLowerCase()) {
                    case "android":
                    case "ios":
                        deviceIcon.setImageResource(R.drawable.i_device_mobile);
                        break;
                    case "alexa":
                    case "amazon echo":
                        deviceIcon.setImageResource(R.drawable.i_device_alexa);
                        break;
                    case "sonos":
                        deviceIcon.setImageResource(R.drawable.i_device_sonos);
                        break;
                    case "roku":
                        deviceIcon.setImageResource(R.drawable.i_device_roku);
                        break;
                    case "website":
                        deviceIcon.setImageResource(R.drawable.i_device_web);
                        break;
                    case "androidtv":
                        deviceIcon.setImageResource(R.drawable.i_device_androidtv);
                        break;
                    case "androidauto":
                        deviceIcon.setImageResource(R.drawable.i_device_android_auto);
                        break;
                    case "tvos":
                        deviceIcon.setImageResource(R.drawable.i_device_tvos);
                        break;
                    default:
                        deviceIcon.setImageDrawable(null);
                        deviceIcon.setVisibility(GONE);
                        break;
                }
            }

            // In icon mode the name is shown bare and the icon is scaled to 65 percent. In text
            // mode the name carries textPrefix and the icon is hidden.
            if(showIcon) {
                deviceName.setText(connectedSession.getDevice_name());
                deviceIcon.setVisibility(VISIBLE);
                deviceIcon.setScaleX(0.65f);
                deviceIcon.setScaleY(0.65f);
            }
            else {
                String device = textPrefix + connectedSession.getDevice_name();
                deviceName.setText(device);
                deviceIcon.setVisibility(GONE);
            }

            lastSessionId = HomeAudio.getConnectedSessionId();
        }
    }
}
