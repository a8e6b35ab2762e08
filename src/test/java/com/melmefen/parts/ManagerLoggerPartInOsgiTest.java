package com.melmefen.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmefen.Activator;
import com.melmefen.jobs.HostJobCounter;
import com.melmefen.logger.DBLogger;
import com.melmefen.models.Host;
import com.melmefen.test.Database;
import com.melmefen.test.Widgets;
import com.melmefen.test.osgi.RunInOsgi;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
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
		table.getMenu().notifyListeners(SWT.Show, new Event());
		for (MenuItem item : table.getMenu().getItems()) {
			if (item.getText().equals(text)) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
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
		assertTrue(Widgets.waitFor(() -> jobs.getItemCount() == 3 && "100 %".equals(jobs.getItem(1).getText(2))
				&& "100 %".equals(jobs.getItem(2).getText(2)), 10));
		assertEquals("Error: firmware is not opened or invalid", jobs.getItem(1).getText(1));

		jobs.setSelection(1);
		menu(jobs, "Delete");
		assertEquals(2, jobs.getItemCount());
		menu(jobs, "Clear completed");
		assertEquals(1, jobs.getItemCount());
		assertEquals("Counter", jobs.getItem(0).getText(0));
		jobs.setSelection(0);
		menu(jobs, "Delete");
		assertEquals(0, jobs.getItemCount(), "a running job is cancelled and leaves the table");
	}

	@Test
	void logTableFiltersByTypeAndContent() throws Exception {
		DBLogger logger = Activator.getDbLogger();
		logger.error("Disk", "disk full");
		logger.warning("Disk", "disk almost full");
		logger.info("System", "Start up");
		new LoggerPart().createComposite(shell);
		Table log = Widgets.find(shell, Table.class).get(0);
		assertEquals(3, log.getItemCount());

		Button info = Widgets.find(shell, Button.class).stream().filter(b -> b.getText().equals("INFO")).findFirst()
				.get();
		info.setSelection(false);
		info.notifyListeners(SWT.Selection, new Event());
		assertEquals(2, log.getItemCount());

		Text search = Widgets.find(shell, Text.class).get(0);
		search.setText("almost");
		search.notifyListeners(SWT.KeyUp, new Event());
		assertEquals(1, log.getItemCount());
		assertEquals("disk almost full", log.getItem(0).getText(3));

		log.setSelection(0);
		menu(log, "Delete");
		assertEquals(0, log.getItemCount());
		assertEquals(2, logger.get().size());
		search.setText("");
		search.notifyListeners(SWT.KeyUp, new Event());
		logger.error("Disk", "disk gone");
		assertEquals(2, log.getItemCount(), "a new entry shows at once");
		menu(log, "Clear");
		assertEquals(0, logger.get().size());
		assertEquals(0, log.getItemCount());
	}
}
