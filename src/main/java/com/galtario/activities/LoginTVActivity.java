/*
 * TV login screen: LoginActivity unchanged apart from its own log tag.
 */
package com.galtario.activities;

public class LoginTVActivity extends LoginActivity {

	public static final String TAG = "LoginTVActivity";
}
