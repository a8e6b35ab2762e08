/*
 * Encrypts and decrypts whole files with a password-based AES cipher from the BouncyCastle
 * provider, using the salted file layout of OpenSSL. encrypt writes a header and a random salt,
 * then pipes the plain file through a cipher stream. decrypt reads and checks the header, rebuilds
 * the same cipher from the stored salt, and pipes the rest back out. initProvider must register
 * the provider before either call.
 */
package com.melmefen.firmware;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Encryptor {

    /**
     * Each encrypted file starts with a 16-byte prefix: the 8 ASCII header bytes, then the 8 salt
     * bytes, then the ciphertext.
     */
    private static final int SALT_SIZE_BYTES = 8;
    private static final String OPENSSL_HEADER_STRING = "Salted__";
    private static final String OPENSSL_HEADER_ENCODE = "ASCII";

	private static final String PASSWORD = "12345678";
	private static final String cipher = "PBEWITHMD5AND256BITAES-CBC-OPENSSL";
	private static final char[] password = PASSWORD.toCharArray();

	/**
	 * The factory derives the key from the password alone, and the salt and iteration count travel
	 * in the parameter spec. encrypt and decrypt both pass a count of 1, and the two must match
	 * for decryption to work.
	 */
	private static Cipher initCipher(char[] password, byte[] salt, int cipherMode, String algorithm, int iterationCount) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		PBEKeySpec keySpec = new PBEKeySpec(password);
		SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
		SecretKey key = factory.generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(cipherMode, key, new PBEParameterSpec(salt, iterationCount));

		return cipher;
	}

	private static void writeSalt(OutputStream output, byte[] salt) throws IOException {
		output.write(OPENSSL_HEADER_STRING.getBytes(OPENSSL_HEADER_ENCODE));
		output.write(salt);
	}

	private static byte[] readSalt(InputStream input) throws IOException {
		byte[] headerBytes = new byte[OPENSSL_HEADER_STRING.length()];
		input.read(headerBytes);
		String headerString = new String(headerBytes, OPENSSL_HEADER_ENCODE);
		// A file whose first 8 bytes are not the header is rejected before any cipher is built.
		if(!OPENSSL_HEADER_STRING.equals(headerString)){
			throw new IllegalArgumentException("Unexpected file header "+headerString);
		}
		byte[] salt = new byte[SALT_SIZE_BYTES];
		input.read(salt);
		return salt;
	}

	/**
	 * Copies through a 1 KB buffer. After input ends (read returns -1), the loop keeps going while
	 * bytes remain in the buffer. For example, a final read of 300 bytes is flipped and written,
	 * and once compact leaves position 0 the loop stops.
	 */
	private static void pipe(ReadableByteChannel in, WritableByteChannel out) throws Exception{
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		while(in.read(buffer) >= 0 || buffer.position() > 0) {
			buffer.flip();
			out.write(buffer);
			buffer.compact();
		}
	}

    /**
     * Must run before encrypt or decrypt, because the cipher name used below comes from this
     * provider.
     */
    static public void initProvider(){
        Security.addProvider(new BouncyCastleProvider());
    }


    public static void encrypt(String origfilePath, String encryptedfilePath) throws Exception{
        Path originalFilePath = Paths.get(origfilePath);
        Path encryptedFilePath = Paths.get(encryptedfilePath);


        // A fresh random salt per call means encrypting the same file twice gives different
        // output. decrypt gets the salt back from the header.
        byte[] encryptSalt = new byte[SALT_SIZE_BYTES];
        new SecureRandom().nextBytes(encryptSalt);

        Cipher encryptCipher = initCipher(password, encryptSalt, Cipher.ENCRYPT_MODE, cipher, 1);

        try (
                FileChannel clearDataFileChannel = FileChannel.open(originalFilePath, StandardOpenOption.READ);
                OutputStream encryptedFileStream = Files.newOutputStream(encryptedFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                OutputStream cipherOutputStream = new CipherOutputStream(encryptedFileStream, encryptCipher);
        ) {
            // The header goes to the raw stream, so it stays unencrypted. Resources close in
            // reverse order, so the cipher stream closes first, writes the final padded block and
            // then closes the file stream.
            writeSalt(encryptedFileStream, encryptSalt);
            pipe(clearDataFileChannel, Channels.newChannel(cipherOutputStream));
        }
    }



    public static void decrypt(String encryptedfilePath, String decryptedfilePath) throws Exception{
        Path encryptedFilePath = Paths.get(encryptedfilePath);
        Path decryptedFilePath = Paths.get(decryptedfilePath);


        byte[] decryptSalt;

        CipherInputStream cipherInputStream = null;
        try (
                InputStream encryptedDataInputStream = Files.newInputStream(encryptedFilePath, StandardOpenOption.READ);
                FileChannel decryptedFileChannel = FileChannel.open(decryptedFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        ) {

            // The salt is read from the raw stream before wrapping it, so the cipher sees only the
            // bytes after the 16-byte prefix.
            decryptSalt = readSalt(encryptedDataInputStream);

            Cipher decryptCipher = initCipher(password, decryptSalt, Cipher.DECRYPT_MODE, cipher, 1);

            cipherInputStream = new CipherInputStream(encryptedDataInputStream, decryptCipher);
            pipe(Channels.newChannel(cipherInputStream), decryptedFileChannel);

        }
        finally{
            // The cipher stream is created inside the try, so it is closed here rather than as a
            // try resource.
            if(cipherInputStream!=null)
                cipherInputStream.close();
        }
    }

}
