package com.galtario.iblib.api.model;

/**
 * The Facebook user sent by LoginWithFacebookRequest. That login path is no longer used, and no
 * caller reads or sets any of its fields.
 */
public class FBUser {
}
