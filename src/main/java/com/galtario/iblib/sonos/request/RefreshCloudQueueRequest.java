/*
 * A request with no fields, which Gson writes as an empty object.
 */
package com.galtario.iblib.sonos.request;

@SuppressWarnings("unused")
public class RefreshCloudQueueRequest {
}
