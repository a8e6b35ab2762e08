/*
 * Builds and reads self-extracting firmware packages: a text script header followed by the raw
 * bytes of a tar.gz archive. pack fills the header template with the archive's size and MD5 and
 * appends the archive. unpack and unpackFile find where the archive starts by searching for the
 * script's end marker, then hand that offset to TarGz.
 */
package com.melmefen.firmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;

public class SelfExtracted {
	
	private static final String TEMPLATE = "./template/selfextracted.sh";
	private static final String CHARSET = "ISO-8859-1";
	
	/**
	 * Reads the file as ISO-8859-1, where each byte maps to one char, so a char index equals a
	 * byte offset. The offset skips the marker plus one more byte. For example, a marker at index
	 * 1000 gives 1000 + 9 + 1 = 1010. It returns -1 when the marker is missing or reading fails.
	 */
	private static long findOffset(String filePath) throws IOException{
		
		final int OFFSET_MAX = 16384;
		final String SCRIPT_END = "exit $res";
		long offset = -1;
		
		FileInputStream fis = null;
		
	    try {
	    	fis = new FileInputStream(filePath);
	    	int length = (fis.available()>OFFSET_MAX)?OFFSET_MAX:fis.available();
	    	fis.mark(length);
            String str = IOUtils.toString(fis, CHARSET);           
            long pos = str.indexOf(SCRIPT_END); 
      	    if(pos!=-1) offset = pos + SCRIPT_END.length()+1;
	    	System.out.println("Offset: " + offset );
	    } catch (IOException e ) {
	      e.printStackTrace();
	    }finally {
	      if (fis != null) fis.close();
	    }

	    return offset;
	}
	
	
	/**
	 * Digests everything after the first skipBytes bytes in 1 KB reads and returns lowercase hex,
	 * or null when an IOException is caught.
	 */
	public static String calcMD5(String filePath, long skipBytes) throws Exception{
		
		String res = null;
		FileInputStream fis = null;
	
		
	    try {
	    	MessageDigest md = MessageDigest.getInstance("MD5");
	    	fis = new FileInputStream(filePath);
	    	byte[] dataBytes = new byte[1024];
	 
	    	fis.skip(skipBytes);
	    	
	    	int nread = 0; 
	    	while ((nread = fis.read(dataBytes)) != -1) {
	    	  md.update(dataBytes, 0, nread);
	    	};
	    	
	    	byte[] mdbytes = md.digest();
	 
	    	//convert the byte to hex format
	    	StringBuffer sb = new StringBuffer();
	    	for (int i = 0; i < mdbytes.length; i++) {
	    	  // Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero,
	    	  // e.g. byte 0x0A gives 266, then "10a", then "0a".
	    	  sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
	    	}
  
	    	res = new String(sb.toString());
	    	
	    	System.out.println("Digest(in hex format):: " + sb.toString());
	    } catch (IOException e ) {
	      e.printStackTrace();
	    }finally {
	      if (fis != null) fis.close();
	    }

	    return res;
	}
	
	
	/**
	 * Writes the filled template, then copies the archive bytes after it. Any failure, including a
	 * null digest during replacement, is rethrown as IOException.
	 */
	public static void pack(String targzPath, String outfilePath) throws IOException {
		
		FileInputStream fisTemplate = null;
		FileInputStream fisTarGz = null;
		FileOutputStream fos = null;
		try {
			File fTarGz = new File(targzPath);			
			fos = new FileOutputStream(outfilePath);
			fisTemplate = new FileInputStream(TEMPLATE);
			String template = IOUtils.toString(fisTemplate, CHARSET);
	        // The CRC placeholder becomes ten zeros, MD5 becomes the digest of the whole archive,
	        // and the size becomes its length in bytes, e.g. "20480".
	        template = template.replaceAll("_CRC_", "0000000000");
	        template = template.replaceAll("_MD5_", calcMD5(targzPath,0));
	        template = template.replaceAll("_TARGZ_SIZE_", Long.toString(fTarGz.length()));
			fos.write(template.getBytes(Charset.forName(CHARSET)));

			fisTarGz = new FileInputStream(fTarGz);
	    	byte[] buffer = new byte[1024];	
			int nread = 0; 
	    	while ((nread = fisTarGz.read(buffer)) != -1) {
	    	  fos.write(buffer, 0, nread);
	    	}
	    	fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage(), e);
		}
		finally {
			if (fisTemplate != null) fisTemplate.close();
			if (fisTarGz != null) fisTarGz.close();
			if (fos != null) fos.close();
		}

	}
	
	
	public static void unpack(String infilePath, String outdirPath) throws IOException {
	
		// The offset search must find the marker in the header, or extraction gets -1.
		TarGz.extract(infilePath, outdirPath, findOffset(infilePath));
	}
	
	public static void unpackFile(String infilePath, String pathTar, String filename) throws IOException {
		
		TarGz.extractFile(infilePath, pathTar, filename, findOffset(infilePath));
	}	
	
}
