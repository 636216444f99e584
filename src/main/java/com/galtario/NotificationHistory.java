package com.galtario;

import com.google.gson.reflect.TypeToken;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.DataFile;
import com.galtario.undoables.Undoable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds up to MAX_ENTRIES notifications, newest first, saved as JSON after the base file content.
 */
public class NotificationHistory extends DataFile {
    public static String TAG = "NotificationHistory";
    public static int MAX_ENTRIES = 100;
    private List<NotificationHistoryItem> notificationHistoryItemList;


    /**
     * The list stays null until load or createNew runs; add, get and the counts throw before then.
     */
    public NotificationHistory() {
        //  Create an object, but do not load from file.
        super( "notifications.ibdb" );
    }

    /**
     * Only the newest title is compared, so a repeat further back is added again; the file is
     * saved even when nothing changed.
     */
    public synchronized void add( String notificationText, Undoable undoable, boolean isUsefulToUser ) {
        if( notificationHistoryItemList.size() > 0 && notificationHistoryItemList.get( 0 )
                .getTitle()
                .equals( notificationText ) ) {
                Application.log().addGeneral(TAG, "Skipping duplicate notification item", DebugLogLevel.INFO);
        } else {
            // Newest items are at the front, so drop the oldest from the end.
            while( notificationHistoryItemList.size() >= MAX_ENTRIES ) {
                // With 100 stored, one is removed here, so the list holds 100 again after the
                // insert.
                notificationHistoryItemList.remove( notificationHistoryItemList.size() - 1 );
            }
            notificationHistoryItemList.add(0, new NotificationHistoryItem( notificationText, undoable, isUsefulToUser ) );
        }
        save();
    }

    public NotificationHistoryItem get( int position ) {
        return notificationHistoryItemList.get( position );
    }

    public int getCount() {
        return notificationHistoryItemList.size();
    }

    public int getWaitingAlertCount() {
        int ret = 0;
        for( NotificationHistoryItem item : notificationHistoryItemList ) {
            if( item.isHighlighted() && !item.wasViewed() )
                ret++;
        }
        return ret;
    }

    /**
     * A bad index is logged, not thrown; the viewed flag is not saved here.
     */
    public void markAlertRead( int notificationItem ) {
        try {
            notificationHistoryItemList.get( notificationItem ).setViewed( true );
        } catch( Exception e ) {
            Application.log().addGeneral(TAG, "Unable to update alert status: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    // Use the default path anyway...
    @Override
    public File save() {
        return save( getPath() );
    }

    @Override
    public File save( String path ) {
        // A null from the base save means nothing is written and null is returned.
        File file = super.save( path );
        if( file != null ) {
            BufferedWriter writer;
            try {
                // Opened in append mode, so the JSON follows whatever the base save wrote.
                writer = new BufferedWriter( new FileWriter( file, true ) );
                // Gson skips the transient undoable, so restored items cannot be undone.
                Application.api().getGson().toJson( notificationHistoryItemList, writer );
                writer.flush();
                writer.close();
                if( notificationHistoryItemList != null )
                    Application.log().addGeneral(TAG, "Notification saved " + notificationHistoryItemList.size() + " notifications to " + file.getName(), DebugLogLevel.INFO);
                return file;
            } catch( Exception e ) {
                Application.log().addGeneral(TAG, "Error saving Notification History " + e.getMessage(), DebugLogLevel.ERROR);
            }
        }
        return null;
    }

    @Override
    public File load( String path ) {
        BufferedReader reader;
        FileReader fReader;

        File file = super.load( path );
        if( file != null ) {
            try {
                fReader = new FileReader( file );
                reader = new BufferedReader( fReader );

                // Only the first line is read, so the JSON must be written on one line.
                String str = reader.readLine();

                Type t = new TypeToken<ArrayList<NotificationHistoryItem>>() {
                }
                        .getType();
                try{
                    // A parse failure is logged and leaves the list as it was; a null result
                    // becomes an empty list below.
                    notificationHistoryItemList = Application.api().getGson().fromJson( str, t );
                }catch( Exception e){
                    Application.log().addGeneral(TAG, "Unable to load notifications "+e.getMessage(), DebugLogLevel.ERROR);
                }
                if( notificationHistoryItemList == null ) {
                    notificationHistoryItemList = new ArrayList<>();
                }

                Application.log().addGeneral(TAG, "Notification loaded " + notificationHistoryItemList.size() + " notifications", DebugLogLevel.INFO);

                reader.close();
                return file;
            } catch( Exception e ) {
                Application.log().addGeneral(TAG, "Error loading Notification History " + e.getMessage(), DebugLogLevel.ERROR);
                // Any read error replaces the history with an empty one and saves it.
                return createNew();
            }
        } else{
            // Does not exist - create.
            return createNew();
        }
    }

    @Override
    public File createNew() {
        Application.log().addGeneral(TAG, "Creating new", DebugLogLevel.INFO);
        notificationHistoryItemList = new ArrayList<>();
        return save();
    }

}
