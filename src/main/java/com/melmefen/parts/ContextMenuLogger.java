/*
 * Attaches a context menu to the log viewer's control and rebuilds it on each opening. Delete
 * appears only when the first selected element is a LogEntry, while Export and Clear always appear
 * and act on the whole log.
 */
package com.melmefen.parts;

import com.melmefen.logger.LogEntry;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Control;

/**
 * Right-click menu of the log table: delete the selected entry, export or clear the log.
 */
public class ContextMenuLogger {

	private LoggerPart	part;

	public ContextMenuLogger(LoggerPart part) {
		this.part = part;
		MenuManager menuManager = new MenuManager();
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// Only the first selected entry is deleted. An empty selection gives null, which
				// fails the instanceof check below.
				final Object entry = ((IStructuredSelection) ContextMenuLogger.this.part.getViewer()
						.getSelection()).getFirstElement();
				if (entry instanceof LogEntry) {
					manager.add(new Action("Delete") {
						public void run() {
							ContextMenuLogger.this.part.deleteLogEntry((LogEntry) entry);
						}
					});
				}
				manager.add(new Action("Export") {
					public void run() {
						ContextMenuLogger.this.part.exportLog();
					}
				});
				manager.add(new Action("Clear") {
					public void run() {
						ContextMenuLogger.this.part.clearLog();
					}
				});
			}
		});
		Control control = part.getViewer().getControl();
		control.setMenu(menuManager.createContextMenu(control));
	}
}
