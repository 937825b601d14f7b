/*
 * Shows suggested users as check items and sends friend requests to the checked ones from the
 * title bar's right button. onInitData looks up the list, starts the suggestion fetch and sets the
 * title bar; the response sets a new adapter. addSelected and removeSelected maintain selectedIds,
 * which sendFriendRequests joins into one comma-separated string for a single addFriend call. On
 * success the per-user first-login flag is reset to "0" and MyFriendsPage opens.
 */
package com.elmetia.page;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvotec.util.Persistence;
import com.elmetia.api.ApiClient;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.listitem.FriendCheckItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserProfile;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources.DrawableIds;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.response.parse.UserListPagination;
import com.elmetia.session.UserManager;

import java.util.ArrayList;

public class SuggestedFriendsPage extends BasePage {

    /**
     * Holds ids in the order they were added. add does no duplicate check, and remove takes out
     * only the first equal id.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    private ListView listView;
    private final int pageSize = 20;

    public SuggestedFriendsPage() {
        super(true);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.suggestedFriends;
    }

    @Override
    protected void bindViews(View parentView) {

    }

    @Override
    protected void onInitData() {
        initContent();
    }

    private void initContent() {
        findViews();
        initData();
        initEvents();
        initTitleBar();
    }

    public void findViews() {
        listView = (ListView) getContentView().findViewById(ViewIds.suggestedFriendsList);
    }

    private void initData() {
        fetchSuggestedUsers();
    }

    private void initEvents() {

    }

    @Override
    protected void loadData() {
    }

    private void initTitleBar() {
        TitleBarInfo titleBarInfo = getTitleBarInfo();
        titleBarInfo.title = NavigablePage.getCurrentActivity().getResources().getString(StringIds.suggestedFriendsTitle);
        setRightButton(DrawableIds.sendRequestIconNormal, DrawableIds.sendRequestIconPressed, new View.OnClickListener() {
            public void onClick(View v) {
                sendFriendRequests();
            }
        });
        setTitleBarInfo(titleBarInfo);
    }

    @Override
    protected boolean shouldHideFooter() {
        return false;
    }

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    protected void fetchSuggestedUsers() {
        ApiClient.getInstance().getSuggestedUsers(BaseInfo.gameId + "", UserManager.getInstance().getToken(), new ResponseCallback() {
            @Override
            public void onResponse(ServerResponse responseObject) {
                // Drops the response if the page has already closed.
                if (isClosed()) {
                    return;
                }
                UserListPagination pagination = null;
                if (responseObject.isSuccess()) {
                    pagination = (UserListPagination) responseObject.parse();
                    // A failed response or a null pagination leaves the list without an adapter
                    // and shows no message.
                    if (pagination != null) {
                        ArrayList<UserProfile> models = pagination.getUsers();
                        showUsers(toItems(models), 0);
                    }
                }
            }
        });
    }

    private ArrayList<ListItem> toItems(ArrayList<UserProfile> users) {
        int len = users == null ? 0 : users.size();
        //prepare items
        FriendCheckItem item;
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            item = new FriendCheckItem(this, users.get(i));
            items.add(item);
        }
        return items;
    }

    private void showUsers(ArrayList<ListItem> addItems, int page) {
        Activity mActivity = NavigablePage.getCurrentActivity();
        ItemAdapter adapter = new ItemAdapter(mActivity, listView, addItems);
        listView.setAdapter(adapter);
    }

    @Override
    public int[] getClickableViewIds() {
        return null;
    }

    public void addSelected(UserProfile item) {
        selectedIds.add(item.getUserId());
    }

    public void removeSelected(UserProfile item) {
        selectedIds.remove(item.getUserId());
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change what gets sent.
     */
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Sends friend requests to the selected users.
     */
    private void sendFriendRequests() {
        // With nothing selected, no request is sent.
        if (selectedIds.size() <= 0) {
            return;
        }

        String sendFriendRequestString = "";
        // Joins the ids with commas and then trims the trailing comma, so ids "12" and "34" become
        // "12,34," and then "12,34".
        for (String id : selectedIds) {
            sendFriendRequestString += id + ",";
        }

        if (sendFriendRequestString.length() > 0) {
            sendFriendRequestString = sendFriendRequestString.substring(0, sendFriendRequestString.length() - 1);
        }

        ApiClient.getInstance().addFriend(String.valueOf(BaseInfo.gameId), UserManager.getInstance().getToken(),
                sendFriendRequestString, new ResponseCallback() {
                    @Override
                    public void onResponse(ServerResponse responseObject) {

                        if (responseObject.isSuccess()) {
                            // The selection is cleared only on success; on failure it stays, and a
                            // toast shows the ErrorMessages text.
                            selectedIds.clear();

                            // Resets the per-user first-login flag that FriendsEntryPage reads, so
                            // later visits no longer take its first-login branch.
                            Persistence.saveString(NavigablePage.getCurrentActivity(),"rms_community_datacache_type",
                                    "rms_community_datacache_name_change_isfrist_login" + UserManager.getInstance().getUser().userId,"0");
                            goNextPage(new MyFriendsPage());
                        } else {
                            String message = ErrorMessages.getResponseMessage(responseObject);
                            Toast.makeText(NavigablePage.getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
