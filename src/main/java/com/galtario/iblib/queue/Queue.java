package com.galtario.iblib.queue;

import android.util.Pair;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.util.LongUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Global play queue
 */
public class Queue extends QueueDataFile {
    public static final String TAG = "Queue";
    /* ----------------------------------------------------------------------
     * Globals/Private
     * ---------------------------------------------------------------------- */

    protected QueueListener listener;

    /**
     * Determines which queue type is active (Default: Queue)
     */
    private QueueType currentQueueType = QueueType.QUEUE;

    /**
     * Save playQueue postition for resuming/swith PQTypes
     */
    private Integer currentPlaylistIndex;



    /* ----------------------------------------------------------------------
     * Interface
     * ---------------------------------------------------------------------- */

    public interface QueueListener {
        void onChange();
    }

    /**
     * With no listener set, change notifications are dropped.
     */
    private void onChange() {
        if (listener != null) {
            listener.onChange();
        }
    }

    /**
     * Method to manage Queue updates (Add, removal)
     *
     * @param listener Listener
     */
    public void setListener(QueueListener listener) {
        // Only one listener is held; setting another replaces the previous one, and null turns
        // notifications off.
        this.listener = listener;
    }


    /* ----------------------------------------------------------------------
     * Getters
     * ---------------------------------------------------------------------- */

    /**
     * Get current queue type
     */
    public QueueType getCurrentQueueType() {
        return this.currentQueueType;
    }

    /**
     * Get current play queue index
     */
    public Integer getCurrentPlaylistIndex() {
        return this.currentPlaylistIndex;
    }

    /**
     * Set current play queue index
     */
    public void setCurrentPlaylistIndex(Integer index) {
        this.currentPlaylistIndex = index;
    }

    /**
     * Get the shuffled queue
     */
    public CopyOnWriteArrayList<Long> getQueueShuffled() {
        return queueDataShuffled.getTrackIds();
    }

    /**
     * Get current song in library
     *
     * @return current song
     */
    public SongParcelable getCurrentSong() {
        // In QUEUE mode this getter also repairs currentPlaylistIndex. Null or negative becomes 0,
        // and an index past the end is pulled back to the last entry, so calling it can change the
        // stored position.
        Long songId;

        switch (currentQueueType) {
            // In UP_NEXT the head of play-next is the track being played.
            case UP_NEXT: {
                if (!playNextData.getTrackIds().isEmpty()) {
                    songId = playNextData.getTrackIds().get(0);
                } else {
                    songId = null;
                }
                break;
            }
            case QUEUE: {
                if (currentPlaylistIndex == null || currentPlaylistIndex < 0) {
                    currentPlaylistIndex = 0;
                }

                if (playlist.isEmpty()) {
                    songId = null;
                } else {
                    // Example: five tracks with index 7 becomes index 4.
                    if (currentPlaylistIndex >= playlist.size()) {
                        // In case current track is removed
                        currentPlaylistIndex = (playlist.size() - 1);
                        if (currentPlaylistIndex < 0) currentPlaylistIndex = 0;
                    }

                    if (playlist.size() > currentPlaylistIndex) {
                        try {
                            songId = playlist.get(currentPlaylistIndex);
                        } catch (Exception e) {
                            Application.log().silentFail(e);
                            songId = null;
                        }
                    } else {
                        return null;
                    }
                }
                break;
            }
            // Any other queue type yields no song.
            default : {
                songId = null;
            }
        }

        if (songId != null) {
            return JsonQuery.getSongParcelable(songId);
        } else {
            return null;
        }
    }


    /* ----------------------------------------------------------------------
     * Public Methods
     * ---------------------------------------------------------------------- */

    /**
     * Reset queue shuffle
     */
    public void resetShuffle() {
        // updatePlaylist rebuilds the shuffled list only when it is empty, so clearing it first is
        // what forces a fresh shuffle.
        queueDataShuffled.getTrackIds().clear();
        // Update after clears shuffle, so it shuffles
        updatePlaylist(true);
    }


    /**
     * Method that does heavy lifting to sort play queue depending on shuffle setting
     * Update CopyOnWriteArrayList playlist from play queue or shuffled play queue
     * Called whenever queue changes
     *
     * @param sendUpdate Update listeners after updating queue
     */
    @Override
    public void updatePlaylist(boolean sendUpdate) {
        // Get last track, to begin again from this position
        // We should only try this if we can find the track in the playlist
        Long lastTrackId = null;
        Long potentialNextTrack = null;

        // Get last track, to begin again from this position
        if (this.playlist != null && this.currentPlaylistIndex != null && this.currentPlaylistIndex < this.playlist.size() && this.currentPlaylistIndex >= 0) {
            lastTrackId = this.playlist.get(currentPlaylistIndex);
        }

        // Build the shuffled queue if it is empty
        if (queueDataShuffled.getTrackIds().isEmpty()) {
            // An existing shuffle order is kept across calls. Only an empty shuffled list is
            // rebuilt from the unshuffled queue, so turning shuffle off and on again returns the
            // same order.
            ArrayList<Long> shuffledTrackIds = new ArrayList<>(queueData.getTrackIds());
            Collections.shuffle(shuffledTrackIds);

            // Core shuffle operation
            queueDataShuffled = new QueueData(new CopyOnWriteArrayList<>());
            queueDataShuffled.setTrackIds(shuffledTrackIds);
        }

        ArrayList<Long> combined;

        // playlist is a copy of whichever list the shuffle preference selects.
        if (Application.preferences().getPlayerShuffle()) {
            // get shuffled local copy
            combined = new ArrayList<>(queueDataShuffled.getTrackIds());
        } else {
            // Get unshuffled queue
            combined = new ArrayList<>(queueData.getTrackIds());
        }

        // Create temp CopyOnWriteArrayList for updating playlist chuffled/non shuffled play queue
        CopyOnWriteArrayList<Long> playlistTemp = new CopyOnWriteArrayList<>(combined);

        // Update playlist data store
        if (this.playlist == null) {
            this.playlist = new CopyOnWriteArrayList<>();
        } else {
            // playlist is refilled in place rather than replaced, so code holding this list object
            // sees the new contents.
            playlist.clear();
        }
        playlist.addAll(playlistTemp);


        // Validate PQ Index exists in new PQ
        if (this.currentPlaylistIndex != null && playlist.size() > this.currentPlaylistIndex && this.currentPlaylistIndex >= 0) {
            // An index still in range keeps pointing at whatever track now sits there. Otherwise,
            // in QUEUE mode, a non-empty list restarts at position 0.
            potentialNextTrack = playlist.get(currentPlaylistIndex);
        } else if (!playlist.isEmpty()) {
            // We have a queueDataFile with tracks, but no queueDataIndex.
            // Reset index and pull top track
            // Only when currentQueueType == QUEUE
            if (currentQueueType != null && currentQueueType.equals(QueueType.QUEUE)) {
                currentPlaylistIndex = 0;
                potentialNextTrack = playlist.get(currentPlaylistIndex);
            }
        }

        // Sanitize
        // We have a selected track, but this isn't a PlayNext track
        // Check if currently selected track is in same position. If not, find it and update position index
        if (potentialNextTrack != null && currentQueueType.equals(QueueType.QUEUE)) {
            // indexOf gives the first occurrence, so with a repeated id the index moves to its
            // earliest position.
            int foundPlaylistIndex = playlist.indexOf(potentialNextTrack);
            if (foundPlaylistIndex >= 0) {
                currentPlaylistIndex = foundPlaylistIndex;
            } else if (currentPlaylistIndex >= playlist.size()) {
                // We couldnt find last track
                // index invalid
                // Index is larger than playlist, so make it 0
                currentPlaylistIndex = 0;
            }
        }

        // Check if current track is in playlist, and if so, is it in list at currentPlaylistIndex
        if (lastTrackId != null && !lastTrackId.equals(potentialNextTrack)) {
            // The currentTrack is somewhere else in the list, so re-adjust
            int foundIndex = playlist.indexOf(lastTrackId);
            // Moves the index to where the previously current track now sits. Example: old list
            // [7, 8, 9] at index 1 remembers 8; after a reshuffle to [9, 7, 8] index 1 holds 7, so
            // the index becomes 2 and 8 stays current.
            if (foundIndex >= 0) {
                currentPlaylistIndex = foundIndex;
            }
        }

        // Save current position
        if (currentPlaylistIndex != null) {
            // The position is persisted apart from the queue file; load() reads it back into
            // currentPlaylistIndex.
            Application.preferences().setLastQueuePosition(currentPlaylistIndex);
        }
        save();

        if (sendUpdate) {
            onChange();
        }
    }


    /**
     * Clears PQ only, don't clear upnext
     */
    public void clearQueueOnly() {
        Application.log().addGeneral("Queue", "Clearing Queue Only", DebugLogLevel.INFO);

        // Play-next and the current queue type are kept; updatePlaylist re-checks
        // currentPlaylistIndex against the now empty list.
        queueDataShuffled = new QueueData();
        queueData = new QueueData();
        updatePlaylist(true);
    }

    /**
     * Clear entire PQ
     */
    @Override
    public boolean clear() {
        Application.log().addGeneral("Queue", "Clearing Queue & Play Next", DebugLogLevel.INFO);

        // Resets this class's own state; the rest of the clearing is done by
        // QueueDataFile.clear().
        queueDataShuffled = new QueueData();
        currentPlaylistIndex = null;
        currentQueueType = QueueType.QUEUE;

        return super.clear();
    }

    /**
     * Overriding our load function so we can load other information
     * Specifically the previous queue index
     */
    @Override
    public File load(String path) {
        File loadedQueue = super.load(path);
        // The position lives in preferences, not in the queue file, so it is restored here after
        // the file is read.
        currentPlaylistIndex = Application.preferences().getLastQueuePosition();
        return loadedQueue;
    }

    /**
     * Return next possible track Id in the queue
     */
    public Long peekNextTrack() {
        // Peeking changes no state; requestNextTrack is what moves the queue.
        Long potentialNextTrack = null;

        // Peek
        if (currentQueueType.equals(QueueType.UP_NEXT) && getPlayNext().size() > 1) {
            // We are in UpNext, and have more than one track
            // So return it
            return getPlayNext().get(1);
        } else if (currentQueueType.equals(QueueType.QUEUE) && !getPlayNext().isEmpty()) {
            // We are in Queue and PlayNext has tracks
            // so return the first one
            return getPlayNext().get(0);
        } else if ((currentQueueType.equals(QueueType.QUEUE) || (currentQueueType.equals(QueueType.UP_NEXT) && getPlayNext().size() == 1)) && !playlist.isEmpty()) {
            // We are in Queue, OR we are in UpNext, and there is only 1 track left (pointless to peek on last track)
            // So get next PQ track
            // So get track from playQueue

            int playlistIndex = 0;

            if (currentPlaylistIndex != null) {
                // In UP_NEXT the index still points at the queue track that play-next interrupted,
                // so that same track is next. In QUEUE it is the following one.
                playlistIndex = currentPlaylistIndex;

                // We're playing from normal playlist
                if (currentQueueType == QueueType.QUEUE) {
                    playlistIndex = currentPlaylistIndex + 1;
                }
            }

            // Protect from IndexOutOfBounds
            if (playlistIndex >= playlist.size()) {
                // Past the end the peek wraps to the first track, whatever the repeat setting.
                playlistIndex = 0;
            }

            // If the playlist index doesn't exist, catch it
            try {
                potentialNextTrack = playlist.get(playlistIndex);
            } catch (Exception e) {
                // no next track
                Application.log().addGeneral("Queue", "Unable to get playlist item at index: " + playlistIndex + " ERROR: " + e.getMessage(), DebugLogLevel.ERROR);
                potentialNextTrack = null;
            }
        }

        // Null when play-next cannot supply a track and the playlist is empty, or when the queue
        // type is UP_NEXT with an empty play-next list.
        return potentialNextTrack;
    }

    /**
     * Get previous possible track Id in the play queue
     */
    public Long peekPreviousTrack() {
        // Check for empty PQ
        if (playlist.isEmpty()) {
            return null;
        } else if (currentPlaylistIndex == null && Application.preferences().getPlayerRepeat().equals(RepeatState.NONE.getId())) {
            // There's no position data, so return last track
            return playlist.get(playlist.size() - 1);
        }

        // No stored position with a repeat mode other than NONE means there is no previous track.
        if (currentPlaylistIndex == null) {
            // There's no playlistPosition and repeat is active.
            return null;
        } else if (currentPlaylistIndex - 1 >= 0) {
            // There's room to rewind without wrapping
            return playlist.get(currentPlaylistIndex - 1);
        } else if (currentPlaylistIndex - 1 == -1) {
            // Rewind by wrapping to the end
            return playlist.get(playlist.size() - 1);
        }

        // Reached for a negative index; index 0 has already wrapped to the last track above.
        return null;
    }

    /**
     * Advances Queue to the next track and returns its track id. Ensures the state of the queue reflects choosing the next track.
     * BE AWARE OF SIDE EFFECTS
     */
    public Long requestNextTrack() {
        // Peek decides the track; the code below only makes the stored state agree with that
        // choice.
        Long potentialNextTrack = peekNextTrack();

        if (potentialNextTrack != null) {

            // We have a next track for (QUEUE, UPNEXT)

            if (!getPlayNext().isEmpty()) {
                // From peekNextTrack, we either have a PlayNext list, or we've jumped to the next track skipping it
                if (currentQueueType == QueueType.QUEUE) {
                    // Advance the index, and remove the first PlayNext track if it isn't potentialNextTrack
                    if (currentPlaylistIndex != null) currentPlaylistIndex++;
                    // Coming from QUEUE with play-next waiting, peek returned the head of
                    // play-next. That head is kept because it becomes the current track in UP_NEXT
                    // mode.
                    if (!potentialNextTrack.equals(getPlayNext().get(0))) {
                        getPlayNext().remove(0);
                    }
                } else if (!getPlayNext().isEmpty() && potentialNextTrack.equals(getPlayNext().get(0))) {
                    // We were already in UPNEXT but did not advance to the next item in the list so advance
                    getPlayNext().remove(0);
                }

                // We have no upNext tracks left
                if (getPlayNext().isEmpty()) {
                    currentQueueType = QueueType.QUEUE;
                } else {
                    // upNext still has tracks
                    // If this track isn't playNext version of previous track, remove track from upNextData
                    currentQueueType = QueueType.UP_NEXT;
                    // Moving within play-next: peek returned entry 1, so dropping the finished
                    // head leaves the new track at the front. When only one entry is left and peek
                    // returned a queue track, the head is dropped and play-next empties.
                    if (!potentialNextTrack.equals(getPlayNext().get(0))) {
                        getPlayNext().remove(0);
                    }

                    // PlayNext was used and final track played
                    if (getPlayNext().isEmpty()) {
                        if (currentQueueType.equals(QueueType.QUEUE)) {
                            // We switched to queueData from playNext, so re-center on current track
                            currentPlaylistIndex = playlist.indexOf(potentialNextTrack);
                        }
                        // PlayNext is now empty, set queue type to QUEUE
                        currentQueueType = QueueType.QUEUE;
                    }
                }
            } else if (!getQueue().isEmpty()) {
                if (currentQueueType.equals(QueueType.QUEUE)) {
                    // indexOf finds the first occurrence; after a wrap from the end this is 0.
                    currentPlaylistIndex = playlist.indexOf(potentialNextTrack);
                }
                currentQueueType = QueueType.QUEUE;
            }
            updatePlaylist(true);
        } else {
            // Null potentialNextTrackId, so no next track.
            // Remove only track from PlayNext (If from PlayNext)
            if (getPlayNext().size() == 1) getPlayNext().remove(0);
            // No tracks after, so reset queue type and currentPlaylistIndex
            currentQueueType = QueueType.QUEUE;
            // With no next track the position is forgotten, so getCurrentSong restarts from index
            // 0.
            currentPlaylistIndex = null;
        }

        return potentialNextTrack;
    }

    /**
     * Advances Queue to the previous track and returns its track id. Ensures the state of the queue reflects choosing the previous track.
     * BE AWARE OF SIDE EFFECTS
     */
    public Long requestPreviousTrack() {
        Long require = peekPreviousTrack();

        // We have a previous track
        if (require != null) {

            // Previous is by definition not a playNext track because it it were you'd have to listen to the track playing immediately before it
            // Therefore, we assume the previous is in the regular queue and we jump to that position
            if (currentQueueType.equals((QueueType.UP_NEXT))) {
                // remove up next track iff current type is UPNEXT and playlist is not empty
                if (!playlist.isEmpty()) playNextData.getTrackIds().remove(0);
            }

            // Going back always lands in the regular queue; the play-next head dropped above was
            // the track being played.
            currentQueueType = QueueType.QUEUE;

            // indexOf picks the first occurrence if the id appears more than once.
            currentPlaylistIndex = playlist.indexOf(require);

            updatePlaylist(true);
        }

        return require;
    }

    /**
     * Set current Track in the PQ. Removing items "Played" before up next track
     *
     * @param track         SongParcelable
     * @param rowsInAdapter Current number of rows in playlist adapter
     */
    public void setCurrentTrack(SongParcelable track, Integer rowsInAdapter) {
        // Update current track state
        if (track == null)
            return;

        // Example for the check below: 10 adapter rows at index 2 give 10 - 3 - 2 = 5, so a
        // play-next match at positions 0 to 4 is ignored and the track is treated as a queue
        // track; a match at 5 or more is kept. currentPlaylistIndex is unboxed there, so it must
        // be set whenever rowsInAdapter is given.
        int upNextIndex = playNextData.getTrackIds().indexOf(track.getTrackId());

        // Ensure UpNext track Index doesn't exist
        // We get number of items in playlist (rowsInAdapter), and check index (currentPlaylistIndex) of playlist.
        if (rowsInAdapter != null && ((rowsInAdapter - 3) - currentPlaylistIndex) > upNextIndex) {
            upNextIndex = -1;
        }

        if (upNextIndex >= 0) {
            currentQueueType = QueueType.UP_NEXT;
        } else {
            // We changed off an upNext type, so remove it
            if (currentQueueType.equals(QueueType.UP_NEXT) && !playNextData.getTrackIds().isEmpty())
                getPlayNext().remove(0);
            currentQueueType = QueueType.QUEUE;
        }

        // Since we've established the track to be set is in upNextContainer, we can just remove the PlayNext tracks and adjust queue index
        if (upNextIndex >= 1) {
            // Remove greater than 1 so we get the test case where there is a duplicate track in the upnext container
            // We want to hold at the upNext track being set in the player
            getPlayNext().subList(0, upNextIndex).clear();

            // Entries ahead of the chosen one are dropped so it sits at the head of play-next. A
            // match at 0 is already there and takes the branch below.
            updatePlaylist(true);
        } else {
            // We need to update song position
            // Upnext has removed appropriate tracks, so adjust track index to be tracks in PQ that have been played
            int playlistIndex = upNextIndex;
            // Under shuffle the position is looked up in the shuffled list. If that list is empty,
            // the play-next index (0 or -1) is used as is.
            if (Application.preferences().getPlayerShuffle()) {
                if (queueDataShuffled != null && !queueDataShuffled.getTrackIds().isEmpty()) {
                    playlistIndex = queueDataShuffled.getTrackIds().indexOf(track.getTrackId());
                }
            } else {
                playlistIndex = playlist.indexOf(track.getTrackId());
            }
            if (playlistIndex >= 0) {
                currentPlaylistIndex = playlistIndex;
                updatePlaylist(true);
            } else {
                // Track not found in the queue: fall back to the persisted position, without
                // refreshing the playlist or notifying.
                currentPlaylistIndex = Application.preferences().getLastQueuePosition();
            }
        }
    }

    /**
     * Set duplicate track in PQ to resume current track at duplicate. If index > 0 remove elements before the track Id
     *
     * @param indexDuplicate Index of duplicate track
     */
    public void setDuplicatePlayNextTrack(int indexDuplicate) {
        Application.log().addGeneral("Queue", "Setting play next position "+indexDuplicate, DebugLogLevel.INFO);

        // With a non-empty queue, entries 0 through indexDuplicate are removed, which is
        // indexDuplicate + 1 of them. With an empty queue only the entries before indexDuplicate
        // go, leaving the duplicate at the head. Example: indexDuplicate 2 removes three entries
        // in the first case and two in the second.
        if (!getQueue().isEmpty()) {
            for (int i = 0; i <= indexDuplicate; i++) {
                if (!getPlayNext().isEmpty()) {
                    getPlayNext().remove(0);
                } else {
                    Application.log().addGeneral("Queue", "Attempting to remove a track from empty play next", DebugLogLevel.INFO);
                }
            }
        } else {
            if (indexDuplicate > 0) {
                // subList throws if indexDuplicate exceeds the play-next size.
                getPlayNext().subList(0, indexDuplicate).clear();
            }
        }

        // Position has not changed, but skip back to the beginning
        Application.player().setPosition(0.0);
        updatePlaylist(true);
    }

    /**
     * Add given array of track IDs to the end of the queue
     *
     * @param tracks    Tracks in this queue
     * @param queueType Queue Type
     * @return Number of tracks added
     */
    public int add(Object[] tracks, QueueType queueType) {
        Application.log().addGeneral("Queue", "Adding " + tracks.length +" to " + queueType.toString(), DebugLogLevel.INFO);

        int addedCount = 0;

        // Adding play-next tracks to an empty queue switches to UP_NEXT so the first of them is
        // treated as current.
        if (queueData.getTrackIds().isEmpty() && queueType == QueueType.UP_NEXT) {
            currentQueueType = QueueType.UP_NEXT;
        }

        ArrayList<Long> trackShuffle = new ArrayList<>();
        ArrayList<Long> originalQueueCopy = new ArrayList<>(queueData.getTrackIds());

        for (Object track : tracks) {
            // Null entries and entries whose text is empty are skipped and not counted.
            if (track != null && !track.toString().isEmpty()) {
                Long trackId = LongUtil.validateLong(track);

                switch (queueType) {
                    case UP_NEXT: {
                        // Play-next accepts repeats, and every valid entry is counted.
                        playNextData.getTrackIds().add(trackId);
                        addedCount++;
                        break;
                    }
                    case QUEUE: {
                        // Ids already in the queue before this call are neither re-added nor
                        // counted.
                        if (!queueData.getTrackIds().contains(trackId)) {
                            originalQueueCopy.add(trackId);
                            addedCount++;
                        }

                        // The shuffled list is checked separately, so an id missing there is
                        // appended to it even if the queue already had it.
                        if (queueDataShuffled != null && queueDataShuffled.getTrackIds().contains(trackId)) {
                            // We know it exists in shuffled queue
                            // Do nothing
                        } else {
                            trackShuffle.add(trackId);
                        }
                        break;
                    }
                }
            } else {
                Application.log().addPQ("Queue", "Attempting to add null or empty track Id", DebugLogLevel.WARN);
            }
        }

        // Malleable copy for global store
        queueData.setTrackIds(originalQueueCopy);

        // Add to end of shuffled
        Collections.shuffle(trackShuffle);
        // Only the new batch is shuffled, and it is appended after the existing shuffled order, so
        // tracks already queued keep their shuffled positions.
        if (queueDataShuffled != null) {
            queueDataShuffled.getTrackIds().addAll(trackShuffle);
        } else {
            queueDataShuffled = new QueueData(new CopyOnWriteArrayList<>());
            queueDataShuffled.setTrackIds(trackShuffle);
        }

        // All data modifications done, update playlist
        updatePlaylist(true);

        // The count excludes skipped entries and ids already queued.
        return addedCount;
    }

    /**
     * Replaces current queue array of given track IDs in the queue
     *
     * @param tracks    Tracks in this queue
     * @param queueType Queue Type
     */
    public void replace(Object[] tracks, QueueType queueType) {
        Application.log().addGeneral("Queue", "Replacing " + tracks.length +" in " + queueType.toString(), DebugLogLevel.INFO);

        // Only the list for queueType is emptied, and tracks failing JsonLookup.canAddTrack are
        // dropped. The shuffled list is filled in the same order as the queue, and neither
        // playlist nor listener is refreshed here.
        switch (queueType) {
            case UP_NEXT: {
                if (playNextData == null) {
                    playNextData = new QueueData();
                } else {
                    playNextData.getTrackIds().clear();
                }
                break;
            }
            case QUEUE: {
                if (queueDataShuffled == null) {
                    queueDataShuffled = new QueueData();
                } else {
                    queueDataShuffled.getTrackIds().clear();
                }

                if (queueData == null) {
                    queueData = new QueueData();
                } else {
                    queueData.getTrackIds().clear();
                }
                break;
            }
            default:
                break;
        }

        for (Object obj : tracks) {
            Long track = LongUtil.validateLong(obj);

            // Only add tracks that JsonLookup allows
            if (JsonLookup.canAddTrack(track.toString(), false)) {

                switch (queueType) {
                    case UP_NEXT: {
                        playNextData.getTrackIds().add(track);
                        break;
                    }
                    case QUEUE: {
                        queueData.getTrackIds().add(track);
                        queueDataShuffled.getTrackIds().add(track);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Removes an item in the PQ at specified index
     *
     * @param indexToRemove Index to be removed
     */
    public void removeAt(int indexToRemove, QueueType removeType) {
        Application.log().addGeneral("Queue", "Removing item at index " + indexToRemove + " in " + removeType.toString(), DebugLogLevel.INFO);

        try {
            switch (removeType) {
                case UP_NEXT: {
                    // Operator precedence groups this as (index > 0 and UP_NEXT) or (index 0 and
                    // UP_NEXT and one entry left) or QUEUE. So while playing from play-next, its
                    // head is removed only when it is the last entry.
                    if ((indexToRemove > 0 && currentQueueType.equals(QueueType.UP_NEXT)) || (indexToRemove == 0 && currentQueueType.equals(QueueType.UP_NEXT)) && playNextData.getTrackIds().size() == 1 || currentQueueType.equals(QueueType.QUEUE)) {
                        playNextData.getTrackIds().remove(indexToRemove);
                    }

                    if (playNextData.getTrackIds().isEmpty()) {
                        currentQueueType = QueueType.QUEUE;

                        // Manually adjust current playlist index
                        //  Will be properly adjusted in update queue (below)
                        if (currentPlaylistIndex != null && currentPlaylistIndex > 0) {
                            // Steps the index back by one when play-next empties; updatePlaylist
                            // below re-checks it.
                            currentPlaylistIndex--;
                        }
                    }
                    break;
                }
                case QUEUE: {
                    // Under shuffle indexToRemove refers to the shuffled order, and the id is then
                    // removed from the unshuffled list by value. Otherwise it is an index into the
                    // unshuffled list.
                    if (Application.preferences().getPlayerShuffle()) {
                        // Removing from both queues to prevent stale reference
                        Long trackId = queueDataShuffled.getTrackIds().remove(indexToRemove);

                        if (trackId != null) {
                            // trackId is a Long, so this is remove(Object), which removes the
                            // first equal id rather than removing by position.
                            queueData.getTrackIds().remove(trackId);
                        }
                    } else {
                        queueData.getTrackIds().remove(indexToRemove);
                    }
                    break;
                }
                default:
                    break;
            }

            updatePlaylist(true);
        } catch (Exception e) {
            // An out-of-range index throws; it is logged and the playlist is not refreshed.
            Application.log().addGeneral("Queue", "Unable to remove at " + indexToRemove, DebugLogLevel.ERROR);
        }
    }

    /**
     * Remove given tracks from the PQ
     *
     * @param tracks          Tracks to be removed
     * @param specificOptions Queue type to remove from
     * @return number of items removed
     */
    public int remove(Object[] tracks, QueueType specificOptions) {
        Application.log().addGeneral("Queue", "Removing " + tracks.length + " tracks from " + (specificOptions != null ? specificOptions.toString() : "Both"), DebugLogLevel.INFO);

        int removed = 0;
        for (Object track : tracks) {
            Long trackId = LongUtil.validateLong(track);

            // With no type given, both lists are searched, and a track found in either counts
            // once.
            if (specificOptions == null) {
                boolean queueRemove = remove(trackId, QueueType.QUEUE);
                boolean upNextRemove = remove(trackId, QueueType.UP_NEXT);
                if (queueRemove || upNextRemove) {
                    removed++;
                }
            } else {
                if (remove(trackId, specificOptions)) {
                    removed++;
                }
            }
        }

        Application.log().addGeneral("Queue", "Removed " + removed + " tracks from PQ", DebugLogLevel.INFO);

        // The playlist is refreshed and listeners notified only if something was removed.
        if (removed > 0) {
            updatePlaylist(true);
        }

        return removed;
    }

    /**
     * Remove given track from PQ of type
     *
     * @param trackId Remove this track
     * @return True if the track was removed
     */
    private boolean remove(Long trackId, QueueType specificOptions) {
        boolean removed = false;

        switch (specificOptions) {
            case UP_NEXT: {
                // Removes only the first occurrence of the id.
                if (playNextData.getTrackIds().contains(trackId)) {
                    if (playNextData.getTrackIds().remove(trackId)) {
                        removed = true;
                    }
                }
                break;
            }
            case QUEUE: {
                // Search only in original queue
                if (queueData.getTrackIds().contains(trackId)) {
                    // The shuffled copy loses the id too; only the first occurrence in each list
                    // is removed.
                    queueDataShuffled.getTrackIds().remove(trackId);
                    // Removed from data copy
                    if (queueData.getTrackIds().remove(trackId)) {
                        removed = true;
                    }
                }
                break;
            }
            default:
                break;
        }

        return removed;
    }

    /**
     * Clear entire PlayNextData
     */
    public void clearPlayNext() {
        playNextData.getTrackIds().clear();
        updatePlaylist(true);
    }

    /**
     * Set queue with given tracks. Clears current playNextData and resets
     *
     * @param tracks Tracks to be added
     */
    public void setPlayNext(Long[] tracks) {
        playNextData.getTrackIds().clear();
        // Replaces play-next wholesale; the current queue type is left unchanged.
        playNextData.getTrackIds().addAll(LongUtil.toList(tracks));
        updatePlaylist(true);
    }

    /**
     * Checks if current Queue and tracks match
     *
     * @param expected Expected list to match the queue
     * @return True if lists are the same
     */
    public boolean isSame(Object[] expected) {
        if (expected == null)
            return false;

        // The length is compared with getCount(), which includes play-next. Elements are compared
        // against the unshuffled queue only, and only the first 100 of them.
        if (expected.length != getCount())
            return false;

        int count = 0;
        for (Long next : this.queueData.getTrackIds()) {
            Long nextToCompareTo = LongUtil.validateLong(expected[count]);
            // A null id stored in the queue matches any expected value.
            if (next != null && !nextToCompareTo.equals(next)) {
                return false;
            }

            // Optimization, only check control length
            count++;
            // Example: a 500-track queue compares entries 0 to 99 and accepts the rest on length
            // alone.
            if (count == 100) {
                break;
            }
        }

        return true;
    }

    /**
     * Check if given PQ Contains track
     *
     * @param trackId    Track Id
     * @param queuesToIncludeInSearch Which queues are we searching in?
     * @return True if track is in the queue
     */
    public boolean containsTrack(Long trackId, QueueType queuesToIncludeInSearch) {

        switch (queuesToIncludeInSearch) {
            case UP_NEXT: {
                if (playNextData.getTrackIds().contains(trackId)) {
                    return true;
                }
                break;
            }
            case QUEUE: {
                if (queueData.getTrackIds().contains(trackId)) {
                    return true;
                }
                break;
            }
        }

        return false;
    }

    public int containsTracksCount(Object[] tracks) {
        if (tracks == null) {
            return 0;
        }

        int count = 0;
        for (Object newAlbumTrack : tracks) {
            Long newAlbumTrackId = LongUtil.validateLong(newAlbumTrack);
            if (containsTrack(newAlbumTrackId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the number of given tracks found in the queue or play-next, plus two flags: whether
     * the active track is among the given ones, and whether all given tracks were found with a
     * count equal to the queue size. Example: [1, 2, 3] against queue [1, 2, 3] sets the second
     * flag; against [1, 2, 3, 4] it does not.
     */
    public Pair<Integer, Boolean[]> containsContainerTracks(Object[] tracks, Long activeTrackId) {
        boolean containsActiveTrackInPlay = false;
        boolean allItemsPlaying = false;

        if (tracks == null) {
            return new Pair<>(0, new Boolean[]{containsActiveTrackInPlay, allItemsPlaying});
        }

        int matchingTracks = 0;

        for (Object newAlbumTrack : tracks) {
            Long newAlbumTrackId = LongUtil.validateLong(newAlbumTrack);
            if (containsTrack(newAlbumTrackId)) {
                matchingTracks++;
            }

            if (newAlbumTrackId.equals(activeTrackId)) {
                containsActiveTrackInPlay = true;
            }
        }

        if (matchingTracks == tracks.length && matchingTracks == getQueue().size()) {
            allItemsPlaying = true;
        }

        return new Pair<>(matchingTracks, new Boolean[]{containsActiveTrackInPlay, allItemsPlaying});
    }

    /**
     * Check if given PQ Contains track
     *
     * @param trackId Track Id
     * @return True if track is in the queue
     */
    public boolean containsTrack(Long trackId) {
        // Checks the unshuffled queue, then play-next; a null id never matches.
        if (queueData != null && trackId != null) {

            if (queueData.getTrackIds().contains(trackId)) {
                return true;
            }

            if (playNextData.getTrackIds().contains(trackId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get current queue rotated by current Track ID, or all
     *
     * @param getFullList Get every track, or just the rotation
     * @return list of objects in the queue
     */
    public Object[] getRotatedQueue(boolean getFullList) {
        // Built from the raw list the shuffle setting selects, not from playlist. An empty list
        // gives an empty array.
        if (Application.preferences().getPlayerShuffle()) {
            if (queueDataShuffled.getTrackIds().isEmpty()) {
                return new Object[0];
            }
            return getRotatedData(queueDataShuffled.getTrackIds().toArray(), getFullList);
        } else {
            if (queueData.getTrackIds().isEmpty()) {
                return new Object[0];
            }
            return getRotatedData(queueData.getTrackIds().toArray(), getFullList);
        }
    }

    /**
     * Get current PlayNext list
     *
     * @return list of objects in PlayNext list
     */
    public Object[] getFilteredPlayNext() {
        if (playNextData.getTrackIds().isEmpty()) {
            return new Object[0];
        }
        return (new ArrayList<>(playNextData.getTrackIds()).toArray());
    }

    /**
     * Get current queue combined with playNext data, which is unique
     *
     * @param getFullList Get every track, or just the rotation
     * @return list of objects in the queue
     */
    public Object[] getUniqueCombinedQueue(boolean getFullList) {
        Object[] queue = getCombinedQueue(getFullList, false);
        // In UP_NEXT the last played id can be followed by the same id at the head of play-next;
        // one copy is dropped. Example: [5, 5, 6] becomes [5, 6].
        if (queue.length >= 2 && queue[0].equals(queue[1])) {
            return Arrays.copyOfRange(queue, 1, queue.length);
        } else {
            return queue;
        }
    }

    /**
     * Get a combined queue, with last played track, playNext list, playlist data
     *
     * @param getFullList     Get every track, or just the rotation
     * @param omitLastTrack   Omit the last played track from the combined queue
     * @return List of tracks in the queue
     */
    public Object[] getCombinedQueue(boolean getFullList, boolean omitLastTrack) {
        List<Object> listOfTracks = new ArrayList<>();

        // Tracks from normal queue
        Object[] rotatedQueueTracks = getRotatedData(playlist.toArray(), getFullList);

        Long lastTrackId;
        // A stored last track id of 0 or less means none.
        if (Application.preferences().getLastTrackId() > 0) {
            lastTrackId = Application.preferences().getLastTrackId();
        } else {
            lastTrackId = null;
        }

        switch (currentQueueType) {
            case UP_NEXT: {
                // In case PlayNext duplicates last played,
                if (!omitLastTrack && lastTrackId != null) {
                    // Lets insert the lastTrackId here, and only add upNextRotation
                    listOfTracks.add(lastTrackId);
                }

                // Add tracks to final position
                if (!playNextData.getTrackIds().isEmpty()) {
                    listOfTracks.addAll(playNextData.getTrackIds());
                }

                // In UP_NEXT, element 0 of the rotation, the queue track at the stored index, is
                // not listed.
                if (rotatedQueueTracks.length > 1) {
                    listOfTracks.addAll(Arrays.asList(rotatedQueueTracks).subList(1, rotatedQueueTracks.length));
                }
                break;
            }
            case QUEUE: {
                // In normal playQueue state, just add current track, then PlayNext, then normal PQ
                if (rotatedQueueTracks.length > 0) {
                    // Order in QUEUE mode: current track, then all of play-next, then the rest of
                    // the rotation.
                    listOfTracks.add(rotatedQueueTracks[0]);
                }

                if (!playNextData.getTrackIds().isEmpty()) {
                    listOfTracks.addAll(playNextData.getTrackIds());
                }

                if (rotatedQueueTracks.length > 1) {
                    listOfTracks.addAll(Arrays.asList(rotatedQueueTracks).subList(1, rotatedQueueTracks.length));
                }
                break;
            }
        }

        return listOfTracks.toArray();
    }

    /**
     * Get rotated data from last played track
     *
     * @param originalPlaylist which list are we referencing
     * @param getFullList      When false, rotate the list to start at the current track; otherwise drop the tracks before it
     * @return list of data in the queue of type
     */
    private Object[] getRotatedData(Object[] originalPlaylist, boolean getFullList) {
        Long lastTrackId;

        if (Application.preferences().getLastTrackId() > 0) {
            lastTrackId = Application.preferences().getLastTrackId();
        } else {
            lastTrackId = null;
        }

        // With no last track recorded, repeat NONE shows nothing and other repeat modes show the
        // whole list.
        if (lastTrackId == null) {
            if (hidePlayedState()) {
                return new Object[0];
            } else {
                return originalPlaylist;
            }
        }

        int myIndex = 0;
        if (currentPlaylistIndex != null) {
            myIndex = currentPlaylistIndex;
        }

        int counter = 0;
        List<Object> queue = new ArrayList<>();
        for (Object aQueue : originalPlaylist) {
            Long trackId = LongUtil.validateLong(aQueue);
            // Under shuffle myIndex follows every match, so with a repeated id it ends at the last
            // occurrence. Without shuffle it comes from currentPlaylistIndex when that is set. A
            // null currentPlaylistIndex is set here to the first position of the last played id.
            queue.add(trackId);

            // If shuffle enabled, can determine if we have a valid currentPlaylistIndex
            if (Application.preferences().getPlayerShuffle() && lastTrackId.equals(trackId)) {
                // We can now save the last location to prevent some call backs
                if (currentPlaylistIndex == null) {
                    currentPlaylistIndex = counter;
                }

                // If shuffled, then context has changed
                myIndex = counter;
            }


            if (currentPlaylistIndex == null && lastTrackId.equals(trackId)) {
                // We can now save the last location to prevent some call backs
                currentPlaylistIndex = counter;
                myIndex = counter;
            }

            counter++;
        }

        // Example with [a, b, c, d] and myIndex 2: getFullList false gives [c, d, a, b]; true
        // gives [c, d]. With getFullList true, an index at or past the end keeps only the last
        // element.
        if (!queue.isEmpty()) {
            if (!getFullList && myIndex > 0) {
                // Rotate by last played song Id
                Collections.rotate(queue, -myIndex);
            } else if (myIndex >= queue.size()) {
                queue.subList(0, queue.size() - 1).clear();
            } else {
                if (myIndex < 0) {
                    // We have a track Id, but a currentPlaylistIndex == -1
                    Application.log().addGeneral("Queue", "PQ Index invalid, setting to 0", DebugLogLevel.WARN);
                    myIndex = 0;
                }

                queue.subList(0, myIndex).clear();
            }
        }

        return queue.toArray();
    }

    /**
     * Get current count of queue
     */
    public int getCount() {
        // Counts the whole playlist, played tracks included, plus play-next.
        return playNextData.getTrackIds().size() + playlist.size();
    }

    /**
     * Get current count of up next queue
     *
     * @return The number of items in the upnext container
     */
    public int getUpNextCount() {
        return playNextData.getTrackIds().size();
    }

    /**
     * Get rotated count: last track to end
     * Returns number of tracks remaining to be played in overall PQ
     *
     * @return number of tracks remaining to be played
     */
    private int getRotatedCount() {
        final int playQueueSize = queueData.getTrackIds().size();
        int playedTracks;

        // Played tracks are subtracted only under repeat NONE. Example: 10 tracks at index 3 leave
        // 7; an index equal to the queue size is treated as nothing played, giving 10.
        if (hidePlayedState() && currentPlaylistIndex != null) {
            playedTracks = currentPlaylistIndex;
        } else {
            playedTracks = 0;
        }

        if (playedTracks == playQueueSize) {
            playedTracks = 0;
        }

        return playlist.size() - playedTracks;
    }

    /**
     * Get total rotated count: last track to end + number of items in PlayNext
     *
     * @return number of tracks remaining to be played
     */
    public int getTotalCount() {
        return getRotatedCount() + playNextData.getTrackIds().size();
    }

    /**
     * Evaluates if the given trackId (currently playing) is the last track in queue
     *
     * @param trackId current track in queue
     * @return true if the given track is the last track in queue and there are no elements in PlayNext
     */
    public boolean isLastTrack(Long trackId) {
        switch (currentQueueType) {
            case UP_NEXT:
                // In UP_NEXT the track counts as last only when the stored index is one past the
                // end of the playlist and a single play-next entry remains.
                if (currentPlaylistIndex != null && currentPlaylistIndex == playlist.size() && playNextData.getTrackIds().size() == 1) {
                    return true;
                }
                return false;
            case QUEUE:
                // In QUEUE the track's first position must be the final one and play-next must be
                // empty.
                return playlist.indexOf(trackId) == playlist.size() - 1 && playNextData.getTrackIds().isEmpty();
            default:
                return false;
        }
    }


    /**
     * Remove tracks which have not been cached
     */
    public void removeUncachedTracks() {
        ArrayList<Long> aTracksToRemove;

        if (Application.preferences().getPlayerShuffle()) {
            // Using shuffled PQ since it's active
            aTracksToRemove = new ArrayList<>(queueDataShuffled.getTrackIds());
        } else {
            // Get unshuffled queue
            aTracksToRemove = new ArrayList<>(queueData.getTrackIds());
        }

        // Iterates a copy so removals do not affect the loop. Each uncached id is removed from all
        // three lists, first occurrence only; playlist and index are not refreshed here.
        for (Long trackId : aTracksToRemove) {
            if (!Application.cache().containsTrackFinished(trackId)) {
                queueDataShuffled.getTrackIds().remove(trackId);
                queueData.getTrackIds().remove(trackId);
                playNextData.getTrackIds().remove(trackId);
            }
        }
    }

    /**
     * Return repeat state. If repeat is no repeat, we want consumption based repeat state
     * If all/one, lock played state
     *
     * @return is playback repeating or no repeat
     */
    private boolean hidePlayedState() {
        // True only for repeat NONE; then played tracks are hidden from rotations and counts.
        return Application.preferences().getPlayerRepeat().equals(RepeatState.NONE.getId());
    }
}
