package com.melmefen.firmware;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmefen.net.HttpProvider;
import com.melmefen.test.Device;
import com.melmefen.test.Vendor;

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

	@TempDir
	Path	tmp;

	@Test
	void settingsRoundTripKeepsOnlyTheChosenCategories() throws Exception {
		Settings settings = new Settings();
		Path downloaded = tmp.resolve("settings.tpl");
		try (Device device = new Device()) {
			new HttpProvider(device.host()).download(downloaded.toString());
		}
		settings.importFile(downloaded.toString());
		settings.unpack();
		assertEquals(Set.of("CAN Bus", "Network", "SNMP"), settings.getGroups());
		settings.pack(); // every category first, then fewer: the second package replaces the first
		settings.setGroups(Set.of("Network"));
		settings.pack();

		Path packed = tmp.resolve("packed.sh");
		Encryptor.decrypt("./etc/output.tmp", packed.toString());
		String text = new String(Files.readAllBytes(packed), ISO_8859_1);
		Matcher size = Pattern.compile("\nsize=(\\d+)\n").matcher(text);
		assertTrue(size.find(), text);
		int n = Integer.parseInt(size.group(1));
		String script = text.substring(0, text.length() - n);
		String md5 = DigestUtils.md5Hex(text.substring(script.length()).getBytes(ISO_8859_1));
		assertEquals(Files.readString(Path.of("template/selfextracted.sh"), ISO_8859_1).replace("_CRC_", "0000000000")
				.replace("_MD5_", md5).replace("_TARGZ_SIZE_", String.valueOf(n)), script);

		SelfExtracted.unpack(packed.toString(), tmp.resolve("out").toString());
		try (Stream<Path> files = Files.walk(tmp.resolve("out"))) {
			assertEquals(Set.of("etc/network.conf", "settingsset.sh"), files.filter(Files::isRegularFile)
					.map(f -> tmp.resolve("out").relativize(f).toString()).collect(Collectors.toSet()));
		}
		assertEquals(Files.readString(Path.of("etc/settings/etc/network.conf")),
				Files.readString(tmp.resolve("out/etc/network.conf")));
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
		assertThrows(Exception.class, () -> firmware.open(text.toFile()));
		assertFalse(firmware.isValid());
	}
}
