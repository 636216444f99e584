/*
 * A Gson model for a command entry: a numeric timestamp plus an untyped JSON value.
 */
package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class Command {

	@SerializedName("timestamp")
	Double timestamp;
	@SerializedName("value")
	JsonElement value;

	public Double getTimestamp() {
		return timestamp;
	}

	public JsonElement getValue() {
		return value;
	}
}
