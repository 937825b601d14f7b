/*
 * Binds one SNS row's icon and name into a new or reused view and sends its click to open().
 * open() routes the "Player" row to SuggestedFriendsPage. For any other type it asks KTSNS for a
 * stored account and opens SnsFriendPage with it, or runs SnsLoginHelper.authorizeSns and opens
 * the page from that callback. page, snsType and snsName are fixed by the constructor and shared
 * by the view binding, the id and the click path.
 */
package com.elmetia.listitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.elmetia.auth.SnsAuthCallback;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ListItem;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.SnsFriendPage;
import com.elmetia.page.SnsFriendsPage;
import com.elmetia.page.SuggestedFriendsPage;
import com.elmetia.res.AppResources;
import com.elmetia.ui.SnsLoginHelper;

/**
 * One SNS whose friends can be invited, or the "Player" row for players of this game. A click on
 * an SNS opens its friends, authorizing the SNS first when it has no account yet.
 */
public class SnsFriendItem extends ListItem {

    private SnsFriendsPage page;
    private String snsType;
    private String snsName;

    public SnsFriendItem(SnsFriendsPage page, String snsType, String snsName) {
        this.page = page;
        this.snsType = snsType;
        this.snsName = snsName;
    }

    /**
     * The row stands for an SNS rather than a server object; its id is the SNS type.
     */
    @Override
    public Identifiable getModel() {
        // A new object is built on every call, so two calls only match by getId, not by identity.
        return new Identifiable() {
            @Override
            public String getId() {
                return snsType;
            }
        };
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        // A view is inflated only when none is passed in. On reuse, the icon, the name and the
        // click listener are all overwritten below, so nothing from the previous row is left.
        if (convertView == null) {
            convertView = LayoutInflater.from(ElmeTiaManager.getContext()).inflate(AppResources.LayoutIds.snsShareItem, null);
        }
        ImageView icon = (ImageView) convertView.findViewById(AppResources.ViewIds.snsShareItemIcon);
        icon.setImageDrawable(KTSNS.localizedIcon(ElmeTiaManager.getContext(), snsType, "medium", null));
        ((TextView) convertView.findViewById(AppResources.ViewIds.snsShareItemName)).setText(snsName);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        return convertView;
    }

    private void open() {
        // The literal "Player" row returns before any KTSNS lookup, so it never needs an account.
        if ("Player".equals(snsType)) {
            page.goNextPage(new SuggestedFriendsPage());
            return;
        }
        // The activity is captured as final so that the auth callback looks the account up against
        // the same activity.
        final Activity activity = NavigablePage.getCurrentActivity();
        KTSNSAccount account = KTSNS.account(activity, snsType);
        if (account != null) {
            page.goNextPage(new SnsFriendPage(account, true, snsName));
        } else {
            SnsLoginHelper.authorizeSns(page, activity, snsType, new SnsAuthCallback() {
                @Override
                public void onAuthResult(String snsUid, String snsAccessToken) {
                    // The account is fetched again because the lookup in open() returned null. The
                    // snsUid and snsAccessToken passed to this callback are not used here.
                    page.goNextPage(new SnsFriendPage(KTSNS.account(activity, snsType), true, snsName));
                }
            });
        }
    }
}
