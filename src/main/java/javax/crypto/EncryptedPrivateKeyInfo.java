/*
 * Holds an encrypted PKCS#8 private key as an algorithm identifier plus ciphertext, matching the
 * DER structure SEQUENCE { AlgorithmIdentifier, OCTET STRING }. An instance is built either by
 * parsing that DER or from an algorithm name or parameters plus the ciphertext. The getKeySpec
 * methods decrypt the ciphertext with a Cipher, check that the plaintext parses as a
 * PrivateKeyInfo sequence, and wrap it in a PKCS8EncodedKeySpec. The DER form is kept from parsing
 * or built lazily by getEncoded. Byte arrays are cloned on the way in and out, so callers never
 * share the internal arrays.
 */
package javax.crypto;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class EncryptedPrivateKeyInfo
{

    public EncryptedPrivateKeyInfo(byte encodedBytes[])
        throws IOException
    {
        if (encodedBytes == null) {
            throw new NullPointerException(strings[12]);
        }
        // The cloned input is kept as the cached encoding, so getEncoded returns exactly the bytes
        // that were parsed.
        encoded = encodedBytes.clone();
        DerValue   value = new DerValue(encoded);
        DerValue   parts[] = new DerValue[2];
        try {
            // The outer sequence must hold exactly two elements; anything left after the second
            // raises an IOException.
            parts[0] = value.getData().getDerValue();
            parts[1] = value.getData().getDerValue();
            if (value.getData().available() != 0) {
                throw new IOException(strings[13] + value.getData().available());
            }
        }
        catch (IOException e) {
            throw e;
        }
        try {
            algId = AlgorithmId.parse(parts[0]);
            // The algorithm identifier must use up its whole element, and the encrypted data below
            // must be a single octet string with nothing after it.
            if (parts[0].getData().available() != 0) {
                throw new IOException(strings[10]);
            }
        }
        catch (IOException e) {
            throw e;
        }
        try {
            encryptedData = parts[1].getOctetString();
            if (parts[1].getData().available() != 0) {
                throw new IOException(strings[11]);
            }
        }
        catch (IOException e) {
            throw e;
        }
    }
    public EncryptedPrivateKeyInfo(String algName, byte data[])
        throws NoSuchAlgorithmException
    {
        if (algName == null) {
            throw new NullPointerException(strings[23]);
        }
        try {
            // The checks run in order: a null name raises NullPointerException, an unknown name
            // raises NoSuchAlgorithmException, then null data raises NullPointerException and
            // empty data raises IllegalArgumentException.
            algId = AlgorithmId.get(algName);
            if (data == null) {
                throw new NullPointerException(strings[22]);
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw e;
        }
        if (data.length == 0) {
            throw new IllegalArgumentException(strings[21]);
        }
        encryptedData = data.clone();
        // No encoding exists yet; getEncoded builds it on first use.
        encoded = null;
    }

    public EncryptedPrivateKeyInfo(AlgorithmParameters algParams, byte data[])
        throws NoSuchAlgorithmException
    {
        if (algParams == null) {
            throw new NullPointerException(strings[2]);
        }
        try {
            // The same check order applies as in the name-based constructor, with the identifier
            // taken from the parameters object.
            algId = AlgorithmId.get(algParams);
            if (data == null) {
                throw new NullPointerException(strings[1]);
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw e;
        }
        if (data.length == 0) {
            throw new IllegalArgumentException(strings[0]);
        }
        encryptedData = data.clone();
        encoded = null;
    }

    public String getAlgName()
    {
        return algId.getName();
    }

    public AlgorithmParameters getAlgParameters()
    {
        return algId.getAlgParameters();
    }

    public byte[] getEncryptedData()
    {
        return encryptedData.clone();
    }

    /**
     * The caller must have initialized the cipher for decryption with its own key and parameters,
     * because the stored parameters are not applied here. An uninitialized cipher's
     * IllegalStateException, like any decryption or parse failure, becomes
     * InvalidKeySpecException. A null cipher is not caught and throws NullPointerException.
     */
    public PKCS8EncodedKeySpec getKeySpec(Cipher cipher)
        throws InvalidKeySpecException
    {
        byte decrypted[];
        try {
            decrypted = cipher.doFinal(encryptedData);
            validate(decrypted);
        }
        catch (GeneralSecurityException | IOException | IllegalStateException e) {
            throw new InvalidKeySpecException(strings[14], e);
        }
        return new PKCS8EncodedKeySpec(decrypted);
    }

    /**
     * A null provider means Cipher.getInstance picks the provider by the usual lookup. The cipher
     * is initialized with the stored algorithm parameters.
     */
    private PKCS8EncodedKeySpec decrypt(Key    key, Provider    provider)
        throws NoSuchAlgorithmException, InvalidKeyException
    {
        byte decrypted[];
        try {
            Cipher cipher;
            if (provider == null) {
                cipher = Cipher.getInstance(algId.getName());
            } else {
                cipher = Cipher.getInstance(algId.getName(), provider);
            }
            cipher.init(Cipher.DECRYPT_MODE, key, algId.getAlgParameters());
            decrypted = cipher.doFinal(encryptedData);
            validate(decrypted);
        }
        catch (NoSuchAlgorithmException e) {
            throw e;
        }
        catch (GeneralSecurityException | IOException e) {
            throw new InvalidKeyException(strings[20], e);
        }
        return new PKCS8EncodedKeySpec(decrypted);
    }

    public PKCS8EncodedKeySpec getKeySpec(Key    key)
        throws NoSuchAlgorithmException, InvalidKeyException
    {
        // The key is checked before any cipher lookup, so a null key fails the same way whatever
        // the algorithm.
        if (key == null) {
            throw new NullPointerException(strings[15]);
        }
        return decrypt(key, null);
    }

    public PKCS8EncodedKeySpec getKeySpec(Key    key, String providerName)
        throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException
    {
        if (key == null) {
            throw new NullPointerException(strings[19]);
        }
        if (providerName == null) {
            throw new NullPointerException(strings[18]);
        }
        // An unknown provider name raises NoSuchProviderException rather than falling back to the
        // default lookup.
        Provider provider = Security.getProvider(providerName);
        if (provider == null) {
            throw new NoSuchProviderException(strings[17] + providerName + strings[16]);
        }
        return decrypt(key, provider);
    }

    public PKCS8EncodedKeySpec getKeySpec(Key    key, Provider    provider)
        throws NoSuchAlgorithmException, InvalidKeyException
    {
        if (key == null) {
            throw new NullPointerException(strings[9]);
        }
        // Unlike the private decrypt, a null provider is rejected here instead of meaning "any
        // provider".
        if (provider == null) {
            throw new NullPointerException(strings[8]);
        }
        return decrypt(key, provider);
    }

    private static void checkTag(DerValue   value, byte expectedTag, String fieldName)
        throws IOException
    {
        try {
            if (value.getTag() != expectedTag) {
                throw new IOException(strings[3] + fieldName);
            }
        }
        catch (IOException e) {
            throw e;
        }
    }

    /**
     * Checks that the decrypted bytes have the PKCS#8 PrivateKeyInfo shape: an INTEGER version, an
     * algorithm sequence, an OCTET STRING key and optionally a fourth attributes element.
     * Plaintext that does not parse this way, for example from the wrong key, surfaces through the
     * callers as an invalid key or key spec.
     */
    private static void validate(byte keyBytes[])
        throws IOException
    {
        DerValue   sequence[] = (new DerInputStream(keyBytes)).getSequence(3);
        switch (sequence.length) {
            case 3:
                break;
            case 4:
                // optional context-specific [0] attributes
                checkTag(sequence[3], DerValue.TAG_CONTEXT, strings[4]);
                break;
            default:
                throw new IOException(strings[6]);
        }
        checkTag(sequence[0], DerValue.tag_Integer, strings[5]);
        DerInputStream   algorithmStream = sequence[1].toDerInputStream();
        try {
            // The algorithm element must start with an OID; if bytes remain, one more value (the
            // parameters) is read.
            algorithmStream.getOID();
            if (algorithmStream.available() != 0) {
                algorithmStream.getDerValue();
            }
        }
        catch (IOException e) {
            throw e;
        }
        checkTag(sequence[2], DerValue.tag_OctetString, strings[7]);
    }

    public byte[] getEncoded()
        throws IOException
    {
        // The encoding is built once and cached; later calls reuse it.
        if (encoded == null) {
            DerOutputStream   out = new DerOutputStream();
            DerOutputStream   content = new DerOutputStream();
            algId.encode(content);
            content.putOctetString(encryptedData);
            out.write(DerValue.tag_Sequence, content);
            encoded = out.toByteArray();
        }
        // A clone is returned so callers cannot alter the cached encoding.
        return encoded.clone();
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded.
    private static String decode(String encodedText)
    {
        char[] chars = encodedText.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private AlgorithmId algId;
    /**
     * Never null once a constructor has finished.
     */
    private byte encryptedData[];
    /**
     * Null until the parsing constructor or getEncoded fills it.
     */
    private byte encoded[] = null;
    /**
     * Exception message fragments, each read by a fixed index at its point of use.
     */
    private static final String strings[] = new String [] {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

}
