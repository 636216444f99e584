/*
 * Drives the home audio device list: a One Queue toggle row, session rows taken from
 * HomeAudio.sessionManager, and header rows between them. The adapter maps list positions to
 * sessions with a fixed offset. For each session, MyDeviceViewHolder decides how the name, icon,
 * progress spinner, playing icon and options button look, and which click handlers are wired.
 * Clicks are forwarded to a SessionMemberAdapterListener. Joining another session first marks it
 * as connecting in the session manager, then redraws the list so its spinner appears.
 */
package com.galtario.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.util.ColorUtil;

public class SessionMemberAdapter extends RecyclerView.Adapter {

   public static final String TAG = "SessionMemberAdapter";
   View view;
   /**
    * A snapshot of the session manager's array that changes only when updateData is called.
    */
   private Session[] sessions;
   private SessionMemberAdapterListener listener;

   public SessionMemberAdapter(SessionMemberAdapterListener listener) {
      this.sessions = HomeAudio.sessionManager.getSessionsArray();
      this.listener = listener;
   }

   /**
    * Call this after the session manager's sessions change. The whole list is redrawn because
    * positions shift with the array.
    */
   public void updateData() {
      this.sessions = HomeAudio.sessionManager.getSessionsArray();
      this.notifyDataSetChanged();
   }

   @NonNull
   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_devices_item_layout, parent, false);
      return new MyDeviceViewHolder(view);
   }

   @Override
   public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      // With sessions, the rows are laid out as follows: position 0 is the One Queue row, 1 is
      // sessions[0], and 2 is the other-devices header. Any position p from 3 up is sessions[p -
      // 2]. For example, three sessions give five rows: toggle, sessions[0], header, sessions[1],
      // sessions[2].
      if (sessions.length > 0) {
         if (position == 0) {
            ((MyDeviceViewHolder) holder).bindData(null, position);
         } else if (position == 1) {
            ((MyDeviceViewHolder) holder).bindData(sessions[position - 1], position);
         } else {
            if (position == 2) {
               ((MyDeviceViewHolder) holder).showMyDevicesHeader();
            } else {
               ((MyDeviceViewHolder) holder).bindData(sessions[position - 2], position);
            }
         }
      } else {
         // With no sessions, the two rows are the toggle and the header.
         if (position == 0) {
            ((MyDeviceViewHolder) holder).bindData(null, position);
         } else {
            ((MyDeviceViewHolder) holder).showMyDevicesHeader();
         }
      }
   }

   @Override
   public int getItemCount() {
      // One session gives two rows, the toggle and sessions[0], with no header. Any other count
      // adds two extra rows, so zero sessions also yield two.
      if (sessions.length == 1) {
         return sessions.length + 1;
      }

      return sessions.length + 2;
   }

   public class MyDeviceViewHolder extends RecyclerView.ViewHolder {
      ProgressBar progressBar;
      TextView name;
      RelativeLayout oneQueueLayout;
      SwitchThemed oneQueueSwitch;
      ImageView deviceInfoImage;
      ImageButton moreDotsImage;
      ImageView playingOnIcon;
      RelativeLayout infoLayout;
      View joinViewClickable;
      TextView myDevicesText;
      View view;
      Session session;

      MyDeviceViewHolder(View view) {
         super(view);
         this.view = view;
         oneQueueLayout = view.findViewById(R.id.device_one_queue_layout);
         oneQueueSwitch = view.findViewById(R.id.device_one_queue_switch);
         playingOnIcon = view.findViewById(R.id.playing_on_speaker_icon);
         infoLayout = view.findViewById(R.id.device_info_layout);
         name = view.findViewById(R.id.my_devices_name);
         deviceInfoImage = view.findViewById(R.id.device_info_icon);
         moreDotsImage = view.findViewById(R.id.device_info_more_dots);
         joinViewClickable = view.findViewById(R.id.device_info_join);
         progressBar = view.findViewById(R.id.device_info_progress);
         myDevicesText = view.findViewById(R.id.device_header_my_devices_text);
      }

      /**
       * A null session means the One Queue row. Otherwise the row shows that session's state and
       * wires its click handlers.
       */
      void bindData(Session session, final int position) {
         if (session == null) {
            myDevicesText.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            oneQueueLayout.setVisibility(View.VISIBLE);
            // The switch starts from the stored preference, and each click reports the new checked
            // state to the listener.
            oneQueueSwitch.setChecked(Application.preferences().getOneQueue());
            oneQueueSwitch.setOnClickListener(v -> {
               Application.log().addUI(TAG, "One Queue: " + oneQueueSwitch.isChecked(), DebugLogLevel.INFO);

               if (listener != null) {
                  listener.onToggleOneQueue(oneQueueSwitch.isChecked());
               }
            });

         } else {

            if (session.getSessionUuid() != null) {
               // A session with this marker UUID past the header position is drawn as the idle
               // devices heading instead of as a device.
               if (session.getSessionUuid().equals("ilde_devices_ph") && position > 2) {
                  showAsHeader(session);
                  return;
               }
            }

            myDevicesText.setVisibility(View.GONE);

            oneQueueLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);

            this.session = session;
            // Clears any join handler left by an earlier binding of this recycled row. Only the
            // branches below set a new one.
            joinViewClickable.setOnClickListener(null);

            // The device's own session gets its name wrapped in the this-device string.
            if (session.getSessionUuid() != null && session.getSessionUuid().equals(Application.preferences().getDeviceSessionId())) {
               name.setText(view.getResources().getString(R.string.ib_home_audio_this_device, session.getDevice_name()));
            } else {
               name.setText(session.getDevice_name());
            }

            deviceInfoImage.setVisibility(View.VISIBLE);
            // getDeviceResource returns null for an unrecognised client, and in that case the icon
            // is hidden.
            Integer res = getDeviceResource(session);
            if (res == null) {
               deviceInfoImage.setVisibility(View.GONE);
            } else {
               deviceInfoImage.setImageResource(res);
            }

            // A session that is connecting shows the spinner. Otherwise the spinner is hidden and
            // the icon shown, since setConnected and setNotConnected set the same visibility.
            if (session.getSessionUuid() != null) {
               String connectingTo = HomeAudio.getConnectedSessionId();
               String connecting = session.getSessionUuid();
               if (HomeAudio.sessionManager.isConnectingSession(session)) {
                  setConnecting();
               } else if (connectingTo.equals(connecting)) {
                  setConnected();
               } else {
                  setNotConnected();
               }
            } else {
               if (HomeAudio.sessionManager.isConnectingSession(session)) {
                  setConnecting();
               } else {
                  setNotConnected();
               }
            }
            // setConnected and setNotConnected make the icon visible again, so a row with no icon
            // hides it once more unless its spinner is showing.
            if (res == null && !HomeAudio.sessionManager.isConnectingSession(session)) {
               deviceInfoImage.setVisibility(View.GONE);
            }

            // The row counts as playing when its UUID equals the stored connected session ID. It
            // also counts when no connected ID is stored and the row is this device's own session.
            boolean playingOn = false;
            if (session.getSessionUuid() != null) {
               //if you're playing on this device
               if (!Application.preferences().getConnectedSessionId().isEmpty() &&
                       session.getSessionUuid().equals(Application.preferences().getConnectedSessionId())) {
                  playingOn = true;
               }
               //if you're playing locally and this is the local session
               else if (Application.preferences().getConnectedSessionId().isEmpty() &&
                       session.getSessionUuid().equals(Application.preferences().getDeviceSessionId())) {
                  playingOn = true;
               }
               // Tapping this device's own row calls onConnectSession. If no connected session ID
               // is stored, a snackbar first says the Play Queue is reconnecting.
               if (session.getSessionUuid().equals(Application.preferences().getDeviceSessionId())) {
                  joinViewClickable.setOnClickListener(v -> {
                     Application.log().addGeneral(TAG, "Joining device session: " + session.getDevice_name(), DebugLogLevel.INFO);
                     if (Application.preferences().getConnectedSessionId().isEmpty()) {
                        SnackbarManager.show("Reconnecting to Play Queue", null, false);
                     }
                     listener.onConnectSession(session);
                  });
               }
            }

            // The playing row shows its icon and hides the options button. INVISIBLE keeps the
            // button's space, so the row does not shift.
            if (playingOn) {
               playingOnIcon.setVisibility(View.VISIBLE);
               moreDotsImage.setVisibility(View.INVISIBLE);
            } else {
               playingOnIcon.setVisibility(View.INVISIBLE);
               // There is no options button for this device's own session, or for a Chromecast or
               // Sonos group that has no UUID.
               if ((session.isChromecast() && session.getSessionUuid() == null) ||
                       (session.getSessionUuid() != null && session.getSessionUuid().equals(Application.preferences().getDeviceSessionId())) ||
                       (session.getSonosGroup() != null && session.getSessionUuid() == null)) {
                  moreDotsImage.setVisibility(View.INVISIBLE);
               } else {
                  moreDotsImage.setVisibility(View.VISIBLE);

                  moreDotsImage.setOnClickListener(v -> {
                     Application.log().addUI(TAG, "More Options", DebugLogLevel.INFO);

                     if (listener != null)
                        listener.onShowOptions(session);

                  });

               }

               // A row is joinable when the session is joinable, a Chromecast, a Chromecast
               // session or a Sonos group, and is not the stored connected session. A session with
               // no UUID always passes the second test.
               if ((session.isJoinable() || session.isChromecastSession() || session.isChromecast() || session.getSonosGroup() != null) &&
                       (session.getSessionUuid() == null || !session.getSessionUuid().equals(Application.preferences().getConnectedSessionId()))) {
                  joinViewClickable.setOnClickListener(v -> {
                     // Reconnect and joining flags are cleared and the session is marked as
                     // connecting, so the redraw at the end shows its spinner.
                     Server.setIsReconnecting(false);
                     HomeAudio.setIsJoining(false);
                     AnswersManager.logEvent("join_device", "my_devices", null);
                     HomeAudio.sessionManager.setConnectingSession(session);

                     // Chromecast is checked before Sonos. Sonos is matched by "sonos" anywhere in
                     // the client name, in any case, so client "Sonos One" goes to onConnectSonos.
                     if (session.isChromecast() || session.isChromecastSession()) {
                        Application.log().addUI(TAG, "Joining Chromecast session " + session.getDevice_name(), DebugLogLevel.INFO);
                        listener.onConnectChromecast(session);
                     } else {
                        if (session.getClient() != null && session.getClient().toLowerCase().contains("sonos")) {
                           Application.log().addUI(TAG, "Joining Sonos session " + session.getDevice_name(), DebugLogLevel.INFO);
                           listener.onConnectSonos(session);
                        } else {
                           Application.log().addUI(TAG, "Joining session " + session.getDevice_name(), DebugLogLevel.INFO);
                           listener.onConnectSession(session);
                        }
                     }

                     notifyDataSetChanged();

                  });
               }
            }

            // Rows that cannot be joined get greyscale text and no icon.
            if (session.isJoinable() || session.isChromecastSession() || session.isChromecast() || session.getSonosGroup() != null) {
               name.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorBody));
            } else {
               deviceInfoImage.setVisibility(View.GONE);
               name.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorGreyscale));
            }
         }
      }

      /**
       * Turns the row into the idle devices heading, hiding the device and toggle sections.
       */
      public void showAsHeader(Session session) {
         myDevicesText.setVisibility(View.VISIBLE);
         myDevicesText.setText(view.getResources().getString(R.string.ib_idle_devices));
         infoLayout.setVisibility(View.GONE);
         oneQueueLayout.setVisibility(View.GONE);
      }

      /**
       * Does the same as showAsHeader but with the other-devices heading, and is used for the
       * fixed header row.
       */
      public void showMyDevicesHeader() {
         myDevicesText.setVisibility(View.VISIBLE);
         myDevicesText.setText(view.getResources().getString(R.string.ib_other_devices));
         infoLayout.setVisibility(View.GONE);
         oneQueueLayout.setVisibility(View.GONE);
      }


      private void setConnected() {
         progressBar.setVisibility(View.GONE);
         deviceInfoImage.setVisibility(View.VISIBLE);
      }

      private void setConnecting() {
         progressBar.setVisibility(View.VISIBLE);
         deviceInfoImage.setVisibility(View.INVISIBLE);
      }

      private void setNotConnected() {
         progressBar.setVisibility(View.GONE);
         deviceInfoImage.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Maps a session to a device icon: Chromecast first, then the lowercased client name. Any
    * client containing "website" counts as the web client, so "Chrome Website" gets the web icon.
    * A null client gets the mobile icon, and an unrecognised client returns null.
    */
   public static Integer getDeviceResource(Session session) {
      if (session.isChromecast() || session.isChromecastSession()) {
         return R.drawable.i_device_chromecast;
      } else {
         String client = session.getClient();
         Integer returnSource = null;
         if (client != null) {
            client = client.toLowerCase();
            if (client.contains("website"))
               client = "website";
            switch (client) {
               case "tvos":
                  returnSource = R.drawable.i_device_tvos;
                  break;
               case "androidauto":
                  returnSource = R.drawable.i_device_android_auto;
                  break;
               case "alexa":
               case "amazon echo":
                  returnSource = R.drawable.i_device_alexa;
                  break;
               case "ios":
               case "android":
                  returnSource = R.drawable.i_device_mobile;
                  break;
               case "androidtv":
                  returnSource = R.drawable.i_device_androidtv;
                  break;
               case "sonos":
                  returnSource = R.drawable.i_device_sonos;
                  break;
               case "website":
                  returnSource = R.drawable.i_device_web;
                  break;
               case "roku":
                  returnSource = R.drawable.i_device_roku;
                  break;
            }
         } else {
            returnSource = R.drawable.i_device_mobile;
         }
         return returnSource;
      }
   }

   @Override
   public long getItemId(int position) {
      // Row IDs are positions, so an ID does not follow a session that moves to another row.
      return position;
   }

   public interface SessionMemberAdapterListener {
      void onConnectSession(Session session);

      void onConnectChromecast(Session session);

      void onConnectSonos(Session session);

      void onRemoveSession(Session session);

      void onToggleOneQueue(boolean oneQueueBoolean);

      void onShowOptions(Session session);
   }

}
