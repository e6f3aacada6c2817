/*
 * Provides two independent ways to hide strings. The static encrypt and decrypt methods run AES in
 * CBC mode with PKCS5 padding, take key and IV from the UTF-8 bytes of the given strings and
 * exchange ciphertext as Base64; the overloads without a key use the class constants. The instance
 * methods substitute each character through one of ten permutations of the crib alphabet, picked
 * by position modulo ten. init builds those permutations from a fixed-seed Random, so the same
 * crib yields the same tables on every run.
 */
package mlib;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class MEncrypt {
	
	private static final String iKey = "SixxxteenOhEight";    
	private static final String iInitVector = "TheWayOfTheWorld";
	
	private String iX;
	private String[] iCrib;

	
	public static void main(String[] args) {
		
        System.out.println("[Encrypt] Hello World! -> " + MEncrypt.encrypt("Hello World!"));
        System.out.println("[Decrypt] 2s9pgFmm/MLtKsAAGpbvgw== -> " + MEncrypt.decrypt("2s9pgFmm/MLtKsAAGpbvgw=="));
	}

	/**
	 * Exceptions are swallowed here and in the other wrappers, so null is the only sign of
	 * failure.
	 */
	public static String encrypt(String value) {
		
        try {
            return encryptValue(iKey, iInitVector, value);
        } catch (Exception ex) {
        }
        return null;
	}

	public static String encrypt(String key, String initVector, String value) {
		
		try {
            return encryptValue(key, initVector, value);
        } catch (Exception ex) {
        }
        return null;
	}

	/**
	 * AES needs a 16, 24 or 32 byte key and CBC a 16 byte IV, so other lengths make init throw.
	 * Plaintext is encoded with the platform default charset, as decryptValue decodes it, so both
	 * ends must share that charset for non-ASCII text.
	 */
	public static String encryptValue(String key, String initVector, String value) throws Exception {
	    
    	IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        byte[] encrypted = cipher.doFinal(value.getBytes());
        return Base64.encodeBase64String(encrypted);
	}


	public static String decrypt( String encrypted) {
        
        try {
            return decryptValue(iKey, iInitVector, encrypted);
        } catch (Exception ex) {
        }
        return null;
    
	}

	public static String decrypt(String key, String initVector, String encrypted) {
		
		try {
            return decryptValue(key, initVector, encrypted);
        } catch (Exception ex) {
        }
        return null;
	}

	
	public static String decryptValue(String key, String initVector, String encrypted) throws Exception {
		
	    IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        byte[] original = cipher.doFinal(Base64.decodeBase64(encrypted));
        return new String(original);
	}


	// old simple approach
	
	public static String scramble(String crib, String s) {
		// Tables are rebuilt on every call; reversing needs descramble on an instance built from
		// the same crib.
		MEncrypt e = new MEncrypt(crib);
		return e.scramble(s);
	}

	
	public MEncrypt() {
		// Characters outside this alphabet scramble to '!'.
		iX = "0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz";
		init();
	}
	
	public MEncrypt(String crib) {
		iX = crib;
		init();
	}
	
	public String scramble(String s) {
		return scrambleWord(s);
	}

	public String descramble(String s) {
		return descrambleWord(s);
	}

	/**
	 * Each of the ten tables is a permutation of iX: a random character is redrawn until card
	 * shows it is not yet in the table. The characters of iX must be distinct, or a table can
	 * never reach full length and the loop never ends.
	 */
	private void init() {
		
		Random r = new Random(1000);
		
		iCrib = new String[10];
		
		for (int i = 0 ; i < 10 ; i++) {
			iCrib[i] = "";
			for (int j = 0 ; j < iX.length() ; j++) {
				char c;
				do {
					c = iX.charAt(r.nextInt(iX.length()));
				} while (card(iCrib[i], c) > -1);
				iCrib[i] += c;
			}
		}
	}

	/**
	 * Index of the first c in s, or -1; serves both as membership test and position lookup.
	 */
	private int card(String s, char c) {
		for (int i = 0 ; i < s.length() ; i++) {
			if (s.charAt(i) == c)
				return i;
		}
		return -1;
	}
	
	private String crib(int i) {
		return iCrib[i];	
	}

	/**
	 * Character i goes through table i % 10, so one letter scrambles differently at positions 0
	 * and 1 and the pattern repeats every ten characters.
	 */
	private String scrambleWord(String word) {
		String s = "";
		for (int i = 0 ; i < word.length() ; i++)
			s += scrambleChar(i % 10, word.charAt(i));	
		return s;
	}

	private String descrambleWord(String sWord) {
		String s = "";
		for (int i = 0 ; i < sWord.length() ; i++)
			s += descrambleChar(i % 10, sWord.charAt(i));	
		return s;
	}

	/**
	 * The index of c in iX selects the character at that index of the table.
	 */
	private char scrambleChar(int i, char c) {
		int p = card(iX, c);
		if (p == -1) {
			System.out.println(" >>> Error: '" + c + "' is not a valid character");
			return '!';
		}
		return crib(i).charAt(p);	
	}

	/**
	 * Inverse lookup: the index of c in the table selects the character at that index of iX.
	 */
	private char descrambleChar(int i, char c) {
		int p = card(crib(i), c);
		if (p == -1) {
			System.out.println(" >>> Error: '" + c + "' is not a valid character");
			return '!';
		} 
		return iX.charAt(p);	 
	}
}
