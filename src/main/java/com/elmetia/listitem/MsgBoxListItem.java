/*
 * Shows one SystemMessage in the message box list and carries out its actions. getItemType turns
 * the message type into a row kind, which decides the control bindData shows and bindListeners
 * wires: a reward button that calls claimReward, an action icon that opens the download URL, or
 * neither. A long press puts the row into delete mode through setDeleteMode and the static
 * longPressActive flag, and the delete button calls deleteMessage. Claiming and deleting both need
 * a login, show a LoadingDialog until ApiClient answers through an AuthCheckListener, and report
 * failures by toast.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.util.DateFormatUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Md5Util;
import com.lanvotec.util.SysUtils;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.SystemMessage;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.MsgBoxListPage;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.PageStack;
import com.elmetia.page.ScreenshotPreviewPage;
import com.elmetia.res.AppResources;
import com.elmetia.response.parse.RewardsPagination;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.UserManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.tools.Tools;
import com.elmetia.ui.AlertDialogs;
import com.elmetia.ui.LoadingDialog;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * This class represents the adapter list item in the MsgBoxListPage, it is used
 * to create the convert view for a certain type of SystemMessage Object
 * 
 */
public class MsgBoxListItem extends ListItem {

    protected SystemMessage model;

    /**
     * Child views are found once in createHolder and stored as the row's tag, so one holder serves
     * whichever message the recycled row shows.
     */
    protected class MsgBoxHolder {
        TextView rewardButton;
        ImageView thumbnail;
        TextView titleText;
        TextView contentText;
        TextView timeText;
        ImageView actionIcon;
        TextView deleteButton;
    }

    /**
     * Owning page, used for the login check, as the AuthCheckListener's page, and to drop this row
     * after a successful delete.
     */
    private MsgBoxListPage listPage;

    private AdapterIconLoader imageLoader;

    /**
     * Static, so one delete-mode state is shared by every row: a long press on any row while it is
     * set leaves delete mode instead of entering it on that row.
     */
    private static boolean longPressActive = false;

    public MsgBoxListItem(SystemMessage model, MsgBoxListPage msgBoxListPage) {
        this.model = model;
        this.listPage = msgBoxListPage;
        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        imageLoader.setDefaultImage(AppResources.DrawableIds.defaultIcon);
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        MsgBoxHolder viewHolder = null;
        if (convertView == null) {
            Context context = ElmeTiaManager.getContext();
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutIds.msgBoxListItem, null);

            viewHolder = createHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MsgBoxHolder) convertView.getTag();
        }

        // bindData hides the delete button on every bind, so a recycled row always starts out of
        // delete mode.
        bindData(viewHolder, isScrolling);
        bindListeners(viewHolder);

        // Listeners are attached on each bind because the view may be recycled from another
        // message. The first long press shows this row's delete button and sets the flag. The next
        // long press on any row clears the flag and refreshes the adapter so the delete button is
        // hidden on rebind. Returning true consumes the press, so no click follows it.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (longPressActive) {
                    longPressActive = false;
                    refresh();
                } else {
                    setDeleteMode(view, true);
                    longPressActive = true;
                }
                return true;
            }
        });

        // A plain tap on the row also leaves delete mode, by clearing the flag and refreshing.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                longPressActive = false;
                refresh();
            }
        });

        // Every bind resets the shared flag.
        longPressActive = false;

        return convertView;
    }

    private MsgBoxHolder createHolder(View convertView) {
        MsgBoxHolder viewHolder;
        viewHolder = new MsgBoxHolder();
        viewHolder.thumbnail = (ImageView) convertView.findViewById(AppResources.ViewIds.msgThumbnail);
        viewHolder.titleText = (TextView) convertView.findViewById(AppResources.ViewIds.msgTitle);
        viewHolder.contentText = (TextView) convertView.findViewById(AppResources.ViewIds.msgContent);
        viewHolder.timeText = (TextView) convertView.findViewById(AppResources.ViewIds.msgTime);
        viewHolder.rewardButton = (TextView) convertView.findViewById(AppResources.ViewIds.msgRewardButton);
        viewHolder.actionIcon = (ImageView) convertView.findViewById(AppResources.ViewIds.msgActionIcon);
        viewHolder.deleteButton = (TextView) convertView.findViewById(AppResources.ViewIds.msgDeleteButton);
        return viewHolder;
    }

    /**
     * Maps the message type to a row kind: reward is 1, invite is 3, and notification is 2 with a
     * download URL or 0 without one. Anything else, including a null type, is 0. For example, a
     * notification with an empty downloadUrl gives 0 and gets no action icon.
     */
    private int getItemType() {
        if ("reward".equals(model.type)) {
            return 1;
        } else if ("notification".equals(model.type)) {
            if (TextUtils.isEmpty(model.downloadUrl)) {
                return 0;
            } else {
                return 2;
            }
        } else if ("invite".equals(model.type)) {
            return 3;
        }
        return 0;
    }

    private void markHandled(MsgBoxHolder viewHolder) {
        // Status 2 is the value bindData reads as received. Refreshing the adapter binds the row
        // again so its reward button shows the received text and is disabled.
        model.status = "2";
        this.getAdapter().refresh();
    }

    private void bindData(MsgBoxHolder viewHolder, boolean isScrolling) {
        if (model == null || viewHolder == null) {
            return;
        }
        Context context = ElmeTiaManager.getContext();
        // Rows without an icon URL collapse the thumbnail.
        if (TextUtils.isEmpty(model.iconUrl)) {
            viewHolder.thumbnail.setVisibility(View.GONE);
        } else {
            imageLoader.load(AdapterIconLoader.thumbnailUrl(model.iconUrl, 120, 120),
                    viewHolder.thumbnail, !isScrolling);
            viewHolder.thumbnail.setVisibility(View.VISIBLE);
        }
        viewHolder.titleText.setText("" + model.title);
        viewHolder.contentText.setText("" + model.content);

        int blackColor = context.getResources().getColor(AppResources.ColorIds.black);
        int grayColor = context.getResources().getColor(AppResources.ColorIds.gray);
        // Status 0 prints in black and any other status in gray; status must not be null, since
        // equals is called on it.
        viewHolder.titleText.setTextColor(model.status.equals("0") ? blackColor : grayColor);
        viewHolder.contentText.setTextColor(model.status.equals("0") ? blackColor : grayColor);
        // createTime is in seconds and is scaled to milliseconds. The 1000L forces long
        // arithmetic, so 1700000000 seconds becomes 1700000000000 ms instead of overflowing an
        // int.
        viewHolder.timeText.setText("" + Tools.formatTimeAgo(context, model.createTime * 1000L));
        // Hidden on every bind; only setDeleteMode shows it again.
        viewHolder.deleteButton.setVisibility(View.GONE);

        switch (this.getItemType()) {
            case 1:
                // A handled reward (status 2) keeps the button visible but disabled, with the
                // received label; otherwise the button stays clickable with the receive label.
                viewHolder.rewardButton.setEnabled(!model.status.equals("2"));

                if (model.status.equals("2")) {
                    viewHolder.rewardButton.setText(AppResources.StringIds.rewardReceived);
                } else {
                    viewHolder.rewardButton.setText(AppResources.StringIds.receiveReward);
                }
                viewHolder.rewardButton.setVisibility(View.VISIBLE);
                viewHolder.actionIcon.setVisibility(View.GONE);
                break;

            case 2:
            case 3:
                viewHolder.actionIcon.setEnabled(true);
                viewHolder.actionIcon.setVisibility(View.VISIBLE);
                viewHolder.rewardButton.setVisibility(View.GONE);
                break;
            default:
                viewHolder.actionIcon.setVisibility(View.GONE);
                viewHolder.rewardButton.setVisibility(View.GONE);
                break;
        }
    }

    private void bindListeners(MsgBoxHolder viewHolder) {
        if (viewHolder == null)
            return;

        // Wires only the control that bindData made visible for this row kind.
        switch (this.getItemType()) {
            case 1:
                viewHolder.rewardButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        claimReward(viewHolder);
                    }
                });
                viewHolder.rewardButton.setOnTouchListener(new TouchFeedbackListener());
                break;

            case 2:
            case 3:
                viewHolder.actionIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Sends getPromotionMessage for this msgId with a null callback, so its
                        // result is not handled here, then opens the download URL.
                        ApiClient.getInstance().getPromotionMessage(model.msgId, null);
                        openUrl();
                    }
                });
                viewHolder.actionIcon.setOnTouchListener(new TouchFeedbackListener());
                break;
            default:
                break;
        }

        // The icon URL is checked at tap time, and a non-empty one opens a full preview of that
        // same URL.
        viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (!TextUtils.isEmpty(model.iconUrl)) {

                    ScreenshotPreviewPage nextPage = new ScreenshotPreviewPage(false, null, model.iconUrl);
                    PageStack.open(nextPage);
                }
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                deleteMessage();
            }
        });
        viewHolder.deleteButton.setOnTouchListener(new TouchFeedbackListener());
    }

    private void claimReward(MsgBoxHolder viewHolder) {
        // Nothing happens unless ensureLoggedIn succeeds. The device id fills both of the first
        // two arguments of claimRewards, and the token stays null when no user is stored.
        if (SnsLoginHelper.ensureLoggedIn(listPage)) {
            final LoadingDialog dialog;

            String deviceUdid = SysUtils.generateDeviceId(ElmeTiaManager.getContext());
            String gameId = BaseInfo.gameId + "";
            String msgId = model.msgId;
            String token = null;

            // Get user token if has user logged in.
            UserInfo user = UserManager.getInstance().getUser();
            if (user != null) {
                token = user.token;
            }

            // The dialog is dismissed both in onResponse and in onAuthFailed.
            dialog = new LoadingDialog();
            dialog.show();

            ResponseCallback responseCallback = new ResponseCallback() {

                @Override
                public void onResponse(ServerResponse response) {
                    RewardsPagination result = null;
                    dialog.dismiss();

                    // Dialogs need an Activity context, so the current activity is used here
                    // rather than the manager's context.
                    Context context = NavigablePage.getCurrentActivity();
                    String displayedMessage = "";
                    int resId = 0;

                    if (response.isSuccess()) {
                        JSONObject bodyJson = response.getJson();
                        // The signature is checked against the msg_id echoed in the response body,
                        // not the one that was sent.
                        String signature = bodyJson.optString("signature");
                        String msgId = bodyJson.optString("msg_id");

                        result = (RewardsPagination) response.parse();
                        String sign = computeSignature(result, msgId);
                        KTLog.v("YpMsgBoxListAdapterItem", "-------signature: " + signature + "--sign: " + sign);
                        // Only a non-empty signature that matches computeSignature, ignoring case,
                        // marks the message handled, passes the rewards to CommunityManager and
                        // shows the success alert. On a mismatch the dialog closes and nothing
                        // else changes.
                        if (!TextUtils.isEmpty(signature) && signature.equalsIgnoreCase(sign)) {

                            markHandled(viewHolder);
                            // Dispatch the rewards to CommunityManager.
                            CommunityManager.getInstance().dispatchRewards(result.getRewards());

                            final String message = context.getString(AppResources.StringIds.rewardSuccess);
                            final int titleId = AppResources.StringIds.rewardAlertTitle;
                            final int buttonId = AppResources.StringIds.confirm;

                            // The alert's button only closes it.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            };

                            AlertDialogs.showAlert(context, message, titleId, buttonId, listener, false);
                        }
                    } else {
                        KTLog.e("YpMsgBoxListAdapterItem", "getRewards failed, errorCode = " + response.getErrorCode());

                        switch (response.getErrorCode()) {
                            // Rate limited. An empty message gives the plain text; otherwise the
                            // message is read as epoch seconds, scaled to milliseconds and
                            // formatted into the retry-after string. A non-numeric message makes
                            // Long.parseLong throw.
                            case 150105:
                                if (TextUtils.isEmpty(response.getMessage())) {
                                    resId = AppResources.StringIds.tooFrequent;
                                    displayedMessage = context.getString(resId);
                                } else {
                                    resId = AppResources.StringIds.tooFrequentUntil;
                                    Date date = new Date(Long.parseLong(response.getMessage()) * 1000L);

                                    displayedMessage = String.format(context.getString(resId),
                                            DateFormatUtils.formatTime(context, date));
                                }
                                break;

                            // The server's own text is shown as is.
                            case 150803:
                                displayedMessage = response.getMessage();
                                break;

                            default:
                                displayedMessage = ErrorMessages.getResponseMessage(response);
                                break;
                        }

                        // Skips the toast when no text was produced, for example 150803 with an
                        // empty message.
                        if (displayedMessage != null && !displayedMessage.equals("")) {
                            Toast.makeText(context, displayedMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };

            // Wraps responseCallback for the request; this override of onAuthFailed only closes
            // the loading dialog.
            AuthCheckListener l = new AuthCheckListener(listPage, responseCallback) {

                @Override
                public void onAuthFailed() {
                    dialog.dismiss();
                }
            };
            ApiClient.getInstance().claimRewards(deviceUdid, deviceUdid, gameId, msgId, token, l);
        }
    }

    /**
     * Builds the signature of the message id and the rewards, salted with the
     * app secret.
     */
    private static final String computeSignature(RewardsPagination result, String msg_id) {
        // Joins typeId%3Dvalue pairs with %26 (the percent-encoded = and &) in reward order and
        // prefixes msg_id, then returns the MD5 of the app secret followed by that string. For
        // msg_id m1 and rewards (1, 100) and (2, 5), args is m11%3D100%262%3D5. With no rewards it
        // is just m1.
        String args = "";
        ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();
        rewards = result.getRewards();
        boolean first = true;
        args = "";
        for (KTRewardItem r : rewards) {
            args += (first ? "" : "%26") + r.getTypeId() + "%3D" + r.getValue();
            first = false;
        }
        args = msg_id + args;

        String sign = null;
        String appKey = ElmeTiaManager.getAppSecret();
        sign = Md5Util.md5(appKey + args);
        return sign;
    }

    public void refresh() {
        // Refreshes the whole adapter, not only this row.
        this.getAdapter().refresh();
    }

    private void deleteMessage() {
        // Without a login the shared flag is cleared and nothing is sent.
        if (!SnsLoginHelper.ensureLoggedIn(listPage)) {
            longPressActive = false;
            return;
        }

        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show();

        String token = null;
        UserInfo user = UserManager.getInstance().getUser();

        if (user != null) {
            token = user.token;
        }

        Context context = ElmeTiaManager.getContext();

        ResponseCallback responseCallback = new ResponseCallback() {

            @Override
            public void onResponse(ServerResponse response) {
                loadingDialog.dismiss();
                Context context = ElmeTiaManager.getContext();
                String displayedMessage = "";
                int resId = 0;

                if (response.isSuccess()) {
                    // On success this row is removed from the page and a confirmation toast is
                    // shown.
                    listPage.removeItem(MsgBoxListItem.this);
                    resId = AppResources.StringIds.deleteSuccess;
                    displayedMessage = context.getString(resId);
                    Toast.makeText(context, displayedMessage, Toast.LENGTH_SHORT).show();
                } else {
                    KTLog.e("YpMsgBoxListAdapterItem", "deleteItem failed, errorCode = "
                            + response.getErrorCode());

                    switch (response.getErrorCode()) {
                        // Same rate-limit handling as in claimReward, including parsing the
                        // message as epoch seconds.
                        case 150105:
                            if (TextUtils.isEmpty(response.getMessage())) {
                                resId = AppResources.StringIds.tooFrequent;
                                displayedMessage = context.getString(resId);
                            } else {
                                resId = AppResources.StringIds.tooFrequentUntil;
                                Date date = new Date(Long.parseLong(response.getMessage()) * 1000L);

                                displayedMessage = String.format(context.getString(resId),
                                        DateFormatUtils.formatTime(context, date));
                            }
                            break;
                        default:
                            displayedMessage = ErrorMessages.getResponseMessage(response);
                            break;
                    }
                    Toast.makeText(context, displayedMessage, Toast.LENGTH_SHORT).show();
                }
            }
        };

        AuthCheckListener l = new AuthCheckListener(listPage, responseCallback) {

            @Override
            public void onAuthFailed() {
                loadingDialog.dismiss();
            }
        };

        // The device id again fills both leading arguments; the message id and game id identify
        // what to delete.
        ApiClient.getInstance().deleteMessage(SysUtils.generateDeviceId(context),
                SysUtils.generateDeviceId(context), model.msgId, BaseInfo.gameId + "", token, l);
        // The flag is cleared as soon as the request is sent, before any response arrives.
        longPressActive = false;
    }

    /**
     * Reuses the row's tagged holder, or inflates a fresh row when given null. For kinds 1 to 3
     * the delete button and the action controls swap visibility. For kind 0 the action controls
     * stay hidden and only the delete button toggles.
     */
    public void setDeleteMode(View convertView, boolean isShowDeleteButton) {
        MsgBoxHolder viewHolder = null;
        if (convertView == null) {
            Context context = ElmeTiaManager.getContext();
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutIds.msgBoxListItem, null);

            viewHolder = createHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MsgBoxHolder) convertView.getTag();
        }

        switch (this.getItemType()) {
            case 1:
            case 2:
            case 3:
                viewHolder.rewardButton
                        .setVisibility(isShowDeleteButton ? View.GONE : View.VISIBLE);
                viewHolder.actionIcon.setVisibility(isShowDeleteButton ? View.GONE : View.VISIBLE);
                viewHolder.deleteButton.setVisibility(isShowDeleteButton ? View.VISIBLE
                        : View.GONE);
                break;
            default:
                viewHolder.rewardButton.setVisibility(View.GONE);
                viewHolder.actionIcon.setVisibility(View.GONE);
                viewHolder.deleteButton.setVisibility(isShowDeleteButton ? View.VISIBLE
                        : View.GONE);
                break;
        }
    }

    public void openUrl() {
        // Hands the download URL to whatever app handles ACTION_VIEW, started from the manager's
        // context.
        if (model != null) {
            String url = model.downloadUrl;
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ElmeTiaManager.getContext().startActivity(it);
        }
    }

    @Override
    public Identifiable getModel() {
        // Message rows expose no Identifiable model, so this always returns null.
        return null;
    }
}
