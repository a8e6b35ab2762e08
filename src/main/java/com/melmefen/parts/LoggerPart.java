/*
 * Shows database log entries in a table that can be filtered by entry type and by content, and
 * offers delete, export and clear. createComposite runs three steps in order: initData fetches the
 * shared DBLogger and registers an observer that refreshes the table; initFilter builds the type
 * checkboxes, the search field and the LogFilter; initTableViewer creates the table, sets the
 * logger as input and adds that filter. On each refresh ContentProvider re-reads every entry from
 * the logger and LogFilter hides the rows that do not match. Delete and clear errors are reported
 * in a dialog, and closing the part unregisters the observer.
 */
package com.melmefen.parts;

import com.melmefen.Activator;
import com.melmefen.logger.DBLogger;
import com.melmefen.logger.LogEntry;
import com.melmefen.models.IObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LoggerPart {
	
	private Composite parent;
	private TableViewer viewer;
	private Text searchText;
	private LogFilter filter;
	private DBLogger logger;
	/**
	 * This field is kept so that destroyComposite can unregister the same instance initData
	 * registered.
	 */
	private LoggerPartObserver observer;
	
	public class LogFilter extends ViewerFilter {
		/**
		 * The string stays empty until the first key release, so until then select applies only
		 * the type test.
		 */
		private String searchString = "";
		/**
		 * This holds the names of the checked types; an entry whose type string is not in it is
		 * hidden. initFilter sets it before the table is built, and select needs it to be
		 * non-null.
		 */
		private ArrayList<String> types;
		
		public void setSearchText(String s) {
			// matches() needs the whole string to match, so the text is wrapped in ".*" to act as
			// a contains test. Asterisks are stripped, and the rest is matched as plain text. For
			// example, "err*" matches what contains "err".
			this.searchString = ".*" + Pattern.quote(s.replaceAll("\\*", "")) + ".*";
		}	
		
		public void setSearchTypes(ArrayList<String> types) {
			this.types = types;
		}

	  @Override
	  public boolean select(Viewer viewer, Object parentElement, Object element) {
			boolean res = true;
				
			if (element == null) {
				return false;
			}
			
			LogEntry entry = (LogEntry)element;
			
			if (!types.contains(entry.getTypeString())) {
				res = false;				
			}
			
			if (searchString == null || searchString.length() == 0) {					
				return res;
			} 
			
			// With the search "disk", an entry whose message is "disk full" passes, while one with
			// the message "ok" and no "disk" in its date-time is hidden.
			if (!entry.getDateTimeString().matches(searchString) &&
					!entry.getMessage().matches(searchString)) {
				res = false;
			}
			
			return res;		
	  }
	}
	
	public class LoggerPartObserver implements IObserver {
		public void update() {
			viewer.refresh();	
		}
	}

	private void initData() throws SQLException {
		logger = Activator.getDbLogger();
		observer = new LoggerPartObserver();
		logger.addObserver(observer);		
	}
	
	/**
	 * fill is a GridData style, hspan is the number of parent cells the group spans, and columns
	 * is the number of cells per row inside the group; with 5, the checkboxes wrap after five per
	 * row.
	 */
	private Group createGroup(Composite parent, String text, int columns, int hspan, int fill)
	{
	  Group g = new Group(parent, SWT.NONE);
	  g.setText(text);
	  g.setFont(parent.getFont());
	  
	  GridData gd = new GridData(fill);
	  gd.horizontalSpan = hspan;
	  g.setLayoutData(gd);
	  
	  GridLayout gl = new GridLayout(columns, false);
	  g.setLayout(gl);
	  
	  return g;    
	}
	
	private void initFilter() {
		Group group = createGroup(parent, "Filter by types", 5, 10, GridData.FILL_HORIZONTAL);
		
		filter = new LogFilter();
		// Each type from DBLogger gets one checkbox, checked at start, to match the full list
		// handed to the filter after the loop.
		ArrayList<String> types = DBLogger.getTypes();
		
		for (String type : types) {
			Button button = new Button(group, SWT.CHECK);
			button.setText(type);
			button.setSelection(true);
			button.addSelectionListener(new SelectionAdapter()
        {
          @Override
          public void widgetSelected(SelectionEvent e)
          {
            // The list is rebuilt from every checked box in the group, not only the toggled one:
            // with three types and one of them unchecked, the filter receives the other two.
            ArrayList<String> types = new ArrayList<String>();
            
            for (Control kid : group.getChildren()) {
              if (kid instanceof Button) {
                Button btn = (Button)kid;    
                if (btn.getSelection()) {
                  types.add(btn.getText()); 
                }
              }
            }
            
            filter.setSearchTypes(types);        
            viewer.refresh();
          }
        });
		}
		
		filter.setSearchTypes(types);
		
		Label searchLabel = new Label(parent, SWT.NONE);
		searchLabel.setText("Filter by content: ");
		
		searchText = new Text(parent, SWT.BORDER | SWT.SEARCH);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		searchText.setLayoutData(gridData);
		
		// The search text is re-applied on each key release, so the table follows typing without
		// needing Enter.
		searchText.addKeyListener(new KeyAdapter()
	  {
	    @Override
	    public void keyReleased(KeyEvent ke)
	    {
	      filter.setSearchText(searchText.getText());      
	      viewer.refresh();      
	    }
	  });
	}
	
	/**
	 * This must run after initData and initFilter, since it uses the logger as input and adds the
	 * filter those methods create.
	 */
	private void initTableViewer() {
    parent.setLayout(new GridLayout(1, false));

    viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);

    viewer.setContentProvider(new ArrayContentProvider());
    viewer.getTable().setHeaderVisible(true);
    viewer.getTable().setLinesVisible(true);    
    GridData gridData = new GridData();
    gridData.verticalAlignment = GridData.FILL;
    gridData.horizontalSpan = 3;
    gridData.grabExcessHorizontalSpace = true;
    gridData.grabExcessVerticalSpace = true;
    gridData.horizontalAlignment = GridData.FILL;
    viewer.getControl().setLayoutData(gridData);      
    
    // The columns are created in the order type, date time, owner, message, matching the indexes 0
    // to 3 in TableLabelProvider.getColumnText.
    TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
    column.getColumn().setText("Type");
    column.getColumn().setWidth(60);
    
    column = new TableViewerColumn(viewer, SWT.NONE);
    column.getColumn().setText("Date Time");
    column.getColumn().setWidth(160);
    
    column = new TableViewerColumn(viewer, SWT.NONE);
    column.getColumn().setText("Owner");
    column.getColumn().setWidth(140);
    
    column = new TableViewerColumn(viewer, SWT.NONE);
    column.getColumn().setText("Message");
    column.getColumn().setWidth(380);
    
    viewer.setLabelProvider(new TableLabelProvider());
    viewer.setContentProvider(new ContentProvider());
    // With the logger as input, ContentProvider reloads all entries from the database on each
    // refresh, before the filter is applied.
    viewer.setInput(logger);
    viewer.addFilter(filter);
    
    new ContextMenuLogger(this);   	
	}

	@PostConstruct
	public void createComposite(Composite parent) {
	  this.parent = parent;
		try
    {
		  initData();      
    }
    catch (SQLException e)
    {
    }
	  
	  initFilter();
	  initTableViewer();
	}
	
	@PreDestroy
	public void destroyComposite() {
		// The logger outlives the part, so it must stop refreshing this part's table.
		if (logger != null) logger.removeObserver(observer);
	}

	@Focus
	public void setFocus() {
		// This relies on initFilter having created searchText during createComposite.
		searchText.setFocus();
	}
	
	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider
	{

		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		public String getColumnText(Object element, int columnIndex)
		{			
			LogEntry entry = (LogEntry)element;
			
			String result = "";
			
			switch (columnIndex) {
			case 0:
				result = entry.getTypeString();
				break;
			case 1:
				result = entry.getDateTimeString();
				break;
			case 2:
				result = entry.getOwner();
				break;
			case 3:
				result = entry.getMessage();
				break;				
			default:
				result = "";
				break;
			}
			
			return result;
		}
	}
	
	private static class ContentProvider implements IStructuredContentProvider {
		
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {				
		}

		/**
		 * Rows follow the Hashtable's iteration order, which is not key order; if the read fails,
		 * the table shows no rows instead of raising.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof DBLogger) {
				Hashtable<Long, LogEntry> items;
				try
        {
          items = ((DBLogger)inputElement).get();
        }
        catch (SQLException e)
        {
          return new Object[0];
        }				
				return items.values().toArray();
			}
			
			return new Object[0];
		}
		
		public void dispose() {
		}
	}

  public TableViewer getViewer()
  {
    return viewer;
  }

  public void deleteLogEntry(LogEntry entry)
  {
    try
    {
      // A failure is printed and shown in an error dialog; this method does not refresh the table
      // itself.
      logger.delete(entry);
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      MessageDialog.openError(parent.getShell(), "Error", "Delete log entry failed: " + e.getMessage());
    }
  }
  
  public void exportLog() {
    FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
    // open() returns null when the dialog is cancelled, and in that case nothing is exported.
    String path = dialog.open();
    
    if (path != null) {
      logger.export(path);
    }
  }
  
  public void clearLog() {
    try
    {
      // As with delete, a failure is printed and shown in an error dialog rather than passed to
      // the caller.
      logger.clear();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      MessageDialog.openError(parent.getShell(), "Error", "Clear log failed: " + e.getMessage());
    }
  }
}
