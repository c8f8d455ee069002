/*
 * Wraps named EventBus instances: MAIN reuses the library's default bus, and each other constant
 * gets its own. MAIN and DATA accept sticky events; the rest reject them with
 * IllegalArgumentException on post or pop. A sticky event stays on its bus until it is popped or
 * removed.
 */
package fr.talrira.core;

import de.greenrobot.event.EventBus;

import org.jetbrains.annotations.NotNull;

public enum Events {
	MAIN(EventBus.getDefault(), false), IMAGE(true), DATA(false), GEOLOCATION(true), MAPVIEW(true), BEACON(true);
	
	private Events(boolean noSticky) {
		this(new EventBus(), noSticky);
	}
	
	private Events(@NotNull EventBus bus, boolean noSticky) {
		mBus = bus;
		mNoSticky = noSticky;
	}
	
	public void post(@NotNull Event event) {
		if (event instanceof StickyEvent) {
			if (mNoSticky) {
				throw new IllegalArgumentException("Sticky events are forbidden on the "+name()+" Event Bus.");
			} else {
				// The bus retains it, so subscribers that register later through registerSticky
				// still receive it.
				mBus.postSticky(event);
			}
		} else {
			mBus.post(event);
		}
	}
	
	public <T extends StickyEvent> T pop(Class<T> sticky) {
		if (mNoSticky) {
			throw new IllegalArgumentException("Sticky events are forbidden on the "+name()+" Event Bus.");
		} else {
			T event = mBus.getStickyEvent(sticky);
			if (event != null) {
				// Removing it here means later sticky registrations no longer receive this event.
				mBus.removeStickyEvent(event);
			}
			return event;
		}
	}

	public void register(@NotNull Object subscriber) {
		if (mNoSticky) {
			mBus.register(subscriber);			
		} else {
			// Sticky registration hands the subscriber the latest sticky events right away.
			mBus.registerSticky(subscriber);
		}
	}

	public void unregister(@NotNull Object subscriber) {
		mBus.unregister(subscriber);
	}
	
	public boolean isRegistered(@NotNull Object subscriber) {
		return mBus.isRegistered(subscriber);
	}

	public void remove(@NotNull StickyEvent event) {
		mBus.removeStickyEvent(event);
	}
	
	private final EventBus mBus;
	private final boolean mNoSticky;
	
	public static interface Event {};
	/**
	 * Because it is private, only types nested in Events, such as those in Sticky, can implement
	 * it.
	 */
	private static interface StickyEvent extends Event {};
	
	public static class Sticky {
		public static enum DataSourceSelectionEvent implements StickyEvent { OFFLINE, ONLINE, NONE }
		public static enum GooglePlayServicesErrorEvent implements StickyEvent { MISSING, OUT_OF_DATE, DISABLED, INVALID }
	}
	
}
