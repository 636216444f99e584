/*
 * A Gson model for a reply from the home audio service. It holds the command name, result flag,
 * message, role, member map and preferences, plus end and reconnect flags and a timestamp kept as
 * a raw JSON primitive. Two getters turn a missing flag into false, and getTimestampLong converts
 * the primitive when called.
 */
package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.model.Member;
import com.galtario.iblib.api.model.Preferences;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;

public class Response {

	@SerializedName("command")
	private String command;
	
	@SerializedName("members")
	private HashMap<String, Member> members;
	
	@SerializedName("message")
	private String message;
	
	public String getMessage() {
		return message;
	}

	public String getRole() {
		return role;
	}

	@SerializedName("role")
	private String role;
	
	@SerializedName("result")
	private Boolean result;

	public Boolean getResult() {
		return result;
	}
	@SerializedName("timestamp")
	private JsonPrimitive timestamp;
	
	@SerializedName("end")
	private Boolean end;
	
	@SerializedName("preferences")
	private Preferences preferences;
	
	@SerializedName("reconnect")
	private Boolean reconnect;

	public JsonPrimitive getTimestamp() {
	    return timestamp;
    }

	/**
	 * Throws NullPointerException when no timestamp was received. A numeric primitive such as 1.5
	 * truncates to 1, and a non-numeric string throws NumberFormatException.
	 */
	public long getTimestampLong() {
	    return timestamp.getAsLong();
    }
	
	public String getCommand() {
		return command;
	}
	
	public HashMap<String, Member> getMembers() {
		return members;
	}
	
	public Boolean getEnd() {
		return end;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public Boolean getReconnect() {
		return reconnect == null ? false : reconnect;
	}

	/**
	 * Uses the same null-to-false rule as getReconnect, while getEnd returns the raw value, which
	 * may be null.
	 */
	public boolean isEnd() {
		return Objects.requireNonNullElse(end, false);
	}

	public Response(String message,  Boolean result, JsonPrimitive timestamp, boolean end, Hashtable<String, Controller> members, String command) {
		this.message = message;
		this.result = result;
		this.timestamp = timestamp;
		this.end = end;
		this.command = command;
	}


}
