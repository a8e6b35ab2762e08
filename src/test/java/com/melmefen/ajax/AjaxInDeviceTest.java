/*
 * Runs the AJAX job classes against a local Device that is started once before all tests and
 * closed after them. Each job's run returns true or false, and getError carries the reason.
 * Device.host() gives a Host aimed at it, and device.dir exposes its files so results can be
 * checked on disk. The last test parses an XML reply directly, with no connection.
 */
package com.melmefen.ajax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmefen.models.Host;
import com.melmefen.test.Device;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The AJAX queries of the jobs against the device stand-in. */
class AjaxInDeviceTest {

	private static Device	device;

	@BeforeAll
	static void start() throws Exception {
		device = new Device();
	}

	@AfterAll
	static void stop() throws Exception {
		device.close();
	}

	@Test
	void getVersionReadsTheDeviceVersion() throws Exception {
		// Written with a trailing newline that the expected value lacks, so the read must drop it.
		Files.writeString(device.dir.resolve("jffs/VERSION"), "2.4.1\n");
		Host host = device.host();
		AjaxGetVersion getVersion = new AjaxGetVersion(host);
		// getError is passed as the assertion message, so a failure shows why run returned false.
		assertTrue(getVersion.run(), getVersion.getError());
		assertEquals("2.4.1", host.getVersion());
	}

	@Test
	void getVersionRefusedLoginAndUnreachableHost() throws Exception {
		Host host = device.host();
		// Changes only the stored hash, which the device then refuses as a bad login.
		host.setUserPassword("wrong");
		AjaxGetVersion getVersion = new AjaxGetVersion(host);
		assertFalse(getVersion.run());
		assertEquals("bad login", getVersion.getError());
		// A refused login leaves the version at its empty default.
		assertEquals("", host.getVersion());

		int closedPort;
		// Port 0 lets the system pick a free port. Closing the socket leaves nothing listening
		// there, so the connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		getVersion = new AjaxGetVersion(new Host("gone", "127.0.0.1", closedPort, false));
		assertFalse(getVersion.run());
		assertTrue(getVersion.getError().startsWith("Error connection: "), getVersion.getError());
	}

	@Test
	void saveToFlashCopiesEtcToFlash() throws Exception {
		AjaxSaveToFlash saveToFlash = new AjaxSaveToFlash(device.host());
		assertTrue(saveToFlash.run(), saveToFlash.getError());
		// After run, each of these files in flash must equal its copy in etc.
		for (String name : new String[] { "can0cfg.xml", "network.conf", "snmpd.conf" }) {
			assertEquals(Files.readString(device.dir.resolve("etc").resolve(name)),
					Files.readString(device.dir.resolve("flash").resolve(name)), name);
		}
	}

	@Test
	void rebootWaitsUntilTheDeviceIsBack() {
		AjaxReboot reboot = new AjaxReboot(device.host());
		assertTrue(reboot.run(), reboot.getError());
		// Succeeds only if reboot's run returned after the device answered again.
		AjaxGetVersion getVersion = new AjaxGetVersion(device.host());
		assertTrue(getVersion.run(), getVersion.getError());
	}

	@Test
	void configCanWaitsForNormalMode() throws Exception {
		AjaxConfigCan configCan = new AjaxConfigCan(device.host(), "can0");
		assertTrue(configCan.run(), configCan.getError());

		// Run in a separate Device so the shared one stays in normal mode.
		try (Device stuck = new Device(600)) { // stays in config mode past the five minutes' wait
			configCan = new AjaxConfigCan(stuck.host(), "can0");
			assertFalse(configCan.run());
			assertEquals("Interface did not return to normal mode", configCan.getError());
		}
	}

	@Test
	void xmlResponseKeepsEveryElementInOrder() throws Exception {
		XMLResponse response = new XMLResponse();
		// A text node and a comment sit between the elements; only the three elements must be
		// kept, in order.
		response.parse(new ByteArrayInputStream(("<?xml version=\"1.0\"?><response>\n<user k=\"42\"/>text"
				+ "<system version=\"1.2\" build=\"7\"/><!-- c --><error type=\"no error\"/></response>")
				.getBytes(StandardCharsets.UTF_8)));
		assertEquals(3, response.getResponseObjects().size());
		XMLResponseObject user = (XMLResponseObject) response.getResponseObjects().get(0);
		XMLResponseObject system = (XMLResponseObject) response.getResponseObjects().get(1);
		XMLResponseObject error = (XMLResponseObject) response.getResponseObjects().get(2);
		// Attribute values come back as strings, so k reads back as "42".
		assertEquals("user 42", user.getName() + " " + user.getAttribute("k"));
		assertEquals("system 1.2 7", system.getName() + " " + system.getAttribute("version") + " "
				+ system.getAttribute("build"));
		assertEquals("error no error", error.getName() + " " + error.getAttribute("type"));
	}
}
