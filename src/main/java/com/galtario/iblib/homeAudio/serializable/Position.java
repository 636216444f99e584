/*
 * A Gson model for a playback start point, read from start_time and start_position. The getters
 * replace missing values with 0.0, so a Position built from nulls prints as time: 0.0 position
 * 0.0.
 */
package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.annotations.SerializedName;

public class Position {

	@SerializedName("start_time")
	private final Double time;
	
	@SerializedName("start_position")
	private final Double position;

	public Double getTime() {
		return time == null ? 0.0 : time;
	}

	public Double getPosition() {
		return position == null ? 0.0 : position;
	}

	public Position(Double time, Double position) {
		this.time = time;
		this.position = position;
	}

	@Override
	public String toString() {
		return "time: " + getTime() + " position " + getPosition();
	}
}
