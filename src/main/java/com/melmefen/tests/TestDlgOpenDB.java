/*
 * Shows the open-database dialog with a null list of paths. If the user confirms with OK, it
 * prints the chosen path and password joined by a comma.
 */
package com.melmefen.tests;

import com.melmefen.dialogs.DlgOpenDB;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class TestDlgOpenDB {

	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);

		ArrayList<String> paths = null;
		
		DlgOpenDB dialog = new DlgOpenDB(shell, paths);
		if ( dialog.open() == Dialog.OK ){
			System.out.println( dialog.getPath() + "," + dialog.getPassword() );			
		}
	}

}
