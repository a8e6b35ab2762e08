/*
 * A JFace dialog that creates or edits a Host. It has fields for name, address, port, user name
 * and password, plus a checkbox whose state is read back through isRefreshedHost. OK first runs
 * checkHost on required and numeric input, then saveHost. saveHost rejects a name or address
 * already in the network, and only then writes the form into the host, creating one if none was
 * set. The dialog closes only when both steps succeed. setHost must be called before opening for
 * the fields to show an existing host's values.
 */
package com.melmefen.dialogs;

import com.melmefen.models.Host;
import com.melmefen.models.Network;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DlgAddHost extends TitleAreaDialog 
{
	/**
	 * Set by createDialogArea; the field helpers add their controls to it, so they only work after
	 * it is assigned.
	 */
	private Composite parent;
	private Text 		textName;
	private Text 		textAddress;
	private Text 		textPort;
	private Text 		textUserName;
	private Text 		textUserPassword;
	/**
	 * Becomes true once the user edits the password field, so saveHost replaces the password only
	 * when one was typed.
	 */
	private boolean 	modifyFlag = false;
	private boolean 	refreshFlag = false;
	private Network		network = null;
	private Host		host = null;
	
	/**
	 * With no network, saveHost skips the duplicate check.
	 */
	public DlgAddHost(Shell parentShell)
    {
        super(parentShell);
    }
    
    public DlgAddHost(Shell parentShell, Network network)
    {
        super(parentShell);
        this.network = network;
    }
    
    public void setHost(Host host)
    {
    	this.host = host;
    }
    
    public Host getHost()
    {
    	return host;
    }
    
    public boolean isRefreshedHost()
    {
        return refreshFlag;
    }
    
    /**
     * Name, address and port are required, the port a number; user name and password may be empty.
     */
    private boolean checkHost()
    {
    	boolean res = true;
    	if(	textName.getText().length() == 0 ||
    		textAddress.getText().length() == 0 ||   
    	    textPort.getText().length() == 0
    	  )
    	{
    		setErrorMessage("Please, enter all data");
    		res = false; 
    	}
    	else if( !textPort.getText().matches("\\d{1,9}") )
    	{
    		setErrorMessage("Please, enter a port number");
    		res = false;
    	}
        return res;
    }
    
    private static ValidateIPv4 validateIPv4 = new ValidateIPv4();
    
    /**
     * Values are written into host only after the duplicate check, so a rejected save leaves the
     * host as it was.
     */
    private boolean saveHost()
    {
        //  Check host exists
        Host checked = new Host(textName.getText(), textAddress.getText(), 0, false);
        // When editing, the probe carries the existing host's id into isHostExists; a new host's
        // probe does not.
        if (host != null) checked.setId(host.getId());
        // Without a network there is nothing to compare against, so any name and address are
        // accepted.
        if(network != null && network.isHostExists(checked))
        {
        	setErrorMessage("Host present. Please, change Address or Name");
			return false;
        }
        
    	// Without setHost, a new Host is created here and returned by getHost after OK.
    	if (host == null) host = new Host();
    	host.setName(textName.getText());
    	host.setIPv4(textAddress.getText());
    	
    	// checkHost has made sure the port is a number.
    	host.setPort(new Integer(textPort.getText()));
    	host.setUserName(textUserName.getText());
        // If the field was never edited, the host's password is left unchanged. For a new Host
        // that means whatever its constructor set, not the "guest" shown.
        if( modifyFlag ) host.setUserPassword(textUserPassword.getText());
        
    	return true;
    }
    
    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);

        setTitle("Add/Edit Host");
        setMessage("Please enter a data about the host", IMessageProvider.INFORMATION);

        return contents;
    }
    
    private Text createField(String name, String value)
    {
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    	Label labelName = new Label(parent, SWT.NONE);
    	labelName.setText(name);
    	
        Text field = new Text(parent, SWT.BORDER);
        field.setLayoutData(gridData);
        field.setText(value);
        return field;
    }
    
    private Text createPasswordField(String name, String value)
    {
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    	Label labelName = new Label(parent, SWT.NONE);
    	labelName.setText(name);
    	
        Text field = new Text(parent, SWT.BORDER | SWT.PASSWORD);
        field.setLayoutData(gridData);
        // The text is set before the listener is attached, so the initial "guest" does not raise
        // modifyFlag.
        field.setText(value);
        
        ModifyListener modifyListener = new ModifyListener() 
        {
            public void modifyText(ModifyEvent e) 
            {
            	DlgAddHost.this.modifyFlag = true;
            }
        };
        field.addModifyListener(modifyListener);
                
        return field;
    }

    private Button createCheckboxField(String name)
    {
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    	Label labelName = new Label(parent, SWT.NONE);
    	labelName.setText(name);
    	
        Button field = new Button(parent, SWT.CHECK);
        field.setLayoutData(gridData);
        
        field.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
            	Button button = (Button)e.widget;
            	// refreshFlag mirrors the checkbox. It starts false, matching the box's initial
            	// unchecked state.
            	if( button.getSelection() )
                {
                	DlgAddHost.this.refreshFlag = true;
                }
            	else
            	{
            		DlgAddHost.this.refreshFlag = false;
            	}
            }
        });
        return field;
    }

    @Override
    protected Control createDialogArea(Composite parent) 
    {
    	this.parent = parent;
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        parent.setLayout(layout);
        
        // Without a host, each field shows a default value instead, e.g. port 80.
        textName = createField("Host Name", (host != null)?host.getName():"Default");
        textAddress = createField("Host Address or IPv4", (host != null)?host.getIPv4():"192.168.0.193");
        textPort = createField("Host Port", (host != null)?new Integer(host.getPort()).toString():new Integer(80).toString());
        createCheckboxField("Refresh Host version");
        textUserName = createField("User Name", (host != null)?host.getUserName():"guest");
        // Always shows "guest", never the stored password, so only real edits count through
        // modifyFlag.
        textUserPassword = createPasswordField("User Password", "guest");

    	GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
    	gridData.horizontalSpan = 2;
        return super.createDialogArea(parent);
    }

    @Override
    protected boolean isResizable() { return true; }
    
    @Override
    protected void okPressed()
    {
    	// Closes only if validation passes and saveHost finds no duplicate. Otherwise the error
    	// message stays and the dialog remains open.
    	if( checkHost() )
    	{
    		if( saveHost() ) super.okPressed();
    	}
    }
}
