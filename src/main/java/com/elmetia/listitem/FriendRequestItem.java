/*
 * Shows a pending friend request with an avatar, a nickname, a fixed message and two buttons that
 * accept or reject the request through ApiClient. A static isDeleteMode flag, shared by every
 * FriendRequestItem, decides which button is visible: confirmButton normally, and ignoreButton
 * after a long press. When either server call succeeds, the callback lowers the friend request
 * count stored through Tools and removes this row from the FriendRequestListPage. A failed call
 * toasts the server's message. A plain tap on the row clears the flag and asks the adapter to
 * refresh, and the rows it rebinds then show confirmButton.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetia.api.ApiClient;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.FriendRequest;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.page.FriendRequestListPage;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.UserManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.tools.Tools;
import com.elmetia.widget.TouchFeedbackListener;

/**
 * Friend request item.
 */
public class FriendRequestItem extends ListItem {

    /**
     * The request shown; its getRequestId() is sent with both server calls and its user supplies
     * the avatar and nickname.
     */
    protected FriendRequest model;

    /**
     * Receives removeItem(this) after a successful confirm or reject.
     */
    private FriendRequestListPage page;

    private AdapterIconLoader imageLoader;

    /**
     * Static, so one value covers every request row. A long press on any row changes what the next
     * bind of every other row sees.
     */
    private static boolean isDeleteMode = false;

    public FriendRequestItem(FriendRequestListPage page, FriendRequest model) {
        this.page = page;
        this.model = model;

        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        imageLoader.setDefaultImage(AppResources.DrawableIds.defaultAvatar);
    }

    @Override
    public Identifiable getModel() {
        return null;
    }

    public void refreshPage() {
        // Goes through the adapter this item belongs to, so every row is rebound and not just this
        // one.
        this.getAdapter().refresh();
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        final ViewHolder holder;
        if (view == null) {
            Context mContext = ElmeTiaManager.getContext();
            view = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.friendRequestItem, null);
            holder = createHolder(view);
            view.setTag(holder);
        }
        else {
            // A recycled view must carry this class's ViewHolder as its tag, or the cast throws.
            holder = (ViewHolder) view.getTag();
        }

        bindData(holder, isScrolling);
        // bindListeners reads isDeleteMode before the reset below. After a long press, only the
        // first row bound next sees true and keeps the recycled view's button visibility.
        bindListeners(holder);
        // A long press swaps which button is visible. Entering delete mode shows ignoreButton and
        // hides confirmButton; a second long press swaps them back.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (isDeleteMode) {
                    isDeleteMode = false;
                    holder.confirmButton.setVisibility(View.VISIBLE);
                    holder.ignoreButton.setVisibility(View.GONE);
                }
                else {
                    // v is the pressed row view, whose tag is the holder captured here, so the
                    // visibility is set on that same row.
                    setDeleteMode(v, true);
                    isDeleteMode = true;
                    holder.ignoreButton.setVisibility(View.VISIBLE);
                    holder.confirmButton.setVisibility(View.GONE);
                }
                // Returning true consumes the long press, so the row's click listener does not
                // also fire for it.
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap is the way to leave delete mode from the row itself; the refresh
                // then rebinds rows with the flag cleared.
                isDeleteMode = false;
                refreshPage();
            }
        });
        // Cleared after binding, so the flag stays true only from a long press until the next
        // getView of any row.
        isDeleteMode = false;
        return view;
    }

    /**
     * true shows ignoreButton and hides confirmButton; false does the reverse. A null view makes
     * the method inflate a view that exists only within this call.
     */
    public void setDeleteMode(View v, boolean isShowDeleteButton) {
        ViewHolder holder = null;
        if (v == null) {
            Context mContext = ElmeTiaManager.getContext();
            // The inflated view is never returned or attached, so a call with null changes no
            // visible row.
            v = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.friendRequestItem, null);
            holder = createHolder(v);
            v.setTag(holder);
        }
        else {
            // A passed view must carry this class's ViewHolder as its tag, or the cast throws.
            holder = (ViewHolder) v.getTag();
        }
        holder.ignoreButton.setVisibility(isShowDeleteButton ? View.VISIBLE : View.GONE);
        holder.confirmButton.setVisibility(isShowDeleteButton ? View.GONE : View.VISIBLE);
    }

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(AppResources.ViewIds.userIcon);
        holder.name = (TextView) view.findViewById(AppResources.ViewIds.userName);
        holder.message = (TextView) view.findViewById(AppResources.ViewIds.requestMessage);
        holder.confirmButton = (TextView) view.findViewById(AppResources.ViewIds.requestPrimaryButton);
        holder.ignoreButton = (TextView) view.findViewById(AppResources.ViewIds.requestSecondaryButton);

        return holder;
    }

    private void bindData(ViewHolder viewHolder, boolean isScrolling) {
        if (model == null || viewHolder == null) {
            return;
        }
        // Each link in the chain is checked, so a request with no user or no head URL falls back
        // to the default avatar.
        if (model.getUser() != null && model.getUser().getHeadUrl() != null && !"".equals(model.getUser().getHeadUrl())) {
            imageLoader.load(AdapterIconLoader.thumbnailUrl(model.getUser().getHeadUrl(), 60, 60), viewHolder.icon, !isScrolling);

        }
        else {
            viewHolder.icon.setImageResource(AppResources.DrawableIds.defaultAvatar);
        }
        // A request with no user shows an empty name rather than failing.
        viewHolder.name.setText(model.getUser() != null ? model.getUser().getNickName() : "");
        // Every request shows the same string resource; nothing from the request goes into the
        // message.
        viewHolder.message.setText(AppResources.StringIds.friendRequestMessage);
    }

    private void bindListeners(final ViewHolder viewHolder) {
        // In normal mode only confirmButton is visible. In delete mode the visibility set by the
        // long press is left as it is.
        if (!isDeleteMode) {
            viewHolder.confirmButton.setVisibility(View.VISIBLE);
            viewHolder.ignoreButton.setVisibility(View.GONE);
        }
        viewHolder.ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignoreButton sends rejectFriendRequest. On success it leaves delete mode, lowers
                // the stored request count by one (3 becomes 2), and removes this row. On failure
                // it toasts the server's message.
                ApiClient.getInstance().rejectFriendRequest(BaseInfo.gameId + "", UserManager.getInstance().getToken(), model.getRequestId(),
                        new ResponseCallback() {
                            @Override
                            public void onResponse(ServerResponse responseObject) {
                                if (responseObject.isSuccess()) {
                                    isDeleteMode = false;
                                    Context context = ElmeTiaManager.getContext();
                                    Tools.setFriendRequestNum(context, Tools.getFriendRequestNum(context) - 1);
                                    // FriendRequestItem.this names the list item and not the
                                    // anonymous callback, so this row is the one removed.
                                    page.removeItem(FriendRequestItem.this);
                                }
                                else {
                                    String text = ErrorMessages.getResponseMessage(responseObject);
                                    Toast.makeText(NavigablePage.getCurrentActivity(), text, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

            }
        });

        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // confirmButton sends confirmFriendRequest. On success it lowers the stored count
                // by one, removes the row, and toasts the confirmed text. The current activity
                // supplies both the string and the toast context.
                ApiClient.getInstance().confirmFriendRequest(BaseInfo.gameId + "", UserManager.getInstance().getToken(), model.getRequestId(),
                        new ResponseCallback() {

                            @Override
                            public void onResponse(ServerResponse responseObject) {
                                // The current activity is fetched before the success check. It
                                // supplies the context for the count update, the confirmed string
                                // and the toast.
                                Context context = NavigablePage.getCurrentActivity();
                                if (responseObject.isSuccess()) {
                                    Tools.setFriendRequestNum(context, Tools.getFriendRequestNum(context) - 1);
                                    page.removeItem(FriendRequestItem.this);
                                    Toast.makeText(context, context.getString(AppResources.StringIds.friendRequestConfirmed), Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    String text = ErrorMessages.getResponseMessage(responseObject);
                                    Toast.makeText(NavigablePage.getCurrentActivity(), text, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });

        // Only confirmButton gets touch feedback.
        viewHolder.confirmButton.setOnTouchListener(new TouchFeedbackListener());
    }

    protected class ViewHolder {
        ImageView icon;
        TextView name;
        TextView message;
        TextView ignoreButton;
        TextView confirmButton;
    }

}
