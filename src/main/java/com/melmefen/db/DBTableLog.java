/*
 * Persists log entries in the LOG table and reads them back as LogEntry objects. They can come
 * back as a map keyed by entry ID, as lines in a UTF-8 text file, or on standard output. Type and
 * timestamp are concatenated into the insert, while owner and message are bound parameters. The ID
 * comes from AUTOINCREMENT and is not written back to the entry. Each add, delete and clear
 * commits at once on the shared connection.
 */
package com.melmefen.db;

import com.melmefen.logger.LogEntry;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

// CREATE TABLE IF NOT EXISTS LOG(
//   ID        INTEGER PRIMARY KEY   AUTOINCREMENT,
//   TYPE      INTEGER NOT NULL,
//   DATETIME  INTEGER NOT NULL,
//   OWNER     CHAR(64) NOT NULL,
//   MESSAGE   TEXT NOT NULL
// );
//
public class DBTableLog
{
    static final String PROVIDER = "org.sqlite.JDBC";
    static final String DBPATH = "jdbc:sqlite:";
    static final String TABLE_NAME = "LOG";
    
    private Connection c;
    
    
    /**
     * Needs a DBConnection that is already connected; the table is created only if absent.
     */
    public DBTableLog(DBConnection dbc) throws SQLException
    {
        this.c = dbc.get();

        Statement stmt = null;

        try {
          stmt = c.createStatement();
          String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
            "ID INTEGER PRIMARY KEY AUTOINCREMENT, "+
            "TYPE INTEGER NOT NULL, "+
            "DATETIME INTEGER NOT NULL, "+
            "OWNER CHAR(64) NOT NULL, "+
            "MESSAGE TEXT NOT NULL"+
            ")";
          stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }
    
    
    public void add(LogEntry entry) throws SQLException
    {
        PreparedStatement stmt = null;

        try {
          String sql = "INSERT INTO "+TABLE_NAME+
            " (TYPE, DATETIME, OWNER, MESSAGE)"+
            " VALUES (" +
            "'"+new Integer(entry.getType()).toString()+"',"+
            "'"+new Long(entry.getDateTime()).toString()+"',"+
            "?,"+
            "?"+
            ");";
          stmt = c.prepareStatement(sql);
          // String.valueOf turns a null owner or message into the text "null", so the NOT NULL
          // columns are satisfied.
          stmt.setString(1, String.valueOf(entry.getOwner()));
          stmt.setString(2, String.valueOf(entry.getMessage()));

          System.out.println("Sql: "+sql+"\n");

          stmt.executeUpdate();
          c.commit();
        } finally {
            stmt.close();
        }
    }
    
    
    /**
     * Deletes by raw ID; no error is raised when no row matches.
     */
    public void delete(long id) throws SQLException
    {
        Statement stmt = null;

        try {
            stmt = c.createStatement();
            String sql = "DELETE FROM "+TABLE_NAME+
                    " where ID="+new Long(id).toString()+""+
                    ";";
            System.out.println("Sql: "+sql+"\n");
            stmt.executeUpdate(sql);
            c.commit();
        } finally {
            stmt.close();
        }
    }
    
    
    /**
     * Deletes by the entry's own ID, so it matches a row only when the entry carries the ID it was
     * read with, as getAll supplies.
     */
    public void delete(LogEntry entry) throws SQLException
    {
        Statement stmt = null;

        try {
          stmt = c.createStatement();
          String sql = "DELETE FROM "+TABLE_NAME+
             " where ID="+new Long(entry.getId()).toString()+""+
             ";";
          System.out.println("Sql: "+sql+"\n");
          stmt.executeUpdate(sql);
          c.commit();
        } finally {
            stmt.close();
        }
    }
    
    
    public Hashtable<Long, LogEntry> getAll() throws SQLException
    {
        Hashtable<Long, LogEntry> entrys = new Hashtable();
        Statement stmt = null;

        try {
          stmt = c.createStatement();
          ResultSet rs = stmt.executeQuery( "SELECT * FROM "+TABLE_NAME+";" );

          while ( rs.next() ) {
            
            LogEntry entry = new LogEntry(
                rs.getInt("ID"),
                rs.getInt("TYPE"),
                rs.getLong("DATETIME"),
                rs.getString("OWNER"),
                rs.getString("MESSAGE"));

            // Hashtable iteration order is not ID order, so callers that need entries in sequence
            // must sort them.
            entrys.put(entry.getId(), entry );
          }
          
          rs.close();
          
        } finally {
          stmt.close();
        }
        
        return entrys;
    }
    
    
    public void export(String path) throws SQLException, FileNotFoundException, UnsupportedEncodingException
    {
        Statement stmt = null;
        PrintWriter writer = null;

        try {
          stmt = c.createStatement();
          // PrintWriter truncates an existing file at path or creates a new one, and throws
          // FileNotFoundException when it cannot.
          writer = new PrintWriter(path, "UTF-8");
          ResultSet rs = stmt.executeQuery( "SELECT * FROM "+TABLE_NAME+";" );

          while ( rs.next() ) {
            
            LogEntry entry = new LogEntry(
                rs.getInt("ID"),
                rs.getInt("TYPE"),
                rs.getLong("DATETIME"),
                rs.getString("OWNER"),
                rs.getString("MESSAGE"));

            // One entry per line, in LogEntry.toString form.
            writer.println(entry.toString());
          }

          rs.close();

        } finally {
          stmt.close();
          // The writer is null when its constructor threw, so it is closed only when it was
          // opened.
          if (writer != null) writer.close();
        }
    }
    
    
    /**
     * Removes every row; AUTOINCREMENT keeps counting from the highest ID used, so new entries do
     * not restart at 1.
     */
    public void clear() throws SQLException
    {
        Statement stmt = null;

        try {
          stmt = c.createStatement();
          String sql = "DELETE FROM "+TABLE_NAME+";";
          System.out.println("Sql: "+sql+"\n");
          stmt.executeUpdate(sql);
          c.commit();
        } finally {
            stmt.close();
        }
    }
    
    
    /**
     * Writes each entry to standard output, followed by a blank line.
     */
    public void print() throws SQLException
    {
        Statement stmt = null;
        
        try {
          stmt = c.createStatement();
          ResultSet rs = stmt.executeQuery( "SELECT * FROM "+TABLE_NAME+";" );

          while ( rs.next() ) {
            
            LogEntry entry = new LogEntry(
                rs.getInt("ID"),
                rs.getInt("TYPE"),
                rs.getLong("DATETIME"),
                rs.getString("OWNER"),
                rs.getString("MESSAGE"));

            System.out.println( "Entry: "+entry.toString()+"\n" );
          }
          
          rs.close();
          
        } finally {
          stmt.close();
        }
    }
}
