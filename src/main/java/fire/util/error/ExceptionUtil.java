package fire.util.error;

/**
 * Turns an exception into the message shown to the user.
 */
public class ExceptionUtil {

	// the message of the innermost cause, or its description when it has none
	public static String getMessageToDisplay(Exception ex) {
		Throwable t = ex;
		while (t.getCause() != null && t.getCause() != t)
			t = t.getCause();
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}
}
