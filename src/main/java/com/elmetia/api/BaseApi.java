/*
 * Sends a request through HttpManager and turns the raw answer into a ServerResponse. Success
 * requires both HTTP 200 and a JSON "code" of 0. The same parsing path covers bodies that are not
 * JSON, and transport errors produce a failed response too. Every response gets the request's
 * parser attached and is posted to the request's listener on the main looper.
 */
package com.elmetia.api;

import android.content.Context;
import android.os.Handler;

import com.elmetia.network.HttpCallback;
import com.elmetia.network.HttpConnInfo;
import com.elmetia.network.HttpManager;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;

import org.json.JSONObject;

/**
 * Sends community server requests and hands each answer to its listener on the main thread.
 * 
 * The server answers with one flat JSON object: "code" 0 for success, otherwise the error code
 * with "msg" describing it, and the payload keys beside them. The whole body is both the json and
 * the raw bytes of the ServerResponse. When no answer can be read, the response fails with 10101.
 */
public class BaseApi {

    /**
     * Error code for every case where no usable answer exists: transport error, unreadable body or
     * missing "code".
     */
    private static final int REQUEST_FAILED = 10101;

    protected void execute(Context ctx, final HttpConnInfo info) {
        // Built from the context's main looper, so listeners always run on the main thread,
        // whatever thread HttpManager calls back on.
        final Handler handler = new Handler(ctx.getMainLooper());
        HttpManager.send(info, new HttpCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(int code, byte[] data) {
                ServerResponse response;
                try {
                    JSONObject json = new JSONObject(new String(data, "utf-8"));
                    // A body without "code" counts as failed with 10101.
                    int errorCode = json.optInt("code", REQUEST_FAILED);
                    // Both checks are needed. HTTP 200 with code 3 fails with error 3; HTTP 500
                    // with code 0 fails with error 0.
                    response = new ServerResponse(info.getRequestType(), code == 200 && errorCode == 0, errorCode);
                    response.setJson(json);
                    response.setMessage(json.optString("msg"));
                } catch (Exception e) {
                    // A body that is not valid JSON fails with 10101 and gets no json or message
                    // set.
                    response = new ServerResponse(info.getRequestType(), false, REQUEST_FAILED);
                }
                // The raw bytes are kept even when parsing failed.
                response.setRawBytes(data);
                deliver(response);
            }

            @Override
            public void onError() {
                // A transport error carries no body, so this response has neither json nor raw
                // bytes.
                deliver(new ServerResponse(info.getRequestType(), false, REQUEST_FAILED));
            }

            private void deliver(final ServerResponse response) {
                // The parser is attached before the listener check, so every response carries it.
                response.setResponseParser(info.getParser());
                final ResponseCallback listener = info.getListener();
                if (listener == null) {
                    // Without a listener the response is dropped and nothing is posted.
                    return;
                }
                handler.post(new Runnable() {
                    public void run() {
                        listener.onResponse(response);
                    }
                });
            }
        });
    }
}
