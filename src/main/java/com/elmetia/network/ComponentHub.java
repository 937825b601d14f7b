/*
 * Keeps one process-wide hub that holds named Lifecycle components in a concurrent map, along with
 * a Handler bound to the main looper. init destroys any earlier hub first, so every component
 * registered there gets reset before the new hub starts with an empty map. postDelayed wraps the
 * caller's Message and callback in a MessageHolder, carried as the obj of a fresh Message. The
 * handler unwraps it on the main thread and passes the original message to the callback. destroy
 * resets and drops the components and clears the static instance, so getInstance returns null
 * until init runs again.
 */
package com.elmetia.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanvotec.util.KTLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 主管所有组建的中心.
 * 
 */
public class ComponentHub {

    /**
     * Null before the first init and after destroy; getInstance does not create a hub.
     */
    private static ComponentHub      instance;

    private ConcurrentHashMap<String, Lifecycle> managers;
    private Context                  context;
    private Handler                  handler;

    /**
     * 初始化集合组件的中心,主要是所有IManage的组件.
     * 
     * @param context
     */
    public static void init(Context context) {
        com.lanvotec.common.app.AppContext.init(context);
        if (instance != null) {
            instance.destroy();
        }
        instance = new ComponentHub(context);
    }

    /**
     * 获取中心实例.
     * 
     * @return 中心实例
     */
    public static ComponentHub getInstance() {
        return instance;
    }

    private ComponentHub(Context context) {
        this.context = context;
        managers = new ConcurrentHashMap<String, Lifecycle>();

        // Built on the main looper of the given context, so callbacks run on the UI thread
        // whichever thread posted them.
        handler = new Handler(context.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    // Messages whose obj is not a MessageHolder reach no callback.
                    if (msg.obj != null && msg.obj instanceof MessageHolder) {
                        MessageHolder handlerMessage = (MessageHolder) msg.obj;
                        handlerMessage.listener.handleMessage(handlerMessage.message);
                    }
                }

            }
        };
    }

    private class MessageHolder {
        Message message;
        MessageCallback listener;

        public MessageHolder(Message msg, MessageCallback listener) {
            this.message = msg;
            this.listener = listener;
        }
    }
    
    /**
     * delayMillis goes straight to sendMessageDelayed. 0 or less sends at once.
     * msg may be null and reaches the listener unchanged.
     */
    void postDelayed(Message msg, long delayMillis, MessageCallback listener) {
        // A new Message carries the holder, so the caller's msg is never queued itself; it only
        // travels inside the holder.
        Message newMsg = new Message();
        MessageHolder handlerMsg = new MessageHolder(msg, listener);
        newMsg.obj = handlerMsg;
        if (delayMillis > 0) {
            handler.sendMessageDelayed(newMsg, delayMillis);
        }
        else {
            handler.sendMessage(newMsg);
        }
    }

    /**
     * Runs the callback on the main thread as soon as possible, and it receives a null message.
     */
    public void post(MessageCallback listener) {
        postDelayed(null, 0, listener);
    }

    /**
     * 注册组件.
     * 
     * @param managerName
     *            键
     * @param iManage
     *            管理器
     * @see Lifecycle
     */
    public void register(String managerName,
        Lifecycle iManage) {
        // A null name or component is dropped without notice. A repeated name replaces the earlier
        // component without calling its reset. Once destroyManagers has nulled the map, register
        // does nothing.
        if (managers != null && managerName != null && iManage != null) {
            managers.put(managerName, iManage);
        }
    }

    private void destroyManagers() {
        if (managers != null) {
            // Copies the values into an array sized from the current count, then resets each
            // non-null entry and logs it.
            int len = managers.size();
            Lifecycle[] manages = new Lifecycle[len];
            managers.values().toArray(manages);
            for (int i = 0; i < len; i++) {
                if (manages[i] != null) {
                    KTLog.d("YoSDKManage", manages[i].toString() + " destroy");
                    manages[i].reset();
                }
            }
            managers.clear();
            // A null map turns later register and destroyManagers calls into no-ops on this hub.
            managers = null;
        }
    }

    /**
     * 释放中心.
     */
    public void destroy() {
        destroyManagers();
        // Clears the static reference, so getInstance returns null until the next init.
        instance = null;
    }

}
