/*
 * Shows the system message list as pages and lets the user clear it. bindViews sets up the list
 * and starts loadData. While lastMsgId is 0, loadData first asks for message history using the
 * locally stored last message id. That reply (type 60003) goes to NotificationPuller and then
 * triggers loadPage, which asks for a page of messages. The page reply (type 60004) is posted to
 * the handler, where handleMessage shows the items, stores the new lastMsgId and marks unread
 * messages as read. A pull refresh sets lastMsgId back to 0, so the history step runs again.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.SysUtils;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.api.ApiClient;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.NotificationPuller;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.listitem.MsgBoxListItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.SystemMessage;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.response.parse.MessagePagination;
import com.elmetia.session.PaginationNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.ui.AlertDialogs;
import com.elmetia.ui.ErrorHandler;
import com.elmetia.ui.SnsLoginHelper;

import java.util.ArrayList;

/**
 * 玩家社区系统消息列表页面
 */
public class MsgBoxListPage extends BasePage implements ResponseCallback {
    /**
     * 消息中心条目
     */
    private ArrayList<ListItem> items;

    /** 最后一条消息id，本地数据 */
    private int lastMsgId = 0;

    /**
     * Read only by onRefresh, which skips the reload while it is true; showItems sets it back to
     * false.
     */
    private boolean loading;

    /**
     * 构造方法
     */
    public MsgBoxListPage() {
        super(false);
    }

    @Override
    protected int getLayoutId() {
        return AppResources.LayoutIds.msgBoxListPage;
    }

    @Override
    protected void bindViews(View parentView) {
        // The list view is looked up by id again later (removeItem, showItems, handleMessage,
        // clear), so this id must stay in the layout.
        ListView lv = (ListView) parentView.findViewById(AppResources.ViewIds.msgBoxList);
        // The list view must be set before loadData, because the response handling looks it
        // up from the content view.
        initPageLoader(lv);
        showLoading();
        // 加载数据
        loadData();
    }

    @Override
    protected void onInitData() {
    }

    @Override
    public void onDisplayChanged(boolean isDisplay) {
        super.onDisplayChanged(isDisplay);
        // Runs on every display change, shown or hidden: it clears the puller's change flag and
        // sends a null pagination notice.
        NotificationPuller.getInstance().setHasChanges(false);
        PaginationNotifier.getInstance().notifyPaginationChanged(null);
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Drops the item list; the next first page given to showItems creates a new one.
        items = null;
    }

    @Override
    protected void loadData() {
        // True on first load and after onRefresh, so the history request runs before any page
        // request; otherwise loadData goes straight to the next page after lastMsgId.
        if (lastMsgId == 0) {

            Context context = ElmeTiaManager.getContext();
            String userToken = null;
            UserInfo user = UserManager.getInstance().getUser();
            if (user != null) {
                userToken = user.token;
            }
            // 取本地的最后一条消息id
            String last_msg_id = Persistence.loadString(context, "rms_community_datacache_type",
                    "rms_community_datacache_name_last_msg_id", "0");
            // The stored id defaults to "0" when nothing has been saved yet. The reply comes back
            // as type 60003 in onResponse, which then calls loadPage. userToken stays null when no
            // user is logged in.
            ApiClient.getInstance().getMessageHistory(SysUtils.generateDeviceId(context), SysUtils.generateDeviceId(context), "" + BaseInfo.gameId, last_msg_id, userToken, MsgBoxListPage.this);

        } else {
            loadPage();
        }
    }

    /**
     * 操作-调用接口
     */
    private void loadPage() {
        Activity mActivity = (Activity)ElmeTiaManager.getContext();
        String userToken = null;
        UserInfo user = UserManager.getInstance().getUser();
        if (user != null) {
            userToken = user.token;
        }
        // Keep this in step with the pageSize passed to onPaginationResult in handleMessage.
        int pageSize = 15;
        String deviceId = SysUtils.generateDeviceId(mActivity);

        // Asks for up to pageSize messages after lastMsgId; the reply is handled by onResponse,
        // which posts it to handleMessage.
        ApiClient.getInstance().getDeviceMessages(deviceId, deviceId, "" + BaseInfo.gameId, lastMsgId, pageSize, userToken, MsgBoxListPage.this);
    }

    /**
     * 操作-将消息模型转换为列表条目
     *
     * @param models 消息模型
     * @return 条目集合
     */
    private ArrayList<ListItem> toItems(ArrayList<SystemMessage> models) {
        // A null list is treated as empty, so the result is never null.
        int len = models == null ? 0 : models.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            // Each item gets a reference to this page.
            MsgBoxListItem item = new MsgBoxListItem(models.get(i), this);
            items.add(item);
        }
        return items;
    }

    public void removeItem(MsgBoxListItem item) {
        // Does nothing if the list view cannot be found.
        ListView lv = (ListView)getContentView().findViewById(AppResources.ViewIds.msgBoxList);
        if (lv != null) {
            ItemAdapter adapter = ItemAdapter.fromAdapterView(lv);
            // 移除条目
            adapter.removeItem(item);
            adapter.refresh();
        }
    }

    /**
     * 显示消息条目
     */
    private void showItems(ArrayList<ListItem> addItems, int page) {
        // A first page replaces items and builds a new adapter on it; a later page appends to
        // items, joins each new item to the existing adapter, then refreshes it. Example: page 1
        // with 15 messages creates the adapter, and page 2 adds its items after those 15.
        loading = false;
        ListView lv = (ListView) getContentView().findViewById(AppResources.ViewIds.msgBoxList);
        if (isFirstPage(page)) {
            items = addItems;
            ItemAdapter adapter = new ItemAdapter(NavigablePage.getCurrentActivity(), lv, items);
            lv.setAdapter(adapter);
        } else {
            ItemAdapter adapter = ItemAdapter.fromAdapterView(lv);
            int len = addItems == null ? 0 : addItems.size();
            for (int i = 0; i < len; i++) {
                ListItem item = addItems.get(i);
                item.setAdapter(adapter);
                items.add(item);
            }
            adapter.refresh();
        }
    }

    /**
     * Collects the ids of messages whose status is "0" into a string with a comma before each id;
     * for ids 7 and 9 the result is ",7,9". If no message has status "0", no request is sent.
     */
    private void markMessagesRead(ArrayList<SystemMessage> models) {
        int len = models.size();
        String readedMsgIds = "";
        for (int i = 0; i < len; i++) {
            SystemMessage model = models.get(i);
            String status = model.status;
            String msgId = model.msgId;

            // Skips any message with a null status or id.
            if (status != null && msgId != null && status.equals("0")) {
                readedMsgIds += ("," + msgId);
            }

        }

        String deviceId = SysUtils.generateDeviceId(getCurrentActivity());
        String gameId = "" + BaseInfo.gameId;
        String userToken = null;
        UserInfo user = UserManager.getInstance().getUser();
        if (user != null) {
            userToken = user.token;
        }
        if (!readedMsgIds.equals("")) {
            ApiClient.getInstance().markMessagesRead(deviceId, deviceId, gameId, readedMsgIds, userToken, new ResponseCallback() {
                @Override
                public void onResponse(ServerResponse responseObject) {
                    // The reply is ignored once the page is closed; a failure is only logged and
                    // the list is not changed.
                    if (isClosed()) {
                        return;
                    }
                    if (!responseObject.isSuccess()) {
                        KTLog.e("YpMsgBoxListPage", "setMsgListReaded failed, errorCode = " + responseObject.getErrorCode());
                    }
                }
            });
        }
    }

    @Override
    protected boolean shouldShowFooter() {
        return true;
    }

    @Override
    protected boolean shouldHideFooter() {
        return true;
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public int[] getClickableViewIds() {
        return new int[] { AppResources.ViewIds.backButton, AppResources.ViewIds.clearButton };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AppResources.ViewIds.backButton) {
            close();
        } else if (id == AppResources.ViewIds.clearButton) {
            final Activity activity = getCurrentActivity();
            final ListView lv = (ListView) getContentView().findViewById(AppResources.ViewIds.msgBoxList);

            String message = activity.getString(AppResources.StringIds.clearMessagesConfirm);
            // Asks for confirmation only when the list has an adapter holding at least one item;
            // an empty list makes the button do nothing.
            if (lv != null && ItemAdapter.fromAdapterView(lv) != null && ItemAdapter.fromAdapterView(lv).getCount() > 0) {
                AlertDialogs.showAlert(activity, message, AppResources.StringIds.dialogPositive, AppResources.StringIds.dialogNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If ensureLoggedIn returns false, nothing further happens in this
                        // handler.
                        if (SnsLoginHelper.ensureLoggedIn(MsgBoxListPage.this)) {
                            String userToken = null;
                            UserInfo user = UserManager.getInstance().getUser();
                            if (user != null) {
                                userToken = user.token;
                            }

                            // The wrapped callback checks isClosed first and then moves all view
                            // changes onto the UI thread through runOnUiThread.
                            AuthCheckListener authCheckListener = new AuthCheckListener(MsgBoxListPage.this, new ResponseCallback() {
                                @Override
                                public void onResponse(final ServerResponse responseObject) {
                                    if (isClosed()) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On success the adapter is emptied and the no-data
                                            // text is shown; on failure the list stays as it was
                                            // and only a log line is written.
                                            if (responseObject.isSuccess()) {
                                                ItemAdapter adapter = ItemAdapter.fromAdapterView(lv);
                                                adapter.clearItems();
                                                adapter.refresh();
                                                // 无系统消息
                                                TextView tv = (TextView) getContentView().findViewById(AppResources.ViewIds.noDataText);
                                                tv.setVisibility(View.VISIBLE);
                                                tv.setText(AppResources.StringIds.noSystemMessages);

                                            } else {
                                                KTLog.e("YpMsgBoxListPage", "setEvent failed, errorCode = " + responseObject.getErrorCode());
                                            }
                                        }
                                    });
                                }
                            }) {
                                // Left empty, so an auth failure shows nothing and leaves the list
                                // unchanged.
                                @Override
                                public void onAuthFailed() {
                                }
                            };

                            ApiClient.getInstance().clearMessages(SysUtils.generateDeviceId(activity), SysUtils.generateDeviceId(activity), BaseInfo.gameId + "", userToken, authCheckListener);
                        }
                    }
                }, true);
            }
        }

    }

    @Override
    public boolean handleMessage(Message message) {
        // Only what 0 is handled; onResponse posts it for each type 60004 reply.
        int requestType = message.what;
        switch (requestType) {
            // 获得消息列表
            case 0: {
                if (isClosed()) {
                    return true;
                }
                // Must match the pageSize that loadPage sends, so onPaginationResult judges page
                // size the same way.
                int pageSize = 15;
                // The current page is read before any new items are added; showItems uses it to
                // choose between replacing the list and appending to it.
                int curPage = getCurrentPage();

                hideLoading();
                // The refresh view is stopped on success and on failure alike, before the reply is
                // looked at.
                getPullRefreshView().finishRefresh();

                MessagePagination pagination = null;
                ServerResponse responseObject = (ServerResponse) message.obj;

                // pagination stays null when the request fails or parse returns null, and
                // onPaginationResult still runs with that null value.
                if (responseObject.isSuccess()) {
                    pagination = (MessagePagination) responseObject.parse();
                    if (pagination != null) {
                        ArrayList<SystemMessage> models = pagination.getContents();

                        // update No Data textView
                        if (models == null || models.size() == 0) {
                            TextView tv = (TextView) getContentView().findViewById(AppResources.ViewIds.noDataText);
                            tv.setVisibility(View.VISIBLE);
                            tv.setText(AppResources.StringIds.noSystemMessages);

                        } else {
                            TextView tv = (TextView) getContentView().findViewById(AppResources.ViewIds.noDataText);
                            tv.setVisibility(View.GONE);
                        }

                        // 更新本地lastMsgId
                        lastMsgId = Integer.parseInt(pagination.getLastMsgId());

                        showItems(toItems(models), curPage);

                        // set Messages read
                        markMessagesRead(models);
                    }
                } else {
                    KTLog.e("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = " + responseObject.getErrorCode());
                    ErrorHandler.handleError(getCurrentActivity(), responseObject.getErrorCode(), true);
                }
                // The error flag is true only when the request failed, not when a successful reply
                // parses to null.
                onPaginationResult(pagination, !responseObject.isSuccess(), pageSize);
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    public void onResponse(ServerResponse responseObject) {
        // A null reply is ignored.
        if (responseObject != null) {
            switch (responseObject.getRequestType()) {
                // 获得消息列表
                case 60004: {
                    // Type 60004 is passed to the handler, so the list is updated in handleMessage
                    // rather than on the thread that called onResponse.
                    Handler handler = getHandler();
                    handler.sendMessage(handler.obtainMessage(0, responseObject));
                    break;
                }
                // 获得历史消息
                case 60003: {
                    // The history reply goes to NotificationPuller first, and only then is the
                    // first page requested. This keeps history before paging on every first load.
                    NotificationPuller.getInstance().handleResponse(responseObject);
                    loadPage();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // While loading is true, the refresh only stops the spinner; otherwise lastMsgId is reset
        // to 0 so loadData runs the history request again before the first page.
        if (!loading) {
            // 重新获取本地最后一条消息id
            lastMsgId = 0;
            reload();
        } else {
            getPullRefreshView().finishRefresh();
        }
    }
}
