/*
 * Turns a server response into a typed model by matching its numeric request type and passing the
 * response's JSON object to the matching static factory. Several request types share one factory,
 * so the same model class can come back for different requests. Callers get back a plain Object
 * and must cast it according to the request type they sent. An unmatched type, or any exception
 * thrown while parsing, yields null instead.
 */
package com.elmetia.response.parse;

import com.lanvotec.util.KTLog;
import com.elmetia.model.ActivityCounts;
import com.elmetia.model.Notice;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseParser;
import com.elmetia.network.ServerResponse;

import org.json.JSONObject;

public class ResponseDataParser implements ResponseParser {

	/**
	 * Reads the request type and JSON before the try block, so a null response throws here and is
	 * not caught by the handler below.
	 */
	public Object parseResponse(ServerResponse responseObject) {
		Object resultObj = null;
		int requestType = responseObject.getRequestType();
		JSONObject obj = responseObject.getJson();

		try {
			// There is no default branch, so a request type not listed here leaves resultObj null
			// and the method returns null without logging anything.
			switch (requestType) {
			case 90114:
				resultObj = Notice.fromJson(obj);
				break;
			case 60005:
			case 60006:
				resultObj = RewardsPagination.create(obj);
				break;
			case 90201:
				resultObj = TopicBundlePagination.create(obj);
				break;
			case 80101:
			case 80104:
				resultObj = TopicPagination.create(obj);
				break;
			case 80105:
				resultObj = UsersCountPagination.fromJson(obj);
				break;
			case 80106:
				resultObj = UserTopicPagination.create(obj);
				break;
			case 80111:
				resultObj = TopicReplyPagination.create(obj);
				break;
			case 80203:
				resultObj = TopicPagination.create(obj);
				break;
			case 80306:
				resultObj = EmailPagination.create(obj);
				break;
			case 80301:
				resultObj = UsersPagination.fromJson(obj);
				break;
			case 80304:
			case 80302:
			case 80303:
			case 80308:
			case 80307:
			case 80313:
				resultObj = UserInfo.fromJson(obj);
				break;
			case 80402:
				resultObj = ActivityCounts.fromJson(obj);
				break;
			case 90601:
				resultObj = StoreConfigPagination.create(obj);
				break;
			case 50001:
				resultObj = LeaderboardPagination.create(obj);
				break;
			case 50003:
				resultObj = UsersPagination.fromJson(obj);
				break;
			case 50002:
			case 500015:
				resultObj = UserListPagination.create(obj);
				break;
			case 50005:
				resultObj = UserListPagination.create(obj);
				break;
			case 50006:
				resultObj = FailUserStatusPagination.create(obj);
				break;
			case 50004:
				resultObj = GameFailUsersPagination.create(obj);
				break;
			case 90301:
				resultObj = GameListPagination.create(obj);
				break;
			case 70001:
				resultObj = GameBasicInfoPagination.create(obj);
				break;
			case 50007:
				resultObj = RequestCountPagination.create(obj);
				break;
			case 50008:
				resultObj = FriendRequestPagination.create(obj);
				break;
			case 50009:
				resultObj = SuccessCountPagination.create(obj);
				break;
			case 60003:
			case 60004:
				resultObj = MessagePagination.create(obj);
				break;
			case 80305:
				resultObj = GamePagination.create(obj);
				break;
			}

		} catch (Exception e) {
			// Any exception from a factory is logged and swallowed, so a parse failure looks the
			// same to the caller as an unknown request type: both return null.
			KTLog.e("YpYopingResponseParse", "getProcessdData failed", e);
		}

		return resultObj;
	}
}
