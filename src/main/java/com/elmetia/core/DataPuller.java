/*
 * Base class for periodic polling on the main thread. start posts message 0 to a main-looper
 * Handler, and each delivered message runs onTick, which calls fetch when allowed. The subclass
 * then calls scheduleNext to post the next message after its interval. canPull combines the
 * stopped flag, the subclass condition and the global PullerManager switch. When it is false on a
 * tick nothing is fetched or rescheduled, so polling pauses until start or refresh. Change flags
 * live in PullerManager, keyed by getRequestType.
 */
package com.elmetia.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvotec.util.KTLog;

public abstract class DataPuller {
	
	private Handler handler = null;
	
	protected abstract String getLogTag();

	public boolean stopped;
	
	protected abstract int getRequestType();
	
	protected abstract void fetch();
	
	protected abstract boolean shouldPull();
	
	protected abstract long getIntervalMillis();
	
	/**
	 * Subclasses must call this once fetch completes, or the loop ends after one fetch.
	 */
	protected void scheduleNext(){
	    handler.sendEmptyMessageDelayed(0, getIntervalMillis());
	}
	protected DataPuller() {
	    
		handler = new Handler(Looper.getMainLooper()){

            @Override
            public void handleMessage(Message msg) {
                onTick();
            }
		    
		};
	}
	
	private boolean canPull() {
		return !stopped && shouldPull() && PullerManager.isPullingEnabled();
	}
	
	private void onTick() {
	    if(canPull()) {
	        // The delivered message is already off the queue, so a queued one means another tick
	        // (for example from a second start) is pending and will fetch instead.
	        if(handler.hasMessages(0)) {
	            return;
	        }
	        fetch();
	    }
	}
	
	public synchronized void start() {
		stopped = false;		
	    handler.sendEmptyMessage(0);
		KTLog.d(getLogTag(), "data query started!");
	}
	
	/**
	 * Clears queued ticks; a response already in flight can still call scheduleNext, but that tick
	 * then fails canPull and does nothing.
	 */
	public void stop() {
		stopped = true;
		if(handler != null){
		    handler.removeMessages(0);
		}
		KTLog.d(getLogTag(), "data query stopped!");
	}
	
	/**
	 * Fetches at once, without waiting for the next tick, when pulling is allowed.
	 */
	public void refresh() {
		if(canPull()) {
			fetch();
		}
	}
	
	public boolean hasChanges() {
		return PullerManager.hasMessage(getRequestType());
	}
	
	public void setHasChanges(boolean hasChanges) {
	    PullerManager.setMessageFlag(getRequestType(), hasChanges);
	}
}
