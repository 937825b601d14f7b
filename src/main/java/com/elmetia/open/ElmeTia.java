package com.elmetia.open;

import android.app.Activity;
import android.content.Context;

import com.lanvotec.util.KTLog;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.MainPane;
import com.elmetia.core.PullerManager;
import com.elmetia.model.BaseInfo;

import java.util.ArrayList;

/**
 * ElmeTia is the main Lanvotec Open API class.
 */
public class ElmeTia {

    private static final String TAG = "Lanvotec";

    /**
     * Starts the Lanvotec SDK.
     *
     * @param activity usually the MainActivity
     * @param appKey granted appKey
     * @param appSecret granted secretKey
     */
    public static void startWithAppKey(final Activity activity, String appKey, String appSecret) {
        // The activity passed here is handed on to ElmeTiaManager.init along with the key and
        // secret.
        ElmeTiaManager.init(activity, appKey, appSecret);
    }

    /**
     * Call from the activity's onResume().
     *
     * @param activity Current game activity
     */
    public static void onResume(Context activity) {
        // Takes a Context even though the parameter is named activity. Pair each call with
        // onPause.
        ElmeTiaManager.onActivityResumed(activity);
    }

    /**
     * Call from the activity's onPause().
     *
     * @param activity Current game activity
     */
    public static void onPause(Context activity) {
        ElmeTiaManager.onActivityPaused(activity);
    }

    public static void update() {
        ElmeTiaManager.update();
    }

    /**
     * Shows the Lanvotec UI.
     */
    public static final void show() {
        ElmeTiaManager.show();
    }

    /**
     * Enables or disables notifications.
     *
     * @param enabled whether notifications are enabled
     */
    public static final void setNotificationEnabled(boolean enabled) {
        // Notifications are switched through PullerManager.
        PullerManager.setEnabled(enabled);
    }

    /**
     * Listener for dispatched rewards,
     * set via ElmeTia.setOnDispatchRewardsListener(OnDispatchRewardsListener).
     *
     * @see KTRewardItem
     */
    public interface OnDispatchRewardsListener {

        /**
         * Called with the rewards to dispatch.
         *
         * @param rewards the reward items
         */
        public void onDispatchRewards(ArrayList<KTRewardItem> rewards);
    }

    /**
     * Listener called when the Lanvotec UI appears.
     */
    public interface OnAppearListener {
        public void onAppear();
    }

    /**
     * Listener called when the Lanvotec UI disappears.
     *
     * @see OnAppearListener
     */
    public interface OnDisappearListener {
        public void onDisappear();
    }

    /**
     * Listener for activity status changes,
     * set via ElmeTia.setOnActivityStatusChangedListener(OnActivityStatusChangedListener).
     */
    public interface OnActivityStatusChangedListener {
        /**
         * Called when the activity status changes.
         *
         * @param isActived the new status
         */
        public void onActivityChanged(boolean isActived);
    }

    /**
     * Sets the listener for dispatched rewards.
     *
     * @param listener receives the list of KTRewardItem
     */
    public static void setOnDispatchRewardsListener(OnDispatchRewardsListener listener) {
        CommunityManager.getInstance().setDispatchRewardsListener(listener);
    }

    /**
     * Sets the listener called when the Lanvotec UI appears.
     *
     * @param dispatcher the listener
     */
    public static void setOnAppearListener(OnAppearListener dispatcher) {
        CommunityManager.getInstance().setAppearListener(dispatcher);
    }

    /**
     * Sets the listener called when the Lanvotec UI disappears.
     *
     * @param dispatcher the listener
     */
    public static void setOnDisappearListener(OnDisappearListener dispatcher) {
        CommunityManager.getInstance().setDisappearListener(dispatcher);
    }

    /**
     * Sets the listener for activity status changes.
     *
     * @param dispatcher the listener
     */
    public static void setOnActivityStatusChangedListener(OnActivityStatusChangedListener dispatcher) {
        CommunityManager.getInstance().setActivityStatusListener(dispatcher);
    }

    /**
     * Sets the rotation applied to screenshots.
     *
     * @param rotation rotation in degrees
     */
    public static void setScreenshotRotation(float rotation) {
        // The rotation is stored through a static setter, so it applies to all callers, not one
        // instance.
        CommunityManager.setRotation(rotation);
        KTLog.w("ElmeTiaCallStack", "set Lanvotec ScreenshotRotation");
    }

    /**
     * Whether Lanvotec is enabled.
     *
     * @return <b>true</b> if enabled
     */
    public static final boolean isEnabled() {
        KTLog.d("Lanvotec", "enter isEnabled");
        // Enabled means BaseInfo reports ready.
        return BaseInfo.isReady();
    }

    /**
     * Whether the Lanvotec UI is showing.
     *
     * @return
     *         <b>true:</b> if it is currently displayed<br>
     *         <b>false:</b> otherwise<br>
     */
    public static final boolean isShowing() {
        KTLog.d("Lanvotec", "enter isShowing");
        // Reads the static CommunityManager.loading flag directly.
        return CommunityManager.loading;
    }

    /**
     * Dismisses the Lanvotec UI.
     */
    public static final void dismiss() {
        KTLog.d("Lanvotec", "enter dismiss");
        MainPane.dismissMainPane();
    }

    /**
     * Opens the community on the topics tab with a new topic that holds the game's screenshot.
     */
    public static void captureScreenshotAndShare() {
        CommunityManager.getInstance().openDefault();
    }

}
