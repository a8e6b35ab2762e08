/*
 * Attaches a context menu to the job viewer's control and rebuilds it on each opening. The
 * remove-all flag empties the menu first, then the listener adds Delete only for a
 * HostJobController and always adds Clear completed.
 */
package com.melmefen.parts;

import com.melmefen.jobs.HostJobController;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Control;

/**
 * Right-click menu of the job table: delete the selected job, clear the completed ones.
 */
public class ContextMenuJobViewer {

	private JobViewerPart	part;

	public ContextMenuJobViewer(JobViewerPart part) {
		this.part = part;
		MenuManager menuManager = new MenuManager();
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// Only the first element of a multiple selection is used. An empty selection gives
				// null, which fails the instanceof check, so Delete is left out.
				final Object job = ((IStructuredSelection) ContextMenuJobViewer.this.part.getViewer()
						.getSelection()).getFirstElement();
				if (job instanceof HostJobController) {
					manager.add(new Action("Delete") {
						public void run() {
							ContextMenuJobViewer.this.part.deleteJob((HostJobController) job);
						}
					});
				}
				manager.add(new Action("Clear completed") {
					public void run() {
						ContextMenuJobViewer.this.part.clearJobCompleted();
					}
				});
			}
		});
		Control control = part.getViewer().getControl();
		control.setMenu(menuManager.createContextMenu(control));
	}
}
