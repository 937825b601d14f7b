/*
 * Shows a popup offering two actions: use the current screenshot JPEG, or pick an image through
 * GetPhotoActivity. Results are reported through ScreenshotListener.onResult. Capture looks for
 * the file in LanvotecInternal's screenshot directory, or in the app files directory after
 * Tools.generateScreenshotJpeg when no directory is set. It returns either the path alone or the
 * path with a decoded bitmap. Picking hands a BitmapCallback over through the static
 * PhotoResultHolder.callback and posts the result through ComponentHub. As in the category menu,
 * one static popup is shared and dismissed before a new one is created.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lanvotec.error.KTError;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.activity.BitmapCallback;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoResultHolder;
import com.elmetia.core.LanvotecInternal;
import com.elmetia.network.ComponentHub;
import com.elmetia.network.MessageCallback;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;
import com.elmetia.widget.popup.PopupConfig;
import com.elmetia.widget.popup.PopupDialog;
import com.elmetia.widget.popup.PopupMenu;

import java.io.File;

public class ScreenshotHelper {
    /**
     * Only the most recently created popup is kept. A new showScreenshotMenu call dismisses the
     * previous one.
     */
    private static PopupDialog menuPopup;

    public interface ScreenshotListener {
        public void onResult(byte reason, Bitmap image, String filePath);
    }

    /**
     * This method does not check listener for null, and every branch below calls it.
     */
    public static void captureScreenshot(final Activity activity, final boolean pathOnly, final ScreenshotListener listener) {
        File file;
        boolean prepareScreenshotSuccess = false;
        String screenshotPath;

        /* get screenshot path*/
        screenshotPath = LanvotecInternal.getScreenshotDir();
        // With a configured directory the file is treated as already prepared, so only its
        // existence is checked below. Without one, success depends on generateScreenshotJpeg's
        // result.
        if (screenshotPath != null) {
            prepareScreenshotSuccess = true;
            file = new File(screenshotPath + "/" + "ElmeTia_screenshot.jpg");
        } else {
            /* generate temp screenshot jpeg */
            prepareScreenshotSuccess = Tools.generateScreenshotJpeg(activity);
            // Concatenating with "" turns the File from getFilesDir into its path string.
            String filedir = activity.getFilesDir() + "";
            file = new File(filedir + "/" + "ElmeTia_screenshot.jpg");
        }

        String saveFilePath = file.toString();
        // The file must exist and preparation must have succeeded. When pathOnly is true, no
        // bitmap is decoded at all.
        if (file.exists() && prepareScreenshotSuccess) {
            /* send feedback */
            if (pathOnly) {
                listener.onResult((byte) 1, null, saveFilePath);
            } else {
                /* load as bitmap */
                Bitmap image = BitmapUtil.optimizeBitmap(file.toString(), 1024, 1024);

                /* send feedback */
                listener.onResult((byte) 1, image, saveFilePath);
            }

        } else {
            // On failure, a KTError built from three string resources is logged. The listener then
            // gets reason byte 1, as on success, but with a null image and a null path.
            KTLog.e("ElmeTiaCallStack", (new KTError(
                    activity.getString(AppResources.StringIds.screenshotErrorCode),
                    activity.getString(AppResources.StringIds.screenshotErrorDescription),
                    activity.getString(AppResources.StringIds.screenshotErrorReason)
            )).toString());
            /* send feedback */
            listener.onResult((byte) 1, null, null);
        }
    }

    /**
     * A null listener returns before the previous popup is dismissed, so any earlier menu stays
     * open.
     */
    public static void showScreenshotMenu(final Activity activity, final View v, final NavigablePage page, final boolean hasCloseAni, final boolean pathOnly, final ScreenshotListener listener) {
        if (listener == null) {
            return;
        }

        if (menuPopup != null) {
            menuPopup.dismiss();
            menuPopup = null;
        }

        MenuInflater menuInflater = activity.getMenuInflater();
        final Menu menu = new PopupMenu(activity);
        // The menu resource is inflated into a PopupMenu. The open-file entry is removed when the
        // album feature is absent, leaving only the capture action.
        menuInflater.inflate(AppResources.MenuIds.screenshotMenu, menu);
        /* feature flag for picking an image from files */
        if (!LanvotecFeatureManager.hasFeature(LanvotecFeatureManager.FEATURE_SCREENSHOTALBUMS)) {
            menu.removeItem(AppResources.ViewIds.menuOpenFile);
        }

        // The ids are copied into final locals so that the anonymous listener below can compare
        // against them.
        final int idTakeScreenshot = AppResources.ViewIds.menuTakeScreenshot;
        final int idOpenFile = AppResources.ViewIds.menuOpenFile;
        int height = activity.getResources().getDimensionPixelSize(AppResources.DimenIds.screenshotMenuHeight);
        int offset = activity.getResources().getDimensionPixelSize(AppResources.DimenIds.popupOffset);

        PopupConfig cfg = new PopupConfig();
        cfg.style.pressedArrow = AppResources.LayoutIds.popupArrowPressed;
        cfg.style.normalArrow = AppResources.LayoutIds.popupArrowNormal;
        cfg.background = AppResources.LayoutIds.screenshotMenuBackground;
        cfg.menu = menu;
        final View finalAnchorView = v == null ? activity.getWindow().getDecorView() : v;
        // The width is the anchor width minus twice the offset, and the popup is shown offset to
        // the right. A 400px anchor with an offset of 10 gives a 380px popup spanning 10 to 390,
        // centred in the anchor.
        menuPopup = PopupDialog.create(activity, cfg, finalAnchorView.getWidth() - offset * 2, height, new PopupDialog.ItemListener() {
            @Override
            public void onItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == idTakeScreenshot) {
                    captureScreenshot(activity, pathOnly, listener);
                } else if (itemId == idOpenFile) {
                    Intent intent = new Intent();

                    /* set up pick option*/
                    if (pathOnly) {
                        // The extra is added only when pathOnly is true, so the picker gets no
                        // path_only flag otherwise.
                        intent.putExtra("path_only", true);
                    }

                    intent.setClass(activity, GetPhotoActivity.class);
                    // The callback is a single static slot, so each open-file click overwrites it
                    // and only the latest listener receives the picked image.
                    PhotoResultHolder.callback = new BitmapCallback() {
                        @Override
                        public void onLoaded(final Bitmap responseBitmap, final String path) {
                            // The listener is called from the posted MessageCallback, not directly
                            // inside onLoaded.
                            ComponentHub.getInstance().post(new MessageCallback() {
                                @Override
                                public void handleMessage(Message msg) {
                                    listener.onResult((byte) 1, responseBitmap, path);
                                }
                            });
                        }

                    };
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onDismiss(PopupDialog dialog) {

            }
        });

        menuPopup.showAsDropDown(finalAnchorView, offset, -menuPopup.getHeight());

    }
}
