/*
 * Lazily created singleton notifier whose list observers implement ChangeListener and are pushed
 * the whole ChangeEvent.
 */
package com.elmetia.session;

public class GeneralNotifier extends ChangeNotifier {
	private static GeneralNotifier instance;
	private GeneralNotifier() {
	}
	public static GeneralNotifier getInstance() {
		if (instance == null) {
			instance = new GeneralNotifier();
		}
		return instance;
	}


	public interface ChangeListener {
		boolean onChanged(ChangeEvent changes);
	}

	public void addListener(ChangeListener listener) {
		super.registerObserver(listener);
	}

	public void removeListener(ChangeListener listener) {
		super.unregisterObserver(listener);
	}

	@Override
	protected Class getObservedClass() {
		return ChangeListener.class;
	}

	@Override
	protected void notifyObserver(ChangeEvent changes, Object listener) {
		ChangeListener obj = (ChangeListener) listener;
		// The boolean returned by onChanged is not used.
		obj.onChanged(changes);
	}

	public void notifyDefault(){
		super.notifyChangesForAll(ChangeEvent.getInstance());
	}
	public void notifyChanges(ChangeEvent changes) {
		// A null event falls back to the shared instance, so this then behaves like notifyDefault.
		if(changes == null){
			changes = ChangeEvent.getInstance();
		}
		super.notifyChangesForAll(changes);
	}




}
