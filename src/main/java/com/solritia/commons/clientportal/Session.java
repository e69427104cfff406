package com.solritia.commons.clientportal;

/**
 * A verified user and when it was verified, kept in the session file.
 */
public class Session {
	private User user;
	private long time;

	Session() {
	}

	public Session(User user, long time) {
		this.user = user;
		this.time = time;
	}

	public User getUser() {
		return user;
	}

	public long getTime() {
		return time;
	}
}
