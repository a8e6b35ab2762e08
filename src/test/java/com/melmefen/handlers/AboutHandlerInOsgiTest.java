/*
 * Opens the About dialog inside the OSGi runtime and checks that its first label shows an image
 * and its second the text built by Activator.getProductInfo().
 */
package com.melmefen.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melmefen.Activator;
import com.melmefen.test.Widgets;
import com.melmefen.test.osgi.RunInOsgi;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(RunInOsgi.class)
class AboutHandlerInOsgiTest {

	@Test
	void aboutShowsLogoAndProductText() {
		Shell shell = new Shell(Display.getDefault());
		AboutHandler.TestIconAndMessageDialog dialog = new AboutHandler.TestIconAndMessageDialog(shell, "About",
				Activator.getProductInfo());
		// A non-blocking open returns at once so the widgets can be inspected; disposing the
		// parent shell at the end also closes the dialog's shell.
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Label> labels = Widgets.find(dialog.getShell(), Label.class);
		assertNotNull(labels.get(0).getImage(), "logo");
		assertEquals("Alphatech Melmefen v.1.0.0\nAlphatech s.r.o., \u00a9 2015\nhttp://www.alphatech.example\n",
				labels.get(1).getText());
		shell.dispose();
	}
}
