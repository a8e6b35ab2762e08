/*
 * Shows an About dialog for the running product. execute reads the vendor and product fields from
 * the Activator's product-info table and hands them to a nested JFace dialog. The dialog lays out
 * one column with a logo, loaded from the VendorPng URL, above a centered text label built by
 * getProductInfo, and offers only an OK button. A fresh logo Image is created each time the dialog
 * area is built, and it is disposed together with its label.
 */
package com.melmefen.handlers;

import com.melmefen.Activator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

public class AboutHandler {
	
	private static String getDefiningBundleInfo() {
		IProduct product = Platform.getProduct();
		Bundle bundle = product.getDefiningBundle();
		Dictionary<String, String> headers = bundle.getHeaders();
		// Both values come from the manifest headers of the product's defining bundle, giving for
		// example "Name 1.0.0" followed by a newline.
		return headers.get("Bundle-Name") + " " + headers.get("Bundle-Version") + "\n";
	}
	
	
	private static String getProductVersion() {
		IProduct product = Platform.getProduct();
		Bundle bundle = product.getDefiningBundle();
		Version version = bundle.getVersion();
		// Version.toString gives major.minor.micro, plus ".qualifier" when a qualifier is set.
		return version.toString();
	}
	
	private static String getProductInfo(Hashtable<String, String> productInfo){
		return productInfo.get("VendorName") + " " + productInfo.get("ProductName") + " v." + productInfo.get("ProductVersion") + "\n" + 
		productInfo.get("VendorCopyright") + "\n" + 
		productInfo.get("VendorURL") + "\n"; 
	}
	
	
	@Execute
	public void execute( Shell shell ) {
		Hashtable<String, String> productInfo = Activator.getProductInfo();
		TestIconAndMessageDialog dialog;
		dialog = new TestIconAndMessageDialog( shell, "About", 
				productInfo);
		dialog.open();
	}
	
	/**
	 * Holds the product-info table from the constructor and turns it into the dialog's text label.
	 * Its own title replaces the default shell title in configureShell.
	 */
	static class TestIconAndMessageDialog extends Dialog {

		private String title = "About";
		private Hashtable<String, String> productInfo;
		public TestIconAndMessageDialog( Shell parentShell, String title, 
				Hashtable<String, String> productInfo ) {
			super( parentShell );
			this.title = title;
			this.productInfo = productInfo;
		}

		private Image createImage() {
			// getBundle returns null when this class was not loaded by an OSGi bundle, and in that
			// case no logo is attempted.
			Bundle bundle = FrameworkUtil.getBundle(this.getClass());
	        URL url  = null;
			Image image = null;
			if (bundle != null) {
	        	try {
					// The URL is read again from the Activator rather than from the productInfo
					// field.
					url = new URL(Activator.getProductInfo().get("VendorPng"));
					ImageDescriptor imageDscrptr =  ImageDescriptor.createFromURL(url);
		            image = imageDscrptr.createImage();
				} catch (MalformedURLException e) {
					// no logo is shown when the URL is invalid
				}

	        }
			// The result is null when there is no bundle or the URL is malformed, and
			// setImage(null) then leaves the logo label empty.
			return image;
		}
		
	    @Override
	    protected Control createDialogArea(Composite parent) {
	    	Composite container = (Composite) super.createDialogArea(parent);
    		GridLayout layout = new GridLayout(1, true);
    		layout.marginRight = 5;
    		layout.marginLeft = 10;

	        container.setLayout(layout);

    	    Label lblLogo = new Label(container, SWT.NONE);

    	    // The logo cell grabs the extra space in both directions and is centered horizontally,
    	    // which pushes the text row to the bottom.
    	    GridData gd_lblNewLabel = new GridData(SWT.CENTER, 
    	    		SWT.FILL, true, true);
    	    gd_lblNewLabel.horizontalIndent = 1;
    	    lblLogo.setLayoutData(gd_lblNewLabel);
	    	Image logo = createImage();
	    	lblLogo.setImage(logo);
	    	// The logo is released with its label when the dialog closes.
	    	if (logo != null) lblLogo.addDisposeListener(e -> logo.dispose());

    	    Label lblProductInfo = new Label(container, SWT.CENTER);
    	    GridData gdProductInfo = new GridData(SWT.CENTER, 
    	    		SWT.CENTER, true, false);
    	    gd_lblNewLabel.horizontalIndent = 1;
    	    lblProductInfo.setLayoutData(gdProductInfo);
    	    lblProductInfo.setText(AboutHandler.getProductInfo(this.productInfo));
	        return container;
	    }

	    @Override
	    protected void createButtonsForButtonBar( Composite parent ) {
	        // OK is the only button and also the default, so pressing Enter closes the dialog.
	        createButton( parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true );
	    }

	    @Override
	    protected void okPressed() {
	        super.okPressed();
	    }

	    @Override
	    protected void configureShell( Shell newShell ) {
	        super.configureShell( newShell );
	        newShell.setText( this.title );
	    }

	    @Override
	    protected Point getInitialSize() {
	        // The size is fixed at 420 by 270 pixels instead of being computed from the contents,
	        // so long product text may be clipped.
	        return new Point( 420, 270 );
	    }

	}

}
