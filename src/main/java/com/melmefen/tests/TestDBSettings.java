/*
 * Stores four string settings by key in test1.db, reads one back, and prints the whole table. It
 * then deletes one key and prints again, so the removal shows in the second listing. Any exception
 * prints its class and message and exits with status -1.
 */
package com.melmefen.tests;

import com.melmefen.db.DBConnection;
import com.melmefen.db.DBTableSettings;

public class TestDBSettings {

	static void testDBSettings(){
		try {
			System.out.println("Begin");
			DBConnection dbc = new DBConnection("test1.db");
			System.out.println("Create connection");

			DBTableSettings tblSettings = new DBTableSettings(dbc);
			System.out.println("Create table, if not exist");
			
			// The ForRemove key is written only so it can be deleted below.
			tblSettings.set("Hash", "XYZXYZXYZXYZ");
			tblSettings.set("FileSettings", "fileSettings");
			tblSettings.set("FileFirmware", "fileFirmware");
			tblSettings.set("ForRemove", "forRemove");
			
			System.out.println(tblSettings.get("Hash"));
			
			tblSettings.print();
			
			tblSettings.delete("ForRemove");
			
			tblSettings.print();
			
			dbc.close();
		} catch ( Exception e ) {
		      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
		      System.exit(-1);
		}
	}
	
	public static void main(String[] args) {
		testDBSettings();
	}

}
