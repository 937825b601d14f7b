/*
 * Shows a popup grid of social-network share targets and posts a topic through the one the user
 * picks. The constructor asks KTSNS for plugins that support the postStatus action in the region
 * chosen by the SDK language. It flattens each plugin's shareable targets into an ordered key list
 * plus a target-to-plugin map and feeds both to TargetAdapter. Tapping an icon calls postShare,
 * which dismisses the popup, logs analytics, picks an image form from the plugin's properties and
 * calls KTSNS.postStatus. The callback reports the outcome with toasts, checks for a reward on
 * success and closes the main pane.
 */
package com.elmetia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.analytics.Analytics;
import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.MainPane;
import com.elmetia.core.NotificationPuller;
import com.elmetia.core.SdkConfig;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.RewardStatus;
import com.elmetia.model.Topic;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.page.NavigablePage;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class SharePanel extends PopupWindow {

    /**
     * Field initializers run after the PopupWindow constructor, so this holds the view passed to
     * super.
     */
    View contentView = getContentView();

    /**
     * Fills each grid cell with a target's localized icon and name: position indexes keys, and the
     * map gives the plugin name for that key.
     */
    class TargetAdapter extends BaseAdapter {

        Context context;
        ArrayList<String> keys;
        HashMap<String, String> pluginNames;
        NavigablePage page;
        Topic model;

        public TargetAdapter(Context context, HashMap<String, String> names, ArrayList<String> keys, NavigablePage page, Topic model) {
            super();
            this.context = context;
            this.pluginNames = names;
            this.keys = keys;
            this.page = page;
            this.model = model;
        }

        @Override
        public int getCount() {
            // A null key list yields an empty grid.
            return keys == null ? 0 : keys.size();
        }

        @Override
        public Object getItem(int position) {
            return keys == null ? null : keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String key = keys.get(position);
            final String snsType = pluginNames.get(key);

            View v = convertView;
            if(v==null){
                // Cells are inflated once and reused through convertView; the context must be an
                // Activity for the inflater cast to work.
                v = ((Activity)context).getLayoutInflater().inflate(AppResources.LayoutIds.snsShareItem, null);
            }

            ImageView iv = (ImageView) v.findViewById(AppResources.ViewIds.snsShareItemIcon);
            Drawable drawable = KTSNS.localizedIcon(context, snsType, "medium", key);
            iv.setImageDrawable(drawable);
            // Only the icon takes taps, not the whole cell. The share uses the topic text and its
            // first image URL, or null when the topic has no images.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String target = keys.get(position);
                    String url = null;
                    ArrayList<String> imgs = model.getImageUrls();
                    if (imgs!=null && imgs.size()>0) {
                        url = imgs.get(0);
                    }
                    postShare(snsType, target, model.getContent(), url);
                }
            });

            TextView tv = (TextView) v.findViewById(AppResources.ViewIds.snsShareItemName);
            tv.setText(KTSNS.localizedName(context, snsType, key));
            return v;
        }

    }

    private SharePanel(Context context, View v, int w, int h, final NavigablePage page, final Topic model) {
        // The last argument makes the popup focusable, which lets it receive the key events
        // handled below.
        super(v, w, h, true);
        setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        final Activity activity = NavigablePage.getCurrentActivity();
        int rotation =  activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean landscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
        int maxItemsPerLine = 4;

        // Language code 0 selects the China plugin set; any other code selects the international
        // one.
        boolean chinaTarget = SdkConfig.getLanguageCode() == 0;
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus", chinaTarget ? "China" : "International");

        HashMap<String, String> targetsMap = new HashMap<String, String>();
        ArrayList<String> keys = new ArrayList<String>();
        for (KTPlugin plugin : plugins) {
            String name = plugin.getName(context);
            String[] targets = KTSNS.shareableTargets(context, plugin.getName(context));
            // If two plugins list the same target, the map keeps the later plugin's name while the
            // key list holds the target twice, so both cells share through the later plugin.
            for (int i = 0; i < targets.length; ++i) {
                targetsMap.put(targets[i], name);
                keys.add(targets[i]);
            }
        }

        if (plugins != null && !plugins.isEmpty()) {
            GridView gv = (GridView) v.findViewById(AppResources.ViewIds.snsShareGrid);
            gv.setSelector(new ColorDrawable(0));
            // The grid has at most 4 columns; with 2 targets it has 2 columns.
            int itemsPerLine = Math.min(keys.size(), maxItemsPerLine);
            gv.setNumColumns(itemsPerLine);

            int itemWidth = context.getResources().getDimensionPixelSize(AppResources.DimenIds.snsShareItemWidth);
            int itemSeparation = context.getResources().getDimensionPixelSize(AppResources.DimenIds.snsShareItemSpacing);
            // The vertical spacing is a sixth of the item width and also serves as the container's
            // top and bottom padding: a 60 px item gives 10 px.
            int vSpacing = itemWidth / 6;
            gv.setVerticalSpacing(vSpacing);
            ViewGroup parent = (ViewGroup) gv.getParent();
            parent.setPadding(0, vSpacing, 0, vSpacing);

            // The width fits the columns exactly, with a separation only between neighbours: for
            // itemWidth 60, separation 10 and 4 columns, 70*4-10 = 270 px. One column, or none,
            // gets itemWidth plus one separation, which is 70 px.
            int gvWidth = itemsPerLine > 1 ? (itemSeparation + itemWidth)
                    * itemsPerLine - itemSeparation
                    : itemSeparation + itemWidth;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gvWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            gv.setLayoutParams(params);

            TargetAdapter adapter = new TargetAdapter(context, targetsMap, keys, page, model);
            gv.setAdapter(adapter);
        }

        View cancel = v.findViewById(AppResources.ViewIds.snsShareCancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }

        });
        cancel.setOnTouchListener(new TouchFeedbackListener());

        // Menu, Back and Search dismiss the popup on key-down; returning false still lets other
        // handlers see the key.
        v.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_SEARCH:
                            dismiss();
                            break;
                    }
                }
                return false;
            }

        });
    }

    private void postShare(String snsType, final String target, String status, Object image) {
        // The popup closes before the share starts, whatever the outcome.
        dismiss();
        CommunityManager.setIgnore(true);
        HashMap<String, String> m = new HashMap<>();
        m.put("sns", target);

        String imgStr = null;
        byte[] imageBytes = null;
        // The adapter passes a String URL or null, so imgStr is set whenever the topic has an
        // image.
        if (image instanceof String)
            imgStr = (String) image;
        if (image instanceof byte[])
            imageBytes = (byte[]) image;

        Analytics.logEvent(ElmeTiaManager.getContext(), "elmetia_sns_share_click", m);
        final Activity activity = NavigablePage.getCurrentActivity();
        // Plugin results may arrive off the UI thread, so each outcome posts its UI work to the
        // activity.
        KTPluginExecutor.Callback callback = new KTPluginExecutor.Callback() {

            @Override
            public void onExecutionSuccess(Object obj) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        HashMap<String, String> m = new HashMap<String, String>();
                        m.put("sns", target);
                        Analytics.logEvent(ElmeTiaManager.getContext(), "elmetia_sns_share_success", m);
                        String message = activity.getString(AppResources.StringIds.snsShareSuccess);
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        String udid = SysUtils.generateDeviceId(activity);
                        // After a successful share, registerDevice is called with this device id
                        // and game id, and its response is parsed as a RewardStatus. A reward
                        // refreshes notifications; a failed request is only logged.
                        ApiClient.getInstance().registerDevice(udid, BaseInfo.gameId + "", new ResponseCallback() {
                            public void onResponse(ServerResponse object) {
                                if (object.isSuccess()) {
                                    RewardStatus rewardModel = new RewardStatus();
                                    rewardModel.parseJson(object.getJson(), null);
                                    if (rewardModel.hasReward) {
                                        NotificationPuller.getInstance().refresh();
                                    }
                                } else {
                                    KTLog.d("KTSNSSharePanel", "request reward to sns share fail");
                                }
                            }
                        });
                        // After a successful share, the main pane closes from inside the posted
                        // runnable.
                        MainPane.closeMainPane();
                    }
                });
            }

            @Override
            public void onExecutionFailure(KTPluginError error) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Each error code picks a toast message. 11001 formats the plugin's
                        // localized name into its message, 11008 shows the error's own
                        // recoverySuggestion, and codes not listed fall back to the generic
                        // failure text.
                        switch (error.code) {
                            case 11001: {
                                String text = activity.getString(AppResources.StringIds.snsShareFailedWithName);
                                String formattedText = String.format(text, KTSNS.localizedName(activity, snsType, null));
                                Toast.makeText(activity, formattedText, Toast.LENGTH_SHORT).show();
                                break;
                            }

                            case 11005: {
                                String text = activity.getString(AppResources.StringIds.snsShareFailed);
                                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case 11008: {
                                String text = activity.getString(AppResources.StringIds.snsShareRetryHint);
                                Toast.makeText(activity, error.recoverySuggestion, Toast.LENGTH_SHORT).show();
                                break;
                            }

                            case 11009: {
                                String text = activity.getString(AppResources.StringIds.snsShareBusy);
                                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            default: {
                                String text = "";
                                text = activity.getString(AppResources.StringIds.snsShareFailed);
                                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                });
                // On failure, the main pane is closed directly on the callback's thread, not
                // inside the runnable.
                MainPane.closeMainPane();
            }
        };
        String appName = BaseInfo.appName;
        String urlString = BaseInfo.appDownloadUrl;
        // The plugin's properties decide how an image is handed over. image.path.type picks a
        // remote URL, a local cached path or a Bitmap, and an image.type of photo prefers the
        // topic image over the app icon. Any other path type posts nothing.
        String style = (String) KTSNS.getProperty(activity, snsType, "image.type");
        String pathType = (String) KTSNS.getProperty(activity, snsType, "image.path.type");
        String iconUrl = BaseInfo.appIconUrl;
        // With no path type, a topic image is sent as the cached local path of its 120x120
        // thumbnail. If that thumbnail is not in the cache, no post is made and the callback is
        // not invoked. Without a topic image, the post carries no image.
        if (TextUtils.isEmpty(pathType)) {
            if (imgStr != null) {
                String url = ImageCache.getCachedImagePath(AdapterIconLoader.thumbnailUrl(imgStr, 120, 120));
                if (url != null)
                    KTSNS.postStatus(activity, snsType, target, appName, status, url, urlString, callback);
            } else {
                KTSNS.postStatus(activity, snsType, target, appName, status, null, urlString, callback);
            }
        } else if ("url".equals(pathType)) {
            if ("photo".equals(style) && imgStr != null) {
                KTSNS.postStatus(activity, snsType, target, appName, status, imgStr, urlString, callback);
            } else if (!TextUtils.isEmpty(iconUrl)) {
                iconUrl = AdapterIconLoader.thumbnailUrl(iconUrl, 60, 60);
                KTLog.d("KTSNSSharePanel", "appIconUrl =" + iconUrl);
                KTSNS.postStatus(activity, snsType, target, appName, status, iconUrl, urlString, callback);
            } else {
                KTSNS.postStatus(activity, snsType, target, appName, status, null, urlString, callback);
            }

        } else if ("path".equals(pathType)) {

            // Local paths: a post happens only when the chosen thumbnail is already in the image
            // cache.
            if ("photo".equals(style) && imgStr != null) {
                String url = ImageCache.getCachedImagePath(AdapterIconLoader.thumbnailUrl(imgStr, 120, 120));
                if (url != null) {
                    KTSNS.postStatus(activity, snsType, target, appName, status, url, urlString, callback);
                }
            } else {
                String url = ImageCache.getCachedImagePath(AdapterIconLoader.thumbnailUrl(iconUrl, 60, 60));
                if (url != null) {
                    KTSNS.postStatus(activity, snsType, target, appName, status, url, urlString, callback);
                }
            }
        } else if ("data".equals(pathType)) {
            // Bitmaps: the thumbnail loads asynchronously and is posted from onLoaded, falling
            // back to the app icon bitmap when loading fails.
            if ("photo".equals(style) && imgStr != null) {
                ImageCacheManager.getThumbnailCache().load(AdapterIconLoader.thumbnailUrl(imgStr, 120, 120), new BitmapLoadListener() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        if (bitmap == null) {
                            bitmap = SysUtils.loadAppIcon(activity);
                        }
                        KTSNS.postStatus(activity, snsType, target, appName, status, bitmap, urlString, callback);
                    }
                });
            } else {
                ImageCacheManager.getThumbnailCache().load(AdapterIconLoader.thumbnailUrl(iconUrl, 60, 60), new BitmapLoadListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        if (bitmap == null) {
                            bitmap = SysUtils.loadAppIcon(activity);
                        }
                        KTSNS.postStatus(activity, snsType, target, appName, status, bitmap, urlString, callback);
                    }
                });
            }
        }
    }

    /**
     * Since the constructor is private, this is the only way to build a panel; it inflates the
     * share layout and passes it in as the content view.
     */
    public static final SharePanel create(Context context, int width, int height, NavigablePage page, Topic model) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(AppResources.LayoutIds.snsSharePanel, null);
        SharePanel panel = new SharePanel(context, v, width, height, page, model);

        return panel;
    }
}
