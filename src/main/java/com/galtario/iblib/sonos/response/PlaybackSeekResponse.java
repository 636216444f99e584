/*
 * Has no fields of its own beyond those of SonosResponse.
 */
package com.galtario.iblib.sonos.response;

@SuppressWarnings("unused")
public class PlaybackSeekResponse extends SonosResponse {

}
