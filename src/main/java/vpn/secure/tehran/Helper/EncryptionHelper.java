package vpn.secure.tehran.Helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.R;

public class EncryptionHelper {

    /**
     * Reverses the backend's encoding: Base64 of IV (16 bytes) followed by the AES/CBC/PKCS5Padding
     * ciphertext, keyed with SHA-256 of the config_key setting. Returns null when it can't be decoded.
     */
    public static String decrypt(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(MainApplication.context.getString(R.string.config_key).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
