/*
 * Keeps the ordered list of playback sessions shown to the user, merging server-reported sessions,
 * discovered cast routes and Sonos groups into one shared list. Route changes, Sonos data and
 * server JSON all end in updateSessions, which clears and rebuilds that list and then notifies the
 * listener. The rebuild drops placeholder, stale and uuid-less entries and attaches cast routes
 * and Sonos groups. It adds a session for this device when nothing is left, removes cast entries
 * without Play Services, sorts, and inserts an idle-devices placeholder row. Lookups search the
 * same list by session uuid, Chromecast device id or Sonos group id, while the session being
 * connected is held separately.
 */
package com.galtario.iblib.homeAudio;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.database.comparator.SessionComparator;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.sonos.model.Group;
import com.galtario.iblib.sonos.model.Household;
import com.galtario.iblib.sonos.model.Player;
import com.galtario.iblib.util.SystemUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    public static final String TAG = "SessionManager";
    /**
     * Uuid of the placeholder row that updateSessions inserts; incoming sessions carrying it are
     * skipped, so a rebuild fed from the current list does not duplicate the placeholder.
     */
    public static final String IDLE_DEVICES_PH = "ilde_devices_ph";
    /**
     * Copy-on-write list: for-each loops iterate a snapshot, so the adds and removals in
     * updateSessions do not throw while another loop over the list is running.
     */
    CopyOnWriteArrayList<Session> sessions = new CopyOnWriteArrayList<>();
    /**
     * May be null; updateSessions and removeSession check for that, but setConnectingSession calls
     * it directly when a device session exists.
     */
    SessionManagerListener listener;
    private Session connectingSession;
    /**
     * Start empty rather than null so the Sonos loop in updateSessions works before any Sonos data
     * arrives; setSonosSessions must not pass null arrays.
     */
    private Household[] sonosHouseholds = new Household[0];
    private Group[] sonosGroups = new Group[0];
    private Player[] sonosPlayers = new Player[0];

    /**
     * Replaced, never changed in place, by the add and remove methods, so a list handed out
     * earlier by the getter stays as it was.
     */
    private List<MediaRouter.RouteInfo> lastKnownMediaRoutes = new ArrayList<>();

    public void setListener(SessionManagerListener listener) {
        this.listener = listener;
    }

    public List<MediaRouter.RouteInfo> getLastKnownMediaRoutes() {
        return lastKnownMediaRoutes;
    }

    public void mediaRoutesUpdated(List<MediaRouter.RouteInfo> routes) {
        // Skips the rebuild only when every incoming route is already known, so a shrinking list
        // is ignored: known {A, B}, incoming {A} returns early and {A, B} stays. An empty incoming
        // list also returns early.
        if (new HashSet<>(lastKnownMediaRoutes).containsAll(routes)) {
            return;
        }

        lastKnownMediaRoutes = routes;
        // getSessionsArray copies the list before updateSessions clears it, so the current
        // sessions are fed back in as input.
        updateSessions(getSessionsArray());
    }

    /**
     * Adds a discovered route, or replaces the held one with the same id, and rebuilds the
     * sessions.
     */
    public void addDiscoveredRoute(MediaRouter.RouteInfo route) {
        // Works on a copy and matches by route id rather than object equality, so a refreshed
        // RouteInfo for the same device replaces the old one instead of being added twice.
        List<MediaRouter.RouteInfo> routes = new ArrayList<>(lastKnownMediaRoutes);
        routes.removeIf(known -> known.getId().equals(route.getId()));
        routes.add(route);
        lastKnownMediaRoutes = routes;
        updateSessions(getSessionsArray());
    }

    /**
     * Drops a route that went away and rebuilds the sessions.
     */
    public void removeDiscoveredRoute(MediaRouter.RouteInfo route) {
        List<MediaRouter.RouteInfo> routes = new ArrayList<>(lastKnownMediaRoutes);
        routes.removeIf(known -> known.getId().equals(route.getId()));
        lastKnownMediaRoutes = routes;
        updateSessions(getSessionsArray());
    }

    public Session getConnectingSession() {
        return connectingSession;
    }

    public void setConnectingSession(Session connectingSession) {
        // Before a new connecting session is stored, an active Chromecast or Sonos connection of
        // this device's session is ended through the listener. Sonos counts only when the client
        // name contains "sonos" in any case and Sonos reports a connecting group.
        Session deviceSession = HomeAudio.sessionManager.getDeviceSession();
        if (deviceSession != null && (deviceSession.isChromecastSession() || deviceSession.isChromecast())) {
            listener.onEndChromecast();
        }

        if (deviceSession != null && deviceSession.getClient() != null && deviceSession.getClient().toLowerCase().contains("sonos") && Sonos.getConnectingGroup() != null) {
            listener.onEndSonos();
        }

        this.connectingSession = connectingSession;
    }

    /**
     * Matching key depends on the candidate: its Sonos group id if it has a group, else the
     * Chromecast device id if it is a Chromecast, else the session uuid. A candidate with a group
     * never matches a connecting session without one, even when their uuids are equal.
     */
    public boolean isConnectingSession(Session session) {
        if (connectingSession == null) {
            return false;
        }
        if (session == null) {
            return false;
        }
        if (session.getSonosGroup() != null) {
            if (connectingSession.getSonosGroup() == null) {
                return false;
            }
            return connectingSession.getSonosGroup().getId().equals(session.getSonosGroup().getId());
        }
        if (session.isChromecast()) {
            if (connectingSession.getChromecastDeviceId() != null) {
                return connectingSession.getChromecastDeviceId().equals(session.getChromecastDeviceId());
            } else {
                return false;
            }
        }
        if (connectingSession == null || connectingSession.getSessionUuid() == null) {
            return false;
        } else {
            return connectingSession.getSessionUuid().equals(session.getSessionUuid());
        }
    }

    public boolean isConnectedSessionCasting() {
        Session session = getConnectedSession();
        if (session == null) {
            return false;
        }

        // Sonos groups count as casting along with both kinds of Chromecast session.
        return session.isChromecast() || session.isChromecastSession() || session.getSonosGroup() != null;
    }

    /**
     * Returns a snapshot array; later changes to the list do not affect it.
     */
    public Session[] getSessionsArray() {
        List<Session> sessionList = sessions;
        return sessionList.toArray(new Session[0]);
    }

    public CopyOnWriteArrayList<Session> getSessions() {
        return this.sessions;
    }

    public Session[] getChromecastSessions() {
        List<Session> chromecastSessions = new ArrayList<>();
        for (Session session : sessions) {
            if (session.isChromecast()) {
                chromecastSessions.add(session);
            }
        }

        return chromecastSessions.toArray(new Session[0]);
    }

    public Session findChromecastSession(String chromecastSessionId) {
        for (Session session : sessions) {
            // The argument is compared with the Chromecast device id, and only sessions that also
            // have a uuid can match.
            if (session.getSessionUuid() != null && session.getChromecastDeviceId() != null && session.getChromecastDeviceId().equals(chromecastSessionId)) {
                return session;
            }
        }
        return null;
    }

    public Session findSonosSession(Group group) {
        for (Session session : sessions) {
            // Matches on getData equal to the group id, the same key updateSessions uses to attach
            // groups; a null group finds nothing.
            if (session.getData() != null && group != null && session.getData().equals(group.getId())) {
                Application.log().addGeneral(TAG, "found " + session.getSessionUuid(), DebugLogLevel.INFO);
                return session;
            }
        }
        return null;
    }

    public Session findSession(String sessionId) {
        for (Session session : sessions) {
            if (session.getSessionUuid() != null && session.getSessionUuid().equals(sessionId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Removal uses Session equality, and the listener hears of it at once.
     */
    public void removeSession(Session session) {
        sessions.remove(session);
        if (listener != null) {
            listener.onUpdated();
        }
    }

    /**
     * Replaces all three arrays and rebuilds at once, so Sonos sessions follow the newest
     * discovery.
     */
    public void setSonosSessions(Household[] sonosHouseholds, Group[] sonosGroups, Player[] sonosPlayers) {
        this.sonosHouseholds = sonosHouseholds;
        this.sonosGroups = sonosGroups;
        this.sonosPlayers = sonosPlayers;
        updateSessions(getSessionsArray());
    }

    public Household[] getSonosHouseholds() {
        return sonosHouseholds;
    }

    public Group[] getSonosGroups() {
        return sonosGroups;
    }

    public Player[] getSonosPlayers() {
        return sonosPlayers;
    }

    public void sortSessions() {
        String connectedSessionId = HomeAudio.getConnectedSessionId();
        String deviceSessionId = Application.preferences().getDeviceSessionId();
        // The order depends on the connected session id and this device's session id given to the
        // comparator.
        sessions.sort(new SessionComparator(connectedSessionId, deviceSessionId));
    }

    /**
     * Without Play Services, cast sessions are first collected and then removed one by one, so
     * removal never shifts the loop's indexes. Each removal fires onUpdated.
     */
    public void validateSessions() {
        if (!SystemUtil.hasGooglePlayServices()) {
            List<Session> newSessionList = new ArrayList<>();
            for (int i = 0; i < sessions.size(); i++) {
                Session curSession = sessions.get(i);

                if (!curSession.isChromecast() && !curSession.isChromecastSession()) {
                    continue;
                }

                newSessionList.add(curSession);
            }

            for (int i = 0; i < newSessionList.size(); i++) {
                Session curSession = newSessionList.get(i);
                removeSession(curSession);
            }
        }
    }

    public void updateSessions(String sessionString) {
        // Gson parses a JSON array of sessions; a null result is treated like an empty input by
        // the overload below.
        updateSessions(HomeAudio.getGson().fromJson(sessionString, Session[].class));
    }

    public void updateSessions(Session[] sessionsArray) {
        if (sessions != null) {
            sessions.size();
            // The list is emptied before the input is read, which only works because callers pass
            // an array, not the live list.
            sessions.clear();
        }

        //add new sessions
        if (sessionsArray != null && sessionsArray.length > 0) {
            // lastLogin is read as UTC in this pattern; a string that fails to parse is logged and
            // the session is kept.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (Session second : sessionsArray) {
                // Null entries and an old placeholder row are dropped here; the placeholder is
                // recreated at the end.
                if (second == null || (second.getSessionUuid() != null && second.getSessionUuid().equals(IDLE_DEVICES_PH))) {
                    continue;
                }

                //validating last login to make sure idle device is not too old
                if (second.getLastLogin() != null) {
                    try {
                        Date d = sdf.parse(second.getLastLogin());
                        if (d != null) {
                            Calendar curCal = Calendar.getInstance();
                            long msPassed = curCal.getTimeInMillis() - d.getTime();
                            final long msPerDay = 24 * 60 * 60 * 1000;
                            // Integer division truncates: a login 31 days and 2 hours ago gives 31
                            // and is skipped, while 30 days and 23 hours gives 30 and is kept.
                            long daysPassed = msPassed / msPerDay;
                            if (daysPassed > 30) {
                                //skipping if session is older than 30 days
                                continue;
                            }
                        }
                    } catch (ParseException e) {
                        Application.log().silentFail(e);
                    }
                }

                //skipping sessions without a session uuid
                if (second.getSessionUuid() == null || (second.getSessionUuid() == null && second.isChromecast())) {
                    continue;
                }

                if (second.isChromecast()) {
                    // Chromecast sessions lose their device id here; the route loop below sets
                    // device ids only on sessions matched to, or created for, a known route.
                    second.setChromecastDeviceId(null);
                }

                sessions.add(second);
            }

            // Routes are merged only when the input array was non-empty.
            for (MediaRouter.RouteInfo route : lastKnownMediaRoutes) {
                // getFromBundle yields null for routes that are not cast devices, and those are
                // skipped.
                CastDevice device = CastDevice.getFromBundle(route.getExtras());

                if (device == null) {
                    continue;
                }

                final String chromecastDeviceId = device.getDeviceId();

                Session s = null;
                for (Session sCur : sessions) {
                    // A cast session is matched to a route when its data holds the route's device
                    // id.
                    if (sCur.isChromecastSession() && sCur.getData() != null && sCur.getData().equals(chromecastDeviceId)) {
                        s = sCur;
                        break;
                    }
                }

                // An unmatched route becomes a new session named after the route, carrying its
                // device id and type.
                if (s == null) {
                    Session session = new Session(null);
                    session.setChromecastDeviceId(chromecastDeviceId);
                    session.setChromecastType(route.getDeviceType());
                    session.setDevice_name(route.getName());
                    sessions.add(session);
                } else {
                    s.setChromecastDeviceId(chromecastDeviceId);
                    s.setChromecastType(route.getDeviceType());
                }
            }

        }

        // Sonos groups are merged only when a Sonos access token is stored, and this runs even
        // when the input was empty.
        if (!Application.preferences().getSonosAccessToken().isEmpty()) {
            for (Group group : sonosGroups) {
                Session found = null;

                for (Session s : sessions) {
                    if (s.getData() != null && s.getData().equals(group.getId())) {
                        found = s;
                        found.setSonosGroup(group);
                        break;
                    }
                }

                if (found == null && group != null) {
                    Session newSess = new Session(null);
                    newSess.setSonosGroup(group);
                    newSess.setClient("Sonos");
                    newSess.setDevice_name(group.getName());
                    sessions.add(newSess);
                }
            }

            // Sessions whose client is "sonos" in any case but got no group this pass are removed,
            // so groups that disappeared leave the list; sessions created just above keep their
            // group and stay.
            sessions.removeIf((sess) -> {
                return sess != null && sess.getSonosGroup() == null && sess.getClient() != null && sess.getClient().equalsIgnoreCase("sonos");
            });
        }

        // Fallback when nothing remains: a connected, joinable session for this device under its
        // stored device session id.
        if (sessions.isEmpty()) {
            Session thisDeviceSession = new Session(Application.preferences().getDeviceSessionId());
            thisDeviceSession.setDevice_name(SystemUtil.getDeviceName());
            thisDeviceSession.setSessionUuid(Application.preferences().getDeviceSessionId());
            thisDeviceSession.setClient("android");
            thisDeviceSession.setJoinable(true);
            thisDeviceSession.setConnected(true);

            sessions.add(thisDeviceSession);
        }

        //removing chromecast sessions if no play service is available on the device
        validateSessions();

        sortSessions();


        //adding idle devices place holder
        int idlePosition = 0;
        // Finds the first session that is not connected, not cast, not Sonos and not this device.
        // Sorted [this device, Sonos group, idle phone] gives 2, so the placeholder goes before
        // the phone. An error at one index is logged and the search continues.
        for (int i = 0; i < sessions.size(); i++) {
            try {
                Session currentSession = sessions.get(i);
                if (currentSession.isConnected()) {
                    continue;
                }
                if (currentSession.isChromecastSession() || currentSession.isChromecast()) {
                    continue;
                }
                if (currentSession.getClient() != null && currentSession.getClient().equalsIgnoreCase("sonos")) {
                    continue;
                }
                if (Application.preferences().getDeviceSessionId().equals(currentSession.getSessionUuid())) {
                    continue;
                }
                idlePosition = i;
                break;
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to update sessions: " + e.getMessage(), DebugLogLevel.ERROR);
            }
        }

        // A first match at index 0 leaves idlePosition at 0, and then no placeholder row is added.
        if (idlePosition > 0) {
            try {
                Session phIdleDevices = new Session(IDLE_DEVICES_PH);
                String idleDevicePhLabel = Application.getContext().getResources().getString(R.string.ib_idle_devices);
                phIdleDevices.setDevice_name(idleDevicePhLabel);
                phIdleDevices.setJoinable(true);
                // Inserting at the index shifts the first idle session and everything after it
                // down by one.
                sessions.add(idlePosition, phIdleDevices);
            } catch (Exception e) {
                Application.log().silentFail(e);
            }
        }

        // Fired once per rebuild, after sorting and the placeholder insert.
        if (listener != null) {
            listener.onUpdated();
        }
    }

    /**
     * Found by the stored device session id; null when this device has no session in the list.
     */
    public Session getDeviceSession() {
        for (Session session : sessions) {
            if (session.getSessionUuid() != null && session.getSessionUuid().equals(Application.preferences().getDeviceSessionId())) {
                return session;
            }
        }
        return null;
    }

    public Session getConnectedSession() {
        for (Session session : sessions) {
            if (session.getSessionUuid() != null && session.getSessionUuid().equals(HomeAudio.getConnectedSessionId())) {
                return session;
            }
        }
        return null;
    }

    /**
     * Reads connectingSession, not getConnectedSession; false when no session is connecting.
     */
    public boolean isConnectedSessionChromecast() {
        if (getConnectingSession() != null) {
            return getConnectingSession().isChromecastSession() || getConnectingSession().isChromecast();
        }
        return false;
    }

    /**
     * True at once when connected to self. Otherwise a session with the connected id is needed.
     * With Play Services, a cast one counts only if the current cast session id equals the stored
     * one, or its uuid equals the stored Chromecast session id.
     */
    public boolean validateConnectedSession() {
        if (HomeAudio.isConnectedToSelf()) {
            return true;
        }

        boolean found = false;
        for (Session session : sessions) {
            if (session != null && session.getSessionUuid() != null && session.getSessionUuid().equals(HomeAudio.getConnectedSessionId())) {
                //validating chromecast session against the current cast session
                if ((session.isChromecast() || session.isChromecastSession()) && SystemUtil.hasGooglePlayServices()) {
                    com.google.android.gms.cast.framework.SessionManager sessionManagerChromecast = CastContext.getSharedInstance(Application.getContext()).getSessionManager();
                    if (sessionManagerChromecast.getCurrentCastSession() == null || !Application.preferences().getChromecastCastSessionId().equals(sessionManagerChromecast.getCurrentCastSession().getSessionId())) {
                        if (!session.getSessionUuid().equals(Application.preferences().getChromecastSessionId())) {
                            continue;
                        }
                    }
                }

                found = true;
            }
        }
        return found;
    }

    /**
     * onUpdated follows each rebuild or removal; the two end callbacks come from
     * setConnectingSession before the new connecting session is stored.
     */
    public interface SessionManagerListener {
        void onUpdated();

        void onEndChromecast();

        void onEndSonos();
    }
}
