/*
 * Delivers one change event to two kinds of observers. Navigable pages are tracked only by class
 * name with a pending flag, and they pull the event later through getChangesFor. Other objects are
 * kept in a list and get the event pushed at once if they are instances of the subclass's observed
 * type. notifyChangesForAll also delivers straight away to the top page and to the current tab
 * page, so visible pages update without asking.
 */
package com.elmetia.session;

import com.lanvotec.util.KTLog;
import com.elmetia.core.CommunityManager;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.PageStack;
import com.elmetia.tab.TabManager;
import com.elmetia.tab.TabPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class ChangeNotifier {
    // Page class name -> 1 while changes are pending for it, 0 otherwise.
    private Hashtable<String, Integer> observerStatus = new Hashtable<String, Integer>();
    /**
     * Only the latest event is kept: a page still pending when a newer notify arrives gets only
     * the newer one, and the field is cleared once no page is pending.
     */
    private ChangeEvent lastChanges;
    private ArrayList listeners;

    public void registerObserver(Object obj) {
        KTLog.d(getClass().getName(), "Register Observer: " + obj.getClass().getName());
        if (obj == null) return;
        if (obj instanceof NavigablePage) {
            String key = obj.getClass().getName();
            // Pages of the same class share one key, so a second instance of a registered class
            // adds nothing and shares the first one's flag.
            if (!observerStatus.containsKey(key)) {
                observerStatus.put(key, 0);
                KTLog.d(getClass().getName(), "Registered Observer: " + obj.getClass().getName());
            }
        } else {
            if (listeners == null) {
                listeners = new ArrayList();
            }
            listeners.add(obj);
        }
    }

    public void unregisterObserver(Object obj) {
        if (obj == null) return;
        if (obj instanceof NavigablePage) {
            String key = obj.getClass().getName();
            // Removing the class-name key drops the pending state for every page of that class,
            // not just this instance.
            observerStatus.remove(key);
        } else {
            if (listeners != null) {
                listeners.remove(obj);
            }
        }
        KTLog.d(getClass().getName(), "Unregistered Observer: " + obj.getClass().getName());
    }

    public void unregisterAll() {
        lastChanges = null;
        if (observerStatus != null) {
            observerStatus.clear();
        }
        if (listeners != null) {
            listeners.clear();
        }
        KTLog.d(getClass().getName(), "Unegistered All Observers");
    }

    /**
     * Subclasses return their listener interface; only list entries and pages that are instances
     * of it get notified.
     */
    protected abstract Class getObservedClass();

    /**
     * Subclasses cast the listener and call their own callback, choosing which part of the event
     * to pass on.
     */
    protected abstract void notifyObserver(ChangeEvent changes, Object listener);

    public void notifyChangesForAll(ChangeEvent changes) {
        if (changes == null) return;
        KTLog.d(getClass().getName(), "notifyChangesForAll:changes=" + changes);
        lastChanges = changes;
        if (listeners != null) {
            for (Object obj : listeners) {
                if (getObservedClass().isInstance(obj)) {
                    notifyObserver(changes, obj);
                }
            }
        }
        // Every registered page is marked pending, including the ones handled just below;
        // getChangesFor clears their flags again.
        Enumeration<String> keys = observerStatus.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            observerStatus.put(key, 1);
            KTLog.d(getClass().getName(), "notifyChangesFor:" + key);
        }
        CommunityManager.getInstance().refreshData();

        // getChangesFor returns null for a page class that was never registered, so such a top
        // page is skipped.
        Object observer = PageStack.getTopPage();
        if (observer != null && this.getObservedClass().isInstance(observer)) {
            changes = this.getChangesFor(observer);
            if (changes != null) {
                this.notifyObserver(changes, observer);
            }
        }
        TabPage topTab = TabManager.getInstance().getCurrentPage();
        if (topTab != null) {
            NavigablePage page = topTab.getPage();
            // The page != observer check stops a page that is both top page and current tab from
            // being handled twice.
            if (page != null && page != observer && this.getObservedClass().isInstance(page)) {
                changes = this.getChangesFor(page);
                if (changes != null) {
                    this.notifyObserver(changes, page);
                }
            }
        }
    }

    public ChangeEvent getChangesFor(Object obj) {
        if (obj == null) return null;
        String key = obj.getClass().getName();
        // Example: pages A and B are pending after a notify. A's call sets A to 0 and returns the
        // event while B is still 1, so lastChanges stays. B's call sets B to 0, every flag is now
        // 0, and lastChanges becomes null. A later call for A returns null.
        Integer status = observerStatus.get(key);
        if (status != null && status.intValue() == 1) {
            observerStatus.put(key, 0);
            ChangeEvent retValue = lastChanges;
            if (allObserversIdle()) {
                lastChanges = null;
            }
            return retValue;
        }
        return null;
    }

    private boolean allObserversIdle() {
        Collection<Integer> values = observerStatus.values();
        for (Integer status : values) {
            if (status.intValue() == 1) return false;
        }
        return true;
    }
}
