/*
 * Static helpers for ChaCha20-Poly1305 through the platform's Cipher: createNonce draws a random
 * nonce, and both directions share one crypt routine that builds a fresh Cipher per call.
 */
package com.obtatix.tunnel_android.lib;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ChaCha20-Poly1305 with a 12-byte nonce; the 16-byte tag follows the ciphertext. Failures are
 * unchecked.
 */
public class ChaCha20Util {
    private static final SecureRandom random = new SecureRandom();

    public static byte[] createNonce() {
        // 12 bytes is the nonce size ChaCha20-Poly1305 takes; a nonce must never repeat under the
        // same key.
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        return nonce;
    }

    public static byte[] chaCha20Poly1305Encrypt(byte[] data, byte[] key, byte[] nonce) {
        return crypt(Cipher.ENCRYPT_MODE, data, key, nonce);
    }

    public static byte[] chaCha20Poly1305Decrypt(byte[] cipher, byte[] key, byte[] nonce) {
        return crypt(Cipher.DECRYPT_MODE, cipher, key, nonce);
    }

    private static byte[] crypt(int mode, byte[] input, byte[] key, byte[] nonce) {
        try {
            // A wrong key, nonce or altered input makes decryption fail its tag check with
            // AEADBadTagException, a GeneralSecurityException, so it surfaces as
            // IllegalStateException.
            Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
            cipher.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
