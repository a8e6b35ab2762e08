/*
 * Checks DBLogger and DBTableLog on a new temporary database file for each logger. It covers level
 * filtering, the fields and time of an entry read back, observer calls on adds, delete and clear,
 * and export to a text file, including a failed export. Every entry written counts as an add,
 * including the line the logger writes about its own export. messages() sorts, so the assertions
 * do not depend on the order entries come back in.
 */
package com.melmefen.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmefen.db.DBConnection;
import com.melmefen.db.DBTableLog;
import com.melmefen.logger.LogEntry.LogEntryType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The log on a real database file, as the Logger part and the jobs use it. */
class DBLoggerTest {

	/**
	 * Each call makes a new database file, so loggers never see each other's entries.
	 */
	private static DBLogger logger(LogEntryType level) throws Exception {
		return new DBLogger(new DBConnection(Files.createTempFile("log", ".db").toString()), level);
	}

	private static List<String> messages(DBLogger logger) throws Exception {
		return logger.get().values().stream().map(LogEntry::getMessage).sorted().collect(Collectors.toList());
	}

	@Test
	void storesOnlyTypesWithinTheLevel() throws Exception {
		// At level ERROR only ERROR entries are kept, whether written through message() with the
		// type or through error().
		DBLogger logger = logger(LogEntryType.ERROR);
		logger.message(LogEntryType.ERROR, "internal", "error1");
		logger.error("internal", "error2");
		logger.warning("internal", "warning");
		logger.info("internal", "info");
		logger.debug("internal", "debug");
		assertEquals(List.of("error1", "error2"), messages(logger));

		// At INFO, warning and info are kept and debug is dropped: a level admits the types from
		// ERROR down to itself.
		logger = logger(LogEntryType.INFO);
		logger.warning("internal", "warning");
		logger.info("internal", "info");
		logger.debug("internal", "debug");
		assertEquals(List.of("info", "warning"), messages(logger));
	}

	@Test
	void readsBackAnEntryWithItsTime() throws Exception {
		DBLogger logger = logger(LogEntryType.DEBUG);
		// Seconds, like getDateTime; the upper bound below allows one extra second for rounding
		// across the call.
		long before = System.currentTimeMillis() / 1000;
		logger.warning("Network", "Add host");
		LogEntry entry = logger.get().values().iterator().next();
		assertEquals("WARNING", entry.getTypeString());
		assertTrue(DBLogger.getTypes().contains(entry.getTypeString()));
		assertEquals("Network", entry.getOwner());
		assertTrue(entry.getDateTime() >= before && entry.getDateTime() <= System.currentTimeMillis() / 1000 + 1);
		// The expected string formats the seconds times 1000, as milliseconds, in the default time
		// zone.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(entry.getDateTime() * 1000),
				entry.getDateTimeString());
	}

	@Test
	void deleteClearAndExportTellTheObservers() throws Exception {
		DBLogger logger = logger(LogEntryType.INFO);
		List<String> updates = new ArrayList<String>();
		// Each observer call adds one element to updates, so its size counts the refreshes.
		logger.addObserver(() -> updates.add("update"));
		logger.info("System", "Start up");
		logger.error("Get info", "failed");
		Path file = Files.createTempFile("log", ".txt");
		// Export writes one line per entry and only then logs its own info message, which is why
		// the file has two lines but the log later has that message too.
		logger.export(file.toString());
		List<String> lines = Files.readAllLines(file);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).endsWith("\tINFO\tSystem\tStart up"), lines.get(0));

		logger.delete(logger.get().values().stream().filter(e -> e.getMessage().equals("failed")).findFirst().get());
		assertEquals(List.of("Log was exported to " + file, "Start up"), messages(logger));
		logger.clear();
		assertEquals(List.of(), messages(logger));
		// Five: the two entries written, the export message, the delete and the clear.
		assertEquals(5, updates.size(), "new entries, delete and clear each refresh the table");

		logger.export(file.getParent().toString()); // a folder: the failure goes to the log
		// After clear the failure message is the only entry; the bracketed reason is the one the
		// platform gives for opening a folder as a file.
		assertEquals("Export log error: " + file.getParent() + " (Is a directory)", messages(logger).get(0));
	}

	@Test
	void keepsTimesPastTheIntRange() throws Exception {
		DBConnection connection = new DBConnection(Files.createTempFile("log", ".db").toString());
		DBTableLog table = new DBTableLog(connection);
		// 2208988800 exceeds Integer.MAX_VALUE (2147483647), so it comes back intact only if both
		// the table and the export keep it as a long.
		LogEntry written = new LogEntry(0, LogEntryType.INFO.ordinal(), 2208988800L, "System", "Start up"); // 2040
		table.add(written);
		// Compared through toString, the same form that export writes on each line.
		assertEquals(written.toString(), table.getAll().values().iterator().next().toString());
		Path file = Files.createTempFile("log", ".txt");
		table.export(file.toString());
		assertEquals(List.of(written.toString()), Files.readAllLines(file));
	}
}
