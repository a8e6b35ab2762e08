/*
 * Tests, run inside OSGi through the RunInOsgi extension, how DlgOpenDB opens and creates
 * databases and how SetupPasswordHandler changes the password. Both use the connection and logger
 * that Activator holds. Dialogs are driven through Drive, which presses buttons, queues key
 * answers for boxes and choosers, and runs a handler when a given dialog class appears. The first
 * test walks one dialog from a broken path to a new database and then reopens it. The second
 * enters mismatched and then matching passwords.
 */
package com.melmefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmefen.db.DBConnection;
import com.melmefen.dialogs.DlgOpenDB;
import com.melmefen.handlers.SetupPasswordHandler;
import com.melmefen.test.Database;
import com.melmefen.test.Drive;
import com.melmefen.test.Widgets;
import com.melmefen.test.osgi.RunInOsgi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The "Open Database" dialog and the password change, with the connection as LifeCycleManager makes it. */
@ExtendWith(RunInOsgi.class)
class DatabaseInOsgiTest {

	/**
	 * A fresh parent shell for each test, disposed afterwards, so dialog shells parented to it go
	 * away with it.
	 */
	private Shell	shell;

	@BeforeEach
	void setUp() {
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	/** Retypes the password in the dialog that a new database asks for; a mismatch is answered on its box. */
	private static void retype(String password, boolean mismatch) {
		// Registered before OK is pressed, because the retype dialog opens during that press. The
		// Return is queued first, since the mismatch box it answers also opens during the press.
		Drive.when(DlgOpenDB.DlgPassword.class, dialog -> {
			Widgets.fields(dialog.getShell()).get(0).setText(password);
			if (mismatch) {
				Drive.answer("key Return");
			}
			Drive.press(dialog.getShell(), "OK");
		});
	}

	@Test
	void createsOpensAndRefusesADatabase() throws Exception {
		Path db = Files.createTempFile("melmefen", ".db");
		// A mutable list, because the dialog removes a path it cannot use, which the first OK
		// checks.
		List<String> paths = new ArrayList<String>(List.of("/nowhere/old.db"));
		DlgOpenDB dialog = new DlgOpenDB(shell, paths);
		// Non-blocking, so the test keeps control and drives the dialog's widgets itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell window = dialog.getShell();
		Combo path = Widgets.find(window, Combo.class).get(0);
		Text password = Widgets.fields(window).get(0);

		path.setText("/nowhere/old.db");
		Drive.press(window, "OK");
		assertEquals("Database path incorrect", dialog.getErrorMessage());
		assertTrue(paths.isEmpty(), "a broken path leaves the recent list");

		// Queued for the file chooser that Browse opens: ctrl+l gives a location field, the path
		// is typed and Return accepts it.
		Drive.answer("key ctrl+l", "type " + db, "key Return");
		Drive.press(window, "Browse");
		// Compared with the real path, because the path taken from the chooser has any links in
		// the temp path resolved.
		assertEquals(db.toRealPath().toString(), path.getText());
		Drive.press(window, "OK");
		// With no password typed, OK is refused with this message and the dialog stays open.
		assertEquals("Password incorrect", dialog.getErrorMessage());

		password.setText(Database.PASSWORD);
		// A mismatched retype must keep the dialog open; only the matching retype lets OK close
		// it.
		retype("other", true);
		Drive.press(window, "OK");
		assertFalse(window.isDisposed(), "passwords that do not match keep the dialog open");
		retype(Database.PASSWORD, false);
		Drive.press(window, "OK");
		assertEquals(Window.OK, dialog.getReturnCode());
		// The temp file is empty, so the dialog treats it as new, which is why it asked for the
		// retyped password.
		assertTrue(dialog.isNew(), "an empty file is a new database");

		DBConnection connection = Activator.getDbConnection();
		connection.connect(dialog.getPath(), dialog.getPassword(), dialog.isNew());
		// A wrong password on the now existing database fails with the same text the dialog shows,
		// and the right one still connects after that.
		Exception refused = assertThrows(Exception.class, () -> connection.connect(dialog.getPath(), "wrong", false));
		assertEquals("Password incorrect", refused.getMessage());
		connection.connect(dialog.getPath(), Database.PASSWORD, false);

		DlgOpenDB again = new DlgOpenDB(shell, new ArrayList<String>(List.of(dialog.getPath())));
		again.setBlockOnOpen(false);
		again.open();
		Drive.answer("key ctrl+l", "type " + Files.createTempFile("melmefen", ".db"), "key Return");
		Drive.press(again.getShell(), "Browse"); // an empty file first, then the existing database from the list
		// select(0) replaces the empty file chosen by Browse with the listed database, so OK sees
		// an existing one.
		Widgets.find(again.getShell(), Combo.class).get(0).select(0);
		Widgets.fields(again.getShell()).get(0).setText(Database.PASSWORD);
		boolean[] retyped = new boolean[1];
		// After one second, closes any retype dialog that opened and records it, so the test
		// cannot hang. If OK opened none, the flag stays false.
		Display.getDefault().timerExec(1000, () -> Arrays.stream(Display.getDefault().getShells())
				.filter(s -> s.getData() instanceof DlgOpenDB.DlgPassword).forEach(s -> {
					retyped[0] = true;
					s.close();
				}));
		Drive.press(again.getShell(), "OK");
		assertFalse(retyped[0], "an existing database asks for no retyped password");
		assertFalse(again.isNew());
	}

	@Test
	void changesThePasswordOnlyWhenBothFieldsMatch() throws Exception {
		Path db = Database.open();
		boolean[] keptOpen = new boolean[1];
		// The first attempt uses different fields and records whether the dialog stayed open with
		// the first field emptied. The second attempt matches and lets the dialog close.
		Drive.when(SetupPasswordHandler.DlgPassword.class, dialog -> {
			List<Text> fields = Widgets.fields(dialog.getShell());
			fields.get(0).setText("new");
			fields.get(1).setText("other");
			Drive.answer("key Return");
			Drive.press(dialog.getShell(), "OK");
			keptOpen[0] = !dialog.getShell().isDisposed() && fields.get(0).getText().isEmpty();
			fields.get(0).setText("new");
			fields.get(1).setText("new");
			Drive.answer("key Return");
			Drive.press(dialog.getShell(), "OK");
		});
		new SetupPasswordHandler().execute(shell);
		assertTrue(keptOpen[0], "a mismatch keeps the dialog open with both fields cleared");
		// The change must be written to the log with exactly this message.
		assertEquals("Password was changed", Activator.getDbLogger().get().values().iterator().next().getMessage());

		DBConnection connection = Activator.getDbConnection();
		// After the change, the old password is refused with IllegalArgumentException and the new
		// one opens the file.
		assertThrows(IllegalArgumentException.class, () -> connection.connect(db.toString(), Database.PASSWORD, false));
		connection.connect(db.toString(), "new", false);
	}
}
