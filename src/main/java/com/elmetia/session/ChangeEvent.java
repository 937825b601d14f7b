/*
 * Holds a change's type code, payload and flag; getInstance lazily creates and returns one shared
 * instance.
 */
package com.elmetia.session;

public class ChangeEvent {
    public int type;
    public Object data;
    public boolean hasChange;
    private static ChangeEvent instance;

    public static ChangeEvent getInstance() {
        if (instance == null) {
            instance = new ChangeEvent();
        }
        return instance;
    }
}
