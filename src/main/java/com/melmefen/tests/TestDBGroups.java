/*
 * Exercises the group table and the table linking groups to hosts, both in the file test.db. Each
 * test opens a DBConnection, builds a table wrapper on it, runs a fixed series of add, update,
 * delete and read calls, then closes the connection. Any exception prints its class and message
 * and exits the JVM with status -1, so close is skipped on failure. main runs only the group test.
 */
package com.melmefen.tests;

import com.melmefen.db.DBConnection;
import com.melmefen.db.DBTableGroups;
import com.melmefen.db.DBTableGroupsHosts;
import com.melmefen.models.HostsGroup;

import java.util.ArrayList;
import java.util.Hashtable;

public class TestDBGroups {

	static void testDBGroups(){
		try {
			System.out.println("Begin");
			DBConnection dbc = new DBConnection("test.db");
			System.out.println("Create connection");

			DBTableGroups tblGroups = new DBTableGroups(dbc);
			System.out.println("Create table, if not exist");
			
			HostsGroup group = new HostsGroup(0, "Group", "Description");
			System.out.println("Create group");
			tblGroups.add(group);
			
			// update and delete pick the row by the object's id, so the id is set to 1 rather than
			// left at the 0 used when the group was built.
			group.setId(1);
			group.setName("Group edited");
			tblGroups.update(group);
			
			Hashtable<Integer, HostsGroup> table = tblGroups.getAll();
			System.out.println(table);
			
			group.setId(1);
			tblGroups.delete(group);
			
			table = tblGroups.getAll();
			System.out.println(table);
			
			dbc.close();
		} catch ( Exception e ) {
		      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
		      System.exit(-1);
		}
	}
	
	static void testDBGroupsHosts(){
		try {
			System.out.println("Begin");
			DBConnection dbc = new DBConnection("test.db");
			System.out.println("Create connection");

			DBTableGroupsHosts tblGroups = new DBTableGroupsHosts(dbc);
			System.out.println("Create table, if not exist");
			
			// Each add takes a pair of ids. After delete removes the entries for id 1, the host
			// ids linked to id 2 are printed.
			tblGroups.add(1L, 1L);
			tblGroups.add(1L, 2L);
			tblGroups.add(2L, 1L);
			tblGroups.add(2L, 2L);
			tblGroups.add(3L, 3L);
			
			tblGroups.delete(1L);
			
			ArrayList<Long> hostsId = tblGroups.getHostsId(2L);
			System.out.println(hostsId);
			
			dbc.close();
		} catch ( Exception e ) {
		      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
		      System.exit(-1);
		}
	}
	
	public static void main(String[] args) {
		testDBGroups();
	}
}
