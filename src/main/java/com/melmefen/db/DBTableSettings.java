/*
 * Stores name/value string settings in an SQLite table named SETTINGS, using a connection taken
 * from DBConnection. The constructor creates the table if it is missing, so it must run before
 * set, get, delete or print. set and delete each commit on that shared connection right after
 * their change. get returns the VALUE of the matching row, or null when no row has that name.
 */
package com.melmefen.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBTableSettings
{
    final static String PROVIDER   = "org.sqlite.JDBC";
    final static String DBPATH     = "jdbc:sqlite:";
    final static String TABLE_NAME = "SETTINGS";
    private Connection c = null;

    public DBTableSettings(DBConnection dbc) throws SQLException 
    {
        // The connection belongs to DBConnection; nothing in this class closes it.
        c = dbc.get();
        
        Statement stmt = null;
        try {
            stmt = c.createStatement();
            String sql = "CREATE TABLE IF NOT EXISTS SETTINGS " +
                         "(NAME  TEXT PRIMARY KEY," + 
                         " VALUE TEXT)";
            stmt.executeUpdate(sql);
        } finally {stmt.close();}
    }
    
    public void set(String name, String value) throws SQLException 
    {
        PreparedStatement stmt = null;  
        try {
            // NAME is the primary key, so an existing name is replaced instead of failing. For
            // example, set("theme","dark") then set("theme","light") leaves one row holding
            // "light".
            String sql = "INSERT OR REPLACE INTO SETTINGS (NAME, VALUE) " +
                         "VALUES (?, ?);"; 
            stmt = c.prepareStatement(sql);
            stmt.setString(1, name);
            stmt.setString(2, value);
            System.out.println("Sql: " + sql + "\n"); 
            stmt.executeUpdate();
        
            c.commit();
        } finally {stmt.close();} 
    }
    
    public String get(String name) throws SQLException 
    {
        PreparedStatement stmt = null;
        String  value = null;
        try {
          stmt = c.prepareStatement( "SELECT * FROM SETTINGS where NAME=?;" );
          stmt.setString(1, name);
          ResultSet rs = stmt.executeQuery();
          // The primary key allows at most one match, so only the first row is read; value stays
          // null when there is none.
          if ( rs.next() ) value = rs.getString("VALUE");
        } finally {stmt.close();}
        return value;
    }
    
    public void delete(String name) throws SQLException {
         PreparedStatement stmt = null;
         try {
            String sql = "DELETE FROM SETTINGS where NAME=?;";
            stmt = c.prepareStatement(sql);
            stmt.setString(1, name);
            System.out.println("Sql: " + sql + "\n"); 
            stmt.executeUpdate();
            c.commit();
        } finally {stmt.close();}
    }
 
    public void print() throws SQLException {
        Statement stmt = null;
        try{
          stmt = c.createStatement();
          // Rows come back in whatever order SQLite returns them, one line printed per setting.
          ResultSet rs = stmt.executeQuery( "SELECT * FROM SETTINGS;" );
          while ( rs.next() ) {
              String  name = rs.getString("NAME");
              String  value = rs.getString("VALUE");  
             System.out.println( "Name: " + name + "; Value: " + value);
          }
          rs.close();
        } finally {stmt.close();}
    }
}
