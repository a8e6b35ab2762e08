/*
 * Runs host jobs through a HostJobController inside OSGi, against a Device opened for every test
 * and closed after it. The finish helper starts the controller, waits up to sixty seconds for
 * completion and returns the job's final status, which each test compares with the exact message.
 * The tests cover downloading and uploading settings, upgrading firmware with and without an
 * opened Firmware, and fetching the version into the hosts table. They write both to etc/ in the
 * working directory and to the Device's own folder.
 */
package com.melmefen.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmefen.Activator;
import com.melmefen.ajax.AjaxGetVersion;
import com.melmefen.db.DBTableHosts;
import com.melmefen.firmware.Firmware;
import com.melmefen.firmware.Settings;
import com.melmefen.models.Host;
import com.melmefen.models.IHostJob;
import com.melmefen.test.Database;
import com.melmefen.test.Device;
import com.melmefen.test.Vendor;
import com.melmefen.test.Widgets;
import com.melmefen.test.osgi.RunInOsgi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The host jobs as the job list runs them, against the device stand-in. */
@ExtendWith(RunInOsgi.class)
class HostJobsInOsgiTest {

	private Device	device;

	@BeforeEach
	void setUp() throws Exception {
		Display.getDefault(); // the jobs' syncExec needs the UI thread: this one
		Database.open();
		device = new Device();
	}

	@AfterEach
	void tearDown() throws Exception {
		device.close();
	}

	/** Runs the job through its controller, pumping events, and returns its final status. */
	private static String finish(IHostJob job) {
		HostJobController controller = new HostJobController(job);
		controller.run();
		// On timeout the failure message shows the job's name and the status it last reported.
		assertTrue(Widgets.waitFor(controller::isComplete, 60), job.getName() + ": " + job.getStatus());
		return job.getStatus();
	}

	@Test
	void downloadChooseAndUploadSettings() throws Exception {
		Host host = device.host();
		Settings settings = new Settings();
		assertEquals("Settings template was downloaded", finish(new HostJobDownloadingSettings(host, settings)));
		// The download job records on the settings which host they came from.
		assertSame(host, settings.getHost());
		assertEquals(Set.of("CAN Bus", "Network", "SNMP"), settings.getGroups());

		// Both working copies change, but only Network is chosen below. The device's SNMP file,
		// read before the upload, must therefore come through unchanged.
		Files.writeString(Path.of("etc/settings/etc/network.conf"), "address=10.0.0.9\n");
		Files.writeString(Path.of("etc/settings/etc/snmpd.conf"), "community=changed\n");
		String snmp = Files.readString(device.dir.resolve("etc/snmpd.conf"));
		settings.setGroups(Set.of("Network"));
		// The package is built here, before the upload job runs.
		settings.pack();
		assertEquals("Uploading settings to host was completed", finish(new HostJobUploadingSettings(host, settings)));
		assertEquals("address=10.0.0.9\n", Files.readString(device.dir.resolve("etc/network.conf")));
		assertEquals(snmp, Files.readString(device.dir.resolve("etc/snmpd.conf")));
	}

	@Test
	void upgradeFirmwareOnlyWithAnOpenedFirmware() throws Exception {
		Host host = device.host();
		Files.createDirectories(Path.of("etc"));
		Firmware firmware = new Firmware();
		firmware.open(Vendor.firmware(Files.createTempDirectory("vendor"), "9.8.7").toFile());
		assertEquals("Upgrade firmware was completed", finish(new HostJobUpgradeFirmware(host, firmware)));
		// The version is read back from the device by a separate request, so the check does not
		// rest on the job's own report.
		AjaxGetVersion getVersion = new AjaxGetVersion(host);
		assertTrue(getVersion.run(), getVersion.getError());
		assertEquals("9.8.7", host.getVersion());

		// A Firmware that was never opened makes the job finish with this error status.
		assertEquals("Error: firmware is not opened or invalid", finish(new HostJobUpgradeFirmware(host, new Firmware())));
	}

	@Test
	void getInfoStoresTheVersion() throws Exception {
		// Written in the Device's folder before the job runs, so GetInfo reports 1.7.2.
		Files.writeString(device.dir.resolve("jffs/VERSION"), "1.7.2\n");
		Host host = device.host();
		DBTableHosts tblHosts = new DBTableHosts(Activator.getDbConnection());
		// The host is added first, because stored() looks it up by host.getId() in the table's
		// map.
		tblHosts.add(host);
		assertEquals("Getting info succeeded: '1.7.2'", finish(new HostJobGetInfo(host, tblHosts)));
		// the job saves the host after it reports 100
		assertTrue(Widgets.waitFor(() -> "1.7.2".equals(stored(tblHosts, host)), 10), stored(tblHosts, host));
	}

	/**
	 * Reads the version saved in the table for this host; SQLException is rethrown unchecked so
	 * the helper can be called inside a waitFor lambda.
	 */
	private static String stored(DBTableHosts tblHosts, Host host) {
		try {
			return tblHosts.getAll().get(host.getId()).getVersion();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
