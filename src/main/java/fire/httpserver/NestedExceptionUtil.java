package fire.httpserver;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedActionException;

public class NestedExceptionUtil {

    // Rethrows the exception that a doAs action threw, without the wrappers doAs put around it.
    public static void handleNestedException(Exception ex) throws Exception {
        Throwable cause = ex;
        while ((cause instanceof PrivilegedActionException || cause instanceof UndeclaredThrowableException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof Exception) {
            throw (Exception) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        throw ex;
    }

}
