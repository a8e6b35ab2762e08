/*
 * Writes the children of a directory into a gzip-compressed tar file, either all of them or only
 * those whose names a TarGzFilter holds, and reads such archives back. Entries are named relative
 * to the packed directory, so the directory itself never becomes an entry. Both extract methods
 * skip leading bytes, inflate the rest fully into memory, then walk the tar entries from that byte
 * array.
 */
package com.melmefen.firmware;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;

/**
 * Archiver format's tar.gz (gzipped tar)
 */
public class TarGz {

	/**
	 * Rejects an entry whose canonical destination escapes dir, after '..' and links are resolved.
	 * The separator is appended so that, for base /x/settings, the path /x/settings2/a fails the
	 * prefix test while /x/settings/a passes.
	 */
	private static void checkInsideDir(File dir, File file, String entryName)
			throws IOException {
		String basePath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
			throw new IOException("Entry is outside of target directory: "
					+ entryName);
	}

	/**
	 * Names the entry base plus the last name component and recurses with that name plus '/' as
	 * the new base, so a file in dir/sub is stored as 'sub/name'.
	 */
	private static void addFileToTarGz(TarArchiveOutputStream tOut,
			String path, String base) throws IOException {
		File f = new File(path);
		System.out.println(path + " : " + f.exists());
		String entryName = base + f.getName();
		TarArchiveEntry tarEntry = new TarArchiveEntry(f, entryName);
		tOut.putArchiveEntry(tarEntry);

		// A file's bytes go between putArchiveEntry and closeArchiveEntry; a directory's entry is
		// closed before its children are added, since the stream holds one open entry at a time.
		if (f.isFile()) {
			try (FileInputStream fIs = new FileInputStream(f)) {
				IOUtils.copy(fIs, tOut);
			}
			tOut.closeArchiveEntry();
		} else {
			tOut.closeArchiveEntry();
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					addFileToTarGz(tOut, child.getAbsolutePath(), entryName
							+ "/");
				}
			}
		}
	}

	/**
	 * Packs every child of dirPath without filtering; if dirPath is missing or not a directory,
	 * listFiles returns null and the archive has no entries.
	 */
	public static void pack(String dirPath, String tarGzPath)
			throws FileNotFoundException, IOException {
		FileOutputStream fOut = null;
		BufferedOutputStream bOut = null;
		GzipCompressorOutputStream gzOut = null;
		TarArchiveOutputStream tOut = null;

		try {
			fOut = new FileOutputStream(new File(tarGzPath));
			bOut = new BufferedOutputStream(fOut);
			gzOut = new GzipCompressorOutputStream(bOut);
			tOut = new TarArchiveOutputStream(gzOut);

			File f = new File(dirPath);
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					addFileToTarGz(tOut, child.getAbsolutePath(), "");
				}
			}
		} finally {
			// finish writes the tar end-of-archive records, and the outer streams close first so
			// buffered data flows down through gzip to the file.
			if (tOut != null) {
				tOut.finish();
				tOut.close();
			}
			if (gzOut != null) gzOut.close();
			if (bOut != null) bOut.close();
			if (fOut != null) fOut.close();
		}
	}

	/**
	 * Tests only the last name component against filter at each level: a rejected directory is
	 * skipped with everything under it, and each child of an accepted directory must match on its
	 * own. With filter holding 'etc' and 'httpd.conf', etc/httpd.conf is packed but etc/other.conf
	 * is not.
	 */
	private static void addFileToTarGz(TarArchiveOutputStream tOut,
			String path, String base, TarGzFilter filter) throws IOException {
		File f = new File(path);
		String entryName = base + f.getName();

		if (filter.contains(f.getName())) {
			System.out.println("Add: " + path);
			TarArchiveEntry tarEntry = new TarArchiveEntry(f, entryName);
			// Octal 0777 grants read, write and execute to owner, group and others on every packed
			// entry.
			tarEntry.setMode(0777);
			tOut.putArchiveEntry(tarEntry);

			if (f.isFile()) {
				try (FileInputStream fIs = new FileInputStream(f)) {
					IOUtils.copy(fIs, tOut);
				}
				tOut.closeArchiveEntry();
			} else {
				tOut.closeArchiveEntry();
				File[] children = f.listFiles();
				if (children != null) {
					for (File child : children) {
						addFileToTarGz(tOut, child.getAbsolutePath(), entryName
								+ "/", filter);
					}
				}
			}
		} else {
			System.out.println("Filtered: " + path);
		}
	}

	public static void pack(String dirPath, String tarGzPath,
			TarGzFilter filter) throws FileNotFoundException, IOException {
		FileOutputStream fOut = null;
		BufferedOutputStream bOut = null;
		GzipCompressorOutputStream gzOut = null;
		TarArchiveOutputStream tOut = null;

		try {
			File tarGzFile = new File(tarGzPath);
			fOut = new FileOutputStream(tarGzFile);
			bOut = new BufferedOutputStream(fOut);
			gzOut = new GzipCompressorOutputStream(bOut);
			tOut = new TarArchiveOutputStream(gzOut);

			File f = new File(dirPath);
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					addFileToTarGz(tOut, child.getAbsolutePath(), "", filter);
				}
			}
		} finally {
			if (tOut != null) {
				tOut.finish();
				tOut.close();
			}
			if (gzOut != null) gzOut.close();
			if (bOut != null) bOut.close();
			if (fOut != null) fOut.close();
		}
	}

	/**
	 * skipBytes lets the gzip data begin after a leading prefix in the same file; the whole
	 * decompressed tar is held in memory at once.
	 */
	public static void extract(String targzPath, String dirPath, long skipBytes)
			throws FileNotFoundException, IOException {
		FileInputStream fIn = null;
		GzipCompressorInputStream gzIn = null;
		ByteArrayOutputStream baos = null;
		InputStream is = null;
		TarArchiveInputStream tIn = null;

		try {
			System.out.println(new File(".").getAbsolutePath());
			fIn = new FileInputStream(new File(targzPath));
			fIn.skip(skipBytes);
			gzIn = new GzipCompressorInputStream(fIn);
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = gzIn.read(buffer))) {
				baos.write(buffer, 0, n);
			}

			is = new ByteArrayInputStream(baos.toByteArray());
			tIn = new TarArchiveInputStream(is);
			File tarFilesDir = new File(dirPath);
			// mkdir creates only the last path level, so the parent of dirPath must already exist.
			tarFilesDir.mkdir();

			TarArchiveEntry entry = null;
			FileOutputStream fos = null;
			while ((entry = tIn.getNextTarEntry()) != null) {
				File tarFile = new File(dirPath + "/" + entry.getName());
				// Checked before anything is written, so an entry named '../x' aborts the
				// extraction with an IOException.
				checkInsideDir(tarFilesDir, tarFile, entry.getName());
				System.out.println("TAR File is: " + dirPath + "/"
						+ entry.getName() + "(" + entry.getSize() + ")");

				if (entry.isDirectory()) {
					System.out.println("Dir: " + tarFile.getPath());
					if (!tarFile.exists()) {
						tarFile.mkdirs();
						tarFile.setWritable(true);
						tarFile.setReadable(true);
					}
				} else {
					System.out.println("File: " + tarFile.getName());
					if (!tarFile.exists())
						tarFile.delete();
					fos = new FileOutputStream(tarFile);
					try {
						byte[] content = new byte[(int) entry.getSize()];
						int offset = 0;
						System.out.println("Byte Array length: " + content.length);
						tIn.read(content, offset, content.length - offset);
						fos.write(content, offset, content.length);
					} finally {
						fos.close();
					}
				}
			}
		} finally {
			if (tIn != null) tIn.close();
			if (is != null) is.close();
			if (baos != null) baos.close();
			if (gzIn != null) gzIn.close();
			if (fIn != null) fIn.close();
		}
	}

	/**
	 * pathTar is a regular expression that must match the whole entry name, as String.matches
	 * requires; entries are scanned in order and only the first match is used. If none matches or
	 * the archive is empty, nothing is written and no exception is raised.
	 */
	public static void extractFile(String targzPath, String pathTar,
			String filename, long skipBytes) throws FileNotFoundException,
			IOException {
		FileInputStream fIn = null;
		GzipCompressorInputStream gzIn = null;
		ByteArrayOutputStream baos = null;
		InputStream is = null;
		TarArchiveInputStream tIn = null;

		try {
			System.out.println(new File(".").getAbsolutePath());
			fIn = new FileInputStream(new File(targzPath));
			fIn.skip(skipBytes);
			gzIn = new GzipCompressorInputStream(fIn);
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = gzIn.read(buffer))) {
				baos.write(buffer, 0, n);
			}

			is = new ByteArrayInputStream(baos.toByteArray());
			tIn = new TarArchiveInputStream(is);

			TarArchiveEntry entry = null;
			FileOutputStream fos = null;
			if ((entry = tIn.getNextTarEntry()) != null) {
				while (!entry.getName().matches(pathTar)) {// Get Next Entry
					if ((entry = tIn.getNextTarEntry()) == null) {
						return;
					}
				}

				File tarFile = new File(filename);

				// The match is written to filename whatever the entry's own name, and only when it
				// is a regular file; a matching directory produces no output.
				if (entry.isFile()) {
					System.out.println("File: " + tarFile.getName());
					if (!tarFile.exists())
						tarFile.delete();
					fos = new FileOutputStream(tarFile);
					try {
						byte[] content = new byte[(int) entry.getSize()];
						int offset = 0;
						System.out.println("Byte Array length: " + content.length);
						tIn.read(content, offset, content.length - offset);
						fos.write(content, offset, content.length);
					} finally {
						fos.close();
					}
				}
			}
		} finally {
			if (tIn != null) tIn.close();
			if (is != null) is.close();
			if (baos != null) baos.close();
			if (gzIn != null) gzIn.close();
			if (fIn != null) fIn.close();
		}
	}
}
