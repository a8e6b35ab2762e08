/*
 * Builds the network tree's context menu afresh on each opening from the first selected element. A
 * Host gets the host actions and a HostsGroup gets the group actions. Anything else, such as the
 * Network root or an empty selection, gets an empty menu. Each action only forwards to a
 * NetworkPart method, with the host or group captured when the menu was built.
 */
package com.melmefen.parts;

import com.melmefen.models.Host;
import com.melmefen.models.HostsGroup;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Control;

/**
 * Right-click menu of the network tree: the jobs on the selected host or group.
 */
public class ContextMenuNetwork {

	private NetworkPart	part;

	public ContextMenuNetwork(NetworkPart part) {
		this.part = part;
		MenuManager menuManager = new MenuManager();
		// Without this flag the actions of the previous selection would stay in the menu and pile
		// up on every opening.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				Object element = ((IStructuredSelection) ContextMenuNetwork.this.part.getTreeViewer()
						.getSelection()).getFirstElement();
				if (element instanceof Host) {
					fillHost(manager, (Host) element);
				} else if (element instanceof HostsGroup) {
					fillGroup(manager, (HostsGroup) element);
				}
			}
		});
		Control control = part.getTreeViewer().getControl();
		control.setMenu(menuManager.createContextMenu(control));
	}

	/**
	 * Edit and Delete come first, then a separator, then the jobs. Download settings exists only
	 * here and not in the group menu.
	 */
	private void fillHost(IMenuManager manager, final Host host) {
		manager.add(new Action("Edit") {
			public void run() {
				part.editHost(host);
			}
		});
		manager.add(new Action("Delete") {
			public void run() {
				part.deleteHost(host);
			}
		});
		manager.add(new Separator());
		manager.add(new Action("Get info") {
			public void run() {
				part.getHostInfo(host);
			}
		});
		manager.add(new Action("Download settings") {
			public void run() {
				part.downloadSettings(host);
			}
		});
		// Pack settings takes no target, so it does the same thing whatever host is selected.
		manager.add(new Action("Pack settings") {
			public void run() {
				part.packSettings();
			}
		});
		manager.add(new Action("Upload settings") {
			public void run() {
				part.uploadingSettings(host);
			}
		});
		manager.add(new Action("Upgrade firmware") {
			public void run() {
				part.upgradeFirmware(host);
			}
		});
		manager.add(new Action("Save to flash") {
			public void run() {
				part.saveToFlash(host);
			}
		});
		manager.add(new Action("Reboot") {
			public void run() {
				part.reboot(host);
			}
		});
		manager.add(new Action("Config CAN") {
			public void run() {
				part.configCan(host);
			}
		});
	}

	/**
	 * Group 0 (all hosts) is never stored, so it cannot be edited or deleted.
	 */
	private void fillGroup(IMenuManager manager, final HostsGroup group) {
		// Group 0 skips Edit, Delete and the separator, so its menu starts directly with the jobs.
		if (group.getId() != 0) {
			manager.add(new Action("Edit") {
				public void run() {
					part.editGroup(group);
				}
			});
			manager.add(new Action("Delete") {
				public void run() {
					part.deleteGroup(group);
				}
			});
			manager.add(new Separator());
		}
		// The group jobs call the same part methods as the host jobs, with the group as the
		// target.
		manager.add(new Action("Get info") {
			public void run() {
				part.getHostInfo(group);
			}
		});
		manager.add(new Action("Pack settings") {
			public void run() {
				part.packSettings();
			}
		});
		manager.add(new Action("Upload settings") {
			public void run() {
				part.uploadingSettings(group);
			}
		});
		manager.add(new Action("Upgrade firmware") {
			public void run() {
				part.upgradeFirmware(group);
			}
		});
		manager.add(new Action("Save to flash") {
			public void run() {
				part.saveToFlash(group);
			}
		});
		manager.add(new Action("Reboot") {
			public void run() {
				part.reboot(group);
			}
		});
		manager.add(new Action("Config CAN") {
			public void run() {
				part.configCan(group);
			}
		});
	}
}
