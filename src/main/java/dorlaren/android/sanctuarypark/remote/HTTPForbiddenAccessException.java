package dorlaren.android.sanctuarypark.remote;

/**
 * The server refused the mobile key with a 403.
 */
public class HTTPForbiddenAccessException extends Exception {

	private static final long serialVersionUID = 1L;
}
