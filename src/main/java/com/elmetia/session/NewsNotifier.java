package com.elmetia.session;

import com.elmetia.core.FriendStatusPuller;

/**
 * The "new friend requests" flag. It is FriendStatusPuller's change flag, and NewsListener
 * observers are told each time it is set.
 */
public class NewsNotifier extends ChangeNotifier {
    private static NewsNotifier instance;

    private NewsNotifier() {
    }

    public static NewsNotifier getInstance() {
        if (instance == null) {
            instance = new NewsNotifier();
        }
        return instance;
    }

    public interface NewsListener {
        boolean onNewsChanged(boolean hasNews);
    }

    @Override
    protected Class getObservedClass() {
        return NewsListener.class;
    }

    @Override
    protected void notifyObserver(ChangeEvent changes, Object listener) {
        NewsListener obj = (NewsListener) listener;
        obj.onNewsChanged(changes.hasChange);
    }

    public void setHasNew(boolean hasNew) {
        FriendStatusPuller.getInstance().setHasChanges(hasNew);
        ChangeEvent changes = new ChangeEvent();
        changes.hasChange = hasNew;
        super.notifyChangesForAll(changes);
    }
}
