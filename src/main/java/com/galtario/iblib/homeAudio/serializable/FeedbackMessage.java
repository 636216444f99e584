/*
 * A Gson model whose only content is a JSON object under the value key.
 */
package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class FeedbackMessage {

	@SerializedName("value")
	JsonObject value;

	public JsonObject getValue() {
		return value;
	}

}
