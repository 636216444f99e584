package com.galtario.iblib.sonos.response;

/**
 * This response doesn't actually return anything, it's just a call succeeded/failed.
 */
@SuppressWarnings("unused")
public class PlaybackPlayPauseResponse extends SonosResponse {

}
