/*
 * Holds one log entry. The type is kept as the enum but goes to and from storage as its ordinal,
 * and the time is kept as whole seconds.
 */
package com.melmefen.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One entry of the log. The time is kept in seconds since the epoch.
 */
public class LogEntry {

	/**
	 * Order matters: DBLogger drops types whose ordinal is above its level, and the ordinal
	 * constructor maps stored numbers back by position.
	 */
	public enum LogEntryType {
		ERROR, WARNING, INFO, DEBUG
	}

	private static final String	DATETIME_FORMAT	= "yyyy-MM-dd HH:mm:ss";

	private long				id;
	private LogEntryType		type;
	private long				dateTime;
	private String				owner;
	private String				message;

	/**
	 * New entry with the current time; its id is given by the database.
	 */
	public LogEntry(LogEntryType type, String owner, String message) {
		// Integer division truncates the milliseconds, e.g. 12999 ms becomes 12 s.
		this(0, type.ordinal(), System.currentTimeMillis() / 1000, owner, message);
	}

	public LogEntry(long id, int type, long dateTime, String owner, String message) {
		this.id = id;
		// An ordinal outside 0..3 throws ArrayIndexOutOfBoundsException.
		this.type = LogEntryType.values()[type];
		this.dateTime = dateTime;
		this.owner = owner;
		this.message = message;
	}

	public long getId() {
		return id;
	}

	public int getType() {
		return type.ordinal();
	}

	public String getTypeString() {
		return type.name();
	}

	public long getDateTime() {
		return dateTime;
	}

	public String getDateTimeString() {
		// Multiplies back to milliseconds for Date, and formats in the default time zone with a
		// new formatter on each call.
		return new SimpleDateFormat(DATETIME_FORMAT).format(new Date(dateTime * 1000));
	}

	public String getOwner() {
		return owner;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(getDateTimeString()).append("\t").append(getTypeString())
				.append("\t").append(owner).append("\t").append(message).toString();
	}
}
