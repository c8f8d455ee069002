/*
 * Declares the person item type. Every person has a social status, and an overview adds a self
 * flag, last activity time, unread count, user id and a settable blacklist flag.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

public interface Person extends Item {

	@NotNull
	SocialStatus getSocialStatus();

	interface Overview extends Person, Item.Overview {
		boolean isSelf();

		long getLastActivityTime();

		short getUnreadCount();

		@NotNull
		String getUserId();

		void setBlacklisted(boolean b);

		boolean isBlacklisted();
	}

	interface Detailed extends Person, Item.Detailed {
	}
}
