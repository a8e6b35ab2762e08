package com.melmefen.test;

import com.melmefen.models.Host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The device stand-in from stubs/device, started on a free port of 127.0.0.1 with its own state
 * folder, rebooting in two seconds and reconfiguring CAN in two, or the seconds given.
 */
public final class Device implements AutoCloseable {

	public final int	port;
	public final Path	dir;
	private Process		process;

	public Device() throws Exception {
		this(2);
	}

	public Device(int canSeconds) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		dir = Files.createTempDirectory("device");
		process = new ProcessBuilder("python3", System.getProperty("melmefen.device"), "--port",
				String.valueOf(port), "--dir", dir.toString(), "--reboot-seconds", "2", "--can-seconds", String.valueOf(canSeconds))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("listening")) {
			close();
			throw new IllegalStateException("device stand-in did not start: " + line);
		}
	}

	/** A host that logs in to this device as guest/guest. */
	public Host host() {
		return new Host("device", "127.0.0.1", port, false);
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
