/*
 * Holds the application's bundle-wide state in static fields: the bundle context, one database
 * connection, the database logger and a table of product and vendor attributes. start creates the
 * connection and silences standard output, and stop closes the connection and clears the fields.
 * The logger is not made here at startup: a caller first connects the connection from
 * getDbConnection and then calls initDbLogger, as LifeCycleManager does. The product table is read
 * through getProductInfo to title and brand the main window.
 */
package com.melmefen;

import com.melmefen.db.DBConnection;
import com.melmefen.logger.DBLogger;
import com.melmefen.logger.LogEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static final boolean		DEBUG			= false;

	// Product info class
	// Variant for the first vendor
	private static final Hashtable<String, String>	PRODUCT_VUTLAN		= new Hashtable<String, String>() {

																			{

																				// The instance initializer runs during class
																				// initialization, so Platform.getProduct() must
																				// already return a product with a defining bundle
																				// when Activator is first loaded.
																				IProduct product = Platform
																						.getProduct();
																				Bundle bundle = product
																						.getDefiningBundle();
																				Dictionary<String, String> headers = bundle
																						.getHeaders();

																				put("ProductName",
																						"Melmefen");
																				// The version comes from the Bundle-Version manifest
																				// header of the product's defining bundle;
																				// Hashtable.put rejects null, so a missing header
																				// throws NullPointerException during class
																				// initialization.
																				put("ProductVersion",
																						headers
																								.get("Bundle-Version"));
																				put("VendorName",
																						"Alphatech");
																				put("VendorCopyright",
																						"Alphatech s.r.o., \u00a9 2015");
																				put("VendorURL",
																						"http://www.alphatech.example");
																				put("VendorIcon",
																						"platform:/plugin/com.melmefen/icons/vutlan.ico");
																				put("VendorPng",
																						"platform:/plugin/com.melmefen/icons/vutlan.png");
																			}

																		};
	// Product attributes for the second vendor
	private static final Hashtable<String, String>	PRODUCT_ZERTICO		= new Hashtable<String, String>() {

																			{

																				IProduct product = Platform
																						.getProduct();
																				Bundle bundle = product
																						.getDefiningBundle();
																				Dictionary<String, String> headers = bundle
																						.getHeaders();

																				put("ProductName",
																						"Manager");
																				put("ProductVersion",
																						headers
																								.get("Bundle-Version"));
																				put("VendorName", "Betaworks");
																				put("VendorCopyright",
																						"Betaworks, \u00a9 2015");
																				put("VendorURL",
																						"http://www.betaworks.example");
																				put("VendorIcon",
																						"platform:/plugin/com.melmefen/icons/zertico.ico");
																				put("VendorPng",
																						"platform:/plugin/com.melmefen/icons/zertico.png");
																			}

																		};

	/**
	 * PRODUCT_INFO refers to the first table itself, so getProductInfo hands out that same mutable
	 * Hashtable and any change by a caller is seen by every later caller.
	 */
	private static final Hashtable<String, String>	PRODUCT_INFO		= PRODUCT_VUTLAN;
	private static BundleContext					context;
	private static DBConnection						dbConnection;
	private static DBLogger							logger;

	/**
	 * Keys read by callers include VendorName, ProductName and VendorIcon; a key that was never
	 * put returns null.
	 */
	public static Hashtable<String, String> getProductInfo() {
		return PRODUCT_INFO;
	}

	public static BundleContext getContext() {
		return context;
	}

	public static DBConnection getDbConnection() {
		return dbConnection;
	}

	public static DBLogger getDbLogger() {
		return logger;
	}

	/**
	 * Each call replaces the shared logger with a new one bound to the current connection, so it
	 * needs start to have run and the connection to be connected first.
	 */
	public static DBLogger initDbLogger(LogEntry.LogEntryType level) throws SQLException {
		logger = new DBLogger(dbConnection, level);
		return logger;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		// A fresh, unconnected connection; it is opened later with a database path chosen at
		// startup.
		Activator.dbConnection = new DBConnection();

		// Skip System.out.println messages
		System.setOut(new PrintStream(new OutputStream() {
			// Every write, flush and close of the replacement stream does nothing, so from start
			// on all System.out output in the process is dropped, including the println tracing in
			// LifeCycleManager.
			@Override
			public void close() {}

			@Override
			public void flush() {}

			@Override
			public void write(byte[] b) {}

			@Override
			public void write(byte[] b, int off, int len) {}

			@Override
			public void write(int b) throws IOException {}
		}));

	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Assumes start created the connection; it is closed before the field is cleared.
		Activator.dbConnection.close();
		// After stop, getDbConnection and getContext return null until start runs again.
		Activator.dbConnection = null;
		Activator.context = null;
	}

}
