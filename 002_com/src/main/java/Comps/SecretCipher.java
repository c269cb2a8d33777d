/*
 * DES cipher built from a given key, or from a built-in default key when the key is null, always
 * with a fixed initialization vector.
 */
package Comps;

import com.mirivia.crypto.DesCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class SecretCipher extends DesCipher {

    private final static byte[] defaultIv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    private static byte[] defaultKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * May throw any of the listed crypto exceptions, which WinAidApp logs before falling back.
     */
    SecretCipher(byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        super(key == null ? defaultKey : key, defaultIv);
    }

}
