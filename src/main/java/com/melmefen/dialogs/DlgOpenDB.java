/*
 * Opens a title-area dialog that asks for a database file and a password, and keeps the results in
 * fields that the caller reads through the getters after the dialog closes. The path combo lists
 * remembered paths. Its Browse button picks an existing file and its New button creates or empties
 * one. okPressed checks the path and removes a bad one from the shared list. It requires a
 * password, and for an empty (new) file it makes the user retype the password in the inner
 * DlgPassword before closing. Cancel closes only after the user confirms leaving the app.
 */
package com.melmefen.dialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DlgOpenDB extends TitleAreaDialog {

    /**
     * Names and extensions pair up by index, so the Browse and New file dialogs both offer "*.db"
     * first and every file second.
     */
    private static final String[] FILTER_NAMES = { "Settings Database Files (*.db)", "All Files (*.*)" };
    private static final String[] FILTER_EXTS = { "*.db", "*.*" };

    private Composite parent;
    private Combo textPath;
    private Text  textPassword;

    /**
     * When the caller passes a list, this field holds that same object, so entries that okPressed
     * removes also disappear from the caller's list, and getPaths returns it.
     */
    private List<String> paths;

    /**
     * These keep their defaults until okPressed assigns them: path "." and an empty password.
     */
    private String path = ".";
    private String password = "";
    private boolean isNew = false;

    /**
     * Create the dialog.
     */
    public DlgOpenDB(Shell parentShell,List<String> paths) {
        super(parentShell);
        // A null list becomes an empty one, so the later size, remove and toArray calls need no
        // null check.
        if(paths==null)
        	this.paths = new ArrayList<String>();
        else
        	this.paths = paths;
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        setTitle("Open Database");
        setMessage("Please, create new or select existing database and enter your password",IMessageProvider.INFORMATION);
        return contents;
    }

    /**
     * Builds one four-cell row of the grid: a label, an editable combo, a Browse button and a New
     * button. It adds widgets to the parent field, so createDialogArea must set that field before
     * calling it.
     */
    private Combo createComboBox(String name, String value){
        GridData gridLabel = new GridData( SWT.LEFT, SWT.CENTER, false, false );
        Label labelName = new Label( parent, SWT.NONE );
        labelName.setLayoutData( gridLabel );
        labelName.setText( name );

        GridData gridText = new GridData( SWT.FILL, SWT.CENTER, true, false );
        gridText.minimumWidth = 400;
        Combo field = new Combo( parent, SWT.BORDER );
        field.setLayoutData( gridText );
        // Remembered paths become the drop-down choices, and value is then shown as the editable
        // text.
        if(paths!=null && paths.size()!=0)
            field.setItems( paths.toArray( new String[paths.size()] ) );
        field.setText( value );


        Button button = new Button( parent, SWT.PUSH );
        button.setText( "Browse" );
        button.pack();
        button.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The Browse action fills the combo with the canonical path of an existing regular
                // file. A missing path or a directory leaves everything unchanged.
                FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
                dialog.setFilterNames(FILTER_NAMES);
                dialog.setFilterExtensions(FILTER_EXTS);
                String path = dialog.open();
                if (path != null) {
                    File file = new File(path);
                    if (file.isFile()) {
                        try{

                            textPath.setText(file.getCanonicalPath());
                            // A zero-length file counts as new and any longer file as existing,
                            // e.g. 0 bytes gives isNew true and 4096 bytes gives false.
                            if(file.length()==0)
                                isNew = true;
                            else
                                isNew = false;
                        }catch(Exception ex){

                        }
                    }
                }
            }
        } );

        button = new Button( parent, SWT.PUSH );
        button.setText( "New" );
        button.pack();
        button.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The New action uses a save dialog, so the chosen path may not exist yet.
                FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
                dialog.setFilterNames(FILTER_NAMES);
                dialog.setFilterExtensions(FILTER_EXTS);
                String path = dialog.open();
                if (path != null) {
                    File file = new File(path);
                    MessageBox messageBox =
                            new MessageBox(parent.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO );
                    String warning = "";
                    // The truncation warning appears only when the file already exists with
                    // content. A missing or empty file gets just the plain question.
                    if (file.exists() && file.length()!=0){
                        messageBox.setText("Warning");
                        warning = "\nATTENTION! The existing database file will be truncated";
                    }
                    else messageBox.setText("Info");
                    messageBox.setMessage("Create the new database file "+path+"?"+warning);
                    if(messageBox.open()==SWT.YES)
                    try {
                        // createNewFile leaves an existing file alone, and opening it for append
                        // and truncating to zero then empties it. Either way the path ends as an
                        // existing zero-length file, which is why isNew becomes true.
                        file.createNewFile();
                        if (file.isFile()) {
                            FileChannel outChan = new FileOutputStream(file,true).getChannel();
                            outChan.truncate(0);
                            outChan.close();
                            textPath.setText(file.getCanonicalPath());
                            isNew = true;
                        }
                    }
                    catch (IOException ex) {
                        // On an I/O failure the message shows in the title area, and the combo and
                        // isNew keep their earlier values.
                        setErrorMessage(ex.getMessage());
                    }
                }
            }
        } );


        return field;
    }

    /**
     * Second row: the text field masks typed characters, and value is only a grey hint, not
     * content, so an untouched field reads as empty in okPressed.
     */
    private Text createPasswordField(String name, String value){
        GridData gridLabel = new GridData( SWT.LEFT, SWT.CENTER, false, false );
        Label labelName = new Label( parent, SWT.NONE );
        labelName.setLayoutData( gridLabel );
        labelName.setText( name );

        GridData gridText = new GridData( SWT.FILL, SWT.CENTER, true, false );
        gridText.minimumWidth = 400;
        Text field = new Text(parent, SWT.BORDER | SWT.PASSWORD);
        field.setLayoutData( gridText );
        field.setMessage(value);

        // Two empty labels fill the third and fourth columns so the grid stays aligned with the
        // four-cell path row.
        new Label(parent, SWT.SINGLE);
        new Label(parent, SWT.SINGLE);

        return field;

    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Stored first because both row builders add their widgets to this field.
        this.parent = parent;
        GridLayout layout = new GridLayout();
        // Four columns match the widest row: label, combo, Browse and New.
        layout.numColumns = 4;
        parent.setLayout(layout);

        textPath = createComboBox("Database Path:","");
        textPassword = createPasswordField("Database Password:", "Enter Password");

        return super.createDialogArea(parent);
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    protected void okPressed() {
        File f = new File(textPath.getText());
        // For a missing path or a directory, the dialog shows an error, removes the typed path
        // from the list and reloads the combo items. removeAll empties the drop-down when no entry
        // remains, and the dialog stays open.
        if ( !f.exists()  || f.isDirectory()) {
            setErrorMessage("Database path incorrect");
            if(paths!=null){
                String broken = textPath.getText();
                for(int i=0;i<paths.size();i++){
                    if(paths.get(i).equals(broken))
                        paths.remove(i);
                }
                if(paths.size()!=0)
                    textPath.setItems(paths.toArray( new String[paths.size()] ));
                else textPath.removeAll();
            }
            return;
        }
        // path is set before the password check, so getPath can already return this text even if
        // the password check then keeps the dialog open.
        path = textPath.getText();
        // An empty file is a new database, whichever way its path was chosen.
        isNew = f.length() == 0;

        if(textPassword.getText().length()==0){
            setErrorMessage("Password incorrect");
            return;
        }
        password = textPassword.getText();

        // A new database needs the password typed twice. Only a match closes this dialog with OK.
        // A mismatch shows an error, and cancelling the retype dialog leaves this dialog open.
        if(isNew) {
            DlgPassword dialog = new DlgPassword(parent.getShell());
            if(dialog.open()== IDialogConstants.OK_ID) {
                if (password.equals(dialog.getPassword()))
                    super.okPressed();
                else {
                    MessageBox messageBox =
                            new MessageBox(parent.getShell(), SWT.ICON_ERROR | SWT.OK );

                    messageBox.setText("Error");
                    messageBox.setMessage("Passwords do not match");
                    messageBox.open();
                }
            }
        }
        else super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        // Choosing No keeps the dialog open, so the only way out without a database is to confirm
        // leaving.
        MessageBox messageBox =
                new MessageBox(parent.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO );

        messageBox.setMessage("Working without a database is impossible. Exit from app?");
        messageBox.setText("Warning");
        if(messageBox.open()==SWT.YES)
        super.cancelPressed();
    }

    public String getPath(){
        return path;
    }

    public List<String> getPaths(){
        return paths;
    }


    public String getPassword(){
        return password;
    }

    public boolean isNew(){
        return isNew;
    }


    /**
     * Small OK/Cancel dialog with one masked field, used by okPressed to confirm the password for
     * a new database.
     */
    public class DlgPassword extends Dialog {
        private Text txtPassword;

        private String password = "";

        /**
         * Create the dialog.
         */
        public DlgPassword(Shell parentShell) {
            super(parentShell);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite container = (Composite) super.createDialogArea(parent);
            GridLayout layout = new GridLayout(2, false);
            layout.marginRight = 5;
            layout.marginLeft = 10;
            container.setLayout(layout);

            Label lblPassword = new Label(container, SWT.NONE);
            GridData gd_lblNewLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gd_lblNewLabel.horizontalIndent = 1;
            lblPassword.setLayoutData(gd_lblNewLabel);
            lblPassword.setText("Retype password:");

            txtPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
            txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            // The field starts with whatever setPassword stored before open, or empty.
            txtPassword.setText(password);

            return container;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                    true);
            createButton(parent, IDialogConstants.CANCEL_ID,
                    IDialogConstants.CANCEL_LABEL, false);
        }

        @Override
        protected void okPressed() {
            // The text is copied before super.okPressed closes the dialog and disposes the widget,
            // so getPassword works after open returns.
            password = txtPassword.getText();
            super.okPressed();
        }


        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

    }
}
