/*
 * Mutable options for one login request, filled by LoginManager.show and carried to the pages.
 */
package com.elmetia.login;

import com.elmetia.open.KTAccountManager;

public class LoginSettings {
	public boolean closeable = true;
	public boolean dismissOnBack;
	public LoginCloseable dialog;
	public KTAccountManager.KTLoginListener listener;
	public int skin;
}
