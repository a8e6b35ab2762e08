/*
 * Reads the version of a firmware file. It decrypts the file with Encryptor into a temporary
 * archive under ./etc, extracts the single ./jffs/VERSION entry through SelfExtracted into
 * ./etc/VERSION, and reads that text. Both temporary files are deleted after use. open must be
 * called before getVersion or isValid mean anything.
 */
package com.melmefen.firmware;

import java.io.File;
import java.io.FileInputStream;
import java.security.Security;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The class representation of MelmeFen firmware
 */
public class Firmware {
	private final String UNKNOWN = "Unknown";
	private static final String CHARSET = "ISO-8859-1";
	private final String FIRMWARE_TARGZ_FILE = "./etc/firmware.tar.gz";
	private final String FIRMWARE_TARGZ_PATH = "./jffs/VERSION";
	private final String FIRMWARE_ETC_PATH = "./etc/VERSION";

	private File file;

	/**
	 * Becomes true only after decryption and extraction finish without throwing, even if no
	 * version file turns up.
	 */
	boolean valid;
	private String version = UNKNOWN;

	/**
	 * Make decryption and extract data from firmware file
	 * @return calculated version from firmware file
	 * @throws Exception
	 */
    private String calcVersion() throws Exception {

        String ver = UNKNOWN;
        valid = false;

        Security.addProvider(new BouncyCastleProvider());
        Encryptor.decrypt(file.getAbsolutePath(), FIRMWARE_TARGZ_FILE);

        SelfExtracted.unpackFile(FIRMWARE_TARGZ_FILE, FIRMWARE_TARGZ_PATH, FIRMWARE_ETC_PATH);

        FileUtils.deleteQuietly(new File(FIRMWARE_TARGZ_FILE));

        valid = true;
        File versionFile = new File(FIRMWARE_ETC_PATH);
        if(versionFile.exists()){
            try (FileInputStream fisTargetFile = new FileInputStream(versionFile)) {
                ver = IOUtils.toString(fisTargetFile, CHARSET);
            }
            // Drops the last character of the file text, e.g. "1.2.3\n" becomes "1.2.3".
            ver = ver.substring(0, ver.length() - 1);
            FileUtils.deleteQuietly(new File(FIRMWARE_ETC_PATH));
        }

        return ver;
    }

  /**
   * Firmware constructor 
   */
	public Firmware() {
		valid = false;
	}

  /**
   * Open a firmware file and read its version
   * @param file firmware file
   * @throws Exception
   */
	public void open(File file) throws Exception {
		// A missing file returns with version "Unknown" and keeps any previously opened file.
		// Exceptions from calcVersion propagate and leave version at "Unknown".
		version = UNKNOWN;
		if (!file.exists())
			return;
		this.file = file;
		version = calcVersion();
	}

	public boolean isValid() {
		return valid;
	}

	public String getVersion() {
		return version;
	}

	public String getFilename() {
		// Without an existing file this returns the version string instead of a path.
		if((file!=null)&&(file.exists()))
			return file.getAbsolutePath();
		else
			return version;
	}

	public long getLength() {
		if((file!=null)&&(file.exists()))
			return file.length();
		else
			return -1L;
	}
}
