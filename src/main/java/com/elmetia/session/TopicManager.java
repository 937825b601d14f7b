package com.elmetia.session;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.model.BaseInfo;
import com.elmetia.response.parse.StoreConfigPagination;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the store config of the loaded app config to ResponseListener observers.
 */
public class TopicManager extends ChangeNotifier {
	private static TopicManager instance;
	private TopicManager() {
	}
	public static TopicManager getInstance() {
		if (instance == null) {
			instance = new TopicManager();
		}
		return instance;
	}

	public interface ResponseListener {

		boolean onStoreConfigChanged(StoreConfigPagination pagination);
	}

	@Override
	protected Class getObservedClass() {
		return ResponseListener.class;
	}

	@Override
	protected void notifyObserver(ChangeEvent changes, Object listener) {
		ResponseListener obj = (ResponseListener) listener;
		obj.onStoreConfigChanged((StoreConfigPagination) changes.data);
	}

	/**
	 * Nothing is sent before the app config has been loaded.
	 */
	public void refresh() {
		if (TextUtils.isEmpty(BaseInfo.rawJson)) {
			return;
		}
		try {
			ChangeEvent changes = new ChangeEvent();
			changes.data = StoreConfigPagination.create(new JSONObject(BaseInfo.rawJson));
			super.notifyChangesForAll(changes);
		} catch (JSONException e) {
			KTLog.e("TopicManager", "refresh failed", e);
		}
	}
}
