/*
 * Stores host groups in the GROUPS table and keeps their host membership in step through a
 * DBTableGroupsHosts built by the constructor. Each write commits the group row on the shared
 * connection and then rewrites that group's link rows. On add and update the links are replaced
 * with the keys of the group's current hosts map. getAll returns a map keyed by group ID that
 * always includes a synthetic group 0, "Network", whose hosts are every row of HOSTS.
 */
package com.melmefen.db;

import com.melmefen.models.HostsGroup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

// CREATE TABLE IF NOT EXISTS GROUPS(
//   ID            INTEGER     PRIMARY KEY   AUTOINCREMENT,
//   NAME          TEXT        NOT NULL,
//   DESCRIPTION   TEXT        NOT NULL
// );
//
public class DBTableGroups
{
    static final String PROVIDER = "org.sqlite.JDBC";
    static final String DBPATH = "jdbc:sqlite:";
    static final String TABLE_NAME = "GROUPS";
    
    private Connection c;
    /**
     * Static, so every DBTableGroups shares it and each new constructor call replaces it with a
     * fresh instance.
     */
    private static DBTableGroupsHosts tblGroupsHosts;
    
    
    public DBTableGroups(DBConnection dbc) throws SQLException
    {
        this.c = dbc.get();

        Statement stmt = null;

        try {
          stmt = c.createStatement();
          String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
            "ID INTEGER PRIMARY KEY   AUTOINCREMENT, "+
            "NAME  TEXT     NOT NULL, "+
            "DESCRIPTION TEXT NOT NULL"+
            ")";
          stmt.executeUpdate(sql);
          // Built only after GROUPS exists; its own constructor also creates the GROUPS_HOSTS and
          // HOSTS tables.
          tblGroupsHosts = new DBTableGroupsHosts(dbc);
        } finally {
            stmt.close();
        }
    }
    
    
    public void add(HostsGroup group) throws SQLException
    {
        PreparedStatement stmt = null;

        try {
          String sql = "INSERT INTO "+TABLE_NAME+
            " (NAME, DESCRIPTION)"+
            " VALUES (" +
            "?,"+
            "?"+
            ");";
          stmt = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
          // String.valueOf turns a null name or description into the text "null", so the NOT NULL
          // columns still receive a value.
          stmt.setString(1, String.valueOf(group.getName()));
          stmt.setString(2, String.valueOf(group.getDescription()));


            System.out.println("Sql: "+sql+"\n");

          int affectedRows = stmt.executeUpdate();
          // The group row is committed before the row count and key checks, and the links that
          // follow are committed separately by DBTableGroupsHosts.
          c.commit();
          
          if (affectedRows == 0) {
            throw new SQLException("Creating group failed, no rows affected.");
          }

            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    // The generated ID must be set on the group before the link update, because
                    // the link rows are keyed by group ID.
                    group.setId(generatedKeys.getInt(1));
                    // Update groups hosts
                    tblGroupsHosts.update(group);
                }
                else {
                    throw new SQLException("Creating group failed, no ID obtained.");
                }
            }
        } finally {
            stmt.close();
        }
    }
    
    
    public void update(HostsGroup group) throws SQLException
    {
        PreparedStatement stmt = null;

        try {
          String sql = "UPDATE "+TABLE_NAME+
            " SET"+
            " NAME=?,"+
            " DESCRIPTION=?"+
            " where ID="+new Integer(group.getId()).toString()+";";
          stmt = c.prepareStatement(sql);
          stmt.setString(1, String.valueOf(group.getName()));
          stmt.setString(2, String.valueOf(group.getDescription()));
          System.out.println("Sql: "+sql+"\n");
          int affectedRows = stmt.executeUpdate();
          c.commit();
          
          // When no row has this ID the exception is thrown and the group's existing links are
          // left untouched.
          if (affectedRows == 0) {
            throw new SQLException("Updating group failed, no rows affected.");
          } else {
            // Update groups hosts
            tblGroupsHosts.update(group);
          }

        } finally {
            stmt.close();
        }
    }
    
    
    public void delete(HostsGroup group) throws SQLException
    {
        Statement stmt = null;

        try {
          stmt = c.createStatement();
          String sql = "DELETE FROM "+TABLE_NAME+
             " where ID="+new Integer(group.getId()).toString()+""+
             ";";
          System.out.println("Sql: "+sql+"\n");
          int affectedRows = stmt.executeUpdate(sql);
          c.commit();
          
          // A missing ID throws before the links are touched; otherwise the links are removed only
          // after the group row's delete is committed.
          if (affectedRows == 0) {
            throw new SQLException("Updating group failed, no rows affected.");
          } else {
            // Delete the group's host links
            tblGroupsHosts.delete(group.getId());
          }

        } finally {
            stmt.close();
        }
    }
    
    
    public Hashtable<Integer, HostsGroup> getAll() throws SQLException
    {
        Hashtable<Integer, HostsGroup> groups = new Hashtable<>();
        
        
        // Add group - Network
        HostsGroup defaultGroup = new HostsGroup(0, "Network", "All hosts in network");
        // Group 0 has no GROUPS row; getHosts treats ID 0 as meaning every host.
        defaultGroup.setHosts(tblGroupsHosts.getHosts(defaultGroup));
        groups.put(defaultGroup.getId(), defaultGroup);
        
        // Add other groups
        Statement stmt = null;

        try {
          stmt = c.createStatement();
          ResultSet rs = stmt.executeQuery( "SELECT * FROM "+TABLE_NAME+";" );

          while ( rs.next() ) {
            
            HostsGroup group = new HostsGroup(
                rs.getInt("ID"),
                rs.getString("NAME"),
                rs.getString("DESCRIPTION"));


            group.setHosts(tblGroupsHosts.getHosts(group));
            groups.put(group.getId(), group );
          }
          
          rs.close();
          
        } finally {
          stmt.close();
        }
        
        return groups;
    }
    
    
    /**
     * Writes each stored group to standard output without loading its hosts; the synthetic group 0
     * is not included.
     */
    public void print() throws SQLException
    {
        Statement stmt = null;
        
        try {
          stmt = c.createStatement();
          ResultSet rs = stmt.executeQuery( "SELECT * FROM "+TABLE_NAME+";" );

          while ( rs.next() ) {
            
            HostsGroup group = new HostsGroup(
                rs.getInt("ID"),
                rs.getString("NAME"),
                rs.getString("DESCRIPTION"));

            System.out.println( "Host: "+group.toString()+"\n" );
          }
          
          rs.close();
          
        } finally {
          stmt.close();
        }
    }
}
