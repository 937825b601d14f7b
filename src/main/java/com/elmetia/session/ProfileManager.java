package com.elmetia.session;

/**
 * Tells ProfileListener observers that the own profile or friend data may have changed.
 */
public class ProfileManager extends ChangeNotifier {
	private static ProfileManager instance;
	private ProfileManager() {
	}
	public static ProfileManager getInstance() {
		if (instance == null) {
			instance = new ProfileManager();
		}
		return instance;
	}

	public interface ProfileListener {

		boolean onProfileChanged();
	}

	@Override
	protected Class getObservedClass() {
		return ProfileListener.class;
	}

	@Override
	protected void notifyObserver(ChangeEvent changes, Object listener) {
		ProfileListener obj = (ProfileListener) listener;
		obj.onProfileChanged();
	}

	public void refresh() {
		super.notifyChangesForAll(new ChangeEvent());
	}
}
