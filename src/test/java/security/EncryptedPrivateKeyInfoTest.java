/*
 * Checks EncryptedPrivateKeyInfo two ways. First, against DER bytes built by hand, where der makes
 * one element and info assembles the whole structure with room for stray fields. Second, through
 * real round trips of EC private keys under a PBE cipher. Every cipher and password key uses the
 * same algorithm, salt and iteration count, so what encrypt produces decrypts with
 * cipher(DECRYPT_MODE, "right") or password("right").
 */
package security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;

public class EncryptedPrivateKeyInfoTest
{

    private static final String ALGORITHM = "PBEWithMD5AndDES";
    /**
     * Already a complete element, so it is passed to der as is, unlike SALT and DATA, which der
     * wraps.
     */
    private static final byte OID[] = {6, 9, 42, -122, 72, -122, -9, 13, 1, 5, 3};
    private static final byte SALT[] = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte DATA[] = {9, 8, 7, 6, 5, 4, 3, 2};
    private static final byte NONE[] = {};

    /**
     * Writes tag, one length byte and the content; a single length byte is valid DER only up to
     * 127 content bytes, and every structure here stays far below.
     */
    private static byte[] der(int tag, byte[]... parts)
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte part[] : parts) {
            content.writeBytes(part);
        }
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(tag);
        value.write(content.size());
        value.writeBytes(content.toByteArray());
        return value.toByteArray();
    }

    private static byte[] info(byte algorithmExtra[], byte infoExtra[])
    {
        // Salt as an octet string, then an integer whose bytes 3 and -24 (232 unsigned) give
        // 3*256+232 = 1000, the count expected when reading.
        byte params[] = der(48, der(4, SALT), new byte[] {2, 2, 3, -24});
        // algorithmExtra lands inside the algorithm sequence after the parameters, infoExtra after
        // the encrypted data, letting tests add stray elements.
        return der(48, der(48, OID, params, algorithmExtra), der(4, DATA), infoExtra);
    }

    private static SecretKey password(String text)
        throws Exception
    {
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(text.toCharArray()));
    }

    private static Cipher cipher(int mode, String password)
        throws Exception
    {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // Fixed salt and count make encrypting and decrypting ciphers agree without passing
        // parameters between them.
        cipher.init(mode, password(password), new PBEParameterSpec(SALT, 1000));
        return cipher;
    }

    private static EncryptedPrivateKeyInfo encrypt(byte plain[])
        throws Exception
    {
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, "right");
        // getParameters carries the salt and count into the info, which getKeySpec with a key
        // needs to rebuild the cipher.
        return new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(plain));
    }

    private static PrivateKey newKey()
        throws Exception
    {
        return KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
    }

    private static PrivateKey rebuild(PKCS8EncodedKeySpec spec)
        throws Exception
    {
        return KeyFactory.getInstance("EC").generatePrivate(spec);
    }

    @Test
    public void readsEncodedInfo()
        throws Exception
    {
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(info(NONE, NONE));
        assertEquals(ALGORITHM, info.getAlgName());
        PBEParameterSpec spec = info.getAlgParameters().getParameterSpec(PBEParameterSpec.class);
        assertArrayEquals(SALT, spec.getSalt());
        assertEquals(1000, spec.getIterationCount());
        assertArrayEquals(DATA, info.getEncryptedData());
    }

    @Test
    public void makesAndEncodesInfo()
        throws Exception
    {
        AlgorithmParameters params = AlgorithmParameters.getInstance(ALGORITHM);
        params.init(new PBEParameterSpec(SALT, 1000));
        // The encoding must equal the hand-built bytes exactly.
        assertArrayEquals(info(NONE, NONE), new EncryptedPrivateKeyInfo(params, DATA).getEncoded());

        // Built from a name alone, the info holds no parameters, so after a round trip through
        // bytes getAlgParameters is null.
        EncryptedPrivateKeyInfo back = new EncryptedPrivateKeyInfo(new EncryptedPrivateKeyInfo(ALGORITHM, DATA).getEncoded());
        assertEquals(ALGORITHM, back.getAlgName());
        assertNull(back.getAlgParameters());
        assertArrayEquals(DATA, back.getEncryptedData());
    }

    @Test
    public void decryptsWithCipher()
        throws Exception
    {
        PrivateKey key = newKey();
        EncryptedPrivateKeyInfo info = encrypt(key.getEncoded());
        assertEquals(key, rebuild(info.getKeySpec(cipher(Cipher.DECRYPT_MODE, "right"))));
    }

    @Test
    public void decryptsWithKey()
        throws Exception
    {
        PrivateKey key = newKey();
        // Reparsing the encoded bytes makes the key paths read algorithm and parameters from DER
        // rather than from the built object.
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encrypt(key.getEncoded()).getEncoded());
        // The provider of a cipher for this algorithm, so lookup by name and by object both find
        // one that can decrypt.
        Provider provider = Cipher.getInstance(ALGORITHM).getProvider();
        assertEquals(key, rebuild(info.getKeySpec(password("right"))));
        assertEquals(key, rebuild(info.getKeySpec(password("right"), provider.getName())));
        assertEquals(key, rebuild(info.getKeySpec(password("right"), provider)));
    }

    @Test
    public void rejectsMalformedEncodings()
    {
        assertThrows(NullPointerException.class, () -> new EncryptedPrivateKeyInfo((byte[]) null));
        // Trailing data after the encrypted octet string, and below an extra element inside the
        // algorithm sequence, are refused.
        assertThrows(IOException.class, () -> new EncryptedPrivateKeyInfo(info(NONE, der(4, DATA))));
        assertThrows(IOException.class, () -> new EncryptedPrivateKeyInfo(info(new byte[] {5, 0}, NONE)));
    }

    @Test
    public void rejectsBadArguments()
        throws Exception
    {
        assertThrows(NoSuchAlgorithmException.class, () -> new EncryptedPrivateKeyInfo("NoSuchCipher", DATA));
        // Empty encrypted data is refused by both constructors.
        assertThrows(IllegalArgumentException.class, () -> new EncryptedPrivateKeyInfo(ALGORITHM, new byte[0]));
        AlgorithmParameters params = cipher(Cipher.ENCRYPT_MODE, "right").getParameters();
        assertThrows(IllegalArgumentException.class, () -> new EncryptedPrivateKeyInfo(params, new byte[0]));
    }

    @Test
    public void refusesWrongPasswordAndNonKeys()
        throws Exception
    {
        EncryptedPrivateKeyInfo info = encrypt(newKey().getEncoded());
        // The same wrong password fails differently by path: the Cipher form throws
        // InvalidKeySpecException, the key form InvalidKeyException.
        assertThrows(InvalidKeySpecException.class, () -> info.getKeySpec(cipher(Cipher.DECRYPT_MODE, "wrong")));
        assertThrows(InvalidKeyException.class, () -> info.getKeySpec(password("wrong")));

        // Well-formed DER that decrypts fine but is no PrivateKeyInfo, which begins with a version
        // INTEGER, not an octet string.
        EncryptedPrivateKeyInfo notKey = encrypt(der(48, der(4, DATA), der(48, OID), der(4, DATA)));
        assertThrows(InvalidKeySpecException.class, () -> notKey.getKeySpec(cipher(Cipher.DECRYPT_MODE, "right")));
        assertThrows(InvalidKeyException.class, () -> notKey.getKeySpec(password("right")));
    }

    @Test
    public void checksKeyAndProvider()
        throws Exception
    {
        EncryptedPrivateKeyInfo info = encrypt(newKey().getEncoded());
        assertThrows(NoSuchProviderException.class, () -> info.getKeySpec(password("right"), "NoSuchProvider"));
        // A null key or provider gives NullPointerException rather than a checked exception.
        assertThrows(NullPointerException.class, () -> info.getKeySpec((SecretKey) null));
        assertThrows(NullPointerException.class, () -> info.getKeySpec(password("right"), (Provider) null));
    }

}
