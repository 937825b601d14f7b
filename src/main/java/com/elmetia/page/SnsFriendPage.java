package com.elmetia.page;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SnsSharer;
import com.elmetia.listitem.SnsFriendCheckItem;
import com.elmetia.model.SnsAccount;
import com.elmetia.res.AppResources.DrawableIds;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.res.AppResources.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the friends of one SNS account, each a SnsFriendCheckItem row. The friends picked there
 * (at most 10, kept in SnsFriendCheckItem.selectedItems) are invited with a post through SnsSharer
 * when the title bar's right button is pressed.
 */
public class SnsFriendPage extends NavigablePage {

    private KTSNSAccount account;
    /**
     * Localized name of the SNS; it is the title, and it picks the plugin whose friends are listed.
     */
    private String snsName;
    private ListView listView;

    public SnsFriendPage(KTSNSAccount account, boolean isSubPage, String snsName) {
        super(isSubPage);
        this.account = account;
        this.snsName = snsName;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.snsFriends;
    }

    @Override
    protected void bindViews(View contentView) {
        listView = (ListView) contentView.findViewById(ViewIds.snsFriendList);
    }

    @Override
    protected void onInitData() {
        initTitleBar();
        setInviteEnabled(SnsFriendCheckItem.selectedItems.size() > 0);
        requestFriends();
    }

    private void initTitleBar() {
        TitleBarInfo info = getTitleBarInfo();
        if (info == null) {
            return;
        }
        info.title = snsName;
        setRightButton(DrawableIds.sendRequestIconNormal, DrawableIds.sendRequestIconPressed, new View.OnClickListener() {
            public void onClick(View v) {
                invite();
            }
        });
        setTitleBarInfo(info);
    }

    /**
     * The SNS type is the name of the plugin whose localized name is snsName.
     */
    private String findSnsType(Activity activity) {
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(activity, "requestFriends", null);
        for (KTPlugin plugin : plugins) {
            if (plugin.localizedName(activity).equals(snsName)) {
                return plugin.getName(activity);
            }
        }
        return null;
    }

    /**
     * Asks the SNS plugin for the account's friends; its "requestFriends" action answers with a
     * list of KTSNSUser.
     */
    private void requestFriends() {
        final Activity activity = NavigablePage.getCurrentActivity();
        final String snsType = findSnsType(activity);
        HashMap<String, Object> args = new HashMap<String, Object>();
        if (account != null) {
            args.put("userId", account.getUserId());
            args.put("accessToken", account.getAccessToken());
        }
        showLoading();
        KTPluginExecutor.execute(activity, snsType, "requestFriends", args, new KTPluginExecutor.Callback() {

            @Override
            public void onExecutionSuccess(final Object result) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isClosed()) {
                            return;
                        }
                        hideLoading();
                        showFriends(toItems(result, snsType));
                    }
                });
            }

            @Override
            public void onExecutionFailure(KTPluginError error) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isClosed()) {
                            return;
                        }
                        hideLoading();
                        Toast.makeText(activity, activity.getString(StringIds.snsUnknownErrorTip), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private ArrayList<ListItem> toItems(Object result, String snsType) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        if (result instanceof ArrayList) {
            for (Object user : (ArrayList<?>) result) {
                if (user instanceof KTSNSUser) {
                    // SnsSharer reads the SNS to post to from the friend.
                    ((KTSNSUser) user).setSnsType(snsType);
                    SnsAccount model = new SnsAccount();
                    model.setSnsUser((KTSNSUser) user);
                    items.add(new SnsFriendCheckItem(model, this));
                }
            }
        }
        return items;
    }

    private void showFriends(ArrayList<ListItem> items) {
        ItemAdapter adapter = new ItemAdapter(NavigablePage.getCurrentActivity(), listView, items);
        listView.setAdapter(adapter);
    }

    /**
     * Hands the picked friends to SnsSharer, which posts one invitation naming them all.
     */
    private void invite() {
        if (SnsFriendCheckItem.selectedItems.isEmpty()) {
            return;
        }
        SnsSharer sharer = SnsSharer.getInstance(this);
        sharer.getPendingModels().addAll(SnsFriendCheckItem.selectedItems);
        sharer.share();
    }

    /**
     * Turns the invite button on or off.
     */
    public void setInviteEnabled(boolean enabled) {
        if (isClosed()) {
            return;
        }
        View inviteButton = getContentView().findViewById(ViewIds.titleRightButton);
        if (inviteButton != null) {
            inviteButton.setEnabled(enabled);
        }
    }

    /**
     * After an invitation was sent: nobody is picked any more and the button is off.
     */
    public void resetInvite() {
        for (SnsAccount model : SnsFriendCheckItem.selectedItems) {
            model.setState(0);
        }
        SnsFriendCheckItem.selectedItems.clear();
        setInviteEnabled(false);
        if (!isClosed() && listView != null && listView.getAdapter() != null) {
            ((ItemAdapter) listView.getAdapter()).refresh();
        }
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        listView = null;
    }

    @Override
    public int[] getClickableViewIds() {
        return null;
    }
}
