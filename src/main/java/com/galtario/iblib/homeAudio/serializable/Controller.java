/*
 * A Gson model for one controller in a session. It holds the device name, id, coordinates, local
 * and remote addresses, role, socket and user id, all kept as strings. The constructor fills every
 * field, and each getter returns its field unchanged.
 */
package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.annotations.SerializedName;

public class Controller {

	@SerializedName("device_name")
	private String deviceName;
	@SerializedName("id")
	private String id;
	@SerializedName("lat")
	private String lat;
	@SerializedName("lng")
	private String lng;
	@SerializedName("local_addr")
	private String localAddr;
	@SerializedName("remote_addr")
	private String remoteAddr;
	@SerializedName("role")
	private String role;
	@SerializedName("socket")
	private String socket;

	public String getDeviceName() {
		return deviceName;
	}

	public String getId() {
		return id;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getLocalAddr() {
		return localAddr;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getRole() {
		return role;
	}

	public String getSocket() {
		return socket;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Declared after the getters, but Gson maps fields by their annotation, not by position, so
	 * this reads the user_id key like the others.
	 */
	@SerializedName("user_id")
	private String userId;

	public Controller(String deviceName, String id, String lat, String lng, String localAddr,
                      String remoteAddr, String role, String socket, String userId) {
		this.deviceName = deviceName;
		this.id = id;
		this.lat = lat;
		this.lng = lng;
		this.localAddr = localAddr;
		this.remoteAddr = remoteAddr;
		this.role = role;
		this.socket = socket;
		this.userId = userId;
	}
}
