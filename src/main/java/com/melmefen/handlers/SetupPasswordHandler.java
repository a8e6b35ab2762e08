/*
 * Changes the stored password. execute opens DlgPassword, which asks for the new password twice
 * and closes with OK only when both entries are equal. execute then saves the SHA-512 hex digest
 * of that password under the key "Hash" in the settings table. Success and SQLException failures
 * are both written to the database logger and shown to the user in a message box.
 */
package com.melmefen.handlers;

import com.melmefen.Activator;
import com.melmefen.db.DBTableSettings;

import java.sql.SQLException;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SetupPasswordHandler {

	/**
	 * Two masked fields for the new password. The accepted value is kept in password and read back
	 * with getPassword after open returns OK.
	 */
	public class DlgPassword extends Dialog {

		private Text passwordNew;
		private Text passwordRetype;
		/**
		 * Starts empty and prefills both text fields when the dialog area is built, so calling
		 * setPassword before open shows that value in both.
		 */
		private String password = "";
		private Shell shell;

		public DlgPassword( Shell parentShell ) {
			super( parentShell );
			shell = parentShell;
		}

		@Override
		protected Control createDialogArea( Composite parent ) {
			Composite container = (Composite) super.createDialogArea( parent );
			// Two columns make each row a label followed by a text field that fills the remaining
			// width.
			GridLayout layout = new GridLayout( 2, false );
			layout.marginRight = 5;
			layout.marginLeft = 10;
			container.setLayout( layout );
			Label lblPassword = new Label( container, SWT.NONE );

			GridData gd_lblNewLabel = new GridData( SWT.BEGINNING,
					SWT.CENTER, false, false, 1, 1 );
			gd_lblNewLabel.horizontalIndent = 1;
			lblPassword.setLayoutData( gd_lblNewLabel );
			lblPassword.setText( "New password:" );

			passwordNew = new Text( container, SWT.PASSWORD | SWT.BORDER );
			GridData gdPassword = new GridData( SWT.FILL,
					SWT.CENTER, true, false, 1, 1 );
			passwordNew.setLayoutData( gdPassword );
			passwordNew.setText( password );

			lblPassword = new Label( container, SWT.NONE );

			gd_lblNewLabel = new GridData(
					SWT.BEGINNING, SWT.CENTER,
					false, false, 1, 1 );
			gd_lblNewLabel.horizontalIndent = 1;
			lblPassword.setLayoutData( gd_lblNewLabel );
			lblPassword.setText( "Retype password:" );

			passwordRetype = new Text( container, SWT.PASSWORD | SWT.BORDER );
			gdPassword = new GridData( SWT.FILL,
					SWT.CENTER, true, false, 1, 1 );
			passwordRetype.setLayoutData( gdPassword );
			passwordRetype.setText( password );

			return container;
		}

		@Override
		protected void createButtonsForButtonBar( Composite parent ) {
			createButton( parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true );
			createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
					false );
		}

		@Override
		protected void okPressed() {
			String passNew = passwordNew.getText();
			String passRetype = passwordRetype.getText();
			// The comparison is exact and case-sensitive. Two empty fields also match, so an empty
			// password is accepted.
			if ( passNew.equals( passRetype ) ) {
				password = passNew;
				super.okPressed();
			} else {
				MessageBox messageBox;
				messageBox = new MessageBox( shell, SWT.ICON_ERROR | SWT.OK );
				messageBox.setText( "Error" );
				messageBox.setMessage( "Passwords do not match" );
				messageBox.open();
				passwordNew.setText( "" );
				passwordRetype.setText( "" );
			}
		}

		public String getPassword() {
			return password;
		}

		public void setPassword( String password ) {
			this.password = password;
		}
	}

	@Execute
	public void execute( Shell shell ) {
		//  Create a Dialog
		DlgPassword dialog = new DlgPassword( shell );
		if ( dialog.open() == Window.OK ) {
			MessageBox messageBox;
			// save hashed password
			String hash = DigestUtils.sha512Hex( dialog.getPassword() );
			try {
				// A new settings-table wrapper is created for each save and uses the Activator's
				// shared database connection.
				DBTableSettings tblSettings = new DBTableSettings( Activator.getDbConnection() );
				tblSettings.set( "Hash", hash );
				Activator.getDbLogger().info( "Security", "Password was changed" );
				// show message box
				messageBox = new MessageBox( shell, SWT.ICON_INFORMATION | SWT.OK );
				messageBox.setText( "Info" );
				messageBox.setMessage( "Password was changed" );
				messageBox.open();
			} catch ( SQLException e ) {
				// The SQLException message is both logged and shown to the user as the error text.
				Activator.getDbLogger().error( "Security", "Password was not changed: " +
						e.getMessage() );
				// show message box
				messageBox = new MessageBox( shell, SWT.ICON_ERROR | SWT.OK );
				messageBox.setText( "Error" );
				messageBox.setMessage( e.getMessage() );
				messageBox.open();
			}
		}
	}

}
