/*
 * Opens the add-group dialog on a new SWT shell, with a Network built from every group in test.db.
 * If the database step throws, the stack trace is printed and the dialog still opens with a null
 * network.
 */
package com.melmefen.tests;

import com.melmefen.db.DBConnection;
import com.melmefen.db.DBTableGroups;
import com.melmefen.dialogs.DlgAddGroup;
import com.melmefen.models.Network;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class TestDlgGroups {
	
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
			
		Network network = null;
		
		try {
			DBConnection dbConnection;
			dbConnection = new DBConnection("test.db");
			
			DBTableGroups tblGroups = new DBTableGroups(dbConnection);
			
			network = new Network(tblGroups.getAll());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		DlgAddGroup dialog = new DlgAddGroup(shell, network, null);
		dialog.open();
	}
	
}
