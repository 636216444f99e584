/*
 * Holds one message between two users: recipient and sender ids, send and read dates, an id and
 * the text. Gson fills the annotated fields from the snake_case JSON keys, and isInbound compares
 * the recipient with the stored user id.
 */
package com.galtario.iblib.messaging;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.Application;

import java.util.Date;

public class Message {
    @SerializedName("to_id")
    private long toUserId;
    @SerializedName("from_id")
    private long fromUserId;
    @SerializedName("sent_on")
    private Date dateSent;
    @SerializedName("read_on")
    private Date dateRead;
    private long id;
    private String message;

    public Message(long id, long toUserId, long fromUserId,
                   Date dateSent, Date dateRead,
                   String message){

        this.id = id;
        this.toUserId = toUserId;
        this.fromUserId = fromUserId;
        this.dateSent = dateSent;
        this.dateRead = dateRead;
        this.message = message;
    }

    public long getId(){
        return this.id;
    }

    public long getToUserId() {
        return toUserId;
    }

    public long getFromUserId() {
        return fromUserId;
    }

    public Date getDateSent() {
        return dateSent;
    }

    public Date getDateRead() {
        return dateRead;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True only when the recipient id equals the user id read from the application's preferences
     * at call time, so the answer follows those preferences.
     */
    public boolean isInbound(){
        return (this.toUserId == Application.preferences().getUserId());
    }

    /**
     * The only setter, so a message can be marked read after it is built while every other field
     * stays fixed.
     */
    public void setDateRead(Date dateRead){
        this.dateRead = dateRead;
    }
}
