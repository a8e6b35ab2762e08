/*
 * Stores Host records in the HOSTS table and rebuilds them as maps keyed by host ID. Text fields
 * are bound as statement parameters, while port, SSL flag and ID are concatenated as integers. The
 * SSL flag is kept as 1 or 0 and read back as true only for 1. add writes the generated ID back
 * into the Host before committing, and every write commits on the shared connection, which was
 * opened with auto-commit off.
 */
package com.melmefen.db;

import com.melmefen.models.Host;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

// CREATE TABLE IF NOT EXISTS HOSTS(
//   ID                INTEGER   PRIMARY KEY   AUTOINCREMENT,
//   NAME              TEXT      NOT NULL,
//   IP                CHAR(256) NOT NULL,
//   PORT              INT       NOT NULL,
//   SSL               INT       NOT NULL,
//   VERSION           CHAR(256) NOT NULL,
//   USERNAME          CHAR(256) NOT NULL,
//   USERPASSWORDHASH  CHAR(256) NOT NULL
// );
//
public class DBTableHosts
{
    static final String PROVIDER = "org.sqlite.JDBC";
    static final String DBPATH = "jdbc:sqlite:";
    static final String TABLE_NAME = "HOSTS";
    
    private Connection c;
    
    
    /**
     * The table is created only if absent, so constructing against an existing database keeps its
     * rows.
     */
    public DBTableHosts( DBConnection dbc) throws SQLException
    {
        this.c = dbc.get();

        Statement stmt = null;

        try {
          stmt = c.createStatement();
          String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
            "ID    INTEGER PRIMARY KEY   AUTOINCREMENT, "+
            "NAME  TEXT     NOT NULL, "+
            "IP    CHAR(256) NOT NULL, "+
            "PORT  INT      NOT NULL, "+
            "SSL   INT      NOT NULL, "+
            "VERSION   CHAR(256) NOT NULL, "+
            "USERNAME  CHAR(256) NOT NULL, "+
            "USERPASSWORDHASH CHAR(256) NOT NULL"+
            ")";
          stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }
    
    
    public void add(Host host) throws SQLException
    {
        PreparedStatement stmt = null;

        try {
          String sql = "INSERT INTO "+TABLE_NAME+
            " (NAME, IP, PORT, SSL, VERSION, USERNAME, USERPASSWORDHASH)"+
            " VALUES (" +
            "?,"+
            "?,"+
            "'"+new Integer(host.getPort()).toString()+"',"+
            "'"+new Integer(host.isUseSSL()?1:0).toString()+"',"+
            "?,"+
            "?,"+
            "?"+
            ");";
          stmt = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
          // Indexes count only the ? markers, because port and SSL are inlined: 1 name, 2 IP, 3
          // version, 4 user name, 5 password hash.
          stmt.setString(1, String.valueOf(host.getName()));
          stmt.setString(2, String.valueOf(host.getIPv4()));
          stmt.setString(3, String.valueOf(host.getVersion()));
          stmt.setString(4, String.valueOf(host.getUserName()));
          stmt.setString(5, String.valueOf(host.getUserPasswordHash()));

            System.out.println("Sql: "+sql+"\n");

          int affectedRows = stmt.executeUpdate();
          // Both failures throw before the commit, leaving this call's work uncommitted on the
          // connection.
          if (affectedRows == 0) {
            throw new SQLException("Creating host failed, no rows affected.");
          }

            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    // The caller's Host receives the new AUTOINCREMENT ID, so it can be keyed or
                    // linked by ID afterwards.
                    host.setId(generatedKeys.getInt(1));
                }
                else {
                    throw new SQLException("Creating user failed, no ID obtained.");
                }
            }

          c.commit();
        } finally {
            stmt.close();
        }
    }
    
    
    /**
     * Matches by ID; unlike DBTableGroups.update, an ID with no row updates nothing and raises no
     * error.
     */
    public void update(Host host) throws SQLException
    {
        PreparedStatement stmt = null;

        try {
          // Port, SSL and ID are concatenated, so the five ? markers are bound in the same order
          // as in add.
          String sql = "UPDATE "+TABLE_NAME+
            " SET"+
            " NAME=?,"+
            " IP=?,"+
            " PORT="+new Integer(host.getPort()).toString()+","+
            " SSL="+new Integer(host.isUseSSL()?1:0).toString()+","+
            " VERSION=?,"+
            " USERNAME=?,"+
            " USERPASSWORDHASH=?"+
            " where ID="+new Integer(host.getId()).toString()+";";
          stmt = c.prepareStatement(sql);
          stmt.setString(1, String.valueOf(host.getName()));
          stmt.setString(2, String.valueOf(host.getIPv4()));
          stmt.setString(3, String.valueOf(host.getVersion()));
          stmt.setString(4, String.valueOf(host.getUserName()));
          stmt.setString(5, String.valueOf(host.getUserPasswordHash()));
          System.out.println("Sql: "+sql+"\n");
          stmt.executeUpdate();
          c.commit();
        } finally {
            stmt.close();
        }
    }
    
    
    /**
     * Removes only the HOSTS row; GROUPS_HOSTS rows naming this host are not touched here.
     */
    public void delete(Host host) throws SQLException
    {
        Statement stmt = null;

        try {
          stmt = c.createStatement();
          String sql = "DELETE FROM "+TABLE_NAME+
             " where ID="+new Integer(host.getId()).toString()+""+
             ";";
          System.out.println("Sql: "+sql+"\n");
          stmt.executeUpdate(sql);
          c.commit();
        } finally {
            stmt.close();
        }
    }
    
    
    public Hashtable<Integer, Host> getAll() throws SQLException
    {
        Hashtable<Integer, Host> hosts = new Hashtable();
        Statement stmt = null;

        try {
          stmt = c.createStatement();
          ResultSet rs = stmt.executeQuery( "SELECT * FROM "+TABLE_NAME+";" );

          while ( rs.next() ) {
            
            Host host = new Host(
                rs.getInt("ID"),
                rs.getString("NAME"),
                rs.getString("IP"),
                rs.getInt("PORT"),
                rs.getInt("SSL") == 1 ? true: false,
                rs.getString("VERSION"),
                rs.getString("USERNAME"),
                rs.getString("USERPASSWORDHASH"));

            hosts.put(host.getId(), host );
          }
          
          rs.close();
          
        } finally {
          stmt.close();
        }
        
        return hosts;
    }
    
    
    /**
     * Builds the IN list from the ArrayList's toString by swapping brackets for parentheses. For
     * example, [3, 8] becomes (3, 8), giving WHERE ID IN (3, 8). An empty list gives IN (), which
     * SQLite accepts and which matches no row.
     */
    public Hashtable<Integer, Host> get(ArrayList<Long> hostsId) throws SQLException
    {
        Hashtable<Integer, Host> hosts = new Hashtable();
        
        String strHostsId = hostsId.toString();
        strHostsId = strHostsId.replace("[","(");
        strHostsId = strHostsId.replace("]",")");
        
        Statement stmt = null;

        try {
          stmt = c.createStatement();
          ResultSet rs = stmt.executeQuery("SELECT * FROM "+TABLE_NAME+
                  " WHERE ID IN "+strHostsId+";");

          while ( rs.next() ) {
            
            Host host = new Host(
                rs.getInt("ID"),
                rs.getString("NAME"),
                rs.getString("IP"),
                rs.getInt("PORT"),
                rs.getInt("SSL") == 1 ? true: false,
                rs.getString("VERSION"),
                rs.getString("USERNAME"),
                rs.getString("USERPASSWORDHASH"));

            // IDs in the list that have no HOSTS row are simply absent from the result.
            hosts.put(host.getId(), host );
          }

          rs.close();

        } finally {
          stmt.close();
        }
        
        return hosts;
    }
    
    
    /**
     * Writes each host row to standard output, followed by a blank line.
     */
    public void print() throws SQLException
    {
        Statement stmt = null;
        
        try {
          stmt = c.createStatement();
          ResultSet rs = stmt.executeQuery( "SELECT * FROM "+TABLE_NAME+";" );

          while ( rs.next() ) {
            
            Host host = new Host(
                rs.getInt("ID"),
                rs.getString("NAME"),
                rs.getString("IP"),
                rs.getInt("PORT"),
                rs.getInt("SSL") == 1 ? true: false,
                rs.getString("VERSION"),
                rs.getString("USERNAME"),
                rs.getString("USERPASSWORDHASH"));

            System.out.println( "Host: "+host.toString()+"\n" );
          }
          
          rs.close();
          
        } finally {
          stmt.close();
        }
    }
}
