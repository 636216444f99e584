/*
 * Defines no fields; callers see only what SonosResponse decodes.
 */
package com.galtario.iblib.sonos.response;

@SuppressWarnings("unused")
public class RefreshCloudQueueResponse extends SonosResponse {

}
