package com.melmefen.test;

import com.melmefen.Activator;
import com.melmefen.logger.LogEntry;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Connects the program's database to a new file and starts its logger, as LifeCycleManager does
 * after the "Open Database" dialog.
 */
public final class Database {

	public static final String	PASSWORD	= "secret";

	private Database() {
	}

	public static Path open() throws Exception {
		Path db = Files.createTempFile("melmefen", ".db");
		Activator.getDbConnection().connect(db.toString(), PASSWORD, true);
		Activator.initDbLogger(LogEntry.LogEntryType.INFO);
		return db;
	}
}
