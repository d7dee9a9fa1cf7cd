package emds.epi.impl.http;

/**
 * Error handler of the contexts of registered servlets: the servlet error page.
 */
public class UserDefinedErrorHandler2 extends UserDefinedErrorHandler {

	public UserDefinedErrorHandler2() {
		super("config/doc/servlet_error.html");
	}
}
