/*
 * Persists a newest-first list of issue titles, capped at MAX_ENTRIES, to a data file as JSON
 * through the app's Gson instance. add, get and getCount work on the list that load or createNew
 * assigns, and every add is followed by a save. When the file is missing or unreadable, load falls
 * back to createNew, which starts an empty list and writes it.
 */
package com.galtario.iblib.debug;

import com.google.gson.reflect.TypeToken;
import com.galtario.iblib.Application;
import com.galtario.iblib.util.DataFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class IssueHistory extends DataFile {

  public static String TAG = "IssueHistory";
  private List<IssueHistoryItem> issueHistoryItemList;
  public static int MAX_ENTRIES = 100;

  public IssueHistory() {
    super("issues.ibdb");
  }

  /**
   * Synchronized so that concurrent adds cannot interleave trimming, insertion and saving.
   */
  public synchronized void add(String issue) {
    // Only a repeat of the newest title is skipped. An older duplicate is added again, and the
    // file is saved either way.
    if (!issueHistoryItemList.isEmpty() && issueHistoryItemList.get(0).getTitle().equals(issue)) {
      Application.log().addGeneral(TAG, "Skipping duplicate issue item", DebugLogLevel.INFO);
    } else {
      // Drops the oldest entries from the end until there is room. With 100 stored, one is removed
      // before the new item goes in at index 0, which keeps the size at 100.
      while (issueHistoryItemList.size() >= MAX_ENTRIES) {
        issueHistoryItemList.remove(issueHistoryItemList.size() - 1);
      }
      issueHistoryItemList.add(0, new IssueHistoryItem(issue));
    }
    this.save();
  }

  public IssueHistoryItem get(int index) {
    return issueHistoryItemList.get(index);
  }

  public int getCount() {
    return issueHistoryItemList.size();
  }

  @Override
  public File save() {
    return save(getPath());
  }

  @Override
  public File save(String path) {
    File file = super.save(path);

    // Returns null when the base class gives no file, and also when writing fails.
    if (file == null) {
      return null;
    }

    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
      Application.api().getGson().toJson(issueHistoryItemList, writer);
      writer.flush();
      return file;
    } catch (Exception e) {
      Application.log().addGeneral(TAG, "Error saving Issue History: " + e.getMessage(), DebugLogLevel.ERROR);
      return null;
    }
  }

  @Override
  public File load(String path) {
    File file = super.load(path);

    if (file == null) {
      return createNew();
    }

    BufferedReader reader;
    String buffer;

    try {
      reader = new BufferedReader(new FileReader(file));
      // Only the first line is read and parsed as the JSON list.
      buffer = reader.readLine();

      Type listType = new TypeToken<ArrayList<IssueHistoryItem>>() {
      }.getType();
      try {
        issueHistoryItemList = (List<IssueHistoryItem>) Application.api().getGson().fromJson(buffer, listType);
      } catch (Exception e) {
        Application.log().addGeneral(TAG, "Unable to load issue history " + e.getMessage(), DebugLogLevel.ERROR);
      }

      // Covers a failed parse or an empty line when no list was already held, so later calls
      // always get a list.
      if (issueHistoryItemList == null) {
        issueHistoryItemList = new ArrayList<>();
      }

      Application.log().addGeneral(TAG, "Issue history loaded " + issueHistoryItemList.size() + " issues", DebugLogLevel.INFO);
      reader.close();
      return file;
    } catch (Exception e) {
      Application.log().addGeneral(TAG, "Error loading Issue History: " + e.getMessage(), DebugLogLevel.ERROR);
      return createNew();
    }
  }

  @Override
  public File createNew() {
    Application.log().addGeneral(TAG, "Creating new", DebugLogLevel.INFO);

    issueHistoryItemList = new ArrayList<>();
    return save();
  }
}
