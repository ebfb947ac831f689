/*
 * Makes a random 128-bit AES key and a random IV, encrypts or decrypts data with AES in CBC mode
 * through a padded block cipher, and wraps the key and IV together under an RSA public key with
 * PKCS#1 padding. The key and IV from the two generators feed both the AES calls and
 * generateNegotiationKeys, so the same pair must be passed to encryptAES and decryptAES for a
 * round trip.
 */
package im.zing.utils;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class CipherUtil {

    private static final String RSA_KEY_MODULUS = "163198634950724409463273990660050643827266149133505815358715945895337640270778373841290369360344062758622595384392493229334390738720097959573686406730099456644792234873240502251875844348909101289086452920066223814812389503247939616726954294353218207053290490515359587822539876632925741203217905183456713689021";
    private final static String RSA_KEY_EXPONENT = "65537";
    private static final int AES_KEY_LENGTH = 16; //16 bytes, 128 bits

    public static byte[] generateAESKey() throws Exception {
        SecureRandom secureRandom = new SecureRandom();
        byte[] aes_key_bytes = new byte[AES_KEY_LENGTH];
        secureRandom.nextBytes(aes_key_bytes);

        return aes_key_bytes;
    }

    //Generate random iv key, the size should match the cipher's block size
    public static byte[] generateIVKey() throws Exception {
        SecureRandom secureRandom = new SecureRandom();
        // The cipher is built only to read its block size, 16 bytes for AES, so the IV matches the
        // CBC block.
        PaddedBufferedBlockCipher symmetricBlockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESLightEngine()));
        int symmetricBlockSize = symmetricBlockCipher.getBlockSize();

        byte[] iv = new byte[symmetricBlockSize];
        secureRandom.nextBytes(iv);

        return iv;
    }

    //Decrypt with AES
    public static byte[] decryptAES(byte[] cipher, byte[] key, byte[] iv) throws Exception {
        //Block cipher
        PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESLightEngine()));

        CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);
        // false selects decryption; the padding is removed in doFinal, which throws if the padding
        // is not valid.
        aes.init(false, ivAndKey);

        return cipherDataAES(aes, cipher);
    }

    //Encrypt with AES
    public static byte[] encryptAES(byte[] plain, byte[] key, byte[] iv) throws Exception {
        //Block cipher
        PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESLightEngine()));

        CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);
        aes.init(true, ivAndKey);

        return cipherDataAES(aes, plain);
    }

    private static byte[] cipherDataAES(PaddedBufferedBlockCipher cipher, byte[] data)
            throws Exception {
        // getOutputSize is an upper bound that covers the padding block added on encryption, so
        // the buffer is trimmed afterwards to the bytes actually written.
        byte[] outBuf = new byte[cipher.getOutputSize(data.length)];

        int length1 = cipher.processBytes(data, 0, data.length, outBuf, 0);
        // doFinal flushes the buffered last block and adds or removes padding; encrypting 20 bytes
        // writes 16 in processBytes and 16 here, giving 32.
        int length2 = cipher.doFinal(outBuf, length1);
        int actualLength = length1 + length2;
        byte[] result = new byte[actualLength];
        System.arraycopy(outBuf, 0, result, 0, result.length);

        return result;
    }

    //Encrypt with RSA
    public static byte[] encryptRSA(byte[] input) throws Exception {
        AsymmetricBlockCipher asymmetricBlockCipher = new PKCS1Encoding(new RSAEngine());
        // false marks a public key; the modulus comes from the system property zing.server.key
        // when it is set, else from RSA_KEY_MODULUS, with exponent 65537.
        asymmetricBlockCipher.init(true, new RSAKeyParameters(false, new BigInteger(System.getProperty("zing.server.key", RSA_KEY_MODULUS)), new BigInteger(RSA_KEY_EXPONENT)));

        // PKCS#1 padding limits one block to the modulus length in bytes minus 11, and
        // processBlock handles only a single block.
        return asymmetricBlockCipher.processBlock(input, 0, input.length);
    }

    /*
        Combine the negotiation keys and encrypt them with the rsa key.
     */
    public static byte[] generateNegotiationKeys(byte[] aes_key, byte[] iv_key) throws Exception {
        byte[] combinedKeys = new byte[aes_key.length + iv_key.length];
        System.arraycopy(aes_key, 0, combinedKeys, 0, aes_key.length);
        // The key goes first and the IV right after it, so a 16-byte key and a 16-byte IV form one
        // 32-byte block with the IV starting at offset 16.
        System.arraycopy(iv_key, 0, combinedKeys, aes_key.length, iv_key.length);
        return encryptRSA(combinedKeys);
    }
}
