/*
 * Single-method contract for closing the login UI with a Context; LoginDialog implements it and
 * LoginSettings.dialog holds one.
 */
package com.elmetia.login;

import android.content.Context;

public interface LoginCloseable {
	public void close(Context context);
}
