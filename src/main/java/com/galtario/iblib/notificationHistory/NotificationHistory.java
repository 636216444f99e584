/*
 * Keeps a newest-first history of notification items, capped at MAX_ENTRIES, and stores it as JSON
 * in a data file handled by the DataFile base class. add skips a title that matches the current
 * newest one. Otherwise it trims the oldest items and inserts the new one at the front. It then
 * saves the whole list, whether or not anything was added. load replaces the list from the file,
 * and any failure there resets it through createNew. The list is assigned only in load and
 * createNew.
 */
package com.galtario.iblib.notificationHistory;

import com.google.gson.reflect.TypeToken;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.DataFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NotificationHistory extends DataFile
{
  public static String TAG = "NotificationHistory";

  /**
   * Index 0 is the most recent item.
   */
  private List<NotificationHistoryItem> notificationHistoryItemList;
  // Upper bound on the number of items kept in the history file
  public static int MAX_ENTRIES = 100;

  public NotificationHistory()
  {
    super("notifications.ibdb");
  }

  /**
   * Only the newest title is checked for duplicates. For example, adding "A", "A" keeps one item,
   * but "A", "B", "A" keeps three. When the list is full at 100, the loop removes index 99, and
   * the insert brings it back to 100.
   */
  public synchronized void add(String notificationTxt, Undoable undoable, boolean highlight)
  {
    if (!notificationHistoryItemList.isEmpty() && notificationHistoryItemList.get(0).getTitle().equals(notificationTxt)){
      Application.log().addGeneral(TAG, "Skipping duplicate notification item", DebugLogLevel.INFO);
    }else {
      // Newest items are at the front, so drop from the end
      while (notificationHistoryItemList.size() >= MAX_ENTRIES){
        notificationHistoryItemList.remove(notificationHistoryItemList.size() - 1);
      }
      notificationHistoryItemList.add(
              0,
              new NotificationHistoryItem(
                      notificationTxt,
                      undoable,
                      highlight
              ));
    }
    save();

  }

  public NotificationHistoryItem get(int index)
  {
    return notificationHistoryItemList.get(index);
  }

  public int getCount()
  {
    return notificationHistoryItemList.size();
  }

  public int getWaitingAlertCount(){
    int count = 0;

    for(NotificationHistoryItem item: notificationHistoryItemList){
      if (item.isHighlighted() && !item.wasViewed()) count++;
    }
    return count;
  }
  /**
   * An index out of range is caught and logged. This method does not save, so the viewed flag
   * reaches the file only at the next save.
   */
  public void markAlertRead(int index){
    try {
      notificationHistoryItemList.get(index).setViewed(true);
    }catch (Exception e){
      Application.log().addGeneral(TAG, "Unable to update alert status: " + e.getMessage(), DebugLogLevel.ERROR);
    }
  }

  @Override
  public File save()
  {
    return this.save(getPath());
  }

  @Override
  public File save(String filePath)
  {
    // The base save returns the file, or null when it fails. The writer opens the file in append
    // mode, so the JSON follows whatever the base wrote. A write error makes this method return
    // null.
    File dataFile = super.save(filePath);
    if (dataFile != null)
    {
      try (BufferedWriter bW = new BufferedWriter(new FileWriter(dataFile, true)))
      {
        Application.api().getGson().toJson(notificationHistoryItemList, bW);
        bW.flush();
        if (notificationHistoryItemList != null)
        {
          Application.log().addGeneral(TAG, "Notification saved " + notificationHistoryItemList.size() + " notifications to " + dataFile.getName(), DebugLogLevel.INFO);
        }
      }
      catch (Exception e)
      {
        Application.log().addGeneral(TAG, "Error saving Notification History " + e.getMessage(), DebugLogLevel.ERROR);
        dataFile = null;
      }
    }
    return dataFile;
  }

  @Override
  public File load(String filePath)
  {
    File dataFile = super.load(filePath);
    if (dataFile != null)
    {
      try
      {
        // Only the first line is read, so the whole list must be on one line.
        BufferedReader bR = new BufferedReader(new FileReader(dataFile));
        String jsonString = bR.readLine();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // NotificationHistoryItem objects instead of maps.
        Type type = new TypeToken<ArrayList<NotificationHistoryItem>>()
        {
        }.getType();
        try
        {
          notificationHistoryItemList = Application.api().getGson().fromJson(jsonString, type);
        }
        catch (Exception e)
        {
          Application.log().addGeneral(TAG, "Unable to load notifications " + e.getMessage(), DebugLogLevel.ERROR);
        }

        // An empty file makes readLine return null, and fromJson then returns null, so the history
        // starts out empty.
        if (notificationHistoryItemList == null)
        {
          notificationHistoryItemList = new ArrayList<>();
        }
        Application.log().addGeneral(TAG, "Notification loaded " + notificationHistoryItemList.size() + " notifications", DebugLogLevel.INFO);
        bR.close();
      }
      catch (Exception e)
      {
        Application.log().addGeneral(TAG, "Error loading Notification History " + e.getMessage(), DebugLogLevel.ERROR);
        // Any read error replaces the history with a new empty list, and that list is saved.
        dataFile = createNew();
      }
    }
    else
    {
      dataFile = createNew();
    }
    return dataFile;
  }

  @Override
  public File createNew()
  {
    Application.log().addGeneral(TAG, "Creating new", DebugLogLevel.INFO);
    notificationHistoryItemList = new ArrayList<>();
    return save();
  }


}
