package com.galtario.iblib.messaging;

import com.galtario.iblib.Application;
import com.galtario.iblib.R;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class Messages {
    //Messages from iBroadcast come from this user id
    public static long IB_USER_ID = 1000000L;
    //Limit blackbox sends to one every 15 minutes
    private static long fifteenMinutesInMs = 900000;
    /**
     * Starts one full interval in the past, so the first shouldSendBlackbox after class load
     * returns true.
     */
    private static long lastBlackboxSentTime = System.currentTimeMillis() - fifteenMinutesInMs;
    /**
     * Copy-on-write, so readers iterate a snapshot while writers run. Every add, set or clear
     * copies the whole list.
     */
    private static CopyOnWriteArrayList<Message> messages = new CopyOnWriteArrayList<>();

    public static CopyOnWriteArrayList<Message> getMessages(){
        return messages;
    }

    /**
     * Returns a new list with stored messages newest-first, reversing storage order, and a local
     * welcome message appended last. The welcome message has id 0 and null dates and is never
     * stored, so countUnread never sees it.
     */
    public static CopyOnWriteArrayList<Message>getMessagesAdapter(){
        CopyOnWriteArrayList<Message> messages = new CopyOnWriteArrayList<>();
        for (int i = Messages.messages.size() - 1; i >=0; i--){
            messages.add(Messages.messages.get(i));
        }

        messages.add(new Message(0L,
                Application.preferences().getUserId(), IB_USER_ID,
                null, null,
                Application.getContext()
                        .getResources()
                        .getString(R.string.ib_send_feedback_welcome_message)));

        return messages;
    }

    public static void blackboxSent(){
        lastBlackboxSentTime = System.currentTimeMillis();
    }

    public static boolean shouldSendBlackbox(){
        long delta = System.currentTimeMillis() - lastBlackboxSentTime;
        // Example: sent at 1,000,000 ms and asked at 1,900,000 ms gives a delta of 900,000, which
        // is allowed.
        return (delta >= fifteenMinutesInMs);
    }

    public static void add(Message message){
        Message[] messages = {message};
        add(messages);
    }

    /**
     * Merges first by id, then by identical text. An id match only copies a non-null read date and
     * never clears one. A text match replaces the stored entry. Anything else is appended.
     * Duplicates within one array merge into the earlier entry.
     */
    public static void add(Message[] messages){
        for (Message m : messages){
            int i = findIdIndex(m.getId());
            if (i == -1){
                i = findContentIndex(m.getMessage());

                if (i == -1){
                    Messages.messages.add(m);
                }
                else{
                    Messages.messages.set(i, m);
                }
            }
            else{
                if (m.getDateRead() != null){
                    Messages.messages.get(i).setDateRead(m.getDateRead());
                }
            }
        }
    }

    public static void replace(Message[] messages){
        Messages.messages.clear();
        // Clear and addAll are two separate writes, so a reader in between sees an empty list.
        Messages.messages.addAll(Arrays.asList(messages));
    }

    public static void remove(Message message){
        messages.remove(message);
    }

    public static void clear(){
        messages.clear();
    }

    /**
     * Counts only messages with no read date that are addressed to the current user. Outbound
     * messages never count.
     */
    public static int countUnread(){
        int total = 0;

        for (int i = 0; i < messages.size(); i++){
            if (messages.get(i).getDateRead() == null) {
                if (messages.get(i).getToUserId() == Application.preferences().getUserId()) {
                    total++;
                }
            }
        }

        return total;
    }

    public static void flagRead(long id){
        for (int i = 0; i < messages.size(); i++){
            if (messages.get(i).getDateRead() == null){
                messages.get(i).setDateRead(new Date(System.currentTimeMillis()));
            }
        }
    }

    private static int findIdIndex(long id){
        for (int i = 0; i < messages.size(); i++){
            if (messages.get(i).getId() == id){
                return i;
            }
        }

        return -1;
    }

    private static int findContentIndex(String content){
        for (int i = 0; i < messages.size(); i++){
            if (messages.get(i).getMessage().equals(content)){
                return i;
            }
        }

        return -1;
    }
}
