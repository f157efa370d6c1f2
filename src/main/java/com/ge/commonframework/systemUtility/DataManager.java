/*
 * Stores strings in the private "save" SharedPreferences file, AES-encrypted and hex-encoded, and
 * reads them back. The key comes from a 16-character random alphanumeric seed that generateKey
 * creates on first use and saves in the same file under SECURE_KEY_SEED. Later calls reuse that
 * seed, so data saved under one seed can be read back only while that seed stays in place. Both
 * StoreDataToLocal and LoadDataFromLocal go through generateKey. Errors are caught and turned into
 * sentinel return values rather than thrown.
 */
package com.ge.commonframework.systemUtility;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataManager {
    private static String algorithm = "AES";
    private static SecureRandom secureRandom = new SecureRandom();
    private static final String SECURE_KEY_SEED = "SECURE_KEY_SEED";
    private static final String ALPHA_NUMERIC_VALUES = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Parses two hex digits per byte, so "0aff" gives {10, -1}; an odd trailing digit is ignored,
     * null or empty input returns null, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToByteArray(String hexString) {
        if (hexString == null || hexString.length() == 0) {
            return null;
        }
        byte[] byteArray = new byte[hexString.length() / 2];
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return byteArray;
    }

    /**
     * Returns the hex ciphertext it saved under key, or an empty string if key setup or encryption
     * threw, in which case nothing is written.
     */
    public static String StoreDataToLocal(Context context, String key, String data) {
        byte outbuf[] = null;
        try {
            Key k = generateKey(context);
            Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.ENCRYPT_MODE, k);

            outbuf = c.doFinal(data.getBytes());

        } catch (Exception e) {
        }

        if (outbuf != null) {

            StringBuffer HexString = new StringBuffer(outbuf.length * 2);

            for (int i = 0; i < outbuf.length; i++) {
                // Pads each byte to two digits: 0x0A gives "00a", whose last two characters are
                // "0a"; 0xFF gives "0ff", whose last two are "ff".
                String hex = "0" + Integer.toHexString(0xff & outbuf[i]);
                HexString.append(hex.substring(hex.length() - 2));
            }

            SharedPreferences pref = context.getSharedPreferences("save", 0); // 0 - for private mode
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(key, HexString.toString()); // Storing string
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }

            return HexString.toString();
        }
        return "";
    }

    /**
     * Returns the decrypted text, the literal "BadPaddingException" when decryption throws that
     * exception, an empty string for any other error, and "null" only if the preferences object is
     * null.
     */
    public static String LoadDataFromLocal(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("save", 0); // 0 - for private mode
        if (pref != null) {
            byte outbuf[];
            String tempstr = pref.getString(key, "");
            String finalstr = "BadPaddingException";
            try {
                Key k = generateKey(context);
                Cipher c = Cipher.getInstance(algorithm);
                c.init(Cipher.DECRYPT_MODE, k);
                outbuf = DataManager.hexToByteArray(tempstr);
                byte[] decode = c.doFinal(outbuf);
                finalstr = decode == null ? "null" : new String(decode);
            } catch (BadPaddingException e) {
            } catch (Exception e) {
                finalstr = "";
            }
            return finalstr;
        }
        return "null";
    }

    private static Key generateKey(Context context) throws Exception {
        String keySeed = getStoredKeySeed(context);

        // An empty stored seed means none exists yet, so a new one is created and saved; otherwise
        // the stored one is reused.
        if (keySeed.length() == 0) { //Only generate if not generated or exists
            keySeed = generateKeySeed(context);
        } //else, we must have gotten a stored key seed

        // 16 alphanumeric characters give 16 bytes, so the key is 128 bits long.
        byte[] keySeedBytes = keySeed.getBytes(); //Convert seed to byte[] for secret key)

        SecretKeySpec skeySpec = new SecretKeySpec(keySeedBytes, algorithm); //Build symmetric key
        return skeySpec;
    }

    private static String generateKeySeed(Context context) {
        //Build key string containing random alphanumeric sequence
        StringBuilder sb = new StringBuilder(16);
        // Each of the 16 characters is drawn uniformly from the 62 in ALPHA_NUMERIC_VALUES.
        for( int i = 0; i < 16; i++ )
            sb.append(ALPHA_NUMERIC_VALUES.charAt(secureRandom.nextInt(ALPHA_NUMERIC_VALUES.length())));
        //Save secure key sequence to shared prefs for later use
        SharedPreferences pref = context.getSharedPreferences("save", 0); // 0 - for private mode
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(SECURE_KEY_SEED, sb.toString());
            // The seed is saved before it is returned, so the next generateKey call builds the
            // same key.
            editor.commit();
        }
        //Return the generated key sequence
        return sb.toString();
    }

    private static String getStoredKeySeed(Context context) {
        //Get stored secure key sequence from shared prefs
        SharedPreferences pref = context.getSharedPreferences("save", 0); // 0 - for private mode
        if (pref != null) {
            return pref.getString(SECURE_KEY_SEED, "");
        }
        //No data found in shared
        return "";
    }
}
