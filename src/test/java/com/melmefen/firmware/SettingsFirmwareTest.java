/*
 * Exercises settings packaging and firmware opening against real files. The round-trip test
 * fetches a settings package from a Device host, imports and unpacks it, and packs it twice with
 * fewer categories the second time. It then decrypts the result and splits it into a shell header
 * and an archive, using the header's size line to find the archive. Another test counts this
 * process's open descriptors around TarGz.pack, and the last two open a vendor firmware and a
 * plain text file. Relative paths such as template/ and etc/ are shared with the program, so tests
 * that move or create them must put them back.
 */
package com.melmefen.firmware;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmefen.net.HttpProvider;
import com.melmefen.test.Device;
import com.melmefen.test.Vendor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings packages and firmware files; the working directory is the program's (target/app). */
class SettingsFirmwareTest {

	/**
	 * JUnit gives each test a fresh temporary directory here and deletes it afterwards.
	 */
	@TempDir
	Path	tmp;

	@Test
	void settingsRoundTripKeepsOnlyTheChosenCategories() throws Exception {
		Settings settings = new Settings();
		Path downloaded = tmp.resolve("settings.tpl");
		try (Device device = new Device()) {
			// The Device is closed right after the download, so everything below works on the
			// local copy alone.
			new HttpProvider(device.host()).download(downloaded.toString());
		}
		settings.importFile(downloaded.toString());
		settings.unpack();
		// Unpacking fills the categories from the package; the three names are the ones the Device
		// serves.
		assertEquals(Set.of("CAN Bus", "Network", "SNMP"), settings.getGroups());
		settings.pack(); // every category first, then fewer: the second package replaces the first
		settings.setGroups(Set.of("Network"));
		settings.pack();
		settings.exportFile(downloaded.toString()); // back over the file it was imported from

		Path packed = tmp.resolve("packed.sh");
		Encryptor.decrypt(downloaded.toString(), packed.toString());
		// ISO_8859_1 maps each byte to exactly one char, so string lengths equal byte counts and
		// the MD5 below covers the exact archive bytes.
		String text = new String(Files.readAllBytes(packed), ISO_8859_1);
		// The decrypted file is a script followed by the archive, and its size=N line gives the
		// archive's byte count. The script is therefore the first length minus N chars.
		Matcher size = Pattern.compile("\nsize=(\\d+)\n").matcher(text);
		assertTrue(size.find(), text);
		int n = Integer.parseInt(size.group(1));
		String script = text.substring(0, text.length() - n);
		String md5 = DigestUtils.md5Hex(text.substring(script.length()).getBytes(ISO_8859_1));
		// The expected header is the template with its three placeholders filled in: ten zeros for
		// the CRC, the MD5 just computed, and the archive size n.
		assertEquals(Files.readString(Path.of("template/selfextracted.sh"), ISO_8859_1).replace("_CRC_", "0000000000")
				.replace("_MD5_", md5).replace("_TARGZ_SIZE_", String.valueOf(n)), script);

		// Only network.conf and settingsset.sh come out, which shows that the second pack, with
		// Network alone, replaced the full package.
		SelfExtracted.unpack(packed.toString(), tmp.resolve("out").toString());
		try (Stream<Path> files = Files.walk(tmp.resolve("out"))) {
			assertEquals(Set.of("etc/network.conf", "settingsset.sh"), files.filter(Files::isRegularFile)
					.map(f -> tmp.resolve("out").relativize(f).toString()).collect(Collectors.toSet()));
		}
		assertEquals(Files.readString(Path.of("etc/settings/etc/network.conf")),
				Files.readString(tmp.resolve("out/etc/network.conf")));

		Path template = Path.of("template/selfextracted.sh");
		// Without the template, pack must throw IOException; the finally block moves the file back
		// so later tests still find it.
		Files.move(template, tmp.resolve("selfextracted.sh"));
		try {
			assertThrows(IOException.class, settings::pack, "no package without its template");
		} finally {
			Files.move(tmp.resolve("selfextracted.sh"), template);
		}
	}

	@Test
	void packingClosesEveryFileItReads() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("etc"));
		// Fifty files: a leak of one descriptor per file would add about fifty, far past the
		// allowance of ten checked below.
		for (int i = 0; i < 50; i++) {
			Files.writeString(dir.resolve(i + ".conf"), "x=" + i + "\n");
		}
		long open = openFiles();
		TarGz.pack(dir.toString(), tmp.resolve("all.tar.gz").toString());
		assertTrue(openFiles() < open + 10, "files left open: " + (openFiles() - open));
	}

	/**
	 * Counts this process's open file descriptors by listing /proc/self/fd, so it needs a system
	 * that has that folder, such as Linux.
	 */
	private static long openFiles() throws IOException {
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.count();
		}
	}

	@Test
	void firmwareShowsVersionNameAndLength() throws Exception {
		Files.createDirectories(Path.of("etc")); // made by the Manager part's Settings at start
		Path file = Vendor.firmware(tmp, "3.1.4");
		Firmware firmware = new Firmware();
		firmware.open(file.toFile());
		assertTrue(firmware.isValid());
		assertEquals("3.1.4", firmware.getVersion());
		assertEquals(file.toAbsolutePath().toString(), firmware.getFilename());
		assertEquals(Files.size(file), firmware.getLength());
	}

	@Test
	void firmwareRefusesFilesThatAreNoFirmware() throws Exception {
		Files.createDirectories(Path.of("etc"));
		Path text = Files.writeString(tmp.resolve("notes.txt"), "not a firmware\n");
		Firmware firmware = new Firmware();
		// Any exception type is accepted; afterwards the object must still report itself invalid.
		assertThrows(Exception.class, () -> firmware.open(text.toFile()));
		assertFalse(firmware.isValid());
	}
}
