package dorlaren.android.sanctuarypark.remote;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the mobile key that every server call carries: the user and the server's date key,
 * encrypted with AES under the secret the app shares with the server, written as lowercase hex so
 * it can go into a URL as it is.
 */
public class AESEncryptor {

	private static final byte[] SECRET = {0x53, 0x61, 0x6e, 0x63, 0x74, 0x75, 0x61, 0x72, 0x79, 0x50, 0x61, 0x72, 0x6b, 0x4b, 0x65, 0x79};

	public static String getEncryptedKey(String tdsUser, String dateKey) throws GeneralSecurityException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET, "AES"));
		byte[] encrypted = cipher.doFinal((tdsUser + "|" + dateKey).getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : encrypted) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
