/*
 * Wraps a buffered source so that reads return AES/CBC-decrypted bytes: the constructor builds a
 * Cipher from the key and IV, pipes the input through a CipherInputStream and adapts that back
 * into an Okio Source. read, timeout and close all go to that wrapped source.
 */
package it.ixnenex.downloader;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

/**
 * Source that decrypts AES/CBC encrypted data read from another source.
 */
class CipherSource implements Source {

    private final Source source;

    CipherSource(BufferedSource source, byte[] key, byte[] iv) throws GeneralSecurityException {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        // PKCS7 padding is stripped from the last block, so the plaintext comes out 1 to 16 bytes
        // shorter than the ciphertext; a bad key length or IV makes init throw.
        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS7Padding");
        decrypt.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        CipherInputStream cipherInputStream = new CipherInputStream(source.inputStream(), decrypt);
        this.source = Okio.source(cipherInputStream);
    }

    @Override
    public void close() throws IOException {
        // Closing the adapted stream closes the CipherInputStream and with it the input source.
        source.close();
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        return source.read(sink, byteCount);
    }

    @Override
    public Timeout timeout() {
        return source.timeout();
    }
}
