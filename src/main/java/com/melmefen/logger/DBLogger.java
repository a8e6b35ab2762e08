package com.melmefen.logger;

import com.melmefen.db.DBConnection;
import com.melmefen.db.DBTableLog;
import com.melmefen.logger.LogEntry.LogEntryType;
import com.melmefen.models.IObservable;
import com.melmefen.models.IObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Log kept in the LOG table. Only entries whose type is within the level are stored: at INFO,
 * ERROR, WARNING and INFO are stored and DEBUG is not.
 */
public class DBLogger implements IObservable {

	private static final String	LOGGER_OWNER	= "Logger";

	private DBTableLog			tblLog;
	private LogEntryType		level;
	private List<IObserver>		observers		= new ArrayList<IObserver>();

	public DBLogger(DBConnection dbConnection, LogEntryType level) throws SQLException {
		this.tblLog = new DBTableLog(dbConnection);
		this.level = level;
	}

	/**
	 * Strings of the types, as getTypeString gives them.
	 */
	public static ArrayList<String> getTypes() {
		ArrayList<String> types = new ArrayList<String>();
		for (LogEntryType type : LogEntryType.values()) {
			types.add(type.name());
		}
		return types;
	}

	public void message(LogEntryType type, String owner, String message) {
		if (type.ordinal() > level.ordinal()) {
			return;
		}
		try {
			tblLog.add(new LogEntry(type, owner, message));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		notifyObservers();
	}

	public void error(String owner, String message) {
		message(LogEntryType.ERROR, owner, message);
	}

	public void warning(String owner, String message) {
		message(LogEntryType.WARNING, owner, message);
	}

	public void info(String owner, String message) {
		message(LogEntryType.INFO, owner, message);
	}

	public void debug(String owner, String message) {
		message(LogEntryType.DEBUG, owner, message);
	}

	public Hashtable<Long, LogEntry> get() throws SQLException {
		return tblLog.getAll();
	}

	public void delete(LogEntry entry) throws SQLException {
		tblLog.delete(entry);
		notifyObservers();
	}

	public void clear() throws SQLException {
		tblLog.clear();
		notifyObservers();
	}

	/**
	 * Writes the log to a file; a failure is reported in the log itself.
	 */
	public void export(String path) {
		try {
			tblLog.export(path);
			info(LOGGER_OWNER, "Log was exported to " + path);
		} catch (Exception e) {
			error(LOGGER_OWNER, "Export log error: " + e.getMessage());
		}
	}

	@Override
	public void addObserver(IObserver o) {
		observers.add(o);
	}

	@Override
	public void removeObserver(IObserver o) {
		observers.remove(o);
	}

	/**
	 * Observers are called on the UI thread, since jobs log from their own threads.
	 */
	@Override
	public void notifyObservers() {
		if (observers.isEmpty()) {
			return;
		}
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				for (IObserver observer : observers) {
					observer.update();
				}
			}
		});
	}
}
