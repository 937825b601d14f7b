/*
 * Shows the signed-in user's pending friend requests as a paged list, with a title bar button that
 * denies them all. onInitData sets up the title bar, looks up the ListView, registers it with the
 * page loader and starts the first fetch; later pages go through loadData to fetchRequests. Each
 * response is handled on the UI thread: it either replaces the adapter for the first page or
 * appends to it, and it is then reported to onPaginationResult. sinceId carries the request time
 * from one response into the next request. removeItem drops a single row and closes the page once
 * none are left, and onBeforeDestroy stores the remaining count.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvotec.util.DateFormatUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.api.ApiClient;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.FriendStatusPuller;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.listitem.FriendRequestItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.FriendRequest;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources.DrawableIds;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.response.parse.FriendRequestPagination;
import com.elmetia.session.NewsNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.tools.Tools;
import com.elmetia.ui.AlertDialogs;

import java.util.ArrayList;
import java.util.Date;

public class FriendRequestListPage extends BasePage {

    private ListView listView;
    /**
     * Starts at 0 and takes the pagination's request time after each successful fetch, then goes
     * out with the next request; a failed fetch leaves it unchanged, so a retry sends the same
     * value.
     */
    private long sinceId;

    public FriendRequestListPage() {
        super(true);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.friendRequests;
    }

    /**
     * Left empty; the list is looked up in findViews during onInitData instead.
     */
    @Override
    protected void bindViews(View parentView) {
    }

    @Override
    protected void onInitData() {
        initTitleBar();
        // findViews must run before initData, because initPageLoader and the result handling both use
        // listView.
        findViews();
        initData();
    }

    @Override
    public void onDisplayChanged(boolean isDisplay) {
        super.onDisplayChanged(isDisplay);
    }

    private void findViews() {
        listView = (ListView) getContentView().findViewById(ViewIds.friendRequestList);
    }

    private void initData() {
        // Registers the list with the loader before the first request goes out, so
        // onPaginationResult can act on it when the result arrives; hideLoading in the response
        // handler removes the indicator that showLoading puts up.
        initPageLoader(listView);
        loadData();
        showLoading();
    }

    private void initTitleBar() {
        TitleBarInfo info = getTitleBarInfo();
        info.title = NavigablePage.getCurrentActivity().getResources().getString(StringIds.friendRequestsTitle);
        info.rightResId = DrawableIds.denyAllIconNormal;
        info.rightBgId = DrawableIds.denyAllIconPressed;
        // Confirms through a dialog first; on success it zeroes both the user's cached request
        // count and the number kept by Tools, then closes the page, because no requests remain to
        // list.
        info.rightListener = new View.OnClickListener() {

            public void onClick(View v) {
                final Activity mActivity = NavigablePage.getCurrentActivity();
                AlertDialogs.showAlert(mActivity, mActivity.getString(StringIds.denyAllRequestsConfirm), StringIds.dialogConfirm,
                        StringIds.dialogCancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The game id is turned into a string by concatenation, since the API
                            // takes string parameters.
                            ApiClient.getInstance().denyAllFriendRequests(BaseInfo.gameId + "", UserManager.getInstance().getToken(), new ResponseCallback() {

                                @Override
                                public void onResponse(ServerResponse responseObject) {
                                    if (responseObject.isSuccess()) {
                                        Context context = ElmeTiaManager.getContext();
                                        UserManager.getInstance().getUser().friends.setFriendRequestCount("0");
                                        Tools.setFriendRequestNum(context, 0);
                                        close();
                                    } else {
                                        // Error code 10101 gets a fixed string resource, and any
                                        // other code gets its text from ErrorMessages. Codes
                                        // 150104 and 150101 also clear the current user through
                                        // changeUser(null) before the toast is shown.
                                        int messageId = 0;
                                        String message = responseObject.getMessage();
                                        KTLog.e("YpFriendRequestListPage", "denny all friend request, errorCode = " + responseObject.getErrorCode());
                                        switch (responseObject.getErrorCode()) {
                                            case 10101:
                                                messageId = StringIds.error10101Message;
                                                message = mActivity.getString(messageId);
                                                break;
                                            default:
                                                message = ErrorMessages.getResponseMessage(responseObject);
                                                break;
                                        }
                                        if (responseObject.getErrorCode() == 150104
                                                || responseObject.getErrorCode() == 150101) {
                                            UserManager.getInstance().changeUser(null);
                                        }
                                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }, true);
            }
        };
        setTitleBarInfo(info);
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Nulled after the base release; removeItem checks for null, so a call that arrives later
        // returns without touching an adapter.
        listView = null;
    }

    @Override
    protected void loadData() {
        fetchRequests();
    }

    private void fetchRequests() {
        final Activity mActivity = NavigablePage.getCurrentActivity();
        // Captured before the asynchronous call so the response is placed by the page it asked
        // for, not by whatever page the loader reports when the response arrives.
        final int curPage = getCurrentPage();
        // 15 items per page. The same value goes to onPaginationResult.
        int pageSize = 15;
        // Every argument is a string, for example the current page, "15" and a since value of "0"
        // on the first request.
        ApiClient.getInstance().getFriendRequestList(BaseInfo.gameId + "", UserManager.getInstance().getToken(),
                String.valueOf(curPage), String.valueOf(pageSize), String.valueOf(sinceId),
                new ResponseCallback() {

                    @Override
                    public void onResponse(final ServerResponse responseObject) {
                        // Drops responses that arrive after the page closed, before any view or
                        // field is touched.
                        if (isClosed()) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Runs on both success and failure, so the indicator never stays
                                // up after a response.
                                hideLoading();
                                FriendRequestPagination pagination = null;
                                if (responseObject.isSuccess()) {
                                    pagination = (FriendRequestPagination) responseObject.parse();
                                    // Taken from the parsed pagination before the rows are shown,
                                    // so the next page request carries this response's request
                                    // time.
                                    sinceId = pagination.getRequestTime();
                                    ArrayList<FriendRequest> request = pagination.getRequests();
                                    // curPage, not the loader's current page, decides in showItems
                                    // whether rows replace or extend the list.
                                    showItems(toItems(request), curPage);
                                } else {
                                    // Looks up the current activity again at response time for the
                                    // strings and the toast, shadowing the one captured when the
                                    // request was made.
                                    Activity mActivity = NavigablePage.getCurrentActivity();
                                    int messageId = 0;
                                    String message = responseObject.getMessage();
                                    KTLog.e("YpFriendRequestListPage", "get friendslist, errorCode = " + responseObject.getErrorCode());
                                    switch (responseObject.getErrorCode()) {
                                        case 10101:
                                            messageId = StringIds.error10101Message;
                                            message = mActivity.getString(messageId);
                                            break;
                                        // An empty message gives a fixed string. Otherwise the
                                        // message is read as seconds, multiplied by 1000 into
                                        // milliseconds for Date, so "120" becomes 120000 ms, and
                                        // that date is formatted into the string template.
                                        case 150105:
                                            if (TextUtils.isEmpty(responseObject.getMessage())) {
                                                messageId = StringIds.error150105Message;
                                                message = mActivity.getString(messageId);
                                            } else {
                                                messageId = StringIds.error150105DateMessage;
                                                Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                                message = String.format(mActivity.getString(messageId), DateFormatUtils.formatTime(mActivity, date));
                                            }
                                            break;
                                        case 150301:
                                            messageId = StringIds.error150301Message;
                                            message = mActivity.getString(messageId);
                                            break;
                                        default:
                                            message = ErrorMessages.getResponseMessage(responseObject);
                                            break;
                                    }
                                    // Same sign-out rule as in deny-all: codes 150104 and 150101
                                    // clear the current user.
                                    if (responseObject.getErrorCode() == 150104
                                            || responseObject.getErrorCode() == 150101) {
                                        UserManager.getInstance().changeUser(null);
                                    }
                                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                                }
                                // On failure the pagination is still null and the error flag is
                                // true; the page size is the same 15 that was sent with the
                                // request.
                                onPaginationResult(pagination, !responseObject.isSuccess(), pageSize);
                            }
                        });
                    }
                });
    }

    private ArrayList<ListItem> toItems(ArrayList<FriendRequest> models) {
        // A null list counts as empty and yields an empty list. Items keep the model order and are
        // built with this page and their model.
        int len = models == null ? 0 : models.size();
        //prepare items
        FriendRequestItem item;
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            item = new FriendRequestItem(this, models.get(i));
            items.add(item);
        }
        return items;
    }

    private void showItems(ArrayList<ListItem> addItems, int page) {
        Activity mActivity = NavigablePage.getCurrentActivity();
        ItemAdapter adapter = null;
        // For the first page, for example after a refresh, a new adapter replaces all earlier
        // rows. Any later page expects the ItemAdapter set by an earlier first page, appends to it
        // and refreshes.
        if (isFirstPage(page)) {
            adapter = new ItemAdapter(mActivity, listView, addItems);
            listView.setAdapter(adapter);
        } else {
            adapter = (ItemAdapter) listView.getAdapter();
            adapter.addItems(addItems);
            adapter.refresh();
        }
    }

    public void removeItem(FriendRequestItem item) {
        // Returns when releaseResources has already cleared the list.
        if (listView == null) {
            return;
        }
        ItemAdapter adpter = ItemAdapter.fromAdapterView(listView);
        adpter.removeItem(item);
        adpter.refresh();

        // When the last row is gone, the user's cached request count is set to "0" and the page
        // closes.
        if (adpter.getCount() <= 0) {
            UserManager.getInstance().getUser().friends.setFriendRequestCount("0");
            close();
        }
    }

    /**
     * On leaving, clears the pending-changes and new-request flags and stores how many requests
     * remain under a key that includes the user id. Nothing is stored when a failed fetch left no
     * list, or a session error signed the user out.
     */
    @Override
    protected void onBeforeDestroy() {
        super.onBeforeDestroy();
        FriendStatusPuller.getInstance().setHasChanges(false);
        NewsNotifier.getInstance().setHasNew(false);

        if (UserManager.getInstance().getUser() != null && ItemAdapter.fromAdapterView(listView) != null) {
            Persistence.saveString(NavigablePage.getCurrentActivity(), "rms_community_datacache_type",
                    "rms_community_datacache_name_friendship_request_count" + UserManager.getInstance().getUser().userId,
                    String.valueOf(ItemAdapter.fromAdapterView(listView).getCount()));
        }

    }

    @Override
    public int[] getClickableViewIds() {
        // Returns null, so this page registers no clickable view ids.
        return null;
    }

    @Override
    protected boolean shouldHideFooter() {
        return true;
    }

    @Override
    protected boolean shouldShowFooter() {
        return true;
    }

    @Override
    public void onRefresh() {
        // finishRefresh is called as soon as the base refresh returns, not when a fetch response
        // arrives.
        super.onRefresh();
        getPullRefreshView().finishRefresh();
    }
}
