/*
 * Keeps the shown list in the items field, which showItems either replaces or extends depending on
 * the page index, and which releaseResources drops. Requests ask for recommendations for
 * BaseInfo.gameId and CommunityManager.channelId, and responses of request type 90301 are turned
 * into messages with what 0 on the page handler. The handler converts each GameItem into a
 * CrossPromotionItem, stops both loading indicators and reports the outcome to onPaginationResult
 * whether the request succeeded or not. A pull-to-refresh ends in reload.
 */
package com.elmetia.page;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.util.KTLog;
import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.ui.ErrorHandler;
import com.elmetia.listitem.AvatarItem;
import com.elmetia.listitem.CrossPromotionItem;
import com.elmetia.session.DataCacheManager;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.GameItem;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.R;
import com.elmetia.response.parse.GameListPagination;

import java.util.ArrayList;

/**
 * Paged list of cross-promotion games. Cached data is shown first, then a request refreshes it;
 * results arrive through onResponse and are applied in handleMessage.
 */
public class MoreGamesListPage extends BasePage implements ResponseCallback {

    /**
     * Backs the list adapter: replaced whenever a first page is shown, appended to for later
     * pages, set to null by releaseResources.
     */
    private ArrayList<ListItem> items;

    public MoreGamesListPage() {
        super(false);
    }

    @Override
    protected void onInitData() {
    }

    @Override
    public void onDisplayChanged(boolean isDisplay){
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_more_games;
    }

    @Override
    protected void bindViews(View parentView) {
        ListView ls = (ListView) parentView.findViewById(R.id.kt_more_games_list);
        this.initPageLoader(ls);

        // The cached pagination fills the list before the network request starts, and it is shown
        // with page 0.
        loadCachedPage();

        showLoading();
        loadData();
    }

    private void loadCachedPage() {
        GameListPagination pagination = DataCacheManager.loadActivityInfo(getCurrentActivity());
        if (pagination != null) {
            showPagination(pagination);
        }
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        this.items = null;
    }

    @Override
    protected void loadData() {
        // The result comes back to onResponse, with this page as the callback.
        ApiClient.getInstance().getRecommendations(BaseInfo.gameId, CommunityManager.channelId, this);
    }

    private ArrayList<ListItem> toItems(ArrayList<GameItem> models) {
        // A null model list gives an empty item list rather than an exception.
        int len = models == null ? 0 : models.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            // Each item gets its index within this response as its position.
            AvatarItem item = new CrossPromotionItem(models.get(i),i);
            items.add(item);
        }
        return items;
    }

    private void showPagination(GameListPagination pagination) {
        ArrayList<GameItem> models = pagination.getGames();
        showItems(toItems(models), 0);
    }

    private void showItems(ArrayList<ListItem> addItems, int page) {
        ListView ls = (ListView) getContentView().findViewById(R.id.kt_more_games_list);
        // When isFirstPage(page) holds, the list and adapter are replaced. Otherwise the new items
        // are appended to items and the existing adapter, which relies on an earlier replace
        // having set both.
        if (isFirstPage(page)) {
            items = addItems;

            final ItemAdapter adapter = new ItemAdapter(getCurrentActivity(), ls, items);
            ls.setAdapter(adapter);
        } else {
            // Appended items are bound to the adapter already on the list view before being added
            // to items.
            ItemAdapter adapter = ItemAdapter.fromAdapterView(ls);
            int len = addItems == null ? 0 : addItems.size();
            for (int i = 0; i < len; i++) {
                ListItem item = addItems.get(i);
                item.setAdapter(adapter);
                this.items.add(item);
            }
            adapter.refresh();
        }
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
    public void onBackPressed() {
        this.close();
    }

    @Override
    public int[] getClickableViewIds() {
        return new int[] { R.id.kt_more_games_back };
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.kt_more_games_back) {
            this.close();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            // A response that arrives after the page closed is dropped, but the message still
            // counts as handled.
            if (isClosed()) {
                return true;
            }
            ServerResponse responseObject = (ServerResponse) msg.obj;

            int curPage = getCurrentPage();
            // A page size of 15 is what onPaginationResult receives to judge the result.
            int pageSize = 15;
            // The loading indicator and the pull-to-refresh indicator stop on both success and failure.
            this.hideLoading();
            getPullRefreshView().finishRefresh();
            GameListPagination pagination = null;
            if (responseObject.isSuccess()) {
                pagination = (GameListPagination) responseObject.parse();
                if (pagination != null) {
                    ArrayList<GameItem> models = pagination.getGames();
                    showItems(toItems(models), curPage);
                }
            } else {
                KTLog.e("YpMoreGamesListPage", "postRequestStoreData failed, errorCode = " + responseObject.getErrorCode());
                ErrorHandler.handleError(getCurrentActivity(), responseObject.getErrorCode(), true);
            }
            // Called after failures too, with a null pagination and the error flag set.
            onPaginationResult(pagination, !responseObject.isSuccess(), pageSize);
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onResponse(ServerResponse responseObject) {
        // Null responses and request types other than 90301 are ignored.
        if (responseObject != null) {
            switch (responseObject.getRequestType()) {
            case 90301:
                
                Handler handler = getHandler();
                // The what value 0 is the one case handleMessage acts on.
                Message message = handler.obtainMessage(0, responseObject);
                handler.sendMessage(message);
                
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // reload runs after the base refresh handling.
        this.reload();
    }
}
