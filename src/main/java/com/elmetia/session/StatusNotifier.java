/*
 * Singleton notifier for user status changes. Its list observers implement StatusListener and get
 * the current change flags from UserStatusPuller, not data from the event. notifyStatusChanged
 * sends the shared event to all observers and pending pages, then recomputes three message flags
 * from the pullers.
 */
package com.elmetia.session;

import com.elmetia.core.ChangeFlags;
import com.elmetia.core.FriendStatusPuller;
import com.elmetia.core.NotificationPuller;
import com.elmetia.core.PullerManager;
import com.elmetia.core.UserStatusPuller;

public class StatusNotifier extends ChangeNotifier {
    private static StatusNotifier instance;

    private StatusNotifier() {
    }

    public static StatusNotifier getInstance() {
        if (instance == null) {
            instance = new StatusNotifier();
        }
        return instance;
    }

    public interface StatusListener {
        boolean onStatusChanged(ChangeFlags changeFlags);
    }

    public void addListener(StatusListener listener) {
        super.registerObserver(listener);
    }

    public void removeListener(StatusListener listener) {
        super.unregisterObserver(listener);
    }

    @Override
    protected Class getObservedClass() {
        return StatusListener.class;
    }

    @Override
    protected void notifyObserver(ChangeEvent changes, Object listener) {
        StatusListener obj = (StatusListener) listener;
        // Each listener gets UserStatusPuller's current flags, which can be null; the event passed
        // in is not read.
        obj.onStatusChanged(UserStatusPuller.getInstance().getChangeFlags());
    }

    /**
     * Uses the shared ChangeEvent. Flags 2, 1 and 4 are then each set from their own puller.
     */
    public void notifyStatusChanged(ChangeFlags changeFlags) {
        // Pages that read this event later through getChangesFor get the same shared object.
        ChangeEvent changes = ChangeEvent.getInstance();
        super.notifyChangesForAll(changes);
        // Observers run before this check, so flags they change are seen here.
        boolean isHasUserMessgae = UserStatusPuller.getInstance().getChangeFlags() != null ? UserStatusPuller.getInstance().getChangeFlags().hasChanges() : false;
        PullerManager.setMessageFlag(2, isHasUserMessgae);
        boolean isHasChange = NotificationPuller.getInstance().hasChanges();
        PullerManager.setMessageFlag(1, isHasChange);
        boolean isHasNews = FriendStatusPuller.getInstance().hasChanges();
        PullerManager.setMessageFlag(4, isHasNews);
    }

}
