/*
 * Runs an embedded Jetty server that hosts inbound processors, servlets, web apps and per-scenario
 * schema handlers, each mounted as a context in one shared handler collection. loadConfiguration
 * parses parameters, builds the thread pool and connectors through configureServer, and gathers
 * global processors from the configuration and from every classpath config/webservice_plugin.xml.
 * start then starts the server, registers each global processor for the HTTP operations it
 * supports, and starts a root context; stop unregisters them again, so a stop/start cycle can
 * register the same names anew. contextMap tracks processor and servlet contexts by unique name to
 * refuse duplicates and allow removal, while schemaHandlerContexts tracks scenario contexts by
 * scenario id. The URL helpers join the resolved host name with the configured ports.
 */
package emds.epi.impl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.http.ServletConfiguration;
import emds.epi.decl.http.ServletEngine;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.remoteservice.RemoteSoapWebPlugin;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.ClasspathResourceFinder;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.CertificateChainCheck;
import emds.util.ssl.CertificateCheck;
import emds.util.ssl.CertificateCipherCheck;
import emds.util.ssl.CertificateExpirationCheck;
import emds.util.ssl.CheckIssuerByTrustStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.ErrorHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.SecurityHandler;
import org.mortbay.jetty.security.SslSelectChannelConnector;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.thread.QueuedThreadPool;
import org.mortbay.util.MultiException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SimpleServletEngine extends
		ManagedServiceBase implements ManagedService,ServletEngine {

	private static Logger logger = Logger
			.getLogger("emds.runtime.http");

	/**
	 * Parameter name read by loadConfiguration to set useTruststore.
	 */
	public final static String SSLPORT_USE_TRUSTSTORE = "SSLPORT.USE.TRUSTSTORE";
	

	/**
	 * All servlets are accessed within /Orchestra/&lt;scenario.id&lt;
	 */
	private static final String ORCHESTRA_BASE_PATH = "/Orchestra";

	/**
	 * The server's only handler is the collection below, so a context is served only once it has
	 * been added to that collection.
	 */
	private Server server;
	private ContextHandlerCollection contexts;

	/**
	 * Created on the first start at "/" and reused by later starts, so a restart does not add a
	 * second root context.
	 */
	private Context rootContext = null;

	/**
	 * Keyed by processor unique name or servlet unique name; the two kinds share one namespace, so
	 * a servlet cannot take a name already used by a processor.
	 */
	private Map<String, Context> contextMap = new HashMap<String, Context>();

	/**
	 * Keyed by scenario id; filled by activateScenario and emptied entry by entry by
	 * deActivateScenario.
	 */
	private Map<String, Context> schemaHandlerContexts = new HashMap<String, Context>();

	/**
	 * Thread pool and connector settings are read only when configureServer runs, so setters
	 * called later change the fields but not the pool or connectors already built, apart from the
	 * port setters, which also update an existing connector.
	 */
	private int minThreads = 10;
	private int maxThreads = 20;
	private int lowThreads = 15;
	private int spawnOrShrinkAt = 2;
	private int acceptQueueSize =100;

	private int standardPort = 8099;
	private int maxIdleTime = 30000;

	private int acceptors = 2;
	private int sslPort = 8443;
	private int authSslPort = 8444;

	private int lowResourceConnections = 5000;

	/**
	 * The plain HTTP port is on by default; the two SSL connectors are created only when their
	 * port parameter appears in the configuration.
	 */
	private boolean requireStandardPort = true;

	private SelectChannelConnector standardChannel = null;

	private boolean requireSSLPort = false;

	private SslSelectChannelConnector sslchannel = null;

	private boolean requireAuthSSLPort = false;

	/**
	 * loadConfiguration sets this to true when the validity or chain check is enabled;
	 * useTruststore alone does not set it, so the truststore check is added only together with one
	 * of the other checks.
	 */
	private boolean checkCertificates = false;
	private boolean checkValidty = false;
	private boolean checkChain = false;

	private CertificateCipherCheck cipherCheck = null;
	private SslSelectChannelConnector authSslchannel = null;

	private boolean useTruststore = false;
	

	/**
	 * The version header is suppressed and the handler collection is installed before any context
	 * is created, because every context attaches itself to that collection.
	 */
	public SimpleServletEngine() {
		server = new Server();
		contexts = new ContextHandlerCollection();
		server.setSendServerVersion(false);
		server.setHandler(contexts);
	}

	public static String getHostName() {

		EnvironmentSettingsService masterDataService = ServiceRegistry
				.getServiceInstance("EnvironmentSettingsService",EnvironmentSettingsService.class);

		if (masterDataService.hasParameterValue("Http.servlet.hostname")) {
			String value = masterDataService
					.getParameterValue("Http.servlet.hostname");
			if (value != null && value.length() > 0
					&& !value.equals("resolve.dynamic")) {
				return value;
			}
		}

		try {
			InetAddress in = InetAddress.getLocalHost();
			return in.getCanonicalHostName();
		} catch (UnknownHostException e) {
			// should not happen anyway
			return "127.0.0.1";
		}
	}

	/**
	 * These URLs are built from the port fields alone, whether or not the matching connector was
	 * created.
	 */
	public String getHTTPURL() {
		return "http://" + getHostName() + ":" + standardPort;
	}

	public String getHTTPSURL() {
		return "https://" + getHostName() + ":" + sslPort;
	}

	public String getHTTPSAuthURL() {
		return "https://" + getHostName() + ":" + authSslPort;
	}

	/**
	 * Builds the pool first, then the standard, SSL and client-auth connectors; loadConfiguration
	 * calls this after parsing parameters so each connector sees the parsed values.
	 */
	public void configureServer() {
		assignThreadPool();
		assignStandardConnector();
		assignSSLConnector();
		assignSSLAuthenticatingConnector();
	}

	/**
	 * Global processors are registered only after the server has started; for each one, the set of
	 * operations is found by asking it about every HTTP_OPERATION value.
	 */
	public void start() throws EpiBaseException {
		try {
			server.start();

			for (HttpInboundProcessor processor : globalProcessors.values()) {
				Set<HTTP_OPERATION> httpOps = new HashSet<HTTP_OPERATION>();
				for (HTTP_OPERATION httpOp : HTTP_OPERATION.values()) {
					if (processor.supportsOperation(httpOp)) {
						httpOps.add(httpOp);
					}
				}
				// Throws if a context with the same unique name is already registered, which is
				// why stop unregisters these before a later start.
				registerProcessor(processor, httpOps);

				for (String url : getContextPath(processor)) {
					logger.log(Level.INFO,"Starting HttpInboundProcessor on: " + url);
				}
			}

			// The root context has no servlets; its error handler renders
			// config/doc/default_root.html for requests no other context matches.
			if (rootContext == null) {
				rootContext = new Context(contexts, "/", 0);
				rootContext.setErrorHandler(new UserDefinedErrorHandler(
						"config/doc/default_root.html"));
			}
			rootContext.start();

		} catch (Exception e) {
			// Builds a comma-separated list of the connectors that failed, for example "8099,
			// 8443" when the standard and SSL ports both failed, and replaces the message when any
			// throwable nested in a MultiException is a BindException.
			boolean isBindException = false;
			StringBuffer data = new StringBuffer();
			String info = e.getMessage();
			if (e instanceof MultiException) {
				MultiException multi = (MultiException) e;
				for (Object throwable : multi.getThrowables()) {
					if (throwable instanceof BindException) {
						isBindException = true;
						break;
					}
				}
			}
			if (standardChannel != null && standardChannel.isFailed()) {
				data.append(standardChannel.getPort());
			}
			if (sslchannel != null && sslchannel.isFailed()) {
				if (data.length() > 0) {
					data.append(", ");
				}
				data.append(sslchannel.getPort());
			}
			if (authSslchannel != null && authSslchannel.isFailed()) {
				if (data.length() > 0) {
					data.append(", ");
				}
				data.append(authSslchannel.getPort());
			}
			if (isBindException) {
				info = "Adress already in use";
			}
			throw new TechnicalException(
					LocalizedStringRepository
							.get("exception.failed_to_startup_internal_http_engine",
									new Object[] { data.toString(), info }),
					e, false);
		}
	}

	/**
	 * Processors are unregistered before the connectors and the server stop, so their contexts are
	 * removed from contextMap and can be registered again on the next start.
	 */
	public void stop() throws EpiBaseException {
		try {

			for (HttpInboundProcessor processors : globalProcessors.values()) {
				unRegisterProcessor(processors);
			}

			if (standardChannel != null) {
				standardChannel.stop();
			}
			if (sslchannel != null) {
				sslchannel.stop();
			}
			if (authSslchannel != null) {
				authSslchannel.stop();
			}
			server.stop();
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}

	/**
	 * Only the settings held in the fields at this moment go into the pool.
	 */
	private void assignThreadPool() {
		QueuedThreadPool threadPool = new QueuedThreadPool();
		threadPool.setMinThreads(minThreads);
		threadPool.setMaxThreads(maxThreads);
		threadPool.setLowThreads(lowThreads);
		threadPool.setSpawnOrShrinkAt(spawnOrShrinkAt);
		server.setThreadPool(threadPool);
	}

	/**
	 * Creates no connector when the standard port is not required; the confidential port points to
	 * sslPort for requests that need a secure channel.
	 */
	private void assignStandardConnector() {
		if (!requireStandardPort) {
			return;
		}

		standardChannel = new SelectChannelConnector();
		standardChannel.setPort(standardPort);
		standardChannel.setMaxIdleTime(maxIdleTime);
		standardChannel.setAcceptors(acceptors);
		standardChannel.setStatsOn(false);
		standardChannel.setConfidentialPort(sslPort);
		standardChannel.setLowResourcesConnections(lowResourceConnections);
		// With address reuse off, binding fails when the port is already taken, and start reports
		// that failure with the port list.
		standardChannel.setReuseAddress(false);

		// acceptQueueSize
		standardChannel.setAcceptQueueSize(acceptQueueSize);
		
		standardChannel.setSoLingerTime(0);
		
		server.addConnector(standardChannel);
	}

	/**
	 * This connector demands a client certificate; the check list stays null unless
	 * checkCertificates is set, and it holds the expiration, chain and truststore checks in that
	 * order, each one only if enabled.
	 */
	private void assignSSLAuthenticatingConnector() {
		if (!requireAuthSSLPort) {
			return;
		}

		List<CertificateCheck> certChecks = null;
		if (checkCertificates) {
			certChecks = new ArrayList<CertificateCheck>();
			if (checkValidty) {
				certChecks.add(new CertificateExpirationCheck());
			}
			if (checkChain) {
				certChecks.add(new CertificateChainCheck());
			}
			if (useTruststore) {
				certChecks.add(new CheckIssuerByTrustStore());
			}
		}

		// The cipher list comes from the configured SSLPORT.CERT.CIPHERS value, or null when none
		// was set.
		authSslchannel = new OrchestraSslSelectChannelConnector(certChecks,
				cipherCheck != null ? cipherCheck.getCiphers() : null);
		authSslchannel.setPort(authSslPort);
		authSslchannel.setMaxIdleTime(maxIdleTime);
		authSslchannel.setNeedClientAuth(true);
		authSslchannel.setWantClientAuth(true);
		authSslchannel.setReuseAddress(false);

		authSslchannel.setSoLingerTime(0);
		
		((OrchestraSslSelectChannelConnector) authSslchannel)
				.setUseTruststore(useTruststore);

		server.addConnector(authSslchannel);
	}

	/**
	 * This SSL connector asks for no client certificate and gets no certificate or cipher checks,
	 * unlike the authenticating one.
	 */
	private void assignSSLConnector() {
		if (!requireSSLPort) {
			return;
		}

		sslchannel = new OrchestraSslSelectChannelConnector(null, null);
		sslchannel.setPort(sslPort);
		sslchannel.setMaxIdleTime(maxIdleTime);
		sslchannel.setNeedClientAuth(false);
		sslchannel.setWantClientAuth(false);
		sslchannel.setReuseAddress(false);
		sslchannel.setAcceptors(acceptors);
		sslchannel.setAcceptQueueSize(acceptQueueSize);
		
		sslchannel.setSoLingerTime(0);
		
		server.addConnector(sslchannel);
	}

	public int getMinThreads() {
		return minThreads;
	}

	public void setMinThreads(int minThreads) {
		this.minThreads = minThreads;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public int getLowThreads() {
		return lowThreads;
	}

	public void setLowThreads(int lowThreads) {
		this.lowThreads = lowThreads;
	}

	public int getSpawnOrShrinkAt() {
		return spawnOrShrinkAt;
	}

	public void setSpawnOrShrinkAt(int spawnOrShrinkAt) {
		this.spawnOrShrinkAt = spawnOrShrinkAt;
	}

	public int getStandardPort() {
		return standardPort;
	}

	/**
	 * Also moves an already created connector, so the port used by the URL helpers and the one on
	 * the connector stay the same.
	 */
	public void setStandardPort(int standardPort) {
		this.standardPort = standardPort;
		if (standardChannel != null) {
			standardChannel.setPort(standardPort);
		}
	}

	public int getMaxIdleTime() {
		return maxIdleTime;
	}

	public void setMaxIdleTime(int maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}

	public int getAcceptors() {
		return acceptors;
	}

	public void setAcceptors(int acceptors) {
		this.acceptors = acceptors;
	}

	public int getSslPort() {
		return sslPort;
	}

	public void setSslPort(int sslPort) {
		this.sslPort = sslPort;
		if (sslchannel != null) {
			sslchannel.setPort(sslPort);
		}
	}

	public void setAuthSslPort(int authSslPort) {
		this.authSslPort = authSslPort;
		if (authSslchannel != null) {
			authSslchannel.setPort(authSslPort);
		}
	}

	public int getLowResourceConnections() {
		return lowResourceConnections;
	}

	public void setLowResourceConnections(int lowResourceConnections) {
		this.lowResourceConnections = lowResourceConnections;
	}

	public boolean isRequireStandardPort() {
		return requireStandardPort;
	}

	public void setRequireStandardPort(boolean requireStandardPort) {
		this.requireStandardPort = requireStandardPort;
	}

	public boolean isRequireSSLPort() {
		return requireSSLPort;
	}

	public void setRequireSSLPort(boolean requireSSLPort) {
		this.requireSSLPort = requireSSLPort;
	}

	/**
	 * Unknown parameter names are ignored; a non-numeric value for a numeric parameter makes
	 * Integer.valueOf throw and aborts the load, and Boolean.valueOf treats anything other than
	 * "true" in any letter case as false.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {

		for (ConfigurationElement elemParameter : configurationElement
				.getChildElements("parameter")) {
			String name = elemParameter.getAttribute("name");
			String value = elemParameter.getAttribute("value");

			if (name.equals("MINTHREADS")) {
				minThreads = Integer.valueOf(value);
			} else if (name.equals("MAXTHREADS")) {
				maxThreads = Integer.valueOf(value);
			} else if (name.equals("LOWTHREADS")) {
				lowThreads = Integer.valueOf(value);
			} else if (name.equals("SPAWNORSHRINKAT")) {
				spawnOrShrinkAt = Integer.valueOf(value);
			} else if (name.equals("STANDARDPORT")) {
				standardPort = Integer.valueOf(value);
				requireStandardPort = true;
			} else if (name.equals("MAXIDLETIME")) {
				maxIdleTime = Integer.valueOf(value);
			} else if (name.equals("ACCEPTORS")) {
				acceptors = Integer.valueOf(value);
			} else if (name.equals("LOWRESOURCECONNECTIONS")) {
				lowResourceConnections = Integer.valueOf(value);
			} else if (name.equals("SSLPORT")) {
				sslPort = Integer.valueOf(value);
				requireSSLPort = true;
			} else if (name.equals("SSLPORT.AUTH")) {
				authSslPort = Integer.valueOf(value);
				requireAuthSSLPort = true;
			} else if (name.equals("SSLPORT.CERT.VALIDITY")) {
				checkValidty = Boolean.valueOf(value);
				if (checkValidty) {
					checkCertificates = true;
				}
			} else if (name.equals("SSLPORT.CERT.CHAIN")) {
				checkChain = Boolean.valueOf(value);
				if (checkChain) {
					checkCertificates = true;
				}
			} else if (name.equals("SSLPORT.CERT.CIPHERS")) {
				if (value.length() > 0) {
					cipherCheck = new CertificateCipherCheck(value);
				} else {
					cipherCheck = null;
				}
			} else if (name.equals(SSLPORT_USE_TRUSTSTORE)) {
				useTruststore = Boolean.valueOf(value);
			}
		}

		// Must run after the parameter loop and before any processor is registered, since the
		// connectors are built from the parsed fields.
		configureServer();

		// Loaded processors are only stored here and are registered when start runs; a later entry
		// with the same name replaces the earlier one.
		for (ConfigurationElement elemProcessor : configurationElement
				.getChildElements("processor")) {
			HttpInboundProcessor processor = ClassLoaderHelper.loadTypedClassFromConfiguration(
					elemProcessor, HttpInboundProcessor.class);
			globalProcessors.put(elemProcessor.getAttribute("name"), processor);
		}

		// Each matching resource on the classpath is loaded on its own, and a failure is logged,
		// so one broken plugin file does not stop the others or the configuration.
		ClasspathResourceFinder.findRessources(
				"config/webservice_plugin.xml",
				new ClasspathResourceFinder.RessourceHook() {

					public void onRessuourceFound(ClassLoader classLoader,
							URL resourceURL, InputStream input) {
						try {
							SimpleServletEngine.this.loadWebServicePlugin(
									resourceURL, input);
						} catch (Exception e) {
							logger.log(Level.SEVERE,
									"failed to load web service plugin "
											+ resourceURL, e);
						}
					}
				});
		
	}

	/**
	 * Every plugin element under the document root becomes a remote SOAP plugin keyed by its
	 * unique name; one plugin that fails to initialize is logged and the loop goes on, while a
	 * parse error is thrown to the caller.
	 */
	private void loadWebServicePlugin(URL resourceURL, InputStream input)
			throws SAXException, IOException {
		Document doc = XMLHelper.getDocumentBuilder().parse(input);
		for (Element pluginElement = XMLHelper.getFirstChildElement(doc
				.getDocumentElement(), "plugin"); pluginElement != null; pluginElement = XMLHelper
				.getNextSiblingElement(pluginElement, "plugin")) {

			try {
				RemoteSoapWebPlugin webPlugin = new RemoteSoapWebPlugin();
				webPlugin.initialize(pluginElement);
				globalProcessors.put(webPlugin.getUniqueName(), webPlugin);
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"failed to load web service plugin " + resourceURL, e);
			}
		}
	}

	/**
	 * Registers at once for GET and POST and is not added to globalProcessors, so stop leaves this
	 * context in place.
	 */
	@Override
	public void registerWebServicePlugin(Class<?> interfaceClass,
			Object serviceInstance, String pluginIdentifier, int authType)
			throws EpiBaseException {

		RemoteSoapWebPlugin webPlugin = new RemoteSoapWebPlugin();
		webPlugin.initialize(pluginIdentifier, serviceInstance, interfaceClass,
				authType);

		registerProcessor(webPlugin, HTTP_OPERATION.HTTP_GET,
				HTTP_OPERATION.HTTP_POST);

	}

	public void startupContainer(DeploymentManager deploymentManager)
			throws EpiBaseException {
		start();
	}

	public void shutdownContainer(DeploymentManager deploymentManager)
			throws EpiBaseException {
		stop();
	}

	/**
	 * Errors from stopping or destroying are logged, not thrown, so release never fails for the
	 * caller.
	 */
	public void releaseService() {
		try {
			stop();
			server.destroy();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Simple-Servlet-Engine:", e);
		}
	}

	/**
	 * Returns null for auth method 0, meaning no security; 1, 2 and 3 map to BASIC, DIGEST and
	 * CLIENT_CERT, and any other code falls back to DIGEST, for example 7 gives DIGEST.
	 */
	private static SecurityHandler getSecurityHandler(
			HttpInboundProcessor processor) {
		String authMethod = null;

		if (processor.getAuthMethod() == 0) {
			return null;
		}

		// 0 = none, 1 = basic, 2 = digest, 3 = client certificate
		switch (processor.getAuthMethod()) {
		case 0:
			return null;
		case 1:
			authMethod = "BASIC";
			break;
		case 2:
			authMethod = "DIGEST";
			break;
		case 3:
			authMethod = "CLIENT_CERT";
			break;
		default:
			authMethod = "DIGEST";
			break;
		}

		OrchestraUserRealm userRealm = new OrchestraUserRealm(processor);

		// The array holds one slot per role plus one for a super-user role when present, for
		// example two roles and a super-user give three entries.
		int size = processor.getRoles().size()
				+ (processor.getSuperUserRole() != null ? 1 : 0);

		String[] roles = new String[size];
		int i = 0;
		for (NamedReference<Role> detail : processor.getRoles()) {
			roles[i++] = detail.getUniqueName();
		}
		if (processor.getSuperUserRole() != null) {
			// the realm reads a role as a unique name, scenario:alias
			roles[i++] = processor.getSuperUserRole().getProcessScenarioID() + ":"
					+ processor.getSuperUserRole().getQualifiedName().getLocalPart();
		}

		Constraint constraint = new Constraint();
		constraint.setName(authMethod);
		constraint.setRoles(roles);
		constraint.setAuthenticate(true);
		// With no roles at all the constraint uses "*", which Jetty reads as any role, so login is
		// still required but any authenticated user passes.
		if (roles.length == 0) {
			constraint.setRoles(new String[] { "*" });
		}
		ConstraintMapping cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/*");

		SecurityContextHandler handler = new SecurityContextHandler(processor);
		handler.setAuthMethod(authMethod);
		handler.setUserRealm(userRealm);
		handler.setConstraintMappings(new ConstraintMapping[] { cm });

		return handler;
	}

	/**
	 * Collects the varargs into a set and passes it to the set-based overload.
	 */
	public void registerProcessor(HttpInboundProcessor processor,
			HTTP_OPERATION... httpOps) throws EpiBaseException {
		Set<HTTP_OPERATION> httpOpSet = new HashSet<HTTP_OPERATION>();
		for (HTTP_OPERATION httpOp : httpOps) {
			httpOpSet.add(httpOp);
		}
		registerProcessor(processor, httpOpSet);
	}

	/**
	 * The processor's servlet handles only the operations in the given set; its context lives at
	 * the path from createOrchestraPath, with the servlet mapped below it at "/" plus the
	 * processor's context path.
	 */
	public void registerProcessor(HttpInboundProcessor processor,
			Set<HTTP_OPERATION> httpOps) throws EpiBaseException {
		String servletName = processor.getUniqueName();

		if (contextMap.containsKey(servletName)) {
			throw new TechnicalException(
					LocalizedStringRepository
							.get("exception.http_servlet_{0}_already_registered",
									new Object[] { servletName }), false);
		}

		JettyServlet servlet = new JettyServlet(processor);
		for (HTTP_OPERATION httpOp : httpOps) {
			servlet.enableHttpOperation(httpOp);
		}
		SecurityHandler securityHandler = getSecurityHandler(processor);
		ErrorHandler errorHandler = new UserDefinedErrorHandler(
				"config/doc/servlet_error.html");

		try {
			String contextPath = createOrchestraPath(processor);

			Context serverContext = new Context(contexts,
					contextPath, null, securityHandler, null,
					errorHandler);
			ServletHolder holder = new ServletHolder(servlet);
			serverContext.addServlet(holder, "/" + processor.getContextPath());
			serverContext.setAllowNullPathInfo(processor.allowNullPathInfo());
			serverContext.start();
			// The name goes into contextMap only after the context has started, and onRegister
			// runs after that.
			contextMap.put(servletName, serverContext);
			processor.onRegister(this);
		} catch (Exception e) {
			throw new TechnicalException(
					"failed to register http processor " + servletName, e,
					false);
		}
	}

	/**
	 * Unless the processor overrides the whole base path, its base path is appended to /Orchestra,
	 * for example "/s1" gives "/Orchestra/s1"; with the override, "s1" becomes "/s1" and "/s1"
	 * stays as is.
	 */
	private String createOrchestraPath(HttpInboundProcessor processor) {
		String basePath = processor.getBasePath();
		if (processor.overwriteCompleteBasePath()) {
			if (!basePath.startsWith("/")) {
				return "/" + basePath;
			}
			return basePath;
		} else {
			return ORCHESTRA_BASE_PATH + basePath;
		}
	}

	public void activateScenario(String scenarioId,
			DeploymentManager deploymentManager) throws EpiBaseException {

		SchemaHandler schemaHandler = new SchemaHandler(scenarioId);
		SecurityHandler securityHandler = null;
		ErrorHandler errorHandler = new UserDefinedErrorHandler2();
		String servletName = "schemahandler";

		String orchestraPath = ORCHESTRA_BASE_PATH + "/" + scenarioId;

		Context schemaHandlerContext = new Context(contexts,
				orchestraPath, null, securityHandler, null,
				errorHandler);
		ServletHolder holder = new ServletHolder(schemaHandler);
		holder.setName("schemahandler");
		schemaHandlerContext.addServlet(holder, "/*");

		try {
			schemaHandlerContext.start();
			schemaHandlerContexts.put(scenarioId, schemaHandlerContext);
		} catch (Exception e) {
			contexts.removeHandler(schemaHandlerContext);
			schemaHandlerContext.destroy();
			throw new TechnicalException(
					"failed to start servlet schemahandler", e, false);
		}
	}

	/**
	 * The entry is removed from the map first, and an unknown scenario returns without doing
	 * anything.
	 */
	public void deActivateScenario(String scenario,
			DeploymentManager deploymentManager) throws EpiBaseException {
		Context schemaHandlerContext = schemaHandlerContexts.remove(scenario);
		if (schemaHandlerContext == null) {
			return;
		}

		try {
			schemaHandlerContext.stop();
			contexts.removeHandler(schemaHandlerContext);
			schemaHandlerContext.destroy();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"ServletEngine: Failed to deactivate SchemaHandler",e);
			throw new TechnicalException(
					"Failed to deactivate SchemaHandler", e, false);
		}
	}

	/**
	 * Uses the same auth code mapping as the processor variant, but with a plain SecurityHandler,
	 * only the configured roles, and one constraint mapping per listed HTTP method.
	 */
	private static SecurityHandler getSecurityHandler(ServletConfiguration config) {
		String authMethod = null;
		if (config.getAuthMethod() == 0) {
			return null;
		}

		// 0 = none, 1 = basic, 2 = digest, 3 = client certificate
		switch (config.getAuthMethod()) {
		case 0:
			return null;
		case 1:
			authMethod = "BASIC";
			break;
		case 2:
			authMethod = "DIGEST";
			break;
		case 3:
			authMethod = "CLIENT_CERT";
			break;
		default:
			authMethod = "DIGEST";
			break;
		}

		UserRealm userRealm = new OrchUserRealm(config);

		Set<NamedReference<Role>> roles = config.getRoles();
		int size = roles.size();
		String[] roleNames = new String[size];
		int i = 0;
		for (NamedReference<Role> role : roles) {
			roleNames[i++] = role.getUniqueName();
		}

		Constraint constraint = new Constraint();
		constraint.setName(authMethod);
		constraint.setRoles(roleNames);
		constraint.setAuthenticate(true);

		SecurityHandler handler = new SecurityHandler();

		handler.setAuthMethod(authMethod);
		handler.setUserRealm(userRealm);
		handler.setConstraintMappings(makeConstraintsMappings(constraint, "/*",
				MethodName.GET, MethodName.HEAD, MethodName.POST,
				MethodName.PUT, MethodName.PATCH, MethodName.DELETE));

		return handler;
	}

	/**
	 * Returns one mapping per method name, all sharing the same constraint and path spec, for
	 * example six names give six mappings.
	 */
	private static ConstraintMapping[] makeConstraintsMappings(
			Constraint constraint, String pathSpec, MethodName... methodNames) {
		int methodCount = methodNames.length;
		ConstraintMapping[] result = new ConstraintMapping[methodCount];
		int index = 0;
		for (MethodName methodName : methodNames) {
			ConstraintMapping cm = new ConstraintMapping();
			cm.setMethod(methodName.name());
			cm.setConstraint(constraint);
			cm.setPathSpec(pathSpec);
			result[index++] = cm;
		}
		return result;
	}

	/**
	 * The context path is taken from the configuration as it stands, without the /Orchestra prefix
	 * used for processors.
	 */
	public void registerServlet(HttpServlet servlet, ServletConfiguration config)
			throws EpiBaseException {

		String servletName = config.getUniqueServletName();

		if (contextMap.containsKey(servletName)) {
			throw new TechnicalException(
					LocalizedStringRepository
							.get("exception.http_servlet_{0}_already_registered",
									new Object[] { servletName }), false);
		}

		SecurityHandler securityHandler = getSecurityHandler(config);
		ErrorHandler errorHandler = new UserDefinedErrorHandler2();

		String contextPath = config.getBasePath();

		Context serverContext = new Context(contexts,
				contextPath, null, securityHandler, null,
				errorHandler);

		// Each filter is added for every path spec with REQUEST dispatch, for example two filters
		// and three specs give six filter mappings.
		for (String filterClassName : config.getFilters()) {
			for (String pathSpec : config.getPathSpecs()) {
				serverContext.addFilter(filterClassName, pathSpec,
						Handler.REQUEST);
			}
		}

		// The servlet is mapped to each configured spec and also to "/" when no spec was "/", so
		// the context's default path always reaches this servlet.
		boolean addedDefaultPath = false;
		ServletHolder holder = new ServletHolder(servlet);
		holder.setName(servletName);
		for (String pathSpec : config.getPathSpecs()) {
			if ("/".equals(pathSpec)) {
				addedDefaultPath = true;
			}
			serverContext.addServlet(holder, pathSpec);
		}

		if (!addedDefaultPath) {
			serverContext.addServlet(holder, "/");
		}

		try {
			serverContext.start();
			// As with processors, the name is recorded only after the context has started.
			contextMap.put(servletName, serverContext);
		} catch (Exception e) {
			throw new TechnicalException("failed to register servlet "
					+ servletName, e, false);
		}
	}

	public void unRegisterProcessor(HttpInboundProcessor processor) {
		stopContext(processor.getUniqueName());
	}

	public void unRegisterServlet(ServletConfiguration config) {
		stopContext(config.getUniqueServletName());
	}

	/**
	 * An unknown name is a no-op; failures when stopping and when destroying are logged
	 * separately, and the entry is removed from contextMap in either case.
	 */
	private void stopContext(String servletName) {
		if (contextMap.containsKey(servletName)) {
			Context context = contextMap.get(servletName);
			try {
				logger.info( "Stopping Servlet Context: " +servletName);
				context.stop();
				logger.info( "Servlet Context stopped: " + servletName);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "ServletEngine: Failed to stop inbound processor "
								+ servletName, e);
			}

			try {
				contexts.removeHandler(context);
				context.destroy();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "ServletEngine: Failed to destroy context for inbound processor "
								+ servletName, e);
			}

			contextMap.remove(servletName);
		}
	}

	/**
	 * Joins the base path from createOrchestraPath with the context path, adding a leading slash
	 * when missing, for example base "/Orchestra/s1" and context "in" give "/Orchestra/s1/in"; a
	 * null or empty context path gives the base path alone.
	 */
	@Override
	public final String getPath(HttpInboundProcessor processor) {
		String contextPath = processor.getContextPath();
		String basePath = createOrchestraPath(processor);
		if (contextPath != null && contextPath.length() > 0) {
			return basePath + appendSeparator(contextPath);
		} else {
			return basePath;
		}
	}

	private String appendSeparator(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}

	@Override
	public List<String> getContextPath(HttpInboundProcessor processor) {
		List<String> baseUrls = new ArrayList<String>();
		String host = getHostName();

		String path = getPath(processor);

		// client certificate authentication is only served on the authenticating SSL port
		if (processor.getAuthMethod() == 3) {
			String url = "https://" + host + ":" + authSslPort + path;
			baseUrls.add(url);
		} else {
			String url = "http://" + host + ":" + standardPort + path;
			baseUrls.add(url);
			String httpsUrl = "https://" + host + ":" + sslPort + path;
			baseUrls.add(httpsUrl);
		}
		return baseUrls;
	}

	/**
	 * Filled by loadConfiguration, registered by start and unregistered by stop.
	 */
	private Map<String, HttpInboundProcessor> globalProcessors = new HashMap<String, HttpInboundProcessor>();

	/**
	 * Returns null when no processor has that name or when the stored processor is not an instance
	 * of the required class.
	 */
	public <T extends HttpInboundProcessor> T lookupGlobalProcessor(
			Class<T> requiredClass, String name) {
		if (globalProcessors.containsKey(name)) {
			HttpInboundProcessor result = globalProcessors.get(name);
			if (requiredClass.isAssignableFrom(result.getClass())) {
				return requiredClass.cast(result);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Parent loader priority set to true makes classes resolve through the parent class loader
	 * first; the web app is not tracked in contextMap, and a start failure is logged rather than
	 * thrown.
	 */
	public void registerWebApp(String pathToWar, String path,
			boolean useJavaLoadOrder) {
		WebAppContext context = new WebAppContext(contexts, pathToWar, path);
		context.setServer(server);
		context.setParentLoaderPriority(useJavaLoadOrder);
		try {
			context.start();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "failed to register web app " + path, e);
		}
	}

}
