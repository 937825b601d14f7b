/*
 * Package-private class implementing both Handler.Callback and HttpLoader whose methods ignore
 * their input; handleMessage returns false.
 */
package com.elmetia.network;

import android.os.Handler;
import android.os.Message;

class UploadCallback implements Handler.Callback, HttpLoader{

	@Override
	public void handleInfo(HttpConnInfo info)
	{
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		return false;
	}

	@Override
	public void setRequestListener(HttpCallback requestListener)
	{

	}

}
