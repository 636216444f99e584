package com.galtario.iblib.debug;

import java.util.Date;

/**
 * One entry of the issue history: the issue text and when it was recorded. Stored by IssueHistory
 * as part of a Gson list.
 */
public class IssueHistoryItem
{

  private final String title;
  /**
   * Epoch milliseconds at creation; getTimestamp builds a Date from it.
   */
  private final Long timestamp;

  public IssueHistoryItem(String title)
  {
    this.title = title;
    this.timestamp = System.currentTimeMillis();
  }

  public String getTitle()
  {
    return title;
  }

  public Date getTimestamp()
  {
    return new Date(timestamp);
  }
}
