/*
 * Singleton notifier that pushes each new MessagePagination to PaginationListener observers and to
 * pending pages. After each notify it recomputes three message flags from the status pullers, so
 * these flags reflect the pullers' state as it is after the observers have run.
 */
package com.elmetia.session;

import com.elmetia.core.FriendStatusPuller;
import com.elmetia.core.NotificationPuller;
import com.elmetia.core.PullerManager;
import com.elmetia.core.UserStatusPuller;
import com.elmetia.response.parse.MessagePagination;

public class PaginationNotifier extends ChangeNotifier {
    private static PaginationNotifier instance;

    private PaginationNotifier() {
    }

    public static PaginationNotifier getInstance() {
        if (instance == null) {
            instance = new PaginationNotifier();
        }
        return instance;
    }

    public interface PaginationListener {

        boolean onPaginationChanged(MessagePagination paging);
    }

    @Override
    protected Class getObservedClass() {
        return PaginationListener.class;
    }

    @Override
    protected void notifyObserver(ChangeEvent changes, Object listener) {
        PaginationListener obj = (PaginationListener) listener;
        // changes.data must be a MessagePagination or null; notifyPaginationChanged always stores
        // one there.
        obj.onPaginationChanged((MessagePagination) changes.data);
    }

    /**
     * After notifying, flags 2, 1 and 4 are each set from their own puller, as StatusNotifier
     * does. Null change flags count as no user message.
     */
    public void notifyPaginationChanged(MessagePagination pagination) {
        // A new event is built for each call, not the shared one, so pages that read it later get
        // this pagination.
        ChangeEvent changes = new ChangeEvent();
        changes.data = pagination;
        // Observers are notified before the flags are recomputed, so any puller state they change
        // is included.
        super.notifyChangesForAll(changes);
        boolean isHasUserMessgae = UserStatusPuller.getInstance().getChangeFlags() != null ? UserStatusPuller.getInstance().getChangeFlags().hasChanges() : false;
        boolean isHasChange = NotificationPuller.getInstance().hasChanges();
        boolean isHasNews = FriendStatusPuller.getInstance().hasChanges();
        PullerManager.setMessageFlag(2, isHasUserMessgae);
        PullerManager.setMessageFlag(1, isHasChange);
        PullerManager.setMessageFlag(4, isHasNews);


    }
}
