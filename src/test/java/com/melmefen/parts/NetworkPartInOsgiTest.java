/*
 * Drives NetworkPart inside OSGi: each test opens the database and builds the part on a new shell,
 * which is disposed at the end. tree() expands the viewer and renders each group with its sorted
 * host names as a sorted map string, so an assertion compares one line such as {Network=[hall,
 * room]}. Dialog answers are set with Drive.when before the call that opens the dialog. answerHost
 * fills in the address once and then tries names in turn, collecting the error shown after each
 * refused OK. The tests cover adding, editing, deleting and filtering hosts and groups, and a
 * groups table that cannot be read.
 */
package com.melmefen.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmefen.Activator;

import com.melmefen.dialogs.DlgAddGroup;
import com.melmefen.dialogs.DlgAddHost;
import com.melmefen.models.Host;
import com.melmefen.models.HostsGroup;
import com.melmefen.models.Network;
import com.melmefen.test.Database;
import com.melmefen.test.Drive;
import com.melmefen.test.Widgets;
import com.melmefen.test.osgi.RunInOsgi;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The network tree with its host and group dialogs, as the workbench creates the part. */
@ExtendWith(RunInOsgi.class)
class NetworkPartInOsgiTest {

	private Shell		shell;
	private NetworkPart	part;

	@BeforeEach
	void setUp() throws Exception {
		Database.open();
		shell = new Shell(Display.getDefault());
		part = new NetworkPart();
		part.createComposite(shell);
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	/** What the tree shows: each group's name with the sorted names of the hosts under it. */
	private String tree() {
		// Expanding first makes the child rows exist before they are read.
		part.getTreeViewer().expandAll();
		TreeMap<String, List<String>> shown = new TreeMap<String, List<String>>();
		for (TreeItem group : part.getTreeViewer().getTree().getItems()) {
			List<String> hosts = new ArrayList<String>();
			for (TreeItem host : group.getItems()) {
				// Column 2 of a host row holds its name.
				hosts.add(host.getText(2));
			}
			hosts.sort(null);
			// Keyed by column 0, the group name; TreeMap sorts the keys so the string comes out in
			// a fixed order.
			shown.put(group.getText(0), hosts);
		}
		return shown.toString();
	}

	private Network network() {
		// The viewer's input is the Network model the part built from the database.
		return (Network) part.getTreeViewer().getInput();
	}

	/** Fills the host dialog with the address and tries each name until it closes; keeps the errors. */
	private static void answerHost(String address, List<String> errors, String... names) {
		Drive.when(DlgAddHost.class, dialog -> {
			List<Text> fields = Widgets.fields(dialog.getShell());
			fields.get(1).setText(address);
			for (String name : names) {
				fields.get(0).setText(name);
				Drive.press(dialog.getShell(), "OK");
				// A null shell means OK closed the dialog, so the remaining names go unused.
				if (dialog.getShell() == null) {
					return;
				}
				// errors may be null only when the first name is accepted, as in the group test.
				errors.add(dialog.getErrorMessage());
			}
		});
	}

	@Test
	void addsEditsAndDeletesHostsAndFiltersTheTree() {
		List<String> errors = new ArrayList<String>();
		// An empty name is refused, then room is accepted.
		answerHost("10.0.0.1", errors, "", "room");
		part.addHost();
		answerHost("10.0.0.1", errors, "room", "hall");
		part.addHost();
		Drive.when(DlgAddHost.class, dialog -> {
			// Field 2 is the port, and 80a is not a number.
			Widgets.fields(dialog.getShell()).get(2).setText("80a");
			try {
				Drive.press(dialog.getShell(), "OK");
				errors.add(dialog.getErrorMessage());
			} finally {
				// Cancel in finally closes the dialog even if the first press or the read fails,
				// so part.addHost returns.
				Drive.press(dialog.getShell(), "Cancel");
			}
		});
		part.addHost();
		assertEquals(List.of("Please, enter all data", "Host present. Please, change Address or Name",
				"Please, enter a port number"), errors);
		assertEquals("{Network=[hall, room]}", tree());

		Host hall = network().getHosts().values().stream().filter(h -> h.getName().equals("hall")).findFirst().get();
		Drive.when(DlgAddHost.class, dialog -> {
			Widgets.fields(dialog.getShell()).get(0).setText("kitchen");
			Drive.press(dialog.getShell(), "OK");
		});
		part.editHost(hall);
		assertEquals("{Network=[kitchen, room]}", tree());

		Host room = network().getHosts().values().stream().filter(h -> h.getName().equals("room")).findFirst().get();
		DlgAddHost edit = new DlgAddHost(shell, network());
		// Renaming room to kitchen clashes, because kitchen, formerly hall, has the same address
		// 10.0.0.1.
		edit.setHost(room);
		Drive.when(DlgAddHost.class, dialog -> {
			Widgets.fields(dialog.getShell()).get(0).setText("kitchen");
			Drive.press(dialog.getShell(), "OK");
			errors.add(dialog.getErrorMessage());
			Drive.press(dialog.getShell(), "Cancel");
		});
		edit.open();
		assertEquals("Host present. Please, change Address or Name", errors.get(errors.size() - 1));
		assertEquals("room", room.getName(), "a rejected edit leaves the host as it was");

		// Field 0 of the part's shell is the search box; the filter runs on KeyUp.
		Text search = Widgets.fields(shell).get(0);
		search.setText("kit");
		search.notifyListeners(SWT.KeyUp, new Event());
		assertEquals("{Network=[kitchen]}", tree());
		search.setText("kit(");
		search.notifyListeners(SWT.KeyUp, new Event());
		assertEquals("{Network=[]}", tree(), "brackets are plain text");
		search.setText("");
		search.notifyListeners(SWT.KeyUp, new Event());

		// Tab then Return answers the delete confirmation; hall still holds the host now named
		// kitchen.
		Drive.answer("key Tab Return");
		part.deleteHost(hall);
		assertEquals("{Network=[room]}", tree());
	}

	@Test
	void aGroupsTableThatCannotBeReadIsLogged() throws Exception {
		Database.open();
		Statement statement = Activator.getDbConnection().get().createStatement();
		statement.executeUpdate("CREATE TABLE GROUPS (NAME TEXT)"); // a row without the ID column
		statement.executeUpdate("INSERT INTO GROUPS VALUES ('Floor 1')");
		Activator.getDbConnection().get().commit();
		// A second part, built on a child shell, reads this table; its failure is written to the
		// log instead of being thrown.
		new NetworkPart().createComposite(new Shell(shell));
		assertTrue(Activator.getDbLogger().get().values().iterator().next().getMessage().startsWith("Data init error: "));
	}

	@Test
	void addsEditsAndDeletesGroupsWithTheirHosts() {
		answerHost("10.0.0.1", null, "room");
		part.addHost();
		answerHost("10.0.0.2", null, "hall");
		part.addHost();

		List<Object> seen = new ArrayList<Object>();
		Drive.when(DlgAddGroup.class, dialog -> {
			Shell window = dialog.getShell();
			// OK with no fields filled in is refused first.
			Drive.press(window, "OK");
			seen.add(dialog.getErrorMessage());
			Table all = Widgets.find(window, Table.class).get(0);
			Table chosen = Widgets.find(window, Table.class).get(1);
			// >> moves both hosts, < removes the selected one, << removes the rest, and > adds the
			// one selected on the left, giving counts 2, 1 and 0.
			Drive.press(window, ">>");
			seen.add(chosen.getItemCount());
			chosen.setSelection(0);
			Drive.press(window, "<");
			seen.add(chosen.getItemCount());
			Drive.press(window, "<<");
			seen.add(chosen.getItemCount());
			// The left table's order is not assumed: the row whose column 1 reads hall is the one
			// selected.
			all.setSelection(all.getItem(0).getText(1).equals("hall") ? 0 : 1);
			Drive.press(window, ">");
			seen.add(chosen.getItem(0).getText(1));
			Widgets.fields(window).get(0).setText("Floor 1");
			Widgets.fields(window).get(1).setText("first floor");
			Drive.press(window, "OK");
		});
		part.addGroup();
		assertEquals(List.of("Please, enter all data", 2, 1, 0, "hall"), seen);
		assertEquals("{Floor 1=[hall], Network=[hall, room]}", tree());

		// The new group is the only one whose id is not 0; group 0 is Network, which holds every
		// host.
		HostsGroup floor = network().getHostsGroups().values().stream().filter(g -> g.getId() != 0).findFirst().get();
		Drive.when(DlgAddGroup.class, dialog -> {
			Widgets.fields(dialog.getShell()).get(0).setText("Floor 2");
			// >> adds both hosts as the group is renamed to Floor 2.
			Drive.press(dialog.getShell(), ">>");
			Drive.press(dialog.getShell(), "OK");
		});
		part.editGroup(floor);
		assertEquals("{Floor 2=[hall, room], Network=[hall, room]}", tree());

		// The same Tab Return answer confirms the group deletion; the hosts stay in Network.
		Drive.answer("key Tab Return");
		part.deleteGroup(floor);
		assertEquals("{Network=[hall, room]}", tree());
	}
}
