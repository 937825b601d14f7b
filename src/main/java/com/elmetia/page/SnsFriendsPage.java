/*
 * Lists the social network plugins that support the "requestFriends" action in the current region,
 * with a fixed "Player" entry at the end. All of it is built synchronously in onInitData.
 * findViews must run before initData, because showItems sets the adapter on listView. onResponse
 * and loadData have empty bodies, so this page makes no request of its own.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig;
import com.elmetia.listitem.SnsFriendItem;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;

import java.util.ArrayList;

public class SnsFriendsPage extends BasePage implements ResponseCallback{

    private ListView listView;
    /**
     * The action name passed to pluginsWithActionSupported to filter plugins.
     */
    private String actionName = "requestFriends";

    public SnsFriendsPage(){
        super(true);
    }

    @Override
    protected int getLayoutId() {
        return AppResources.LayoutIds.snsFriends;
    }

    @Override
    protected void bindViews(View parentView) {
    }

    @Override
    protected void onInitData() {
        initContent();
    }

    @Override
    public void onDisplayChanged(boolean isDisplay) {

    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
    }

    public void findViews() {
        listView = (ListView)getContentView().findViewById(AppResources.ViewIds.snsFriendList);
    }

    public void initData() {
        loadPlugins();
    }

    public void initEvents() {

    }

    public void initTitleBar() {
        TitleBarInfo info = getTitleBarInfo();
        info.title = NavigablePage.getCurrentActivity().getResources().getString(AppResources.StringIds.snsFriendsTitle);
        setTitleBarInfo(info);
    }

    private void initContent() {
        findViews();
        initData();
        initTitleBar();
        initEvents();
    }

    protected void loadPlugins() {
        // lists the SNS plugins that can request friends in the current region
        boolean useChinaSNS = SdkConfig.getLanguageCode() == 0;
        Context context = ElmeTiaManager.getContext();
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, actionName, useChinaSNS ? "China" : "International");
        // Page 0 is passed, but showItems always sets a new adapter whatever the page.
        showItems(toItems( plugins),0);
    }

    private ArrayList<ListItem> toItems(ArrayList<KTPlugin> plugins){
        // A null plugin list still yields a list that holds the "Player" entry.
        int len = plugins == null ? 0 : plugins.size();
        //prepare items
        SnsFriendItem item;
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            Context context = ElmeTiaManager.getContext();
            // Each item gets the plugin's name as its type and the plugin's localized name for
            // display.
            String snsType = plugins.get(i).getName(context);
            String snsName = plugins.get(i).localizedName(context);
            item = new SnsFriendItem(this, snsType, snsName);
            items.add(item);
        }
        // Added after the plugins, with "Player" as both type and name, so the list always has at
        // least one row.
        item = new SnsFriendItem(this, "Player","Player");
        items.add(item);
        return items;
    }

    private void showItems(ArrayList<ListItem> addItems,int page) {
        Activity mActivity = NavigablePage.getCurrentActivity();
        ItemAdapter adapter = new ItemAdapter(mActivity, listView, addItems);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onBeforeDestroy() {
        super.onBeforeDestroy();
    }

    @Override
    public int[] getClickableViewIds() {
        return null;
    }

    @Override
    protected boolean shouldHideFooter() {
        return false;
    }

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onResponse(ServerResponse responseObject) {

    }
}
