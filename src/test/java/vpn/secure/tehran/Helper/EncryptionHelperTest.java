/*
 * Round-trips a config containing non-ASCII text through the backend's encode and
 * EncryptionHelper.decrypt, then checks that broken input is refused.
 */
package vpn.secure.tehran.Helper;

import static org.junit.Assert.*;

import android.util.Base64;

import org.junit.Test;

import java.util.Arrays;

import vpn.secure.tehran.AppTestBase;

public class EncryptionHelperTest extends AppTestBase {

    @Test
    public void decryptsTheBackendEncodingAndRejectsBrokenInput() throws Exception {
        String config = "{\"outbounds\":[{\"tag\":\"de-1\",\"protocol\":\"vless\"}],\"remark\":\"آلمان\"}";
        String encoded = backend.encode(config);
        assertEquals(config, EncryptionHelper.decrypt(encoded));

        // Each of these inputs must make decrypt return null rather than throw: a ciphertext one
        // byte short, an 8-byte buffer, text that isn't Base64, 32 zero bytes, and null.
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        assertNull(EncryptionHelper.decrypt(Base64.encodeToString(Arrays.copyOf(bytes, bytes.length - 1), Base64.DEFAULT)));
        assertNull(EncryptionHelper.decrypt(Base64.encodeToString(Arrays.copyOf(bytes, 8), Base64.DEFAULT)));
        assertNull(EncryptionHelper.decrypt("not base64 ***"));
        assertNull(EncryptionHelper.decrypt(Base64.encodeToString(new byte[32], Base64.DEFAULT)));
        assertNull(EncryptionHelper.decrypt(null));
    }
}
