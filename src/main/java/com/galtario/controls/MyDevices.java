/*
 * Shows the device of the connected audio session. It inflates my_devices_layout into itself, and
 * each update call reads the session from HomeAudio.sessionManager. With no session, or one whose
 * uuid equals this device's stored session id, it shows this device's name and a mobile icon in
 * the body color. Otherwise it shows the session's device name in the primary color, with an icon
 * from SessionMemberAdapter when one exists.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.adapters.SessionMemberAdapter;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.SystemUtil;

public class MyDevices extends RelativeLayout {

    private TextView deviceLabel;
    private ImageView deviceImage;
    private View view;

    public MyDevices(Context context) {
        super(context);
        init(context, null);
    }

    public MyDevices(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }

    public MyDevices(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Every constructor calls this, and it must run before update, which uses deviceLabel and
     * deviceImage.
     */
    public void init(Context context, AttributeSet attributeSet) {
        // Inflate our view
        view = inflate(context, R.layout.my_devices_layout, this);

        // Grab our views
        deviceImage = view.findViewById(R.id.my_devices_layout_image);
        deviceLabel = view.findViewById(R.id.my_devices_layout_label);
        MathUtil.clampTextViewFontSize(deviceLabel, 1.0f);
    }

    /**
     * Call this again whenever the connected session changes, because nothing here listens for
     * changes. A session with a null uuid is treated as another device.
     */
    public void update(){
        // Grab the connected session
        Session session = HomeAudio.sessionManager.getConnectedSession();

        // Without a connected session, or when it has the same uuid as this device, we are 'this device'
        if (session == null || (session.getSessionUuid() != null && session.getSessionUuid().equals(Application.preferences().getDeviceSessionId()))){
            deviceLabel.setText(view.getResources().getString( R.string.ib_home_audio_this_device, SystemUtil.getDeviceName()));
            deviceImage.setImageResource( R.drawable.i_device_mobile);
            deviceImage.setVisibility(View.VISIBLE);
            deviceImage.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorBody));
            deviceLabel.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorBody));
        }else{
            deviceLabel.setText(session.getDevice_name());
            deviceImage.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
            deviceLabel.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorPrimary));


            // Grab our device resource if we have one
            Integer resource = SessionMemberAdapter.getDeviceResource(session);

            // Do we have a resource?
            if (resource == null){
                // With no resource the image is hidden, so a drawable from an earlier update is
                // not left showing.
                deviceImage.setVisibility(View.GONE);
            }else{
                deviceImage.setVisibility(View.VISIBLE);
                deviceImage.setImageResource(resource);
            }
        }
    }

}
