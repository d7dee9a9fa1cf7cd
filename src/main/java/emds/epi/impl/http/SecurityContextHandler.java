package emds.epi.impl.http;

import emds.epi.decl.http.HttpInboundProcessor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.security.SecurityHandler;

/**
 * Security handler of a processor's context: requests the processor serves without security (such
 * as the WSDL of a SOAP service) pass without login, the others need the realm's login.
 */
public class SecurityContextHandler extends SecurityHandler {

	private final HttpInboundProcessor processor;

	public SecurityContextHandler(HttpInboundProcessor processor) {
		this.processor = processor;
	}

	@Override
	public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
			throws IOException, ServletException {
		if (processor.executeWithoutSecurity(request, response)) {
			getHandler().handle(target, request, response, dispatch);
		} else {
			super.handle(target, request, response, dispatch);
		}
	}
}
