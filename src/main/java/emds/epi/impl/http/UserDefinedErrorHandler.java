/*
 * Jetty error handler that renders error pages through an HttpPageGenerator template named at
 * construction. handle marks the request handled, answers only GET and POST with a body, and fills
 * the template with CODE, MESSAGE, URI and STACKTRACE values escaped for HTML. The page is
 * rendered into an ISO-8859-1 byte buffer first so the exact content length can be set before the
 * bytes are sent.
 */
package emds.epi.impl.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.HttpGenerator;
import org.mortbay.jetty.handler.ErrorHandler;
import org.mortbay.util.ByteArrayISO8859Writer;
import org.mortbay.util.StringUtil;

public class UserDefinedErrorHandler extends ErrorHandler {

	private HttpPageGenerator generator;

	public UserDefinedErrorHandler(String page) {
		generator = new HttpPageGenerator(page);
	}

	public void handle(String target,
			HttpServletRequest request,
			HttpServletResponse response,
			int dispatch) throws IOException {
		HttpConnection connection = HttpConnection
				.getCurrentConnection();
		String method = request.getMethod();
		// The request is marked handled before the method test, so other methods end with no error
		// body from this handler.
		connection.getRequest().setHandled(true);

		if (!method.equals("GET")
				&& !method.equals("POST")) {
			return;
		}
		response.setContentType("text/html; charset=iso-8859-1");
		response.setHeader("Cache-Control",
				"must-revalidate,no-cache,no-store");
		// 4096 is only the starting capacity of the in-memory buffer.
		ByteArrayISO8859Writer writer = new ByteArrayISO8859Writer(4096);
		generator.generatePage(request, writer, prepareParameterMap(
				connection.getRequest(),
				connection.getResponse().getStatus(), connection
						.getResponse().getReason()));
		writer.flush();
		response.setContentLength(writer.size());
		writer.writeTo(response.getOutputStream());
		response.getOutputStream().flush();
		// The buffer is released only after its bytes have been written and flushed.
		writer.destroy();
	}

	/**
	 * A null message is replaced by the standard reason phrase for the code; otherwise "&" is
	 * escaped first so the entities from the later steps are not escaped again, e.g. "a<b & c"
	 * becomes "a&lt;b &amp; c". URI and stack trace also escape both quote characters.
	 */
	protected Map<String, String> prepareParameterMap(
			HttpServletRequest request, int code, String message)
			throws IOException {
		Map<String, String> vars = new HashMap<String, String>();
		if (message == null) {
			message = HttpGenerator.getReason(code);
		} else {
			message = StringUtil.replace(message, "&", "&amp;");
			message = StringUtil.replace(message, "<", "&lt;");
			message = StringUtil.replace(message, ">", "&gt;");
		}
		vars.put("CODE", Integer.toString(code));
		vars.put("MESSAGE", message);
		vars.put("URI", escapeMarkup(request.getRequestURI()));
		vars.put("STACKTRACE", escapeMarkup(getErrorStack(request)));
		return vars;
	}

	private static String escapeMarkup(String text) {
		if (text == null) {
			return null;
		}
		text = StringUtil.replace(text, "&", "&amp;");
		text = StringUtil.replace(text, "<", "&lt;");
		text = StringUtil.replace(text, ">", "&gt;");
		text = StringUtil.replace(text, "\"", "&quot;");
		text = StringUtil.replace(text, "'", "&#39;");
		return text;
	}

	/**
	 * Stack output only when isShowStacks is on: each exception in the cause chain is printed in
	 * turn, and no exception attribute gives an empty string.
	 */
	protected String getErrorStack(HttpServletRequest request)
			throws IOException {
		if (isShowStacks()) {
			Throwable th = (Throwable) request
					.getAttribute("javax.servlet.error.exception");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			while (th != null) {
				th.printStackTrace(pw);
				pw.flush();
				th = th.getCause();
			}
			pw.flush();
			pw.close();
			return sw.toString();
		} else {
			return "No information available";
		}
	}
}
