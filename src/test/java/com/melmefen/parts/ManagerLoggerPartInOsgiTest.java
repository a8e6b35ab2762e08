/*
 * Drives the Manager and Logger parts in an OSGi runtime on a new shell for each test, through
 * their tables, right-click menus, filter controls and Import and Open buttons. menu() shows a
 * table's menu and selects an item by its exact text. Answers for file choosers and message boxes
 * are set with Drive before each button press that opens them. Some tests also close a part and
 * then cause further updates, showing that those updates reach no disposed widget. Jobs and log
 * entries go to the database that Database.open prepares.
 */
package com.melmefen.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmefen.Activator;
import com.melmefen.ajax.AjaxGetVersion;
import com.melmefen.jobs.HostJobCounter;
import com.melmefen.logger.DBLogger;
import com.melmefen.models.Host;
import com.melmefen.net.HttpProvider;
import com.melmefen.test.Database;
import com.melmefen.test.Device;
import com.melmefen.test.Drive;
import com.melmefen.test.Vendor;
import com.melmefen.test.Widgets;
import com.melmefen.test.osgi.RunInOsgi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The job table of the Manager part and the log table of the Logger part, with their menus. */
@ExtendWith(RunInOsgi.class)
class ManagerLoggerPartInOsgiTest {

	private Shell	shell;

	@BeforeEach
	void setUp() throws Exception {
		Database.open();
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void tearDown() {
		while (shell.getDisplay().readAndDispatch()) {
			// a job's last update lands before its table goes
		}
		shell.dispose();
	}

	/** Chooses the item of the table's right-click menu. */
	private static void menu(Table table, String text) {
		// Show is sent first, as a real right-click would send it, before the items are read.
		table.getMenu().notifyListeners(SWT.Show, new Event());
		for (MenuItem item : table.getMenu().getItems()) {
			if (item.getText().equals(text)) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		// Reached only when no item's text matches exactly.
		throw new AssertionError("no menu item " + text);
	}

	@Test
	void jobTableDeletesAJobAndClearsTheCompleted() {
		ManagerPart manager = new ManagerPart();
		manager.createComposite(shell);
		Table jobs = Widgets.find(shell, Table.class).get(0);
		Host host = new Host("room", "127.0.0.1", 1, false);
		manager.addJob(new HostJobCounter("Counter", () -> {}));
		manager.upgradeFirmware(host); // no firmware opened: ends at once
		manager.upgradeFirmware(host);
		// Rows follow the order the jobs were added: the counter at 0 and the upgrades at 1 and 2.
		// Column 2 shows progress and column 1 the status.
		assertTrue(Widgets.waitFor(() -> jobs.getItemCount() == 3 && "100 %".equals(jobs.getItem(1).getText(2))
				&& "100 %".equals(jobs.getItem(2).getText(2)), 10));
		assertEquals("Error: firmware is not opened or invalid", jobs.getItem(1).getText(1));

		// Deleting row 1 removes one finished upgrade, then Clear completed removes the other,
		// leaving the counter that is still running.
		jobs.setSelection(1);
		menu(jobs, "Delete");
		assertEquals(2, jobs.getItemCount());
		menu(jobs, "Clear completed");
		assertEquals(1, jobs.getItemCount());
		assertEquals("Counter", jobs.getItem(0).getText(0));
		jobs.setSelection(0);
		menu(jobs, "Delete");
		assertEquals(0, jobs.getItemCount(), "a running job is cancelled and leaves the table");

		Composite closed = new Composite(shell, SWT.NONE);
		// This counter keeps running after its composite is disposed. waitFor on a condition that
		// never holds pumps events for the full two seconds, so any update aimed at the disposed
		// table would fail here.
		new JobViewerPart(closed).addJob(new HostJobCounter("Counter", () -> {}));
		closed.dispose();
		Widgets.waitFor(() -> false, 2); // its ticks reach a table that is gone
	}

	@Test
	void logTableFiltersByTypeAndContent() throws Exception {
		// The program's shared logger, so these entries are the ones LoggerPart loads.
		DBLogger logger = Activator.getDbLogger();
		logger.error("Disk", "disk full");
		logger.warning("Disk", "disk almost full");
		logger.info("System", "Start up");
		new LoggerPart().createComposite(shell);
		Table log = Widgets.find(shell, Table.class).get(0);
		// All three show at first.
		assertEquals(3, log.getItemCount());

		Button info = Widgets.find(shell, Button.class).stream().filter(b -> b.getText().equals("INFO")).findFirst()
				.get();
		// setSelection alone sends no event in SWT, so the Selection listener is called by hand.
		info.setSelection(false);
		info.notifyListeners(SWT.Selection, new Event());
		assertEquals(2, log.getItemCount());

		Text search = Widgets.find(shell, Text.class).get(0);
		search.setText("full (");
		// The filter runs on KeyUp, so each setText is followed by that event.
		search.notifyListeners(SWT.KeyUp, new Event());
		// As a regular expression, "full (" would be an unclosed group; here it matches nothing.
		assertEquals(0, log.getItemCount(), "brackets are plain text");
		search.setText("almost");
		search.notifyListeners(SWT.KeyUp, new Event());
		assertEquals(1, log.getItemCount());
		// Column 3 holds the message.
		assertEquals("disk almost full", log.getItem(0).getText(3));

		// Delete removes the entry from the database too: of the three, the error and the info
		// entry remain in the logger.
		log.setSelection(0);
		menu(log, "Delete");
		assertEquals(0, log.getItemCount());
		assertEquals(2, logger.get().size());
		search.setText("");
		search.notifyListeners(SWT.KeyUp, new Event());
		// With the search cleared and INFO still unchecked, the remaining error and this new one
		// show, making two rows.
		logger.error("Disk", "disk gone");
		assertEquals(2, log.getItemCount(), "a new entry shows at once");
		// Clear empties both the logger and the table.
		menu(log, "Clear");
		assertEquals(0, logger.get().size());
		assertEquals(0, log.getItemCount());

		IEclipseContext context = EclipseContextFactory.create(); // as the workbench opens and closes a part
		Composite closed = new Composite(shell, SWT.NONE);
		context.set(Composite.class, closed);
		ContextInjectionFactory.make(LoggerPart.class, context);
		context.dispose();
		closed.dispose();
		logger.info("System", "Shut down"); // no longer reaches the closed part's table
	}

	@Test
	void aWrongSettingsFileKeepsTheImportedSettings() throws Exception {
		ManagerPart manager = new ManagerPart();
		manager.createComposite(shell);
		Path dir = Files.createTempDirectory("import");
		Path settings = dir.resolve("settings.tpl");
		try (Device device = new Device()) {
			new HttpProvider(device.host()).download(settings.toString());
		}
		List<String> said = new ArrayList<String>();
		importFile(settings, said);
		assertEquals(List.of("CAN Bus", "Network", "SNMP"), categories());
		// A text file is refused. said then holds Info from the first import and Error from this
		// one, while the categories and the unpacked files stay as they were.
		importFile(Files.writeString(dir.resolve("notes.txt"), "no settings\n"), said);
		assertEquals(List.of("Info", "Error"), said);
		assertEquals(List.of("CAN Bus", "Network", "SNMP"), categories());
		assertTrue(Files.exists(Path.of("etc/settings/etc/network.conf")));
	}

	/** Imports the file through the Import button, keeping the title of the box after it. */
	private void importFile(Path file, List<String> said) {
		// Every MessageDialog that opens has its title recorded and is closed with OK.
		Drive.when(MessageDialog.class, dialog -> {
			said.add(dialog.getShell().getText());
			Drive.press(dialog.getShell(), "OK");
		});
		// In the file chooser, ctrl+l opens the location field, the path is typed, and Return
		// confirms it.
		Drive.answer("key ctrl+l", "type " + file, "key Return");
		Drive.press(shell, "Import");
	}

	/** The sorted names of the category boxes of the Settings tab. */
	private List<String> categories() {
		List<String> names = new ArrayList<String>();
		for (Button box : Widgets.find(shell, Button.class)) {
			// Only check-style buttons are category boxes; push buttons such as Import are
			// skipped.
			if ((box.getStyle() & SWT.CHECK) != 0) {
				names.add(box.getText());
			}
		}
		// Natural order, to match the sorted lists in the assertions.
		names.sort(null);
		return names;
	}

	@Test
	void aWrongFirmwareFileKeepsTheOpenedFirmware() throws Exception {
		ManagerPart manager = new ManagerPart();
		manager.createComposite(shell);
		Path dir = Files.createTempDirectory("vendor");
		// The first Open loads firmware 4.5.6, whose version then shows in one of the text fields.
		Drive.answer("key ctrl+l", "type " + Vendor.firmware(dir, "4.5.6"), "key Return");
		Drive.press(shell, "Open");
		assertTrue(Widgets.find(shell, Text.class).stream().anyMatch(field -> field.getText().equals("4.5.6")));
		// The second Open, on a text file, raises a message box that is closed with OK.
		Drive.when(MessageDialog.class, dialog -> Drive.press(dialog.getShell(), "OK"));
		Drive.answer("key ctrl+l", "type " + Files.writeString(dir.resolve("notes.txt"), "no firmware\n"), "key Return");
		Drive.press(shell, "Open");

		Table jobs = Widgets.find(shell, Table.class).get(0);
		try (Device device = new Device()) {
			Host host = device.host();
			// The upgrade uses the firmware still opened in the part, so the device must end up
			// reporting 4.5.6.
			manager.upgradeFirmware(host);
			// Up to thirty seconds for the single job row to reach 100 %.
			assertTrue(Widgets.waitFor(() -> jobs.getItemCount() == 1 && "100 %".equals(jobs.getItem(0).getText(2)), 30));
			assertEquals("Upgrade firmware was completed", jobs.getItem(0).getText(1));
			AjaxGetVersion getVersion = new AjaxGetVersion(host);
			assertTrue(getVersion.run(), getVersion.getError());
			assertEquals("4.5.6", host.getVersion());
		}
	}
}
