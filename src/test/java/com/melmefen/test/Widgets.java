package com.melmefen.test;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Finds the widgets of a window as a user sees them, and runs the UI event loop while waiting.
 */
public final class Widgets {

	private Widgets() {
	}

	/** Every control of the given type under parent, in creation order. */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	/** The text fields a user types in, in creation order (a TitleAreaDialog's message is read-only). */
	public static List<Text> fields(Composite parent) {
		List<Text> fields = find(parent, Text.class);
		fields.removeIf(text -> (text.getStyle() & SWT.READ_ONLY) != 0);
		return fields;
	}

	/** Runs the event loop until the condition holds or the seconds have passed. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, int seconds) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return true;
	}
}
