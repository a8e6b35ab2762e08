package com.melmefen.tests;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class TestWebKit {

	static void Test(){
		Display display = new Display ();
		final Shell shell = new Shell (display);
		shell.setLayout(new FillLayout());
		shell.setText("WebGUI");
		
		String host = "192.168.1.190";
		String login="guest";
		String password="PASSWORD_HASH";		                

		String cookieLogin = "login="+login+"; path=/";
		String cookiePassword = "passw="+password+"; path=/";
		
		Browser.setCookie(cookieLogin, "http://"+host);
		Browser.setCookie(cookiePassword, "http://"+host);
		
		Browser browser;		
		try {
			browser = new Browser (shell, SWT.WEBKIT);
		} catch (SWTError e) {
			System.out.println ("Could not instantiate Browser: " + e.getMessage ());
			display.dispose ();
			return;
		}
		
		shell.open ();
		
		browser.setUrl(host);
		
		// Standard SWT loop: dispatch pending events and sleep when none remain, until the shell
		// is disposed.
		while (!shell.isDisposed()) {
			
		if (!display.readAndDispatch()) display.sleep();
				
		}
		
		display.dispose ();
	}
	
	public static void main(String[] args) {
		Test();
	}
}
