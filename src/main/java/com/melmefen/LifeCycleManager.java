/*
 * Hooks into the e4 workbench startup. In the PostContextCreate phase it shows a login dialog in a
 * loop until a database opens, starts the shared logger and moves the chosen path to the front of
 * a most-recently-used list kept in instance preferences. In the later ProcessAdditions phase it
 * sizes and centres the main window, titles it with vendor, product and database file name, and
 * arranges an exit confirmation once startup completes. dbPath carries the chosen database from
 * the first phase to the second.
 */
package com.melmefen;

import com.melmefen.dialogs.DlgOpenDB;
import com.melmefen.logger.DBLogger;
import com.melmefen.logger.LogEntry;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.prefs.BackingStoreException;

public class LifeCycleManager {

	private DBLogger	logger;
	/**
	 * Null until selectDB connects; processAdditions builds the window title from it.
	 */
	private String		dbPath	= null;

	@PostContextCreate
	void postContextCreate(IEventBroker eventBroker, IApplicationContext context, Display display) {
		selectDB(display);
	}

	@SuppressWarnings("unused")
	private void skipSelectDB() {
		try {
			Activator.getDbConnection().connect("test.db");
			logger = Activator.initDbLogger(LogEntry.LogEntryType.INFO);
			logger.info("System", "Start up");
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads paths to DB from eclipse.prefs file
	 */
	private List<String> getDBPathLists() {
		// Both reading and writing use the dbpaths child of the plug-in's instance-scope
		// preference node.
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("com.melmefen");

		IEclipsePreferences sub = (IEclipsePreferences) preferences.node("dbpaths");

		List<String> paths = new ArrayList<String>();

		// Keys path0 to path9 are read in order and the first empty or missing one ends the list,
		// so with path0 and path1 set and path2 empty the result has two entries even if path3 is
		// set.
		for (Integer i = 0; i < 10; i++) {
			String key = new StringBuilder().append("path").append(i.toString()).toString();

			String path = sub.get(key, "");

			if (path.length() == 0) {
				System.out.println("end of paths list");
				break;
			}

			System.out.println(new StringBuilder().append(key).append("=").append(path).toString());
			paths.add(path);
		}

		return paths;
	}

	/**
	 * Saves paths to eclipse.prefs
	 * 
	 * @param path
	 */
	private void addDBPathLists(String path) {
		// A null path writes nothing.
		if (path != null) {
			IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("com.melmefen");

			IEclipsePreferences sub = (IEclipsePreferences) preferences.node("dbpaths");

			List<String> paths = getDBPathLists();
			// remove(Object) drops the equal entry, so reopening a listed path moves it to the
			// front instead of storing it twice: with a, b, c stored, opening b writes b, a, c.
			paths.remove(path);

			System.out.println(new StringBuilder().append("put path0=").append(path).toString());
			sub.put("path0", path);
			int len = paths.size();
			// At most nine older paths follow the new one, which keeps the total at ten, the most
			// getDBPathLists reads; with ten stored and a new path, the oldest is overwritten.
			len = (len < 9 ? len : 9);
			System.out.println(new StringBuilder().append("len=").append(String.valueOf(len)).toString());
			for (int i = 0; i < len; i++) {
				String key = new StringBuilder().append("path").append(i + 1).toString();
				System.out.println(new StringBuilder().append("put ").append(key).append("=").append(path).toString());
				sub.put(key, paths.get(i));
			}

			try {
				// Writes the node to its backing store; a failure is only printed and the
				// in-memory values stay.
				preferences.flush();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dialog for DB path and password
	 * 
	 * @param display
	 */
	private void selectDB(Display display) {
		// A trimless tool shell, centred on the primary monitor, serves only as parent for the
		// dialog and the error boxes.
		Shell shell = new Shell(SWT.NO_TRIM | SWT.TOOL);
		setLocation(display, shell);
		List<String> paths = getDBPathLists();

		DlgOpenDB dialog = new DlgOpenDB(shell, paths);

		boolean connected = false;
		// The same dialog is reopened after each failure. The loop ends only when connect and
		// logger setup both succeed, and any exception's message is shown before the retry.
		while (!connected) {
			if (dialog.open() == Window.OK) {
				try {
					this.dbPath = dialog.getPath();

					Activator.getDbConnection().connect(this.dbPath, dialog.getPassword(), dialog.isNew());

					// The logger is made after connect because initDbLogger binds it to the shared
					// connection.
					logger = Activator.initDbLogger(LogEntry.LogEntryType.INFO);
					logger.info("System", "Start up");
					connected = true;
				} catch (Exception ex) {
					MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					messageBox.setText("Error");
					messageBox.setMessage(ex.getMessage());
					messageBox.open();
				}

			} else {
				// Cancel ends the whole process with status 0 before the workbench window is
				// built.
				System.exit(0);
			}
		}
		shell.dispose();
		// Only a path that opened is saved, so failed paths never enter the recent list.
		addDBPathLists(this.dbPath);
	}

	private void setLocation(Display display, Shell shell) {
		Monitor monitor = display.getPrimaryMonitor();
		Rectangle monitorRect = monitor.getBounds();
		Rectangle shellRect = shell.getBounds();
		// Centres by half the leftover space: a 1920-pixel monitor at x 0 and a 400-pixel shell
		// give x = 760.
		int x = monitorRect.x + (monitorRect.width - shellRect.width) / 2;
		int y = monitorRect.y + (monitorRect.height - shellRect.height) / 2;
		shell.setLocation(x, y);
	}

	/**
	 * Sets size, position, title and icon of the main window
	 */
	@ProcessAdditions
	void processAdditions(IEventBroker eventBroker, MApplication app, EModelService modelService, Display display) {

		// Resize shell and fix it
		Monitor monitor = display.getPrimaryMonitor();
		Rectangle monitorRect = monitor.getBounds();

		
		// Looks up the model element with id com.melmefen in the application model and treats it
		// as the trimmed main window.
		MTrimmedWindow window = (MTrimmedWindow) modelService.find("com.melmefen", app);

		WindowCloseHandler closeHandler = new WindowCloseHandler();

		if (window != null) {
			// width / 4 is integer division before the multiply by 3.5: 1920 gives 480 * 3.5 =
			// 1680, and 1366 gives 341 * 3.5 = 1193.5, truncated to 1193.
			window.setWidth((int) (monitorRect.width / 4 * 3.5));
			window.setHeight((int) (monitorRect.height / 4 * 3.5));

			int x = monitorRect.x + (monitorRect.width - window.getWidth()) / 2;
			int y = monitorRect.y + (monitorRect.height - window.getHeight()) / 2;

			window.setX(x);
			window.setY(y);
		}
		String vendorName = Activator.getProductInfo().get("VendorName");
		String productName = Activator.getProductInfo().get("ProductName");

		// Only the last path component goes into the title: a database at /data/site.db shows as
		// site.db.
		String fileName = Paths.get(this.dbPath).getFileName().toString();
		window.setLabel(new StringBuilder().append(vendorName).append(" ").append(productName).append(" - ")
				.append(fileName).toString());

		String productIcon = Activator.getProductInfo().get("VendorIcon");
		window.setIconURI(productIcon);

		// The close handler is put into the window's context only when startup completes, inside
		// handleEvent, not during this phase.
		eventBroker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, new AppStartupCompleteEventHandler(window,
				closeHandler));
	}

	/**
	 * Confirm of application exit
	 *
	 */
	private static class WindowCloseHandler implements IWindowCloseHandler {

		public boolean close(MWindow window) {
			// Returning true lets the window close, and false keeps it open.
			if (MessageDialog.openConfirm((Shell) window.getWidget(), "Confirmation", "Do you want to exit?")) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Event handler. Sets close handler 
	 *
	 */
	private static class AppStartupCompleteEventHandler implements EventHandler {

		private MWindow					window;
		private WindowCloseHandler	closeHandler;

		AppStartupCompleteEventHandler(MWindow window, WindowCloseHandler closeHandler) {
			this.window = window;
			this.closeHandler = closeHandler;
		}

		public void handleEvent(Event event) {
			// Registering under the IWindowCloseHandler key in the window context is how the
			// workbench finds the handler it asks before closing that window.
			this.window.getContext()
					.set(IWindowCloseHandler.class, this.closeHandler);
		}
	}

}
