/*
 * Exercises the log table directly and through DBLogger, both backed by test.db. testDBTableLog
 * inserts one entry per level, deletes the row with id 4 and prints the table. testDBLogging sends
 * a message at every level through a logger built with the ERROR level and prints the map returned
 * by get(). main runs only the logging test, and failures exit with status -1.
 */
package com.melmefen.tests;

import com.melmefen.db.DBConnection;
import com.melmefen.db.DBTableLog;
import com.melmefen.logger.DBLogger;
import com.melmefen.logger.LogEntry;

import java.util.Hashtable;

public class TestDBLogger {

	static void testDBTableLog(){
		try {
			System.out.println("Begin");
			DBConnection dbc = new DBConnection("test.db");
			System.out.println("Create connection");
		
			DBTableLog tblLogs = new DBTableLog(dbc);
			System.out.println("Create table, if not exist");
			
			// Add log entries
			tblLogs.add( new LogEntry(LogEntry.LogEntryType.ERROR, "internal", "This is test error") );
			tblLogs.add( new LogEntry(LogEntry.LogEntryType.WARNING, "internal", "This is test warning") );
			tblLogs.add( new LogEntry(LogEntry.LogEntryType.INFO, "internal", "This is test info"));
			tblLogs.add( new LogEntry(LogEntry.LogEntryType.DEBUG, "internal", "This is test debug"));
			
			// Deletion is by row id, not by entry, so which entry is removed depends on the ids
			// the table has assigned.
			tblLogs.delete(4L);
			tblLogs.print();
			
			dbc.close();
		} catch ( Exception e ) {
		      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
		      System.exit(-1);
		}
	}
	
	static void testDBLogging(){
		try {
			System.out.println("Begin");
			DBConnection dbc = new DBConnection("test.db");
			System.out.println("Create connection");
		
			// The logger is built with the ERROR level, so the printed map shows which of the five
			// calls below are stored under that setting.
			DBLogger logger = new DBLogger(dbc, LogEntry.LogEntryType.ERROR);			
			System.out.println("Create DB logger");
						
			logger.message(LogEntry.LogEntryType.ERROR, "internal", "This is test error1");
			logger.error("internal", "This is test error2");
			logger.warning("internal", "This is test warning");
			logger.info("internal", "This is test info");
			logger.debug("internal", "This is test debug");
			
			Hashtable<Long, LogEntry> table = logger.get();
			System.out.println(table);
						
			dbc.close();
		} catch ( Exception e ) {
		      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
		      System.exit(-1);
		}
	}
	
	public static void main(String[] args) {
		testDBLogging();
	}
}
