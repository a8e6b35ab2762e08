/*
 * Shows hosts from the database as a tree of groups and their hosts, lets the user filter, add,
 * edit and delete them, and passes per-host and per-group actions to the manager part. On creation
 * the part loads groups from the database tables into a Network model, then builds a search box
 * and a four-column tree whose input is that model. Each edit writes to the database first, then
 * reloads the model from the tables and refreshes the tree, so the tree shows what the tables
 * return. Widgets, tables and the model sit in static fields shared by every instance of the part,
 * and info jobs report back through an observer that reloads hosts.
 */
package com.melmefen.parts;

import com.melmefen.Activator;
import com.melmefen.db.DBConnection;
import com.melmefen.db.DBTableGroups;
import com.melmefen.db.DBTableHosts;
import com.melmefen.dialogs.DlgAddGroup;
import com.melmefen.dialogs.DlgAddHost;
import com.melmefen.jobs.HostJobGetInfo;
import com.melmefen.logger.DBLogger;
import com.melmefen.models.Host;
import com.melmefen.models.HostsGroup;
import com.melmefen.models.IHostJob;
import com.melmefen.models.IObserver;
import com.melmefen.models.ITarget;
import com.melmefen.models.Network;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class NetworkPart {
	private final static String LOGGER_OWNER = "Network";

	@Inject private MDirtyable dirty;
	@Inject private EPartService partService;
	/**
	 * Static, so every instance of this part and its inner classes read the same shell, widgets,
	 * tables and model.
	 */
	private static Shell shell;
	private static Text searchText;
	private static TreeViewer treeViewer;
	private static HostFilter filter;
	
	private DBLogger logger;
	private static DBConnection dbConnection;
	private static DBTableGroups tblGroups;
	private static DBTableHosts tblHosts;
	private static Network network;
	/**
	 * One observer instance is created in dataInit and attached to every info job started by
	 * getHostInfo.
	 */
	private NetworkPartObserver observer;
	
	/**
	 * Cached on first use by getManagerPart and shared across instances.
	 */
	static ManagerPart managerPart;
	
	
	/**
	 * When an info job notifies it, reloads every host from the hosts table into the model and
	 * redraws the tree; the null check skips this if the tree has not been built yet.
	 */
	public class NetworkPartObserver implements IObserver {

		@Override
		public void update() {
			if(treeViewer != null) {
				try {
					network.setHosts(tblHosts.getAll());
				} catch (SQLException e) {
					// A failed reload is only logged, and the tree is still refreshed with
					// whatever the model already held.
					logger.error(LOGGER_OWNER, "Update hosts info for tree is failed: " + e.getMessage());
				}
				treeViewer.refresh();
			}
		}
		
	}
		
	//Data init method
	private void dataInit() throws SQLException {
		// The logger comes first: it reports a failure of the steps below.
		logger = Activator.getDbLogger();
		// Both table wrappers share this one connection.
		dbConnection = Activator.getDbConnection();
		tblGroups = new DBTableGroups(dbConnection);
		tblHosts = new DBTableHosts(dbConnection);
		// The model starts from the groups table; hosts are loaded into it by later setHosts
		// calls.
		network = new Network(tblGroups.getAll());
		observer = new NetworkPartObserver();
	}
	
	// UI init methods
		private void initSearchText(Composite parent) {
			
			searchText = new Text(parent, SWT.BORDER);
			searchText.setMessage("Enter address or name patterns to find object in the tree");
			// The filter is created in initTreeViewer, so this listener depends on createComposite
			// building the tree before any key can be released; each release re-filters the whole
			// tree.
			searchText.addKeyListener(new KeyAdapter() {
	            public void keyReleased(KeyEvent ke) {
	            	filter.setSearchText(searchText.getText());
	            	treeViewer.refresh();
	            }
	        });
			searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
	
		private void initTreeViewer(Composite parent){

			// Without SWT.MULTI only one row can be selected, which fits the listeners below
			// reading only the first selected element.
			Tree addressTree = new Tree(parent, 
										SWT.V_SCROLL | 
										SWT.H_SCROLL |			
										SWT.BORDER);
			addressTree.setHeaderVisible(true);
			
			treeViewer = new TreeViewer(addressTree);
			// Column order must match the indexes 0 to 3 used by TableLabelProvider.getColumnText.
			TreeColumn column1 = new TreeColumn(addressTree, SWT.LEFT);
			addressTree.setLinesVisible(true);
			column1.setAlignment(SWT.LEFT);
			column1.setText("Address");
			column1.setWidth(150);
			
			TreeColumn column2 = new TreeColumn(addressTree, SWT.LEFT);
			column2.setAlignment(SWT.LEFT);
			column2.setText("Port");
			column2.setWidth(50);
			
			TreeColumn column3 = new TreeColumn(addressTree, SWT.LEFT); 
			column3.setAlignment(SWT.LEFT);
		    column3.setText("Name"); 
		    column3.setWidth(200);
		    
		    TreeColumn column4 = new TreeColumn(addressTree, SWT.RIGHT); 
			column4.setAlignment(SWT.LEFT);
		    column4.setText("Version"); 
		    column4.setWidth(100);
		    
			treeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
			treeViewer.setContentProvider(new NetworkTreeContentProvider());
			treeViewer.setLabelProvider(new TableLabelProvider());
			filter = new HostFilter();
			treeViewer.addFilter(filter);
			// Because getElements returns the Network's children, the top-level rows are the
			// groups, not the Network itself.
			treeViewer.setInput(network);
			
		    // Add listener to the tree selection
			treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
		        public void selectionChanged(SelectionChangedEvent event) {
		            IStructuredSelection thisSelection = (IStructuredSelection) event.getSelection();
		            Object selectedNode = thisSelection.getFirstElement();
		            getManagerPart().setTarget((ITarget)selectedNode);
		        }
			});
			treeViewer.addDoubleClickListener(new IDoubleClickListener() {
		        public void doubleClick(DoubleClickEvent event) {
		          TreeViewer viewer = (TreeViewer) event.getViewer();
		          IStructuredSelection thisSelection = (IStructuredSelection) event.getSelection();
		          Object selectedNode = thisSelection.getFirstElement();
		          // Toggles the row: a collapsed group opens and an open one closes.
		          viewer.setExpandedState(selectedNode, !viewer.getExpandedState(selectedNode));
		        }
		    });
			// Level 2 opens each group so its hosts are visible at start.
			treeViewer.expandToLevel(2);
		}
		
		/**
		 * Looks up the manager part by its id on the first call and caches it in the static field,
		 * so later calls skip the part-service lookup.
		 */
		public ManagerPart getManagerPart() {
			if(managerPart == null) {
				MPart part = partService.findPart("com.melmefen.part.manager");
				managerPart = (ManagerPart) part.getObject();
			}
			return managerPart;
		}

	@PostConstruct
	public void createComposite(Composite parent) {
		// A database failure is logged and the UI is still built.
		try {
			dataInit();
		} catch (SQLException e) {
			logger.error(LOGGER_OWNER, "Data init error: " + e.getMessage());
		}

        // Kept for the dialogs and message boxes opened by the add, edit and delete methods.
        shell = parent.getShell();
        parent.setLayout(new GridLayout(1, false));
        
        // init UI
        initSearchText(parent);
		initTreeViewer(parent);
		
		// create network part menu
		new ContextMenuNetwork(this);
	}

	@Focus
	public void setFocus() {
		treeViewer.getTree().setFocus();
	}

	@Persist
	public void save() {
		// Only clears the dirty flag; nothing is written here.
		dirty.setDirty(false);
	}
	
	public TreeViewer getTreeViewer() {
		return treeViewer;
	}
	
	/**
	 * Tree of network content provider
	 * 
	 */
	class NetworkTreeContentProvider implements ITreeContentProvider {
		/**
		 * Network yields its groups and a group yields its hosts, both in the order their
		 * Hashtable values iterate; anything else has no children.
		 */
		public Object[] getChildren(Object parent) {
			if (parent instanceof Network) {
				ArrayList<HostsGroup> arr =  new ArrayList<HostsGroup> (((Network) parent).getHostsGroups().values());
							return arr.toArray();
			}
			if (parent instanceof HostsGroup) {
				ArrayList<Host> arr =  new ArrayList<Host> (((HostsGroup) parent).getHosts().values());
				return arr.toArray();
			}
			return new Object[0];
		}

		public Object getParent(Object element) {
			if (element instanceof HostsGroup) {
				return ((HostsGroup) element).getParent();
			}
			if (element instanceof Host) {
				return ((Host) element).getParent();
			}
			return null;
		}

		/**
		 * A group or network with an empty map reports no children, so the tree shows no expander
		 * for it.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof NetworkPart) {
				return true;
			}
			if (element instanceof Network) {
				if(((Network) element).getHostsGroups().size() > 0) {
					return true;
				}
				return false;
			}
			if (element instanceof HostsGroup) {
				if(((HostsGroup) element).getHosts().size() > 0) {
					return true;
				}
				return false;
			}
			return false;
		}
		/**
		 * The input's children become the root rows; for a Network input these are its groups.
		 */
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
	
	
	/**
	 * Table label provider
	 * 
	 */
	class TableLabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 is address or name, 1 port, 2 host name or group description, 3 version; for
		 * example a HostsGroup in column 1 reaches the break and gets null.
		 */
		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
			case 0:
				if(element instanceof Host)
				return ((Host) element).getIPv4();
				if(element instanceof HostsGroup)
				return((HostsGroup)element).getName();
				if(element instanceof Network)
				return((Network)element).getName();
				break;
			case 1:
				if(element instanceof Host)
				return new Integer(((Host) element).getPort()).toString();
				break;
			case 2:
				if(element instanceof Host)
				return ((Host) element).getName();
				if(element instanceof HostsGroup)
					return ((HostsGroup) element).getDescription();
				break;
			case 3:
				if(element instanceof Host)
				return ((Host) element).getVersion();
				break;
			}
			return null;
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}
	}
	
	/**
	 * Filtering hosts by IPv4 adress or name of host
	 * 
	 */
	
	public class HostFilter extends ViewerFilter {
		/**
		 * Stays null until the first key release, so before any typing every row passes select.
		 */
		private String searchString;

		public void setSearchText(String s) {
		    // Search must be a substring of the existing value, matched as plain text
		    this.searchString = ".*" + Pattern.quote(s.replaceAll("\\*", "")) + ".*";
		}

		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (searchString == null || searchString.length() == 0) {
		      return true;
		    }

		    if (element instanceof Host) {
		    	Host host = (Host) element;
		    	
		    	if (host.getName().matches(searchString)) {
		            return true;
		        }
		    	if (host.getIPv4().matches(searchString)) {
		            return true;
		        }
		    	return false;
		    }
		    // Non-host rows are always kept, so a group stays visible even when none of its hosts
		    // match.
		    return true;
		  }
	}
	
	/**
	 * Adding new group of hosts by dialog window
	 * 
	 */
	public void addGroup(){
		// Passing null where editGroup passes an existing group opens the dialog for a new group.
		DlgAddGroup dialog = new DlgAddGroup(shell, network, null);
		if(dialog.open() == Window.OK) {
			HostsGroup group = dialog.getGroup();
			try {
				// After the insert the groups are read back from the table, so the model holds
				// what the database stored; on failure nothing is reloaded and the error is logged
				// at info level.
				tblGroups.add(group);
				network.setHostsGroups(tblGroups.getAll());
				treeViewer.refresh();
				logger.info(LOGGER_OWNER, "Add group: " + 
											"Name=\"" + group.getName() + "\";");
			} catch (SQLException e) {
				logger.info(LOGGER_OWNER, "Add group error: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Editing existing group of hosts by dialog window
	 * 
	 */
	public void editGroup(HostsGroup group){
		DlgAddGroup dialog = new DlgAddGroup(shell, network, group);
		if(dialog.open() == Window.OK) {
			group = dialog.getGroup();
			try {
				tblGroups.update(group);
				network.setHostsGroups(tblGroups.getAll());
				treeViewer.refresh();
				// Opens the edited group two levels deep after the refresh.
				treeViewer.expandToLevel(group, 2);
				logger.info(LOGGER_OWNER, "Edit group: " + 
											"new Name=\"" + group.getName() + "\";");
			} catch (SQLException e) {
				logger.info(LOGGER_OWNER, "Edit group error: " + e.getMessage());
			}
		}
	}
	
	public void deleteGroup(HostsGroup group){
		int response;
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		messageBox.setMessage("Do you really want delete the group?");
		messageBox.setText("Delete Group");
		response = messageBox.open();
		// Only an explicit Yes deletes; No or closing the box leaves the group untouched.
		if(response == SWT.YES) {
			try {
				tblGroups.delete(group);
				network.setHostsGroups(tblGroups.getAll());
				treeViewer.refresh();
				logger.info(LOGGER_OWNER, "Group was deleted: " +
											"Name=\"" + group.getName() + "\"; " +
											"Address=\"" + group.getDescription() + "\";");
			} catch (SQLException e) {
				logger.error(LOGGER_OWNER, "Deleting group error: " + e.getMessage());
			}
		}
	}
	
	public void addHost() {
		// The dialog gets the model so the new host can be placed relative to existing groups and
		// hosts.
		DlgAddHost dialog = new DlgAddHost(shell, network);
		
		if(dialog.open() == Window.OK) {
			Host host = dialog.getHost();
			System.out.println("Host: " + host);
			try {
				tblHosts.add(host);
				network.setHosts(tblHosts.getAll());
				treeViewer.refresh();
				// When the dialog asked for a refresh, the host is looked up in the reloaded map
				// by the id the added host reports, so the info job gets the object now held in
				// the model rather than the dialog's copy.
				if(dialog.isRefreshedHost()) {
					Hashtable<Integer, Host> hosts = network.getHosts();
					if(hosts != null) {
						Host newhost = network.getHosts().get(host.getId());
						if(newhost != null) {
							getHostInfo(newhost);
						}
					}
				}
				
				logger.info( LOGGER_OWNER, "Add host: " + 
										"Name=\"" + host.getName() + "\"; " + 
										"Address=\"" + host.getIPv4() + "\";" + 
										" version=" + host.getVersion());
			} catch (SQLException e) {
				logger.error(LOGGER_OWNER, "Add host error: " + e.getMessage());
			}
			// Runs even when the database step failed, re-expanding groups after the refresh.
			treeViewer.expandToLevel(2);
		}
	}
	
	public void editHost(Host host) {
		DlgAddHost dialog = new DlgAddHost(shell);
		dialog.setHost(host);
		
		if(dialog.open() == Window.OK) {
			host = dialog.getHost();
			// The info job is queued before the edited host is written to the table; its observer
			// later reloads hosts from the table.
			if(dialog.isRefreshedHost()) {
				getHostInfo(host);
			}
			try {
				tblHosts.update(host);
				network.setHosts(tblHosts.getAll());
				treeViewer.refresh();
				logger.info( LOGGER_OWNER, "Host was edited: " + 
									"Name=\"" + host.getName() + "\"; " + 
									"Address=\"" + host.getIPv4() + "\";");
			} catch (SQLException e) {
				logger.error(LOGGER_OWNER, "Editing host error: " + e.getMessage());
			}
		}
	}
	
	public void deleteHost(Host host){
		int response;
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		messageBox.setMessage("Do you really want delete the host?");
		messageBox.setText("Delete Host");
		response = messageBox.open();
		if(response == SWT.YES) {
			try {
				// After the delete, the groups are read back from the groups table into the model
				// before the tree refresh.
				tblHosts.delete(host);
				
				network.setHostsGroups(tblGroups.getAll());
				treeViewer.refresh();
				logger.info( LOGGER_OWNER, "Host was deleted: " +
											"Name=\"" + host.getName() + "\"; " +
											"Address=\"" + host.getIPv4() + "\";");
			} catch (SQLException e) {
				logger.error(LOGGER_OWNER, "Deleting host error: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Queues an info job for the host on the manager part and attaches the shared observer, so the
	 * tree reloads when the job notifies; the result is true on every path.
	 */
	public boolean getHostInfo(Host host) {
		IHostJob hostJob = new HostJobGetInfo(host, tblHosts);
		getManagerPart().addJob(hostJob);
		hostJob.addObserver(observer);
		return true;
	}
	
	/**
	 * Queues one info job per host in the group, in Hashtable key order; an empty group queues
	 * nothing.
	 */
	public void getHostInfo(HostsGroup target) {
		Hashtable<Integer, Host> hosts = target.getHosts();
		Set<Integer> keys = hosts.keySet();
		for (Integer key : keys) {
			Host host = hosts.get(key);
			getHostInfo(host);
		}
	}
	
	/**
	 * The single-host actions below only delegate to the manager part, found through
	 * getManagerPart.
	 */
	public void downloadSettings(Host host) {
		getManagerPart().downloadSettings(host);
	}
	
	public void packSettings() {
		getManagerPart().packSettings();
	}	
		
	public void uploadingSettings(Host host) {
		getManagerPart().uploadingSettings(host);
	}
	
	/**
	 * Each group action walks the group's hosts and calls the single-host overload for each; an
	 * empty group does nothing.
	 */
	public void uploadingSettings(HostsGroup target) {
		Hashtable<Integer, Host> hosts = target.getHosts();
		Set<Integer> keys = hosts.keySet();
		for (Integer key : keys) {
			Host host = hosts.get(key);
			uploadingSettings(host);
		}
	}
	public void upgradeFirmware(Host host) {
		getManagerPart().upgradeFirmware(host);
	}
	
	/**
	 * Starts one firmware upgrade per host in the group through the manager part.
	 */
	public void upgradeFirmware(HostsGroup target) {
		Hashtable<Integer, Host> hosts = target.getHosts();
		Set<Integer> keys = hosts.keySet();
		for (Integer key : keys) {
			Host host = hosts.get(key);
			upgradeFirmware(host);
		}
	}

	public void saveToFlash(Host host) {
		getManagerPart().saveToFlash(host);
	}
	
	/**
	 * Sends one save-to-flash request per host in the group.
	 */
	public void saveToFlash(HostsGroup target) {
		Hashtable<Integer, Host> hosts = target.getHosts();
		Set<Integer> keys = hosts.keySet();
		for (Integer key : keys) {
			Host host = hosts.get(key);
			saveToFlash(host);
		}
	}
	
	public void reboot(Host host) {
		getManagerPart().reboot(host);
	}
	
	/**
	 * Sends one reboot per host in the group, in key order.
	 */
	public void reboot(HostsGroup target) {
		Hashtable<Integer, Host> hosts = target.getHosts();
		Set<Integer> keys = hosts.keySet();
		for (Integer key : keys) {
			Host host = hosts.get(key);
			reboot(host);
		}
	}
	
	public void configCan(Host host) {
		getManagerPart().configCan(host);
	}
	
	/**
	 * Runs the single-host configCan for each host in the group, delegating each to the manager
	 * part.
	 */
	public void configCan(HostsGroup target) {
		Hashtable<Integer, Host> hosts = target.getHosts();
		Set<Integer> keys = hosts.keySet();
		for (Integer key : keys) {
			Host host = hosts.get(key);
			configCan(host);
		}
	}
}
