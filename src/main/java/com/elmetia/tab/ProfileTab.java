/*
 * Profile tab indicator whose icon becomes the signed-in user's avatar, drawn as a circle with a
 * white border, and whose newFlag follows user status. It listens to UserManager for login,
 * StatusNotifier for status flags and GeneralNotifier for general changes, which may carry a ready
 * bitmap. refresh takes any pending change from each of the three and replays it through the
 * matching listener method. Avatars load asynchronously as 60x60 thumbnails through the thumbnail
 * cache and are applied by setAvatar; an empty headUrl falls back to a default drawable. When
 * hasChange is false, initView puts back the plain tab icon at icon size.
 */
package com.elmetia.tab;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.ChangeFlags;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.UserStatusPuller;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.StatusNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.res.AppResources;
import com.elmetia.tools.AdapterIconLoader;

import java.util.HashMap;

public class ProfileTab extends TabPage implements StatusNotifier.StatusListener,
    GeneralNotifier.ChangeListener, UserManager.UserListener {

    /**
     * May be null; it is fired only from onTabSwitched, when this tab is not current and a
     * non-null avatar bitmap has loaded.
     */
    private com.elmetia.callback.ActionCallback callback;

    public ProfileTab(Activity activity, ViewGroup tabIndicator, com.elmetia.callback.ActionCallback callback) {
        super(activity, tabIndicator);
        this.callback = callback;
        UserManager.getInstance().registerObserver(this);
        StatusNotifier.getInstance().registerObserver(this);
        GeneralNotifier.getInstance().registerObserver(this);
    }

    @Override
    protected void refresh() {
        // Each notifier is checked on its own, and null means it holds no pending change for this
        // tab.
        ChangeEvent changes = UserManager.getInstance().getChangesFor(this);
        if (changes != null) {
            onLoginChanged(changes.hasChange);
        }

        changes = StatusNotifier.getInstance().getChangesFor(this);
        if (changes != null) {
            // The status comes from UserStatusPuller, not from the change event.
            onStatusChanged(UserStatusPuller.getInstance().getChangeFlags());
        }

        changes = GeneralNotifier.getInstance().getChangesFor(this);
        if (changes != null) {
            onChanged(changes);
        }
    }

    @Override
    public boolean onLoginChanged(boolean hasChange) {
        // True takes the avatar path and false restores the plain tab icon.
        if (hasChange) {
            // The avatar loads here only while this tab is selected; otherwise the icon waits for
            // a later tab switch or general change.
            if (TabManager.getInstance().getCurrentIndex() == index) {
                if (!TextUtils.isEmpty(UserManager.getInstance().getUser().headUrl)) {
                    // Loads a 60x60 thumbnail of headUrl. The result arrives in the listener,
                    // after this method has already returned false.
                    ImageCacheManager.getInstance().getThumbnailCache().load(
                        AdapterIconLoader.thumbnailUrl(UserManager.getInstance().getUser().headUrl, 60, 60),
                        new BitmapLoadListener() {

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                if (bitmap != null) {
                                    setAvatar(bitmap);
                                }
                            }
                        });
                }
                else {
                    // An empty or missing headUrl shows the default avatar drawable.
                    setAvatar(null);
                }
            }

        }
        else {
            initView();
        }
        return false;
    }

    @Override
    public void onTabSwitched() {
        // TabManager calls this on every tab each time a switch commits, so every switch reloads
        // the avatar while a user exists.
        if (UserManager.getInstance().getUser() != null) {
            if (TabManager.getInstance().getCurrentIndex() == index) {
                if (!TextUtils.isEmpty(UserManager.getInstance().getUser().headUrl)) {
                    ImageCacheManager.getInstance().getThumbnailCache().load(
                        AdapterIconLoader.thumbnailUrl(UserManager.getInstance().getUser().headUrl, 60, 60),
                        new BitmapLoadListener() {

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                if (bitmap != null) {
                                    setAvatar(bitmap);
                                }
                            }
                        });
                }
                else {
                    setAvatar(null);
                }
            }
            else {
                // This branch loads the same thumbnail as the current-tab branch and also fires
                // the callback.
                if (!TextUtils.isEmpty(UserManager.getInstance().getUser().headUrl)) {
                    ImageCacheManager.getInstance().getThumbnailCache().load(
                        AdapterIconLoader.thumbnailUrl(UserManager.getInstance().getUser().headUrl, 60, 60),
                        new BitmapLoadListener() {

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                if (bitmap != null) {
                                    setAvatar(bitmap);
                                    // Fires only after a non-null bitmap has been applied; the
                                    // default avatar from the else branch does not fire it.
                                    if (callback != null) {
                                        callback.onAction();
                                    }
                                }
                            }
                        });
                }
                else {
                    setAvatar(null);
                }
            }
        }

    }

    @Override
    public boolean onStatusChanged(ChangeFlags status) {
        // The newFlag view must be an ImageView, or this cast throws.
        ImageView imageview = (ImageView) tabView.findViewById(AppResources.ViewIds.newFlag);
        if (status.hasChanges()) {
            imageview.setVisibility(View.VISIBLE);
        }
        else {
            imageview.setVisibility(View.GONE);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onChanged(ChangeEvent changes) {
        if (UserManager.getInstance().getUser() != null) {
            Bitmap img = null;
            if (changes != null) {
                // data must be a HashMap when present, or the unchecked cast throws
                // ClassCastException.
                HashMap<String, Object> map = (HashMap<String, Object>) changes.data;
                if (map != null) {
                    // The "headUrl" key holds a ready Bitmap here, not a URL string.
                    img = (Bitmap) map.get("headUrl");
                }
            }
            // A bitmap that arrives with the change is shown directly, with no load from
            // headUrl.
            if (img != null) {
                setAvatar(img);
            }
            else if (TabManager.getInstance().getCurrentIndex() == index) {
                if (!TextUtils.isEmpty(UserManager.getInstance().getUser().headUrl)) {
                    ImageCacheManager.getInstance().getThumbnailCache().load(
                        AdapterIconLoader.thumbnailUrl(UserManager.getInstance().getUser().headUrl, 60, 60),
                        new BitmapLoadListener() {

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                if (bitmap != null) {
                                    setAvatar(bitmap);
                                }
                            }
                        });

                }
                else {
                    setAvatar(null);
                }
            }
            else {
                String avatarUrl = UserManager.getInstance().getUser().headUrl;
                if (!TextUtils.isEmpty(avatarUrl)) {
                    String scaledAvatarUrl = AdapterIconLoader.thumbnailUrl(avatarUrl, 60, 60);
                    ImageCacheManager.getInstance().getThumbnailCache()
                        .load(scaledAvatarUrl, new BitmapLoadListener() {

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                if (bitmap != null) {
                                    setAvatar(bitmap);
                                }
                            }
                        });
                }
                else {
                    setAvatar(null);
                }
            }

        }
        return false;
    }

    public void setAvatar(Bitmap avatar) {
        // ElmeTiaManager must already hold a context, since its resources supply the default
        // avatar and the sizes.
        Context context = ElmeTiaManager.getContext();
        Resources res = context.getResources();
        if (avatar == null) {
            avatar = BitmapFactory
                .decodeResource(res, AppResources.DrawableIds.defaultAvatar);
        }
        // Without a tab view or icon view, the bitmap is decoded but not shown.
        if (tabView != null) {
            ImageView iv = (ImageView) tabView.findViewById(AppResources.ViewIds.tab_indicator_icon);
            if (iv != null) {
                int w = res
                    .getDimensionPixelSize(com.elmetia.res.AppResources.DimenIds.tabAvatarWidth);
                int h = res
                    .getDimensionPixelSize(AppResources.DimenIds.tabAvatarHeight);
                // The side is 80% of the smaller avatar dimension: with w=50 and h=40,
                // v=(int)(40*0.8)=32.
                int v = (int) (Math.min(w, h) * 0.8f);
                // The icon must sit in a FrameLayout, or this cast throws.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iv
                    .getLayoutParams();
                // With no params yet, the new ones get width h and height v (40x32 in the example
                // above); existing params become a v-by-v square.
                if (lp == null) {
                    lp = new FrameLayout.LayoutParams(h, v);
                }
                else {
                    lp.width = v;
                    lp.height = v;

                }
                iv.setLayoutParams(lp);
                // The circle is cropped with a 2-pixel white border, then stretched over the view
                // with FIT_XY.
                Bitmap img = BitmapUtil.createCircleBitmapWithBorder(avatar, 2, Color.WHITE);
                iv.setScaleType(ScaleType.FIT_XY);
                iv.setImageBitmap(img);
            }
        }

    }

    /**
     * TabPage's constructor never calls this method, because TabPage calls its own private
     * initView. It runs only when hasChange is false, and it restores the unscaled profile icon at
     * tabIconWidth by tabIconHeight.
     */
    public void initView() {
        // tabView is used without the null check that setAvatar makes.
        ImageView iv = (ImageView) tabView.findViewById(AppResources.ViewIds.tab_indicator_icon);
        if (iv != null) {
            Context context = ElmeTiaManager.getContext();
            Resources res = context.getResources();
            int w = res.getDimensionPixelSize(com.elmetia.res.AppResources.DimenIds.tabIconWidth);
            int h = res.getDimensionPixelSize(com.elmetia.res.AppResources.DimenIds.tabIconHeight);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iv.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(w, h);
            }
            else {
                lp.width = w;
                lp.height = h;
            }
            iv.setLayoutParams(lp);
            iv.setScaleType(ScaleType.CENTER);
            iv.setImageResource(com.elmetia.res.AppResources.DrawableIds.profileTabIcon);
        }
    }

}
