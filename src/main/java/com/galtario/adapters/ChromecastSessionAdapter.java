/*
 * Lists the Chromecast sessions kept by HomeAudio.sessionManager as RecyclerView rows, each
 * showing a device name and an icon chosen by Chromecast type. refresh() validates and sorts the
 * manager's sessions, then copies the Chromecast subset into a local array, so the rows change
 * only when refresh() runs again. Tapping a row flags the socket server as reconnecting, records
 * the session as the connecting one in the session manager, logs the tap, and hands the session to
 * the listener to make the connection.
 */
package com.galtario.adapters;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChromecastSessionAdapter extends RecyclerView.Adapter {

    public static final String TAG = "SessionMemberAdapter";

    /**
     * Array loaded by refresh(). Item count and binding read this array rather than the manager,
     * so new data only appears after refresh() replaces it and calls notifyDataSetChanged.
     */
    private Session[] sessions;

    private ChromecastSessionAdapterListener listener;

    View view;

    /**
     * Calling refresh() here fills sessions, so getItemCount has an array to read as soon as the
     * adapter is attached.
     */
    public ChromecastSessionAdapter(ChromecastSessionAdapterListener listener) {
        refresh();
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chromecast_device_item_layout, parent, false);

        return new ChromecastViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ChromecastViewHolder h = (ChromecastViewHolder)holder;
        // The position indexes the array directly, so it must fall within the array from the last
        // refresh().
        h.bindData(sessions[position]);
    }

    @Override
    public int getItemCount() {
        return sessions.length;
    }

    public class ChromecastViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView deviceName;
        ImageView imageView;
        Session session;

        public ChromecastViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.deviceName = (TextView) itemView.findViewById(R.id.chromecast_list_view_name);
            this.imageView = (ImageView) itemView.findViewById(R.id.chromecast_list_view_icon);

        }

        /**
         * A new click listener is installed on every bind and captures that bind's session, so a
         * recycled row always joins the session it currently shows.
         */
        void bindData(Session session) {
            this.session = session;

            deviceName.setText(session.getDevice_name());

            // Type 1 gets the TV icon, and types 0, 2 and 3 get the speaker icon. Any other value
            // leaves the image the view already had, which on a recycled row is the icon of the
            // session bound there before.
            switch (session.getChromecastType()) {
                case 0:
                    imageView.setImageDrawable(Application.getContext().getResources().getDrawable(R.drawable.ic_speaker));
                    break;
                case 1:
                    // TV
                    imageView.setImageDrawable(Application.getContext().getResources().getDrawable(R.drawable.ic_device_tv));
                    break;
                case 2:
                case 3:
                    imageView.setImageDrawable(Application.getContext().getResources().getDrawable(R.drawable.ic_speaker));
                    break;
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The reconnecting flag is set before the connecting session is stored and
                    // before the listener runs, so that state is already in place when the
                    // connection starts.
                    Server.setIsReconnecting(true);

                    Application.log().addUI(TAG, "join device session", DebugLogLevel.INFO);

                    AnswersManager.logEvent("join_device", "my_devices", null);

                    // The manager keeps this as the session being connected to, and the listener
                    // then receives the same session.
                    HomeAudio.sessionManager.setConnectingSession(session);

                    Application.log().addGeneral(TAG, "Joining Chromecast session " + session.getDevice_name(), DebugLogLevel.INFO);

                    listener.onConnectChromecast(session);
                }
            });
        }
    }

    private String calculateLastActivity(Session member) {
        String lastActivity = "Unknown";
        if (member.getLastLogin() != null) {
            try {
                SimpleDateFormat longFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                longFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = longFormatter.parse(member.getLastLogin());
                long time = date.getTime();
                lastActivity = android.text.format.DateUtils.getRelativeTimeSpanString(
                        time,
                        new Date(System.currentTimeMillis()).getTime(),
                        android.text.format.DateUtils.SECOND_IN_MILLIS,
                        android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } catch (Exception pe) {
                Application.log().addGeneral(TAG, "unable to convert date " + pe.getMessage(), DebugLogLevel.WARN);
            }
        }
        return "Last Activity: " + lastActivity;
    }

    private String getLastLocation(Session member) {
        String location = "Unknown";

        if (member.getLocation() != null) {
            location = member.getLocation();
        } else if (member.getRemote_addr() != null) {
            location = member.getRemote_addr();
        }

        return "from " + location;
    }

    /**
     * validateSessions and sortSessions run on the manager before the Chromecast sessions are
     * fetched, so the fetched array reflects both steps. notifyDataSetChanged then rebinds every
     * row.
     */
    public void refresh() {

        HomeAudio.sessionManager.validateSessions();
        HomeAudio.sessionManager.sortSessions();
        sessions = HomeAudio.sessionManager.getChromecastSessions();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id names a slot in the list, not a particular session.
        return position;
    }

    /**
     * Callbacks to the host. A row tap calls onConnectChromecast with the tapped session.
     */
    public interface ChromecastSessionAdapterListener {

        void onConnectSession(Session session);
        void onRemoveSession(Session session);
        void onConnectChromecast(Session session);
    }
}
