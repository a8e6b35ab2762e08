/*
 * A JFace dialog that edits a HostsGroup. The upper pane holds its name and description. The lower
 * pane shows two tables, the network's hosts on the left and the group's hosts on the right, with
 * four buttons between them. The buttons change the group's membership as soon as they are
 * pressed. Name and description are copied into the group only when OK passes checkGroup. Both
 * tables use one content provider, which reads the hosts out of a Network or a HostsGroup input.
 */
package com.melmefen.dialogs;

import com.melmefen.models.Host;
import com.melmefen.models.HostsGroup;
import com.melmefen.models.ITarget;
import com.melmefen.models.Network;

import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DlgAddGroup extends TitleAreaDialog {
    private Text textName;
    private Text textDescription;
    private boolean refreshFlag = false;
    private Network   network = null;
    private HostsGroup group = null;
    private TableViewer networkViewer;
    private TableViewer groupViewer;
    
    public DlgAddGroup(Shell parentShell, Network network, HostsGroup group) {
        super(parentShell);
        this.network = network;
        // A null group is replaced by a new HostsGroup, so the dialog always has a group to fill
        // and return from getGroup.
        if( group == null )
        {
            this.group = new HostsGroup();
        }
        else
        {
            this.group = group;
        }
    }
    /**
     * Only a call made before the dialog opens reaches the tables, because createDown hands the
     * group to the right viewer when the dialog area is built.
     */
    public void setGroup(HostsGroup group)
    {
        this.group = group;
    }
    public HostsGroup getGroup()
    {
        return group;
    }
    
    public boolean isRefreshedHost()
    {
        return refreshFlag;
    }
    
    /**
     * Both fields must be non-empty. On failure the error shows in the title area and okPressed
     * keeps the dialog open.
     */
    private boolean checkGroup()
    {
    	boolean res = true;
    	if(	textName.getText().length() == 0 ||
    		textDescription.getText().length() == 0   
    	  )
    	{
    		setErrorMessage("Please, enter all data");
    		res = false; 
    	}
        return res;
    }
    
    private boolean saveGroup()
    {
    	// group can only be null here if setGroup(null) was called after construction.
    	if (group == null) group = new HostsGroup();
    	group.setName(textName.getText());
    	group.setDescription(textDescription.getText());
    	// Always returns true; okPressed still tests it, so a failing save would keep the dialog
    	// open.
    	return true;
    }
    
    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);

        setTitle("Add/Edit Group");
        setMessage("Please enter a data about the Group", IMessageProvider.INFORMATION);

        return contents;
    }
    
    /**
     * Adds a label and then a text field. In the two-column layout of createUp, each call fills
     * exactly one row.
     */
    private Text createField(Composite composite, String name, String value)
    {
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    	Label labelName = new Label(composite, SWT.NONE);
    	labelName.setText(name);
    	
        Text field = new Text(composite, SWT.BORDER);
        field.setLayoutData(gridData);
        field.setText(value);
        return field;
    }
    
    private Text createFieldMulti(Composite composite, String name, String value)
    {
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    	Label labelName = new Label(composite, SWT.NONE);
    	labelName.setText(name);
    	
        Text field = new Text(composite, SWT.MULTI|SWT.WRAP|SWT.BORDER);
        field.setLayoutData(gridData);
        field.setText(value);
        return field;
    }
    
    private Composite createUp(Composite form)
    {
    	Composite composite = new Composite(form, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        composite.setLayout(layout);
        
        textName = createField(composite, "Group Name", group.getName());
        textDescription = createField(composite, "Group Description", group.getDescription());
        return composite;
    }
    
    /**
     * SWT.MULTI lets several hosts be selected at once for the ">" and "<" buttons.
     */
    private TableViewer createTableViewer(Composite composite, ITarget target)
    {
    	TableViewer viewer = new TableViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        
        // Each table spans 4 columns and 4 rows of the 9-column grid in createDown. The left table
        // takes columns 1–4, one button column follows, and the right table takes columns 6–9.
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 4);
        viewer.getControl().setLayoutData(gridData);
        
        TableViewerColumn column;
        
        // Address column
        column = new TableViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText("Address");
        column.getColumn().setWidth(150);
        
        // Name column
        column = new TableViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText("Name");
        column.getColumn().setWidth(250);
        
        viewer.setLabelProvider(new TableLabelProvider());
        viewer.setContentProvider(new ContentProvider());
        // The content provider decides by the input's type whether it lists a Network's or a
        // HostsGroup's hosts.
        viewer.setInput(target);
        
        return viewer;
    }
    
    private Button createButton(Composite composite, String name) 
    {
    	Button button = new Button(composite, SWT.PUSH);
        button.setText(name);
        GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true, 1, 1);
        gd.widthHint = 50;
        button.setLayoutData(gd);
        return button;
    }
    
    private Composite createDown(Composite form)
    {
    	Composite composite = new Composite(form, SWT.BORDER);
        // 9 columns = 4 for each table plus 1 for the buttons. Children fill cells in creation
        // order, so the button and table calls must stay in this sequence.
        GridLayout layout = new GridLayout(9, false);
        composite.setLayout(layout);
        
        networkViewer = createTableViewer(composite, network);
        
        // The first control after the left table lands in column 5 of row 1. The next three
        // buttons fill column 5 of rows 2–4, stacking all four between the tables.
        Button buttonSelectAll = createButton(composite, ">>");
        buttonSelectAll.addSelectionListener(new SelectionListener(){
            public void widgetSelected(SelectionEvent e)
            {
            	// Gives the group the network's whole host table in one call. Both viewers then
            	// refresh because each one re-reads its input's hosts.
            	group.setHosts(network.getHosts());
            	networkViewer.refresh();
        		groupViewer.refresh();
            }
            public void widgetDefaultSelected(SelectionEvent e){}
        });
        
        groupViewer = createTableViewer(composite, group);
        
        Button buttonSelect = createButton(composite, ">");
        buttonSelect.addSelectionListener(new SelectionListener(){
            public void widgetSelected(SelectionEvent e)
            {
            	// The elements are Host objects because the content provider returns Host values.
            	// With nothing selected the loop is skipped and only the refresh happens.
            	IStructuredSelection selection = (IStructuredSelection)networkViewer.getSelection();
                Iterator<Host> iterator = selection.iterator();
                while( iterator.hasNext()) 
                {
                	Host host = iterator.next();
                    group.setHost(host);
                }
            	networkViewer.refresh();
        		groupViewer.refresh();
            }
            public void widgetDefaultSelected(SelectionEvent e){}
        });
        
        Button buttonRemove = createButton(composite, "<");
        buttonRemove.addSelectionListener(new SelectionListener(){
            public void widgetSelected(SelectionEvent e)
            {
            	// Works on the right table's selection, taking each selected host out of the
            	// group.
            	IStructuredSelection selection = (IStructuredSelection)groupViewer.getSelection();
                Iterator<Host> iterator = selection.iterator();
                while( iterator.hasNext()) 
                {
                	Host host = iterator.next();
                    group.removeHost(host);
                }
            	networkViewer.refresh();
            	groupViewer.refresh();
            }
            public void widgetDefaultSelected(SelectionEvent e){}
        });
        
        Button buttonRemoveAll = createButton(composite, "<<");
        buttonRemoveAll.addSelectionListener(new SelectionListener(){
            public void widgetSelected(SelectionEvent e)
            {
            	// Empties the group. The network's hosts stay listed on the left.
            	group.removeHosts();
            	networkViewer.refresh();
        		groupViewer.refresh();
            }
            public void widgetDefaultSelected(SelectionEvent e){}
        });
        return composite;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) 
    {
    	// A single column holding the vertical sash, which fills the whole area.
    	parent.setLayout(new GridLayout(1, true));
        
    	SashForm form = new SashForm(parent, SWT.VERTICAL);
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    	
        createUp(form);
        createDown(form);
        // Weights 1:3 give the upper pane a quarter of the height and the lower pane three
        // quarters. The call must come after both panes exist, because SashForm needs one weight
        // per child.
        form.setWeights(new int[] {1, 3});
       
        return super.createDialogArea(parent);
    }

    @Override
    protected boolean isResizable() { return true; }
    
    @Override
    protected void okPressed()
    {
    	// The dialog closes only when validation and saving both succeed. Otherwise it stays open
    	// showing the error message.
    	if( checkGroup() )
    	{
    		if( saveGroup() ) super.okPressed();
    	}
    }
    
    @Override
    protected Point getInitialSize() {
        // Opens at 1024×600; isResizable lets the user change that.
        return new Point(1024, 600);
    }
    
    /**
     * Stateless, so one provider per viewer is enough. Both model types expose a Hashtable keyed
     * by Integer, and its values come out in no fixed order. Any other input yields an empty
     * table.
     */
    private static class ContentProvider implements IStructuredContentProvider {
        public Object[] getElements(Object inputElement) {
            if( inputElement instanceof Network )
            {
            	Network network = (Network)inputElement;
                Hashtable<Integer, Host> table = network.getHosts();
                return table.values().toArray();
            }
            else if( inputElement instanceof HostsGroup )
        	{
        		HostsGroup group = (HostsGroup)inputElement;
                Hashtable<Integer, Host> table = group.getHosts();
                return table.values().toArray();
        	}
            return new Object[0];
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }
    
    private class TableLabelProvider extends LabelProvider implements ITableLabelProvider 
    {
        public Image getColumnImage(Object element, int columnIndex) 
        {
            return null;
        }
        
        /**
         * Column 0 shows the IPv4 address and column 1 the name; any other index gets an empty
         * string. The cast assumes every element is a Host.
         */
        public String getColumnText(Object element, int columnIndex) 
        {
        	Host host = (Host)element;
        	String result = "";
            switch (columnIndex) {
                case 0: result = host.getIPv4(); break;
                case 1: result = host.getName(); break;
                default: result = ""; break;
            }
            return result;
        }
    }
}
