package com.melmefen.test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Files made the way the vendor makes them, outside the program: the system tar and openssl.
 */
public final class Vendor {

	/** sh header of a firmware package; the tar.gz follows its last line "exit $res" */
	private static final String	HEADER	= "#!/bin/sh\n# Firmware package: the tar.gz of ./jffs follows line 6.\n"
			+ "tail -n +6 \"$0\" | tar -xzf - -C /\nres=$?\nexit $res\n";

	private Vendor() {
	}

	/** An encrypted firmware file, made in dir, whose ./jffs/VERSION holds version. */
	public static Path firmware(Path dir, String version) throws Exception {
		Path jffs = Files.createDirectories(dir.resolve("root/jffs"));
		Files.writeString(jffs.resolve("VERSION"), version + "\n");
		Path tgz = dir.resolve("jffs.tgz");
		run("tar", "-czf", tgz.toString(), "-C", jffs.getParent().toString(), "./jffs");
		Path plain = dir.resolve("firmware.sh");
		Files.write(plain, HEADER.getBytes(StandardCharsets.ISO_8859_1));
		Files.write(plain, Files.readAllBytes(tgz), StandardOpenOption.APPEND);
		Path firmware = dir.resolve("firmware-" + version + ".bin");
		run("openssl", "enc", "-aes-256-cbc", "-md", "md5", "-salt", "-pass", "pass:12345678", "-in",
				plain.toString(), "-out", firmware.toString());
		return firmware;
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + ": " + output);
		}
	}
}
