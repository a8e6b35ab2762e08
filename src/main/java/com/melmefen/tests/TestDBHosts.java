/*
 * Runs one add, update, read-all, delete, read-all sequence on the hosts table in test.db and
 * prints the table after each read. Any exception prints its class and message and exits with
 * status -1.
 */
package com.melmefen.tests;

import com.melmefen.db.DBConnection;
import com.melmefen.db.DBTableHosts;
import com.melmefen.models.Host;

import java.util.Hashtable;

public class TestDBHosts {
	
	public static void main( String args[] ) {
		try {
			System.out.println("Begin");
			DBConnection dbc = new DBConnection("test.db");
			System.out.println("Create connection");

			DBTableHosts tblHosts = new DBTableHosts(dbc);
			System.out.println("Create table, if not exist");
			
			Host host = new Host("Room", "192.168.1.190", 80, false);
			System.out.println("Create host");
			tblHosts.add(host);
			
			// update targets the row named by the object's id, so id 1 is set before the name,
			// port and SSL flag change. The delete below then uses id 3, a different row.
			host.setId(1);
			host.setName("floor");
			host.setPort(443);
			host.setUseSSL(true);
			tblHosts.update(host);
			
			Hashtable<Integer, Host> table = tblHosts.getAll();
			System.out.println(table);
			
			host.setId(3);
			tblHosts.delete(host);
			
			table = tblHosts.getAll();
			System.out.println(table);
			
			dbc.close();
		} catch ( Exception e ) {
		      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
		      System.exit(-1);
		    }
		}
}
