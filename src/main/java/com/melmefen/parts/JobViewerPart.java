/*
 * Shows host jobs in a three-column table (name, status, progress) and lets callers start, cancel
 * and remove them. addJob registers one shared observer on the job, wraps the job in a
 * HostJobController, adds the controller to listJobs and runs it. Later reports from the job make
 * the observer refresh the table. The viewer's input is the part itself, so each refresh makes
 * ContentProvider read listJobs afresh. Closing the part cancels every job and then waits three
 * seconds.
 */
package com.melmefen.parts;

import com.melmefen.jobs.HostJobController;
import com.melmefen.models.IHostJob;
import com.melmefen.models.IObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class JobViewerPart {
	
	private Composite parent;
	private TableViewer viewer;
	/**
	 * Only addJob, deleteJob and clearJobCompleted change this list, and ContentProvider reads it
	 * on every refresh.
	 */
	private List<HostJobController> listJobs = new ArrayList<HostJobController>();
	/**
	 * Every added job shares this one observer, so a report from any job refreshes the whole
	 * table.
	 */
	private JobViewerPartObserver observer = new JobViewerPartObserver();
	
	public class JobViewerPartObserver implements IObserver {
		public void update() {
			// A job may still report after its part was closed.
			if (viewer != null && !viewer.getControl().isDisposed()) {
				viewer.refresh();					
			}
		}
	}
	
	@Inject
    UISynchronize sync;

	/**
	 * The columns are created in the order name, status, progress, which must match the indexes 0,
	 * 1 and 2 in TableLabelProvider.getColumnText.
	 */
	public JobViewerPart(Composite parent) {
		  this.parent = parent;
        parent.setLayout(new GridLayout(1, false));

        viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);

        viewer.setContentProvider(new ArrayContentProvider());
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);    
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 0);
        viewer.getControl().setLayoutData(gridData);      
        
		    TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		    column.getColumn().setText("Name");
		    column.getColumn().setWidth(250);
		    
		    column = new TableViewerColumn(viewer, SWT.NONE);
		    column.getColumn().setText("Status");
		    column.getColumn().setWidth(350);
		    
		    column = new TableViewerColumn(viewer, SWT.NONE);
		    column.getColumn().setText("Progress");
		    column.getColumn().setWidth(100);
		    
        viewer.setLabelProvider(new TableLabelProvider());
        viewer.setContentProvider(new ContentProvider());
        // Passing the part itself as input lets ContentProvider recognise it and read listJobs, so
        // a plain refresh() picks up any list change.
        viewer.setInput(this);
        
        new ContextMenuJobViewer(this);   
	}
	
  @PreDestroy
  public void destroyComposite()
  {
    // Every job is cancelled first; then the calling thread blocks for three seconds, and an
    // interrupt is only printed before the method returns.
    for (HostJobController job : listJobs) {
  	  job.cancel();  	  
    }
    
    try
    {
      TimeUnit.SECONDS.sleep(3);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }
	
	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {			
			HostJobController job = (HostJobController)element;
			
			String result = "";
			
			switch (columnIndex) {
			case 0:
				result = job.getName();
				break;
			case 1:
				result = job.getStatus();
				break;
			case 2:
				// A progress of 42 is shown as "42 %".
				result = new Integer(job.getProgress()).toString() + " %";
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

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof JobViewerPart) {				
				List<HostJobController> list = ((JobViewerPart)inputElement).listJobs;
				
				if (list.isEmpty()) {
					return new Object[0];
				} 				
				// toArray builds a new array, so later list edits do not reach the viewer until
				// the next refresh.
				return list.toArray(new Object[list.size()]);
			}
			
			return new Object[0];
		}
		
		public void dispose() {
		}
	}
	
	public TableViewer getViewer() {
		return viewer;
	}
	
	/**
	 * The observer is attached before the job runs, so the job's first reports already refresh the
	 * table; addJob itself does not refresh.
	 */
	public void addJob(IHostJob hostJob) {
		hostJob.addObserver(observer);
		HostJobController job = new HostJobController(hostJob);
		listJobs.add(job);
		job.run();
	}
	
	/**
	 * The job is cancelled before it is dropped from the list, and the refresh removes its row at
	 * once.
	 */
	public void deleteJob(HostJobController job) {
		job.cancel();
		listJobs.remove(job);
		observer.update();
	}
	
	public void clearJobCompleted() {
		// Removing through the iterator avoids the ConcurrentModificationException that removing
		// from listJobs inside a for-each loop would throw.
		Iterator<HostJobController> it = listJobs.iterator();
		
		while(it.hasNext()) {
			HostJobController job = it.next();
			
			if (job.isComplete()) {
				job.cancel();
				it.remove();
			}
		}
		
		observer.update();
	}
	
	/**
	 * Refreshes the table only once the viewer has been created.
	 */
	public void update() {
		if (viewer != null) {
			viewer.refresh();					
		}
	}
}
