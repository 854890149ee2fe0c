package com.jalvivio.client.android.app.database;

import java.util.Date;

/**
 * A push message as AppDatabase keeps it: the text, when it expires (null for never) and when it
 * arrived.
 */
public class Notification {
	private final String message;
	private final Date expiration;
	private final Date time;

	public Notification(String message, Date expiration, Date time) {
		this.message = message;
		this.expiration = expiration;
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	public Date getExpiration() {
		return expiration;
	}

	public Date getTime() {
		return time;
	}
}
