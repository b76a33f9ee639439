/*
 * The password key is the only thing both halves share: the salt and iteration count the cipher
 * used travel inside the encoded bytes, so decryption needs nothing else from the encrypting
 * cipher.
 */
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

// Encrypts a new private key with a password, encodes it as an EncryptedPrivateKeyInfo, reads it back and decrypts it.
public class Example
{

    public static void main(String args[])
        throws Exception
    {
        PrivateKey privateKey = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        String algorithm = "PBEWithSHA1AndDESede";
        SecretKey password = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec("secret".toCharArray()));
        Cipher cipher = Cipher.getInstance(algorithm);
        // With no parameters given, the provider picks the salt and iteration count itself;
        // getParameters hands them to the info below.
        cipher.init(Cipher.ENCRYPT_MODE, password);
        // The PKCS#8 encoding is what gets encrypted, so getKeySpec later returns it as a
        // PKCS8EncodedKeySpec that KeyFactory can read.
        byte encrypted[] = cipher.doFinal(privateKey.getEncoded());

        byte encoded[] = new EncryptedPrivateKeyInfo(cipher.getParameters(), encrypted).getEncoded();
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encoded);
        PrivateKey rebuilt = KeyFactory.getInstance("EC").generatePrivate(info.getKeySpec(password));

        System.out.println("algorithm: " + info.getAlgName());
        System.out.println("same key came back: " + rebuilt.equals(privateKey));
    }

}
