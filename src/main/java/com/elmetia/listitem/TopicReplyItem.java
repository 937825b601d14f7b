/*
 * Renders one reply on a topic detail page and runs its like, report, delete, avatar and image
 * actions. The constructor sets up two loaders: one for avatars on the thumbnail cache and one for
 * the first attached picture on the middle-size image cache. getView inflates or reuses a row
 * through a tagged ViewHolder, rebinds the click listeners, then fills in the reply's data. Each
 * listener is created on first use and cached on the item. Report, delete and like each require
 * login, then call ApiClient with an AuthCheckListener that wraps a ResponseCallback, and turn the
 * server response into toasts or dialogs. A successful delete removes this item from the page, and
 * a successful like raises the local count and redraws this row through the adapter.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.util.DateFormatUtils;
import com.lanvotec.util.KTLog;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.TopicReply;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.PageStack;
import com.elmetia.page.ScreenshotPreviewPage;
import com.elmetia.page.TopicDetailPage;
import com.elmetia.page.UserProfilePage;
import com.elmetia.res.AppResources;
import com.elmetia.res.AppResources.DimenIds;
import com.elmetia.res.AppResources.DrawableIds;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.UserManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.tools.Tools;
import com.elmetia.ui.AlertDialogs;
import com.elmetia.ui.LoadingDialog;
import com.elmetia.ui.ResponseDialogs;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.widget.NoClickStateImageView;

import java.util.Date;

/**
 * 论坛的回复条目
 */
public class TopicReplyItem extends ListItem{
    /**
     * Owning page, used for login checks, moving to another page and removing this item after a
     * delete.
     */
    private TopicDetailPage page;
    private TopicReply model;

    /** 缩略图载入工具 */
    private AdapterIconLoader avatarLoader;
    /**
     * Loads the first attached reply image; it is kept separate from avatarLoader because it draws
     * from a different cache and uses a different placeholder.
     */
    private AdapterIconLoader imageLoader;

    /**
     * Static, so every reply item shares one value; each constructor writes it again from the same
     * string resource before any row is bound.
     */
    private static String countFormat;

    public TopicReplyItem(TopicDetailPage page, TopicReply reply) {
        super();
        this.page = page;
        model = reply;
        Context context = ElmeTiaManager.getContext();
        avatarLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        avatarLoader.setDefaultImage(DrawableIds.default_avatar);
        countFormat = context.getString(StringIds.like_count_format);

        // Reply pictures come from the middle image cache, while avatars come from the thumbnail
        // cache.
        imageLoader = new AdapterIconLoader(this , ImageCacheManager.getInstance().getMiddleImageCache()) ;
        imageLoader.setDefaultImage(DrawableIds.default_image) ;
    }

    @Override
    public View getView(View convertView, boolean isFling) {
        ViewHolder holder = null;
        // Same inflate-or-reuse pattern as the other list items: a new row gets its holder as the
        // tag, and a recycled row returns the holder it was given when it was first inflated.
        View view = convertView;
        if (view == null) {
            Context context = ElmeTiaManager.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(LayoutIds.topic_reply_item, null);
            holder = createHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A holder is null only if a reused view carries no holder tag; such a view is returned
        // without being bound.
        if (holder != null) {
            // Listeners are set again on every bind because a recycled row may still hold
            // listeners from the item it showed before. Those listeners close over that item's
            // model, so skipping this would make clicks act on the wrong reply.
            bindListeners(holder);
            bindData(holder, isFling);
        }
        return view;
    }
    class ViewHolder {
        ImageView firstImageView;
        ImageView avatarView;
        TextView nameView;
        TextView timeView;
        TextView replyCountView;
        ViewGroup imageContainer;
        ImageView[] imageViews;
        TextView likeCountText;
        TextView deleteText;
        TextView reportText;
        ImageView reportIcon;
        ImageView deleteIcon;
        ImageView likeIcon;
    }
    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        Context context = ElmeTiaManager.getContext();
        holder.avatarView = (ImageView) view.findViewById(ViewIds.reply_avatar);
        holder.nameView = (TextView) view.findViewById(ViewIds.reply_nickname);
        holder.timeView = (TextView) view.findViewById(ViewIds.reply_time);
        holder.replyCountView = (TextView) view.findViewById(ViewIds.reply_count);
        holder.imageContainer = (ViewGroup) view.findViewById(ViewIds.reply_image_container);
        holder.firstImageView = (ImageView) view.findViewById(ViewIds.reply_first_image) ;
        holder.reportIcon = (ImageView) view.findViewById(ViewIds.reply_event_icon);
        holder.deleteIcon = (ImageView) view.findViewById(ViewIds.reply_delete_icon);
        holder.likeIcon = (ImageView) view.findViewById(ViewIds.reply_like_icon);
        holder.reportText = (TextView) view.findViewById(ViewIds.reply_event_text);
        holder.deleteText = (TextView) view.findViewById(ViewIds.reply_delete_text);
        holder.likeCountText = (TextView) view.findViewById(ViewIds.reply_like_count);

        // One dimension is used for both width and height, so each extra image view is square.
        int wh = context.getResources().getDimensionPixelSize(DimenIds.reply_image_size);

        // Five image views are built once per inflated row and added to the container. They stay
        // with the row when it is recycled, so this loop does not run again for reused views.
        holder.imageViews = new ImageView[5];
        for (int i = 0; i < holder.imageViews.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh,
                    wh);
            NoClickStateImageView imageview = new NoClickStateImageView(context);
            imageview.setBackgroundResource(AppResources.DrawableIds.default_image);
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The same margin is applied on all four sides of each view.
            int padding = context.getResources().getDimensionPixelSize(DimenIds.reply_image_margin);
            lp.setMargins(padding, padding, padding, padding);
            imageview.setLayoutParams(lp);
            holder.imageContainer.addView(imageview);
            holder.imageViews[i] = imageview;
        }
        
        return holder;
    }

    @Override
    public Identifiable getModel() {
        return model;
    }

    private void bindData(ViewHolder holder, boolean isFling) {
        // Without a model the row keeps its previous contents. The lines below expect
        // model.getUser() to be non-null.
        if (model == null) {
            return;
        }
        Context context = ElmeTiaManager.getContext();
        holder.nameView.setText(model.getUser().nickname);
        // Concatenating with an empty string turns the formatted result into a String for setText.
        holder.timeView.setText(""
                + Tools.formatTimeAgo(context, model.getCreatedAt()));
        holder.replyCountView.setText(model.getContent());

        // The like count is inserted into the shared format string, so after a like the redrawn
        // row shows the new value.
        holder.likeCountText.setText(String.format(countFormat,
                model.getLikeCount()));
        // isSelfReply stays false when no user is logged in. It becomes true only when the
        // logged-in user's id equals the reply author's id.
        UserInfo curUserInfo = UserManager.getInstance().getUser();
        boolean isSelfReply = false;
        if(curUserInfo != null){
            isSelfReply = curUserInfo.userId.equals(model.getUser().userId);
        }
        // Delete and report controls are mutually exclusive: the author sees delete, and everyone
        // else, including a logged-out viewer, sees report. Both branches set all four views
        // because a recycled row may come from the other case.
        if(isSelfReply){
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.deleteText.setVisibility(View.VISIBLE);
            holder.reportIcon.setVisibility(View.GONE);
            holder.reportText.setVisibility(View.GONE);
        }else{
            holder.reportIcon.setVisibility(View.VISIBLE);
            holder.reportText.setVisibility(View.VISIBLE);
            holder.deleteIcon.setVisibility(View.GONE);
            holder.deleteText.setVisibility(View.GONE);
        }
        
        // An empty avatar URL sets the default avatar directly instead of skipping, so a recycled
        // row does not keep a stale face.
        if (!TextUtils.isEmpty(model.getUser().headUrl)) {
            avatarLoader.load(
                    AdapterIconLoader.thumbnailUrl(
                            model.getUser().headUrl, 60, 60),
                    holder.avatarView, (!isFling)
                    );
        } else {
            holder.avatarView.setImageResource(DrawableIds.default_avatar);
        }

        // A null image list counts as zero images.
        int count = model.getImages() == null ? 0 : model.getImages().size();
        // The container holding the five extra views is hidden on every bind, whatever the count.
        holder.imageContainer.setVisibility(View.GONE);

        if(count > 0){
            holder.firstImageView.setVisibility(View.VISIBLE);
            // If the first URL is null or empty the default picture is shown; otherwise a 120x120
            // thumbnail of it is loaded into firstImageView.
            if(model.getImages().get(0)== null || "".equals(model.getImages().get(0))){
                holder.firstImageView.setImageResource(AppResources.DrawableIds.default_image);
            }else{
                String url = AdapterIconLoader.thumbnailUrl(model.getImages().get(0), 120, 120);
                imageLoader.load(url, holder.firstImageView, (!isFling));
            }
        }else{
            holder.firstImageView.setVisibility(View.GONE);
        }
        // Hides the extra image views from index count up to 4. For example, count 2 hides indices
        // 2, 3 and 4, and count 0 hides all five. With a count of 5 or more the loop does not run.
        for (int i = count; i < 5; i++) {
            holder.imageViews[i].setVisibility(View.GONE);
        }
    }

    /**
     * Asks the adapter to redraw only this item's row by its order. This does nothing while the
     * item has no adapter.
     */
    private void refresh() {
        if (getAdapter() != null) {
            getAdapter().refreshItem(
                    getOrder());
        }
    }

    /**
     * The four action views get the item's cached listeners, so repeated binds reuse the same
     * instances.
     */
    private void bindListeners(ViewHolder viewHolder){
        viewHolder.deleteIcon.setOnClickListener(getDeleteListener());
        viewHolder.likeIcon.setOnClickListener(getLikeListener());
        viewHolder.reportIcon.setOnClickListener(getReportListener());
        viewHolder.avatarView.setOnClickListener(getAvatarClickListener());
        // Only the first image gets a click listener, and only when the reply has at least one
        // image.
        int count = model.getImages() == null ? 0 : model.getImages().size();
        if(count > 0){
            viewHolder.firstImageView.setOnClickListener(createImageClickListener(viewHolder, 0));
        }
    }
    private View.OnClickListener reportListener;
    /**
     * Built on the first call and returned on every later call. The listener reads page and model
     * from this item when it is clicked.
     */
    private View.OnClickListener getReportListener(){
        if (reportListener == null) {
            reportListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the current activity rather than the application context because it
                    // also serves as the owner of the confirmation dialog and the toasts.
                    final Context context = NavigablePage.getCurrentActivity();
                    final String message = context.getString(StringIds.report_confirm);
                    // For report, login is checked before the confirmation dialog, so a logged-out
                    // user never sees the dialog.
                    if (!SnsLoginHelper.ensureLoggedIn(page)) {
                        return;
                    }
                    AlertDialogs.showAlert(context, message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Called from the dialog's button handler. The callback runs
                                    // with the server's answer, and the onAuthFailed override
                                    // below decides what happens when the auth check fails.
                                    AuthCheckListener listener = new AuthCheckListener(page,
                                            new ResponseCallback() {

                                                @Override
                                                public void onResponse(ServerResponse responseObject) {
                                                    if (responseObject.isSuccess()) {
                                                        String msg = context
                                                                .getString(StringIds.report_success);
                                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // A failed report is logged with its error code
                                                        // before the user sees any message.
                                                        KTLog.e("YpTopicReplyAdapterItem",
                                                                "setEvent failed, errorCode = "
                                                                        + responseObject
                                                                        .getErrorCode());
                                                        String msg = "";
                                                        // Error code 150105 has its own message. An empty
                                                        // server message gives the plain restricted text.
                                                        // Otherwise the message is read as a count of
                                                        // seconds and multiplied by 1000 into milliseconds
                                                        // for Date; for example, "90" becomes new
                                                        // Date(90000), which is then formatted into the
                                                        // until text.
                                                        switch (responseObject.getErrorCode()) {
                                                            case 150105:
                                                                if (TextUtils.isEmpty(responseObject
                                                                        .getMessage())) {
                                                                    msg = context
                                                                            .getString(StringIds.action_restricted);
                                                                } else {
                                                                    Date shouldUserDate = new Date(Long
                                                                            .parseLong(responseObject.getMessage()) * 1000);
                                                                    msg = String.format(
                                                                            context.getString(StringIds.action_restricted_until),
                                                                            DateFormatUtils
                                                                                    .formatTime(context, shouldUserDate));
                                                                }
                                                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                                                break;
                                                            // For any other code, a known message for that code
                                                            // is shown as a toast; if there is none, the full
                                                            // error dialog is shown instead.
                                                            default:
                                                                String message = ErrorMessages.getErrorMessage(responseObject.getErrorCode(),null);
                                                                if(!TextUtils.isEmpty(message)){
                                                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                                                }else{
                                                                    ResponseDialogs.showError(context, responseObject);
                                                                }
                                                                break;
                                                        }

                                                    }
                                                }
                                            }) {

                                        // When the auth check fails, the report does nothing more.
                                        @Override
                                        public void onAuthFailed() {
                                        }
                                    };
                                    // The model's string id is parsed to int for the API. The
                                    // fixed value 3 is sent alongside the game id, the reply id
                                    // and the session token.
                                    ApiClient.getInstance().reportContent(
                                            BaseInfo.gameId,
                                            Integer.parseInt(model.getId()),
                                            3,
                                            UserManager.getInstance().getToken(), listener);
                                }
                            }, true);
                }
            };
        }
        return reportListener;
    }
    private View.OnClickListener deleteListener;
    /**
     * Cached like the report listener. Unlike report, it shows the confirmation first and checks
     * login only after the user confirms.
     */
    private View.OnClickListener getDeleteListener(){
        if (deleteListener == null) {
            deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = NavigablePage.getCurrentActivity();
                    final String message = context.getString(StringIds.delete_reply_confirm);
                    AlertDialogs.showAlert(context, message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!SnsLoginHelper.ensureLoggedIn(page)) {
                                        return;
                                    }
                                    // The loading dialog stays up while the request is
                                    // outstanding. It is dismissed in both onResponse and
                                    // onAuthFailed, so every path that ends the request closes it.
                                    LoadingDialog waitDialog = new LoadingDialog();
                                    waitDialog.show();
                                    AuthCheckListener listener = new AuthCheckListener(page,
                                            new ResponseCallback() {

                                                @Override
                                                public void onResponse(ServerResponse responseObject) {
                                                    waitDialog.dismiss();
                                                    String msg = "";
                                                    if (responseObject.isSuccess()) {
                                                        // On success the result is shown, this item is
                                                        // removed from the page's list, and a success toast
                                                        // is shown as well.
                                                        ResponseDialogs.showResult(context,
                                                                responseObject, StringIds.delete_reply_success);
                                                        page.removeItem(TopicReplyItem.this);
                                                        msg = context.getString(StringIds.delete_reply_success);
                                                        Tools
                                                                .showToast(context, msg);
                                                    } else {
                                                        // A failed delete is logged with its error code, and
                                                        // the switch below then chooses the toast text.
                                                        KTLog.e("YpTopicReplyAdapterItem",
                                                                "createDeleteListener failed, errorCode = "
                                                                        + responseObject
                                                                        .getErrorCode());
                                                        int msgId = 0;
                                                        switch (responseObject.getErrorCode()) {
                                                            // Same 150105 handling as in report: empty message
                                                            // gives the restricted text, and otherwise the
                                                            // message is seconds turned into milliseconds and
                                                            // formatted into the until text.
                                                            case 150105:
                                                                if (TextUtils.isEmpty(responseObject
                                                                        .getMessage())) {
                                                                    msgId = StringIds.action_restricted;
                                                                    msg = context.getString(msgId);
                                                                } else {
                                                                    msgId = StringIds.action_restricted_until;
                                                                    Date shouldUserDate = new Date(Long
                                                                            .parseLong(responseObject.getMessage()) * 1000);
                                                                    msg = String.format(
                                                                            context.getString(msgId),
                                                                            DateFormatUtils.formatTime(
                                                                                    context,
                                                                                    shouldUserDate));
                                                                }
                                                                break;
                                                            // Error code 150301 maps to the delete-failed
                                                            // string.
                                                            case 150301:
                                                                msgId = StringIds.delete_reply_failed;
                                                                msg = context.getString(msgId);
                                                                break;
                                                            // Any other code takes its text from
                                                            // ErrorMessages.getResponseMessage.
                                                            default:
                                                                msg = ErrorMessages.getResponseMessage(responseObject);
                                                                break;
                                                        }
                                                        // Every failure branch ends in this one toast
                                                        // carrying msg.
                                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }) {

                                        @Override
                                        public void onAuthFailed() {
                                            waitDialog.dismiss();
                                        }
                                    };
                                    // Argument order for deleteReply is game id, topic id, then
                                    // reply id. rateReply below puts the reply id before the topic
                                    // id.
                                    ApiClient
                                            .getInstance()
                                            .deleteReply(
                                                    BaseInfo.gameId,
                                                    model.getTopicId(),
                                                    Integer.parseInt(model.getId()),
                                                    UserManager.getInstance().getToken(),listener);
                                }
                            }, true);
                }
            };
        }
        return deleteListener;
    }

    private View.OnClickListener userClickListener;

    /**
     * Lazily built listener that opens a UserProfilePage for the reply's author by handing it to
     * the owning page.
     */
    private View.OnClickListener getUserClickListener() {
        if (userClickListener == null) {
            userClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInfo user = model.getUser();
                    NavigablePage nextPage = new UserProfilePage(true, user);
                    page.goNextPage(nextPage);
                }
            };
        }
        return userClickListener;
    }

    /**
     * The avatar shares the user listener instance, creating it first if needed, so tapping the
     * avatar opens the author's profile.
     */
    private View.OnClickListener getAvatarClickListener() {
        if (userClickListener == null) {
            getUserClickListener();
        }
        return userClickListener;
    }

    private View.OnClickListener likeListener;

    /**
     * The like button uses the shared action listener built with action 1, cached so that every
     * bind reuses it.
     */
    private View.OnClickListener getLikeListener() {
        if (likeListener == null) {
            likeListener = createActionListener(1);
        }
        return likeListener;
    }
    /**
     * Each call returns a new listener. The action value is sent to rateReply and, on success,
     * chooses which local counter grows: 1 raises the like count and 2 raises the dislike count;
     * other values change neither.
     */
    private View.OnClickListener createActionListener(final int action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user returns here without any request being sent.
                if (!SnsLoginHelper
                        .ensureLoggedIn(page)) {
                    return;
                }
                AuthCheckListener listener = new AuthCheckListener(
                        page,
                        new ResponseCallback() {
                            @Override
                            public void onResponse(
                                    ServerResponse responseObject) {
                                Context context = ElmeTiaManager
                                        .getContext();
                                if (responseObject.isSuccess()) {
                                    ResponseDialogs.showResult(
                                            context,
                                            responseObject,
                                            StringIds.like_result);
                                    // Example: a like count of 4 becomes 5 here, and refresh()
                                    // then redraws the row with 5 inserted into countFormat.
                                    if(action==1){
                                        model.setLikeCount(model
                                                .getLikeCount() + 1);
                                    }else if(action==2){
                                        model.setDislikeCount(model
                                                .getDislikeCount() + 1);
                                    }

                                    Toast.makeText(
                                            NavigablePage
                                                    .getCurrentActivity(),
                                            NavigablePage
                                                    .getCurrentActivity()
                                                    .getResources()
                                                    .getString(
                                                            StringIds.like_success),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    // Redraws this row after the local count changes.
                                    refresh();
                                } else {
                                    KTLog.e("YpTopicReplyAdapterItem",
                                            "createIsLikeListener failed, errorCode = "
                                                    + responseObject
                                                    .getErrorCode());
                                    // On failure, a non-empty response message is shown as a
                                    // toast; otherwise the error dialog is used.
                                    String message = ErrorMessages
                                            .getResponseMessage(responseObject);
                                    if (!TextUtils
                                            .isEmpty(message)) {
                                        Toast.makeText(context,
                                                message,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        ResponseDialogs.showError(
                                                context,
                                                responseObject);
                                    }
                                }
                            }
                        }) {

                    // When the auth check fails, the like does nothing more.
                    @Override
                    public void onAuthFailed() {
                    }
                };
                // Argument order is game id, parsed reply id, topic id, action, then token.
                ApiClient.getInstance().rateReply(
                        BaseInfo.gameId,
                        Integer.parseInt(model.getId()),
                        model.getTopicId(),
                        action,
                        UserManager
                                .getInstance()
                                .getToken(),listener);
            }
        };
    }
    private View.OnClickListener imageClickListener;
    /**
     * The listener is built only on the first call, and index is captured from that call. Later
     * calls return the same instance whatever holder or index they pass.
     */
    private View.OnClickListener createImageClickListener(final ViewHolder holder, final int index) {
        if (imageClickListener == null) {
            imageClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a preview of the full image URL at the captured index, not the
                    // thumbnail URL, and pushes it through PageStack rather than through the
                    // owning page.
                    ScreenshotPreviewPage previewPage = new ScreenshotPreviewPage(false, null, model.getImages().get(index));
                    PageStack.open(previewPage);
                }
            };
        }
        return imageClickListener;
    }
}
