package com.melmefen.test;

import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Answers the dialogs that the code under test opens and waits on: a JFace dialog through its own
 * widgets (an assertion in there would be swallowed by the dialog's event loop: keep what it sees and
 * assert after), a native message or file box through the keys a user types, with xdotool.
 */
public final class Drive {

	private Drive() {
	}

	/** Once a dialog of the type shows, hands it to the answer, inside the dialog's own event loop. */
	public static <T> void when(Class<T> type, Consumer<T> answer) {
		Display display = Display.getDefault();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (type.isInstance(shell.getData()) && shell.isVisible()) {
						answer.accept(type.cast(shell.getData()));
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	/** Presses the button of the shell that shows the text. */
	public static void press(Shell shell, String text) {
		Widgets.find(shell, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().get()
				.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Answers the native box (message or file box) that the next call opens, from another thread: once a
	 * new window shows, focuses it and runs the xdotool commands on it, e.g. "key Tab Return", each after
	 * half a second: keys sent sooner are lost.
	 */
	public static void answer(String... commands) {
		long last = newest();
		Thread thread = new Thread(() -> {
			for (int i = 0; i < 200 && newest() <= last; i++) {
				xdotool("sleep 0.1");
			}
			// the box's own window is the newest one once it has settled
			xdotool("sleep 0.5 windowfocus --sync " + newest());
			for (String command : commands) {
				xdotool("sleep 0.5 " + command);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static long newest() {
		return Arrays.stream(xdotool("search --onlyvisible --class SWT").split("\\s+")).filter(id -> id.matches("\\d+"))
				.mapToLong(Long::parseLong).max().orElse(0);
	}

	private static String xdotool(String command) {
		try {
			Process process = new ProcessBuilder(("xdotool " + command).split(" ")).redirectErrorStream(true).start();
			String out = new String(process.getInputStream().readAllBytes()).trim();
			process.waitFor();
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
