/*
 * Keeps the GROUPS_HOSTS link table, one row per group and host pair, and turns a group's links
 * into Host objects through a DBTableHosts built by the constructor. update replaces a group's
 * links wholesale. It deletes every row for the group ID, then adds one row for each key of the
 * group's hosts map. Each add checks for an existing pair and commits separately.
 */
package com.melmefen.db;

import com.melmefen.models.Host;
import com.melmefen.models.HostsGroup;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

// CREATE TABLE IF NOT EXISTS GROUPS_HOSTS(
//   IDGROUP       INTEGER   NOT NULL,
//   IDHOST        INTEGER   NOT NULL
// );
//
public class DBTableGroupsHosts
{
    static final String PROVIDER = "org.sqlite.JDBC";
    static final String DBPATH = "jdbc:sqlite:";
    static final String TABLE_NAME = "GROUPS_HOSTS";
    
    private Connection c;
    /**
     * Static, shared by all instances and replaced on each constructor call.
     */
    private static DBTableHosts tblHosts;
    
    
    public DBTableGroupsHosts(DBConnection dbc) throws SQLException
    {
        this.c = dbc.get();

        Statement stmt = null;

        try {
          stmt = c.createStatement();
          String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
            "IDGROUP  INTEGER NOT NULL, "+
            "IDHOST   INTEGER NOT NULL"+
            ")";
          stmt.executeUpdate(sql);
          tblHosts = new DBTableHosts(dbc);
        } finally {
            stmt.close();
        }
    }
    
    
    public void add(long idGroup, long idHost) throws SQLException
    {
        Statement stmt = null;

        try {
            stmt = c.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM "+TABLE_NAME+
                " where IDGROUP="+new Long(idGroup).toString()+""+
                " AND IDHOST="+new Long(idHost).toString()+
                ";");

            // Skips the insert when the pair already exists, so repeated adds leave one row per
            // pair; the table itself has no unique constraint.
            if (rs.next()) {
                System.out.println("Present:'"+new Long(idGroup).toString()+"',"
                            +"'"+new Long(idHost).toString()+"'");
            } else {

                String sql = "INSERT INTO "+TABLE_NAME+
                    " (IDGROUP, IDHOST)"+
                    " VALUES (" +
                    "'"+new Long(idGroup).toString()+"',"+
                    "'"+new Long(idHost).toString()+"'"+
                    ");";


                System.out.println("Sql: "+sql+"\n");

                // The values are quoted in the SQL, but SQLite's INTEGER column affinity stores
                // integer-looking text as integers.
                stmt.executeUpdate(sql);
                c.commit();
            }
        } finally {
            stmt.close();
        }
    }
    
    
    /**
     * Deletes every link row of the group and leaves the HOSTS rows themselves in place.
     */
    public void delete(long idGroup) throws SQLException
    {
        Statement stmt = null;

        try {
          stmt = c.createStatement();
          String sql = "DELETE FROM "+TABLE_NAME+
             " where IDGROUP="+new Long(idGroup).toString()+""+
             ";";
          System.out.println("Sql: "+sql+"\n");
          stmt.executeUpdate(sql);
          c.commit();
        } finally {
            stmt.close();
        }
    }

    
    public ArrayList<Long> getHostsId(long idGroup) throws SQLException
    {
        ArrayList<Long> hostsId = new ArrayList();
        
        Statement stmt = null;

        try {
            stmt = c.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM "+TABLE_NAME+
                " where IDGROUP="+new Long(idGroup).toString()+
                ";");
            
            System.out.println("Hosts id: ");
            
            while (rs.next()) {
                // Prints the host IDs on one line after the "Hosts id: " heading, with no trailing
                // newline.
                System.out.print(rs.getString("IDHOST")+", ");
                hostsId.add(rs.getLong("IDHOST"));
            }
            
            rs.close();
        } finally {
            stmt.close();
        }
        
        return hostsId;
    }
    
    
    public Hashtable<Integer, Host> getHosts(HostsGroup group) throws SQLException
    {
        Hashtable<Integer, Host> hosts;
        
        // ID 0 is the "Network" group, which has no link rows and gets all hosts. For example,
        // group 5 linked to hosts 2 and 7 yields getHostsId [2, 7], and tblHosts.get then loads
        // just those two hosts.
        if (group.getId() == 0) {
            hosts = tblHosts.getAll();
        } else {
            hosts = tblHosts.get(getHostsId(group.getId()));
        }
        
        return hosts;
    }
    
    
    public void update(HostsGroup group) throws SQLException
    {
        int id = group.getId();
        // Delete old links
        delete(id);
        // Insert new links
        Hashtable<Integer, Host> hosts = group.getHosts();
        Set<Integer> keys = hosts.keySet();
        for(Integer key: keys){
            // The map's int keys are taken as host IDs and widened to long for add.
            add(id, key.intValue());
        }
    }
    
    
    /**
     * Same as delete(long) with the group's ID.
     */
    public void delete(HostsGroup group) throws SQLException
    {
        int id = group.getId();
        // Delete old links
        delete(id);
    }
}
