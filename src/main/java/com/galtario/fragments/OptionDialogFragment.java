/*
 * Builds a context-options dialog whose visible buttons, and what each button does, are chosen by
 * an array of OptionDialogFragmentType flags. A newInstance overload packs containerData and flags
 * into the arguments bundle, together with either parentFlags or a queue index and type. onCreate
 * reads these back into fields. onViewCreated then walks the flags in order, moving each matching
 * button from a holder layout into the visible button list and wiring its click handler. Most
 * handlers mark the button as pressed, schedule a short delayed dismissal, log the choice and pass
 * the work to actionListener, some only after a confirmation dialog. Sort options also save a
 * default sort for each container type, and cancel can reopen a parent options dialog.
 */
package com.galtario.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.sharedPreferences.DefaultViewSort;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.OptionDialogFragmentType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// This dialog fragment is used to present an options dialog built from buttons with descriptive text.
// Most of the time containerData is used to understand what action to perform.
// onCreate() parsing requires at least 'containerData' and 'flags'
public class OptionDialogFragment extends BaseDialogFragment
{
    /**
     * Log tag passed to every addUI and addGeneral call in this class.
     */
    public static String TAG = "OptionDialogFragment";

    /**
     * The item the options act on, read from the arguments in onCreate and shared by all click
     * handlers, which read it when the click happens. The sort handlers change it through
     * setViewSort before passing it to updateContainerView.
     */
    private ContainerData containerData;
    /**
     * Options to show. Each entry makes one button visible in onViewCreated, in array order, and
     * SORT_VIEW passes the whole array on to showSortView unchanged.
     */
    private OptionDialogFragmentType[] flags;
    /**
     * Flags of the options dialog to return to. Only the first newInstance overload writes them;
     * when they are non-null, the cancel button reopens that dialog.
     */
    private OptionDialogFragmentType[] parentFlags;
    /**
     * Queue position used only by REMOVE_FROM_QUEUE. It stays null unless the second newInstance
     * overload received a non-null index.
     */
    private Integer queueIndex;
    /**
     * Queue type rebuilt in onCreate from the string the second overload stored; null when no
     * string was given.
     */
    private QueueType queueType;

    /**
     * Factory for option menus that can be nested. parentFlags are kept so cancel can reopen the
     * parent menu. No queue keys are written, so queueIndex and queueType stay null for this
     * instance.
     */
    public static OptionDialogFragment newInstance(ContainerData containerData, OptionDialogFragmentType[] flags, OptionDialogFragmentType[] parentFlags)
    {
        OptionDialogFragment frag = new OptionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("containerData", containerData);
        args.putSerializable("flags", flags);
        // A null parentFlags is stored as a null value, so getSerializable returns null in
        // onCreate and cancel then only dismisses.
        args.putSerializable("parentFlags", parentFlags);
        frag.setArguments(args);
        return frag;
    }
    /**
     * Factory for queue-row menus. A null index or type is left out of the bundle instead of being
     * stored, so onCreate can tell a missing value from a real one: index 0 is written and read
     * back as 0, while a null index leaves queueIndex null. parentFlags is never written here, so
     * cancel does not reopen a parent menu.
     */
    public static OptionDialogFragment newInstance(ContainerData containerData, OptionDialogFragmentType[] flags, Integer queueIndex, String queueType)
    {
        OptionDialogFragment frag = new OptionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("containerData", containerData);
        args.putSerializable("flags", flags);
        if(queueIndex != null)
        {
            // Reached only after the null check, which keeps putInt from unboxing a null Integer
            // and throwing NullPointerException.
            args.putInt("queueIndex", queueIndex);
        }
        if(queueType != null)
        {
            // Stored as a plain string; onCreate turns it back into a QueueType.
            args.putString("queueType", queueType);
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires the arguments bundle set by one of the newInstance factories, both of which
        // always call setArguments. The casts match the types those factories put in.
        containerData = (ContainerData) getArguments().getSerializable("containerData");
        flags = (OptionDialogFragmentType[]) getArguments().getSerializable("flags");
        // Null when the second factory built this fragment, because that factory never writes
        // parentFlags.
        parentFlags = (OptionDialogFragmentType[]) getArguments().getSerializable("parentFlags");
        // containsKey is checked first because getInt returns 0 for a missing key, which could not
        // be told apart from queue position 0.
        if(getArguments().containsKey("queueIndex"))
        {
            queueIndex = getArguments().getInt("queueIndex");
        }
        if(getArguments().containsKey("queueType"))
        {
            // Converts the string written by the second factory back into a QueueType.
            queueType = QueueType.getType(getArguments().getString("queueType"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated layout holds the option buttons in context_options_button_holder.
        // onViewCreated moves only the requested ones into button_view and sets them visible.
        return inflater.inflate(R.layout.fragment_options_dialog, container);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Window styling is skipped when the dialog has no window. The transparent drawable
        // replaces the default window background, so only the inflated layout's own drawing is
        // seen.
        if(getDialog().getWindow() != null)
        {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.ib_options_dialog_animation;
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        RelativeLayout rl = view.findViewById(R.id.option_dialog_root);
        // A click that reaches the root layout instead of a button closes the dialog at once,
        // without the pressed highlight and 20 ms delay the option buttons use.
        rl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Application.log().addUI(TAG, "dismiss", DebugLogLevel.INFO);
                getDialog().dismiss();
            }
        });

        // Remove title bar
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Each flag brings in one button, so the visible order follows the flags array. A flag
        // with no case below adds nothing.
        for(OptionDialogFragmentType type : flags)
        {
            switch(type)
            {
                // Sends containerData to addToJukeboxContext with the boolean pattern true, true,
                // false. PLAY uses the same pattern when the play queue preference is off.
                case REPLACE_QUEUE:
                {
                    Button playNow = (Button) view.findViewById(R.id.btn_context_options_play_now_button);
                    // Until activateButton runs, the button stays in the holder layout and is not
                    // part of the visible list. Every case below calls it before setting its
                    // listener.
                    activateButton(view, playNow);
                    playNow.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Runs before the action, so the highlight is applied and the
                            // dismissal is queued. The action below then runs synchronously within
                            // this click, before the dialog actually closes.
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "REPLACE_QUEUE", DebugLogLevel.INFO);
                            AnswersManager.logEvent("replace_queue", "context", null);

                            // The three booleans are the only difference between REPLACE_QUEUE,
                            // PLAY_NEXT, ADD_TO_QUEUE and PLAY. The last argument is null in every
                            // call made here.
                            actionListener.addToJukeboxContext(containerData, true, true, false, null);
                        }
                    });
                }
                break;

                // Same call as ADD_TO_QUEUE except that the third boolean is true. The first two
                // stay false, unlike REPLACE_QUEUE.
                case PLAY_NEXT:
                {
                    Button playNext = (Button) view.findViewById(R.id.btn_context_options_play_next_button);
                    activateButton(view, playNext);
                    playNext.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "PLAY_NEXT", DebugLogLevel.INFO);
                            AnswersManager.logEvent("play_next", "context", null);

                            // Pattern false, false, true.
                            actionListener.addToJukeboxContext(containerData, false, false, true, null);
                        }
                    });
                }
                break;

                // All three booleans false, the baseline that the other queue options vary from.
                case ADD_TO_QUEUE:
                {
                    Button addToQueue = (Button) view.findViewById(R.id.btn_context_options_add_to_queue_button);
                    activateButton(view, addToQueue);
                    addToQueue.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "ADD_TO_QUEUE", DebugLogLevel.INFO);
                            AnswersManager.logEvent("add_to_queue", "context", null);

                            // Pattern false, false, false.
                            actionListener.addToJukeboxContext(containerData, false, false, false, null);
                        }
                    });
                }
                break;

                // Removes the item's tracks from a queue, using the queue position and type this
                // fragment received through the second factory.
                case REMOVE_FROM_QUEUE:
                {
                    Button removeFromQueue = (Button) view.findViewById(R.id.btn_context_options_remove_from_queue_button);
                    activateButton(view, removeFromQueue);
                    removeFromQueue.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "REMOVE_FROM_QUEUE " +
                                    queueType + " " + queueIndex, DebugLogLevel.INFO);

                            // Collects the tracks of containerData with JsonQuery.getTracks,
                            // arguments true and false, as an array of untyped values.
                            Object[] selectedTracks = JsonQuery.getTracks(containerData, true, false);
                            // Converts each element with LongUtil.validateLong into a Long array
                            // of the same length, keeping the query's order, so entry x of the
                            // result matches entry x of the query. An empty query gives an empty
                            // array.
                            Long[] selectedTracksLong = new Long[selectedTracks.length];
                            for(int x = 0; x < selectedTracks.length; x++) {
                                selectedTracksLong[x] = LongUtil.validateLong(selectedTracks[x]);
                            }

                            AnswersManager.logEvent("remove_from_queue", "context", null);
                            // queueIndex and queueType are passed exactly as onCreate read them.
                            // Both are null when the fragment came from the first factory, or from
                            // the second factory given nulls.
                            actionListener.removeFromJukebox(selectedTracksLong, true, queueIndex, queueType);
                        }
                    });
                }
                break;

                // Plays containerData. How it is added depends on the play queue preference, read
                // when the button is clicked.
                case PLAY:
                {
                    Button play = (Button) view.findViewById(R.id.btn_context_options_play_button);
                    activateButton(view, play);
                    play.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "PLAY", DebugLogLevel.INFO);
                            AnswersManager.logEvent("play", "context", null);

                            // The preference is read at click time, not when the dialog was built.
                            // Enabled gives the pattern true, false, false; disabled gives true,
                            // true, false, which is identical to REPLACE_QUEUE.
                            if(Application.preferences().getPlayQueueEnabled())
                            {
                                actionListener.addToJukeboxContext(containerData, true, false, false, null);
                            }
                            else
                            {
                                actionListener.addToJukeboxContext(containerData, true, true, false, null);
                            }
                        }
                    });
                }
                break;

                // Only opens the playlist picker for containerData; nothing is added from this
                // fragment.
                case ADD_TO_PLAYLIST:
                {
                    Button addToPlaylist = (Button) view.findViewById(R.id.btn_context_options_add_playlist_button);
                    activateButton(view, addToPlaylist);
                    addToPlaylist.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "ADD_TO_PLAYLIST", DebugLogLevel.INFO);
                            AnswersManager.logEvent("add_to_playlist", "context", null);

                            // The chosen playlist and the write are handled by the listener.
                            actionListener.showAddToPlaylistDialog(containerData);
                        }
                    });
                }
                break;

                // Removes this track from the playlist it is shown in by rewriting that playlist's
                // whole track list without it.
                case REMOVE_FROM_PLAYLIST:
                {
                    Button removeFromPlaylist = (Button) view.findViewById(R.id.btn_context_options_remove_from_playlist_button);
                    activateButton(view, removeFromPlaylist);
                    removeFromPlaylist.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "REMOVE_FROM_PLAYLIST", DebugLogLevel.INFO);

                            // The track list comes from containerData.demote(), and the filtered
                            // result is written back under getParentContainerId(), so these two
                            // are expected to refer to the same playlist. getTracks is called here
                            // with false and false.
                            Object[] playlistTracks = JsonQuery.getTracks(containerData.demote(), false, false);
                            List<Long> playlistTracksValidated = new ArrayList<>();
                            // Keeps every track whose id differs from this item's container id.
                            // Example: a list of 10, 20, 30, 20 with container id 20 becomes 10,
                            // 30, because every copy of the id is dropped, not just one.
                            for(Object track : playlistTracks)
                            {
                                if(!containerData.getContainerId().equals(LongUtil.validateLong(track)))
                                {
                                    playlistTracksValidated.add(LongUtil.validateLong(track));
                                }
                            }

                            AnswersManager.logEvent("remove_from_playlist", "context", null);
                            // The remaining list replaces the playlist contents, addressed by the
                            // parent container id. CLEAR_PLAYLIST uses the same call with an empty
                            // list and the item's own id.
                            actionListener.updatePlaylist(containerData.getParentContainerId(), playlistTracksValidated, null);
                        }
                    });
                }
                break;

                // Opens the rename dialog for containerData. The new name is collected and saved
                // through the listener.
                case RENAME_PLAYLIST:
                {
                    Button renamePlaylist = (Button) view.findViewById(R.id.btn_context_options_rename_playlist_button);
                    activateButton(view, renamePlaylist);
                    renamePlaylist.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "RENAME_PLAYLIST", DebugLogLevel.INFO);
                            AnswersManager.logEvent("rename_playlist", "context", null);

                            actionListener.showRenamePlaylistDialog(containerData);
                        }
                    });
                }
                break;

                // Deletes the playlist by containerData's own id as soon as it is clicked. There
                // is no confirmation step here, unlike CLEAR_PLAYLIST and TRASH.
                case DELETE_PLAYLIST:
                {
                    Button deletePlaylist = (Button) view.findViewById(R.id.btn_context_options_delete_playlist_button);
                    activateButton(view, deletePlaylist);
                    deletePlaylist.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "DELETE_PLAYLIST", DebugLogLevel.INFO);
                            AnswersManager.logEvent("delete_playlist", "context", null);

                            // The container id itself is the playlist id for this option.
                            actionListener.deletePlaylist(containerData.getContainerId());
                        }
                    });
                }
                break;

                // Empties a playlist, but only after the user confirms in a
                // ConfirmationDialogFragment.
                case CLEAR_PLAYLIST:
                {
                    Button clearPlaylist = (Button) view.findViewById(R.id.btn_context_options_clear_playlist_button);
                    activateButton(view, clearPlaylist);
                    clearPlaylist.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "CLEAR_PLAYLIST", DebugLogLevel.INFO);

                            // The message names the playlist by looking it up with the container
                            // id as a decimal string. Locale.US keeps the digits ASCII whatever
                            // the device locale, so id 42 always becomes "42".
                            final ConfirmationDialogFragment f = ConfirmationDialogFragment.
                                    newInstance("Clear Playlist", "Are you sure you want to remove all the tracks from the playlist " +
                                            "\"" + JsonLookup.getPlaylistName(String.format(Locale.US, "%d",
                                            containerData.getContainerId())) + "\"? This cannot be undone.");
                            // Clearing happens only in onOk. onCancel just logs, and the options
                            // dialog is already dismissing either way.
                            f.setListener(new ConfirmationDialogFragment.ConfirmationListener()
                            {
                                @Override
                                public void onOk()
                                {
                                    Application.log().addGeneral(TAG, "OK", DebugLogLevel.INFO);
                                    // Writes an empty track list to the playlist, addressed by
                                    // containerData's own id, not the parent id used when a single
                                    // track is removed.
                                    actionListener.updatePlaylist(containerData.getContainerId(), new ArrayList<Long>(), null);
                                }

                                @Override
                                public void onCancel()
                                {
                                    Application.log().addGeneral(TAG, "Cancel", DebugLogLevel.INFO);
                                }
                            });
                            // The options dialog's own dismissal was posted 20 ms earlier and has
                            // not run yet, so getFragmentManager is still called while this
                            // fragment is attached.
                            f.show(getFragmentManager(), "clear_playlist_dialog");
                            // The analytics event is sent when the confirmation appears, whether
                            // or not the user goes on to confirm.
                            AnswersManager.logEvent("clear_playlist", "context", null);
                        }
                    });
                }
                break;

                // Starts a new playlist from this item. Its container id goes in the fourth
                // argument, and the other arguments are null or false.
                case CREATE_PLAYLIST_FROM_TRACK:
                {
                    Button createPlaylist = (Button) view.findViewById(R.id.btn_context_options_create_playlist_from_track_button);
                    activateButton(view, createPlaylist);
                    createPlaylist.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "CREATE_PLAYLIST_FROM_TRACK", DebugLogLevel.INFO);
                            AnswersManager.logEvent("create_playlist_from_track", "context", null);

                            // Nothing is created here; the listener runs the whole creation flow.
                            actionListener.createNewPlaylist(null, false, null, containerData.getContainerId(),
                                    null, null);
                        }
                    });
                }
                break;

                // Flips the player shuffle preference through the listener. The label is set from
                // the preference's value when the dialog is built.
                case TOGGLE_SHUFFLE:
                {
                    Button toggleShuffle = (Button) view.findViewById(R.id.btn_context_options_toggle_shuffle_button);
                    // The label names the state a click will produce: with shuffle currently off
                    // it reads "Shuffle Mode On", and with shuffle on it reads "Shuffle Mode Off".
                    toggleShuffle.setText(!Application.preferences().getPlayerShuffle() ? "Shuffle Mode On" :
                            "Shuffle Mode Off");
                    activateButton(view, toggleShuffle);
                    toggleShuffle.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "TOGGLE_SHUFFLE", DebugLogLevel.INFO);

                            // Reads the preference again at click time and passes its negation, so
                            // the toggle follows the stored value even if that value changed after
                            // the label was set.
                            actionListener.setShuffle(!Application.preferences().getPlayerShuffle());
                        }
                    });
                }
                break;

                // Switches repeat between off and repeat-all, judged from the stored repeat id.
                case TOGGLE_REPEAT:
                {
                    Button toggleRepeat = (Button) view.findViewById(R.id.btn_context_options_toggle_repeat_button);
                    // Only RepeatState.NONE counts as off, so any other stored state, not just
                    // ALL, shows the "Off" label.
                    toggleRepeat.setText(Application.preferences().getPlayerRepeat().intValue() == RepeatState.NONE.getId() ?
                            "Repeat Play Queue On" :  "Repeat Play Queue Off");
                    activateButton(view, toggleRepeat);
                    toggleRepeat.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "TOGGLE_REPEAT", DebugLogLevel.INFO);

                            // Two-way toggle read at click time: a stored id equal to NONE's id
                            // sets ALL, and any other stored state sets NONE. Example: stored ALL
                            // becomes NONE, and stored NONE becomes ALL.
                            if(Application.preferences().getPlayerRepeat().intValue() == RepeatState.NONE.getId())
                            {
                                actionListener.setRepeat(RepeatState.ALL, true);
                            }
                            else
                            {
                                actionListener.setRepeat(RepeatState.NONE ,true);
                            }
                        }
                    });
                }
                break;

                // Clears the jukebox as soon as it is clicked, with no confirmation dialog.
                case CLEAR_JUKEBOX:
                {
                    Button clearQueue = (Button) view.findViewById(R.id.btn_context_options_clear_jukebox_button);
                    activateButton(view, clearQueue);
                    clearQueue.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "CLEAR_JUKEBOX", DebugLogLevel.INFO);
                            AnswersManager.logEvent("clear_queue", "context", null);

                            // Both booleans are passed as true.
                            actionListener.clearJukebox(true, true);
                        }
                    });
                }
                break;

                // Restores containerData's tracks through the listener.
                case RESTORE_TRACKS:
                {
                    Button restoreTracks = (Button) view.findViewById(R.id.btn_context_options_restore_button);
                    activateButton(view, restoreTracks);
                    // A single track gets the singular label. Other container types keep the
                    // layout's default text.
                    if(containerData.getContainerType().equals(ContainerType.TRACK))
                    {
                        restoreTracks.setText(R.string.ib_option_restore_track);
                    }
                    restoreTracks.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "RESTORE_TRACKS", DebugLogLevel.INFO);
                            AnswersManager.logEvent("restore_track", "context", null);

                            // The whole ContainerData is passed, so the listener decides which
                            // tracks it covers.
                            actionListener.restoreTracks(containerData);
                        }
                    });
                }
                break;

                // Turns on drag reordering for this container through the listener. No analytics
                // event is logged for this option.
                case REORDER_PLAYLIST_TRACKS:
                {
                    Button reorderTracks = (Button) view.findViewById(R.id.btn_context_options_reorder_tracks_button);
                    activateButton(view, reorderTracks);
                    reorderTracks.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "REORDER_PLAYLIST_TRACKS", DebugLogLevel.INFO);

                            // Passes containerData so the listener knows which playlist view to
                            // switch into reorder mode.
                            actionListener.enablePlaylistReorder(containerData);
                        }
                    });
                }
                break;

                // Empties the trash with no confirmation dialog. containerData is not used.
                case EMPTY_TRASH:
                {
                    Button emptyTrash = (Button) view.findViewById(R.id.btn_context_options_empty_trash_button);
                    activateButton(view, emptyTrash);
                    emptyTrash.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "EMPTY_TRASH", DebugLogLevel.INFO);
                            AnswersManager.logEvent("empty_trash", "context", null);

                            // The listener call takes no arguments, so the action is the same
                            // whichever item the dialog was opened for.
                            actionListener.emptyTrash();
                        }
                    });
                }
                break;

                // Moves the item's tracks to the trash after a confirmation dialog. The button
                // label becomes singular when the container is a single track.
                case TRASH:
                {
                    Button trash = (Button) view.findViewById(R.id.btn_context_options_trash_songs_button);
                    activateButton(view, trash);
                    // Same TRACK check as RESTORE_TRACKS, so the two labels stay consistent for
                    // single tracks.
                    if(containerData.getContainerType().equals(ContainerType.TRACK))
                    {
                        trash.setText(R.string.ib_option_trash_track);
                    }
                    trash.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "TRASH", DebugLogLevel.INFO);

                            String title;
                            String description;
                            // Title and message are chosen at click time from the container type:
                            // TRACK gets singular wording, and every other type gets plural
                            // wording.
                            if(containerData.getContainerType().equals(ContainerType.TRACK))
                            {
                                title = "Trash Track";
                                description = "Are you sure you want to trash this track?";
                            } else
                            {
                                title = "Trash Tracks";
                                description = "Are you sure you want to trash these tracks?";
                            }

                            // As with CLEAR_PLAYLIST, the confirmation is shown while this
                            // dialog's delayed dismissal is still pending.
                            final ConfirmationDialogFragment f = ConfirmationDialogFragment.
                                    newInstance(title, description);
                            f.setListener(new ConfirmationDialogFragment.ConfirmationListener()
                            {
                                @Override
                                public void onOk()
                                {
                                    Application.log().addGeneral(TAG, "OK", DebugLogLevel.INFO);
                                    // Unlike CLEAR_PLAYLIST, the analytics event here is logged
                                    // only after the user confirms.
                                    AnswersManager.logEvent("trash_track", "context", null);

                                    actionListener.trashContainer(containerData);
                                }

                                @Override
                                public void onCancel()
                                {
                                    Application.log().addGeneral(TAG, "Cancel", DebugLogLevel.INFO);
                                }
                            });
                            f.show(getFragmentManager(), "trash_tracks_dialog");
                        }
                    });
                }
                break;

                // Opens the details of containerData's own id for editing. For non-track
                // containers the label stays at its layout default.
                case EDIT_TRACK:
                {
                    Button editTrack = (Button) view.findViewById(R.id.btn_context_options_edit_track_button);
                    activateButton(view, editTrack);
                    // Only the label depends on the type. The click always uses getContainerId
                    // whatever the type.
                    if(containerData.getContainerType().equals(ContainerType.TRACK))
                    {
                        editTrack.setText(R.string.ib_option_edit_track);
                    }
                    editTrack.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "EDIT_TRACK", DebugLogLevel.INFO);
                            AnswersManager.logEvent("edit_track", "context", null);

                            // The true argument is the same for every item.
                            actionListener.showTrackDetails(containerData.getContainerId(), true);
                        }
                    });
                }
                break;

                // Opens album-art editing for containerData. Like SHARING_OPTIONS, no analytics
                // event is logged.
                case CHANGE_ARTWORK:
                {
                    Button changeArtwork = (Button) view.findViewById(R.id.btn_context_options_change_artwork);
                    activateButton(view, changeArtwork);
                    changeArtwork.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "CHANGE ARTWORK", DebugLogLevel.INFO);
                            actionListener.showEditAlbumArt(containerData);
                        }
                    });
                }
                break;

                // Opens the sharing options for containerData through the listener.
                case SHARING_OPTIONS:
                {
                    Button sharingOptions = (Button) view.findViewById(R.id.btn_context_options_sharing_options);
                    activateButton(view, sharingOptions);
                    sharingOptions.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SHARING OPTIONS", DebugLogLevel.INFO);
                            actionListener.showSharingOptionsDialog(containerData);
                        }
                    });
                }
                break;

                // HIDE_TAG and SHOW_TAG both call archiveTag on the same containerData. Only the
                // boolean differs: true for hide, false for show.
                case HIDE_TAG:
                {
                    Button hideTag = (Button) view.findViewById(R.id.btn_context_options_hide_tag);
                    activateButton(view, hideTag);
                    hideTag.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "HIDE TAG", DebugLogLevel.INFO);

                            // true selects the hide direction.
                            actionListener.archiveTag(containerData, true);
                        }
                    });
                }
                break;

                case SHOW_TAG:
                {
                    Button showTag = (Button) view.findViewById(R.id.btn_context_options_show_tag);
                    activateButton(view, showTag);
                    showTag.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SHOW TAG", DebugLogLevel.INFO);

                            // false selects the show direction.
                            actionListener.archiveTag(containerData, false);
                        }
                    });
                }
                break;

                // Deletes the tag represented by containerData as soon as it is clicked. There is
                // no confirmation step.
                case DELETE_TAG:
                {
                    Button deleteTag = (Button) view.findViewById(R.id.btn_context_options_delete_tag);
                    activateButton(view, deleteTag);
                    // The alert colour sets this button apart from the others, which keep the
                    // layout's text colour.
                    deleteTag.setTextColor(getResources().getColor(R.color.colorAlert));
                    deleteTag.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "DELETE TAG", DebugLogLevel.INFO);
                            actionListener.deleteTag(containerData);
                        }
                    });
                }
                break;

                // Opens tag editing for containerData. The label names what kind of item is being
                // tagged.
                case EDIT_TAGS:
                {
                    Button editTags = (Button) view.findViewById(R.id.btn_context_options_edit_tags);
                    activateButton(view, editTags);
                    // The null guard is needed because a switch on a null enum throws
                    // NullPointerException. With null data the layout's own text stays.
                    if(containerData != null) {
                        // ARTIST and ALBUM_ARTIST share one label. Any type not listed, TRACK
                        // included, falls to the single-track label in default.
                        switch(containerData.getContainerType()) {
                            case TAGS:
                                editTags.setText(getResources().getString(R.string.ib_tag_tracks));
                                break;
                            case ALBUM:
                                editTags.setText(getResources().getString(R.string.ib_tag_album));
                                break;
                            case ARTIST:
                            case ALBUM_ARTIST:
                                editTags.setText(getResources().getString(R.string.ib_tag_artist));
                                break;
                            case GENRE:
                                editTags.setText(getResources().getString(R.string.ib_tag_genre));
                                break;
                            case DATE_ADDED:
                                editTags.setText(getResources().getString(R.string.ib_tag_uploaded));
                                break;
                            case PLAYLIST:
                                editTags.setText(getResources().getString(R.string.ib_tag_playlist));
                                break;
                            default:
                                editTags.setText(getResources().getString(R.string.ib_tag_track));
                                break;
                        }
                    }
                    editTags.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "EDIT_TAGS", DebugLogLevel.INFO);
                            actionListener.showEditTags(containerData);
                        }
                    });
                }
                break;

                // Shuffle-plays containerData through the listener, separate from the
                // TOGGLE_SHUFFLE preference handled above.
                case SHUFFLE_PLAY:
                {
                    Button shufflePlay = (Button) view.findViewById(R.id.btn_context_options_shuffle_play);
                    activateButton(view, shufflePlay);
                    shufflePlay.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SHUFFLE_PLAY", DebugLogLevel.INFO);
                            AnswersManager.logEvent("shuffle_play", "context", null);

                            // Only containerData is passed; the shuffle preference is not changed
                            // here.
                            actionListener.shufflePlay(containerData);
                        }
                    });
                }
                break;

                // Clears downloaded tracks through clearCache.
                case CLEAR_DOWNLOADED_TRACKS:
                {
                    Button clearDownloads = (Button) view.findViewById(R.id.btn_context_options_clear_downloaded_button);
                    activateButton(view, clearDownloads);
                    clearDownloads.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "CLEAR_DOWNLOADED_TRACKS", DebugLogLevel.INFO);
                            AnswersManager.logEvent("clear_downloaded_tracks", "context", null);

                            // No container is passed, so this call does not depend on which item
                            // opened the dialog.
                            actionListener.clearCache();
                        }
                    });
                }
                break;

                // DOWNLOAD_ALL_TRACKS and UNCACHE_CONTAINER are the paired cacheContainer and
                // uncacheContainer calls for the same containerData.
                case DOWNLOAD_ALL_TRACKS:
                {
                    Button downloadAllTracks = (Button) view.findViewById(R.id.btn_context_options_download_all_button);
                    activateButton(view, downloadAllTracks);
                    downloadAllTracks.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "DOWNLOAD_ALL_TRACKS", DebugLogLevel.INFO);
                            AnswersManager.logEvent("download_all_tracks", "context", null);

                            actionListener.cacheContainer(containerData);
                        }
                    });
                }
                break;

                // Its log line is labelled REMOVE_ALL_TRACKS, not with the flag name, and no
                // analytics event is sent.
                case UNCACHE_CONTAINER:
                {
                    Button removeTracks = (Button) view.findViewById(R.id.btn_context_options_remove_tracks_from_device_button);
                    activateButton(view, removeTracks);
                    removeTracks.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "REMOVE_ALL_TRACKS", DebugLogLevel.INFO);
                            actionListener.uncacheContainer(containerData);
                        }
                    });
                }
                break;

                // Opens the add-random-tracks dialog. containerData is not passed.
                case ADD_RANDOM_TRACKS:
                {
                    Button addRandom = (Button) view.findViewById(R.id.btn_context_options_add_random_to_queue_button);
                    activateButton(view, addRandom);
                    addRandom.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "ADD_RANDOM_TRACKS", DebugLogLevel.INFO);
                            AnswersManager.logEvent("add_random_tracks", "context", null);

                            // The number and source of the tracks are chosen in that dialog.
                            actionListener.showAddRandomTracksDialog();
                        }
                    });
                }
                break;

                // Opens a second options level for choosing a sort.
                case SORT_VIEW:
                {
                    Button sortView = (Button) view.findViewById(R.id.btn_context_options_sort_view);
                    activateButton(view, sortView);
                    sortView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SORT_VIEW", DebugLogLevel.INFO);
                            AnswersManager.logEvent("sort_view", "context", null);

                            // Passes this dialog's own flags along with containerData.
                            actionListener.showSortView(containerData, flags);
                        }
                    });
                }
                break;

                // Every SORT_VIEW_* case follows the same steps. styleViewSort colours the button
                // when its sort is the saved default for this container type. A click saves that
                // sort as the new default for the type, sets it on containerData and asks the
                // listener to redraw the container.
                case SORT_VIEW_ALBUM_TRACK_NUMBER:
                {
                    Button sortAlbumDiscTrackNumber = (Button) view.findViewById(R.id.
                            btn_context_options_sort_album_track_number);
                    activateButton(view, sortAlbumDiscTrackNumber);
                    // Called after activateButton, so the highlight is on the button that is now
                    // in button_view.
                    styleViewSort(sortAlbumDiscTrackNumber, containerData, ViewSortType.ALBUM_TRACK_NUMBER);
                    sortAlbumDiscTrackNumber.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SORT_VIEW_ALBUM_TRACK_NUMBER", DebugLogLevel.INFO);
                            AnswersManager.logEvent("sort_view_album_track_number", "context", null);

                            // The preference is keyed by container type, so the choice becomes the
                            // default for every container of that type, not just this one.
                            DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.ALBUM_TRACK_NUMBER);
                            // The second argument is 0L for every sort except SHUFFLE.
                            containerData.setViewSort(ViewSortType.ALBUM_TRACK_NUMBER, 0L);
                            actionListener.updateContainerView(containerData);
                        }
                    });
                }
                break;

                case SORT_VIEW_ARTIST_TRACK_NAME:
                {
                    Button sortArtistTrackTitle = (Button) view.findViewById(R.id.
                            btn_context_options_sort_artist_track_name);
                    activateButton(view, sortArtistTrackTitle);
                    styleViewSort(sortArtistTrackTitle, containerData, ViewSortType.ARTIST_TRACK_NAME);
                    sortArtistTrackTitle.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SORT_VIEW_ARTIST_TRACK_NAME", DebugLogLevel.INFO);
                            AnswersManager.logEvent("sort_view_artist_track_name", "context", null);

                            DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.ARTIST_TRACK_NAME);
                            containerData.setViewSort(ViewSortType.ARTIST_TRACK_NAME, 0L);
                            actionListener.updateContainerView(containerData);
                        }
                    });
                }
                break;

                case SORT_VIEW_TRACK_NAME:
                {
                    Button sortTrackTitle = (Button) view.findViewById(R.id.btn_context_options_sort_track_title);
                    activateButton(view, sortTrackTitle);
                    styleViewSort(sortTrackTitle, containerData, ViewSortType.TRACK_NAME);
                    sortTrackTitle.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SORT_VIEW_TRACK_NAME", DebugLogLevel.INFO);
                            AnswersManager.logEvent("sort_view_track_name", "context", null);

                            DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.TRACK_NAME);
                            containerData.setViewSort(ViewSortType.TRACK_NAME, 0L);
                            actionListener.updateContainerView(containerData);
                        }
                    });
                }
                break;

                case SORT_VIEW_RATING:
                {
                    Button sortRating = (Button) view.findViewById(R.id.btn_context_options_sort_rating);
                    activateButton(view, sortRating);
                    styleViewSort(sortRating, containerData, ViewSortType.RATING);
                    sortRating.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SORT_VIEW_RATING", DebugLogLevel.INFO);

                            DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.RATING);
                            containerData.setViewSort(ViewSortType.RATING, 0L);
                            actionListener.updateContainerView(containerData);
                        }
                    });
                }
                break;

                case SORT_VIEW_PLAYS:
                {
                    Button sortPlays = (Button) view.findViewById(R.id.btn_context_options_sort_plays);
                    activateButton(view, sortPlays);
                    styleViewSort(sortPlays, containerData, ViewSortType.PLAYS);
                    sortPlays.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SORT_VIEW_PLAYS", DebugLogLevel.INFO);

                            DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.PLAYS);
                            containerData.setViewSort(ViewSortType.PLAYS, 0L);
                            actionListener.updateContainerView(containerData);
                        }
                    });
                }
                break;

                case SORT_VIEW_GENRE:
                {
                    Button sortGenre = (Button) view.findViewById(R.id.btn_context_options_sort_genre);
                    activateButton(view, sortGenre);
                    styleViewSort(sortGenre, containerData, ViewSortType.GENRE);
                    sortGenre.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SORT_VIEW_GENRE", DebugLogLevel.INFO);

                            DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.GENRE);
                            containerData.setViewSort(ViewSortType.GENRE, 0L);
                            actionListener.updateContainerView(containerData);
                        }
                    });
                }
                break;

                case SORT_VIEW_LENGTH:
                {
                    Button sortLength = (Button) view.findViewById(R.id.btn_context_options_sort_length);
                    activateButton(view, sortLength);
                    styleViewSort(sortLength, containerData, ViewSortType.LENGTH);
                    sortLength.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SORT_VIEW_LENGTH", DebugLogLevel.INFO);

                            DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.LENGTH);
                            containerData.setViewSort(ViewSortType.LENGTH, 0L);
                            actionListener.updateContainerView(containerData);
                        }
                    });
                }
                break;

                // Uses the same steps as the other sorts, except for the value passed to
                // setViewSort.
                case SORT_VIEW_SHUFFLE:
                {
                    Button sortShuffle = (Button) view.findViewById(R.id.btn_context_options_sort_shuffle);
                    activateButton(view, sortShuffle);
                    styleViewSort(sortShuffle, containerData, ViewSortType.SHUFFLE);
                    sortShuffle.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SORT_VIEW_SHUFFLE", DebugLogLevel.INFO);

                            DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.SHUFFLE);
                            // Passes the current time in milliseconds instead of 0L, so each click
                            // gives setViewSort a new value, even if shuffle is already the
                            // selected sort.
                            containerData.setViewSort(ViewSortType.SHUFFLE, System.currentTimeMillis());
                            actionListener.updateContainerView(containerData);
                        }
                    });
                }
                break;

                case SORT_VIEW_YEAR:
                {
                    Button sortYear = (Button) view.findViewById(R.id.btn_context_options_sort_year);
                    activateButton(view, sortYear);
                    styleViewSort(sortYear, containerData, ViewSortType.YEAR);
                    sortYear.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SORT_VIEW_YEAR", DebugLogLevel.INFO);

                            DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.YEAR);
                            containerData.setViewSort(ViewSortType.YEAR, 0L);
                            actionListener.updateContainerView(containerData);
                        }
                    });
                }
                break;

                // SHOW_TRACKS and HIDE_TRACKS log the same event name, told apart by the third
                // argument "on" or "off".
                case SHOW_TRACKS:
                {
                    Button showTracks = (Button) view.findViewById(R.id.btn_context_options_show_tracks);
                    activateButton(view, showTracks);
                    showTracks.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "SHOW_TRACKS", DebugLogLevel.INFO);
                            // The third argument is "on" here.
                            AnswersManager.logEvent("show_tracks", "context", "on");

                            // false expands the album rows to show their tracks. HIDE_TRACKS
                            // passes true.
                            actionListener.collapseAlbums(false);
                        }
                    });
                }
                break;

                // Mirror of SHOW_TRACKS, with "off" and collapseAlbums(true).
                case HIDE_TRACKS:
                {
                    Button hideTracks = (Button) view.findViewById(R.id.btn_context_options_hide_tracks);
                    activateButton(view, hideTracks);
                    hideTracks.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setPressedAndDismiss(v);
                            BroadcastApplication.log().addUI(TAG, "HIDE_TRACKS", DebugLogLevel.INFO);
                            AnswersManager.logEvent("show_tracks", "context", "off");

                            actionListener.collapseAlbums(true);
                        }
                    });
                }
                break;

                // Opens the album this track belongs to. The button gets no pressed highlight; it
                // only calls dismissDelayed after opening.
                case GO_TO_ALBUM:
                {
                    Button goToAlbum = (Button) view.findViewById(R.id.btn_context_options_go_to_album);
                    activateButton(view, goToAlbum);
                    goToAlbum.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // setPressedAndDismiss is not called, so the background is not
                            // changed, and the dismissal is queued only after openContainer
                            // returns.
                            Application.log().addUI(TAG, "Go to album: " + containerData.toString(), DebugLogLevel.INFO);
                            Long albumId = JsonLookup.getAlbumId(containerData.getContainerId());
                            // This local hides the field. It targets the looked-up album, sorted
                            // by album name A to Z, while OptionDialogFragment.this.containerData
                            // still names the item the dialog was opened for.
                            ContainerData containerData = new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.ALBUM,
                                    null, albumId, null);
                            // The third argument is the original item's container type, reached
                            // through OptionDialogFragment.this because the local above hides the
                            // field.
                            actionListener.openContainer(containerData, true,
                                    OptionDialogFragment.this.containerData.getContainerType());
                            dismissDelayed();
                        }
                    });
                }
                break;

                // Same flow as GO_TO_ALBUM, but for the artist: the id comes from
                // JsonLookup.getArtistId, with artist-name A to Z sorting, and again no pressed
                // highlight.
                case GO_TO_ARTIST:
                {
                    Button goToArtist = (Button) view.findViewById(R.id.btn_context_options_go_to_artist);
                    activateButton(view, goToArtist);
                    goToArtist.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Application.log().addUI(TAG, "Go to artist: " + containerData.toString(), DebugLogLevel.INFO);
                            // Looked up from this item's container id, as the album id is in
                            // GO_TO_ALBUM.
                            Long artistId = JsonLookup.getArtistId(containerData.getContainerId());
                            ContainerData containerData = new ContainerData(SortType.ARTIST_NAME_A_Z, ContainerType.ARTIST,
                                null, artistId, null);
                            actionListener.openContainer(containerData, true,
                                    OptionDialogFragment.this.containerData.getContainerType());
                            dismissDelayed();
                        }
                    });
                }
                break;

                // Shows a thumbs row that maps onto the star rating: thumb down is 1 and thumb up
                // is 5.
                case THUMB_RATING:
                {
                    // The rating row is a LinearLayout, not a Button, so the moves activateButton
                    // performs are repeated inline here.
                    final LinearLayout thumbRatingView = (LinearLayout) view.findViewById(R.id.btn_context_thumbs_rating);
                    LinearLayout buttonHolder = view.findViewById(R.id.context_options_button_holder);
                    buttonHolder.removeView(thumbRatingView);
                    LinearLayout buttonView = view.findViewById(R.id.button_view);
                    buttonView.addView(thumbRatingView);
                    thumbRatingView.setVisibility(View.VISIBLE);

                    final Button thumbDown = (Button) view.findViewById(R.id.btn_context_options_thumb_down);
                    final Button thumbUp = (Button) view.findViewById(R.id.btn_context_options_thumb_up);

                    // The current rating is read once when the dialog is built, always as a TRACK.
                    // Both listeners compare against this captured value, not against a new
                    // lookup.
                    final Long rating = JsonLookup.getStarRating(containerData.getContainerId(), ContainerType.TRACK);
                    if(rating != null)
                    {
                        // 1 fills thumb down and 5 fills thumb up. Any other value, or null,
                        // leaves both icons unfilled.
                        if(rating == 1L)
                        {
                            thumbDown.setBackground(getResources().getDrawable(R.drawable.ic_icon_thumb_down_fill));
                        }
                        else if(rating == 5L)
                        {
                            thumbUp.setBackground(getResources().getDrawable(R.drawable.ic_icon_thumb_up_fill));
                        }
                    }

                    // Each thumb toggles against the captured rating, and either click closes the
                    // dialog, so the captured value never needs updating.
                    thumbDown.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // A click on the thumb that is already set clears the rating to 0;
                            // otherwise the rating becomes 1. Example: captured 1 gives setRating
                            // 0, and captured 5, 3 or null gives setRating 1.
                            if(rating != null && rating == 1L)
                            {
                                thumbDown.setBackground(getResources().getDrawable(R.drawable.ic_icon_thumb_down));
                                actionListener.setRating(containerData, 0L);
                            }
                            else
                            {
                                thumbDown.setBackground(getResources().getDrawable(R.drawable.ic_icon_thumb_down_fill));
                                actionListener.setRating(containerData, 1L);
                            }
                            // The icon swap above is made just before the delayed dismissal, the
                            // same order setPressedAndDismiss uses for its highlight.
                            dismissDelayed();
                        }
                    });

                    thumbUp.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Same toggle for 5: captured 5 clears the rating to 0, and anything
                            // else, including 1, sets it to 5.
                            if(rating != null && rating == 5L)
                            {
                                thumbUp.setBackground(getResources().getDrawable(R.drawable.ic_icon_thumb_up));
                                actionListener.setRating(containerData, 0L);
                            }
                            else
                            {
                                thumbUp.setBackground(getResources().getDrawable(R.drawable.ic_icon_thumb_up_fill));
                                actionListener.setRating(containerData, 5L);
                            }
                            dismissDelayed();
                        }
                    });
                }
                break;

                // Flags without a case here add no button and are ignored.
                default:
                    break;
            }
        }

        // Cancel is wired once for every flag set, outside the loop. It does not go through
        // activateButton, so the layout decides where it sits.
        Button cancel = (Button) view.findViewById(R.id.btn_context_options_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Log
                BroadcastApplication.log().addUI(TAG, "options_cancel_button", DebugLogLevel.INFO);
                // Cancel button. Set highlight before dismissing
                setPressedAndDismiss(v);

                // Works as a back step for nested menus: when parentFlags were supplied, the
                // parent options dialog is reopened for the same containerData while this one's
                // dismissal is pending.
                if(parentFlags != null)
                {
                    actionListener.showOptionsDialog(parentFlags, containerData);
                }
            }
        });
    }

    /**
     * Moves a button from the holder layout into button_view and makes it visible. Because addView
     * appends, buttons appear in the order their flags were listed.
     */
    private void activateButton(View view, Button button)
    {
        LinearLayout buttonHolder = view.findViewById(R.id.context_options_button_holder);
        // removeView does nothing when the button is not a child of the holder. addView then
        // throws IllegalStateException for a child that still has a parent, so each flag should
        // appear only once in flags.
        buttonHolder.removeView(button);
        LinearLayout buttonView = view.findViewById(R.id.button_view);
        buttonView.addView(button);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the clicked view by painting its background with the windowBackground colour, then
     * queues the dialog dismissal. Cancel and most option handlers call it first thing in their
     * click.
     */
    private void setPressedAndDismiss(View v)
    {
        v.setBackgroundColor(Application.getContext().getResources().getColor(R.color.windowBackground)); // Selected
        dismissDelayed();
    }

    /**
     * Posts the dismissal 20 ms later, so a highlight or icon change set just before can be drawn.
     * getDialog() is read when the runnable runs, not when it is posted.
     */
    private void dismissDelayed()
    {
        // new Handler() binds to the calling thread's Looper. The callers are click listeners, so
        // the runnable runs on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                getDialog().dismiss();
            }
        }, 20);
    }

    /**
     * Sets the text to colorAccent when viewSortType is the saved default for this container's
     * type; otherwise the layout's colour stays. The parameter hides the field, but every caller
     * here passes the field.
     */
    private void styleViewSort(Button button, ContainerData containerData, ViewSortType viewSortType)
    {
        if(DefaultViewSort.getPreference(containerData.getContainerType()).equals(viewSortType))
        {
            button.setTextColor(ContextCompat.getColor(Application.getContext(), R.color.colorAccent));
        }
    }

    /**
     * Left empty, with no super call, so nothing is written to outState. The fields are rebuilt
     * only from the arguments read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // do nothing
    }
}
