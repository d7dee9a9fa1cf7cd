/*
 * Runs an embedded Jetty server that hosts exploded web applications, each mounted under its own
 * context path. loadConfiguration reads parameters into fields and then calls configureServer,
 * which builds the thread pool and the optional plain and SSL connectors. It then registers the
 * web apps listed in the configuration and scans a directory for more. start only starts Jetty
 * once at least one app is registered; otherwise it marks the run as delayed, and registerWebApp
 * starts it later. The URL helpers build http and https addresses from the host name, the
 * configured ports and which connectors are required.
 */
package emds.epi.impl.webapp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.webapp.WebAppEngine;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.ssl.SSLHelper;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebAppEngineImpl extends ManagedServiceBase implements ManagedService, WebAppEngine {
	private static Logger logger = Logger.getLogger("emds.epi.impl.webapp");
	public static final String SEPERATOR = "/";
	
	public static final int STATE_STOPPED = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_RUN_IS_DELAYED = 2;
	
	private Server server;
	private ContextHandlerCollection contexts;
	/**
	 * Keyed by the context path without its leading slash. start checks its size, and
	 * registerWebApp uses it to reject a second app on the same path.
	 */
	private ConcurrentHashMap<String,WebAppContext> runningApps = new ConcurrentHashMap<String,WebAppContext>();
	/**
	 * Holds warPath strings from the configured webapp entries. The directory scan skips a folder
	 * only when its absolute path equals one of these strings exactly.
	 */
	private Set<String> explicitRegistered = new HashSet<String>();
	/**
	 * Set to STATE_RUN_IS_DELAYED when start is called before any app is registered, so that stop
	 * and registerWebApp can react to the pending start.
	 */
	private int serverState = STATE_STOPPED;
	
	private int minThreads = 10;
	
	private int maxThreads = 20;
	
	private int acceptQueueSize = 100;
	
	private int standardPort = 8099;
	
	private int maxIdleTime = 30000;
	
	private int acceptors = 2;
	
	private int sslPort = 8443;
	
	private int lowResourceConnections = 5000;
	
	/**
	 * The require flags only take effect if they are set before configureServer runs;
	 * loadConfiguration sets them when a port parameter is present.
	 */
	private boolean requireStandardPort = false;
	private SelectChannelConnector standardChannel = null;
	private boolean requireSSLPort = false;
	private SslSelectChannelConnector sslchannel= null;
	
	/**
	 * An instance of the class WebAppEngineImpl
	 * 
	 * The instance contains a central servlet engine with an http and an ssl connector.
	 */
	public WebAppEngineImpl(){
		server = new Server();
		contexts = new ContextHandlerCollection();
		server.setHandler(contexts);
	}
	
	/**
	 * Returns the hosts name as it is visible from outside
	 * 
	 * @return String
	 */
	public static String getHostName(){
		// The service is looked up on every call, and each getHTTPURL or getHTTPSURL call goes
		// through here.
		EnvironmentSettingsService masterDataService = ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
																													EnvironmentSettingsService.class);
		if (masterDataService.hasParameterValue("Http.servlet.hostname")){
			String value = masterDataService.getParameterValue("Http.servlet.hostname");
			// An empty value or "resolve.dynamic" falls through to the local network lookup below.
			if (value != null && value.length() > 0 && !value.equals("resolve.dynamic") ){
				return value;
			}
		}
		
		//could not get any servlet specific host name
		//so try what the ip stack makes available for us - if it does not work this is probably
		//sign that the network connection is bogus
		try {
		    InetAddress in = InetAddress.getLocalHost();
		    return in.getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "127.0.0.1";
		}
	}
	
	public String getHttpPathToApp(String path, boolean wantSSL){
		if (wantSSL && requireSSLPort){
			return getHTTPSURL() + SEPERATOR + path; 
		} else if (requireStandardPort){
			return getHTTPURL() + SEPERATOR + path; 
		}
		return null;
	}

	/**
	 * Returns the https URL first and the http URL second; the list is empty when neither
	 * connector is required.
	 */
	public List<String> getPathToApp(String path) {
		List<String> webAppPath = new ArrayList<String>();
		if(requireSSLPort){
			webAppPath.add(getHTTPSURL() + SEPERATOR + path);
		}
		if(requireStandardPort){
			webAppPath.add(getHTTPURL() + SEPERATOR + path);
		}
		return webAppPath;
	}

	public String getHTTPURL() {
		return "http://" + getHostName() + ":" + this.standardPort;
	}
	
	public String getHTTPSURL() {
		return "https://" + getHostName() + ":" + this.sslPort;
	}
	
	/**
	 * Must run after ports and require flags are final and before start, because the connectors
	 * read the field values at the moment they are built.
	 */
	public void configureServer() {
		this.assignThreadPool();
		this.assignStandardConnector();
		this.assignSSLConnector();
	}
	
	public void start() throws EpiBaseException {
		if (server.isRunning()) {
			return;
		}
		// With no registered apps Jetty is not started; the first successful registerWebApp call
		// retries start.
		if (this.runningApps.size() ==0){
			serverState = STATE_RUN_IS_DELAYED;
			return;
		}
		try {
			server.start();
			serverState = STATE_RUNNING;
		} catch (Exception e) {
			// A bind failure is recognised only among the causes collected in a MultiException;
			// then the message is replaced with a fixed address-in-use text.
			boolean isBindException = false;
			String info = e.getMessage();
			StringBuffer data = new StringBuffer();
			if (e instanceof MultiException){
				MultiException multi = (MultiException) e;
				for (Object throwable : multi.getThrowables()){
					if (throwable instanceof BindException){
						isBindException = true;
						break;
					}
				}
			}
			// Collects the ports of connectors that failed to open, for example "8099, 8443", for
			// the localized message.
			if (this.standardChannel != null && this.standardChannel.isFailed()){
				data.append(this.standardChannel.getPort());
			}
			if (this.sslchannel != null && this.sslchannel.isFailed()){
				if (data.length() > 0){
					data.append(", ");
				}
				data.append(this.sslchannel.getPort());
			}
			if (isBindException){
				info = "Adress already in use";
			}
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_startup_internal_http_engine", new Object[]{data.toString(), info}), e, false);
		}
	}
	
	public void stop() throws EpiBaseException {
		// A delayed start never started Jetty, so resetting the state is enough.
		if (this.serverState == STATE_RUN_IS_DELAYED) {
			serverState = STATE_STOPPED;
			return;
		}
		// A failed server is still stopped here, so whatever it did open gets released.
		if (! server.isRunning() && ! server.isFailed()) {
			return;
		}
		try {
			// The connectors are stopped before the server, so no new requests are accepted while
			// the contexts shut down.
			if (this.standardChannel != null){
				this.standardChannel.stop();
			}
			if (this.sslchannel != null){
				this.sslchannel.stop();
			}
			server.stop();
			serverState = STATE_STOPPED;
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		} 
	}

	private void assignThreadPool() {
		QueuedThreadPool threadPool = new QueuedThreadPool();
		threadPool.setMinThreads(this.minThreads);
		threadPool.setMaxThreads(this.maxThreads);
		server.setThreadPool(threadPool);
	}

	private void assignStandardConnector() {
		if (!this.requireStandardPort){
			return;
		}
		this.standardChannel = new SelectChannelConnector();
		this.standardChannel.setPort(this.standardPort);
		this.standardChannel.setMaxIdleTime(this.maxIdleTime);
		this.standardChannel.setAcceptors(this.acceptors);
		this.standardChannel.setStatsOn(false);
		this.standardChannel.setConfidentialPort(this.sslPort);
		this.standardChannel.setLowResourcesConnections(this.lowResourceConnections);
		this.standardChannel.setReuseAddress(false);
		this.standardChannel.setAcceptQueueSize(acceptQueueSize);
		this.standardChannel.setSoLingerTime(0);
		server.addConnector(standardChannel);
	}

	private void assignSSLConnector() {
		if (!this.requireSSLPort){
			return;
		}
		this.sslchannel = new SslSelectChannelConnector();
		try {
			boolean useTruststore = false;
			// The server SSL context comes from SSLHelper with no truststore, and client
			// certificates are neither required nor requested.
			sslchannel.setSslContext(new SSLHelper().createServerContext(null, useTruststore));
			this.sslchannel.setPort(this.sslPort);
			this.sslchannel.setMaxIdleTime(this.maxIdleTime);
			this.sslchannel.setNeedClientAuth(false);
			this.sslchannel.setWantClientAuth(false);
			this.sslchannel.setReuseAddress(false);
			this.sslchannel.setAcceptors(acceptors);
			this.sslchannel.setAcceptQueueSize(acceptQueueSize);
			this.sslchannel.setSoLingerTime(0);
			server.addConnector(sslchannel);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Failed to create ssl connector", e);
			// Clearing the flag makes getHttpPathToApp and getPathToApp stop offering https URLs
			// for the missing connector.
			this.requireSSLPort = false;
		}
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

	public int getStandardPort() {
		return standardPort;
	}

	public void setStandardPort(int standardPort) {
		this.standardPort = standardPort;
		// Also moves an already-built connector to the new port, so that the URLs and the
		// connector agree.
		if (this.standardChannel != null){
			this.standardChannel.setPort(this.standardPort);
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
		if (this.sslchannel != null){
			this.sslchannel.setPort(this.sslPort);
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
	
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// Becomes true only when WEB.APPS.CLASSLOADER is "LOCAL"; it is passed on as the
		// parent-loader priority of each context.
		boolean classLoaderJava = false;
		File webAppPath = null;
		for (ConfigurationElement elemParameter : configurationElement.getChildElements("parameter")) {
			String name = elemParameter.getAttribute("name");
			String value = elemParameter.getAttribute("value");
			if (name.equals("MINTHREADS")) {
				// Integer.valueOf throws NumberFormatException on a non-numeric value, which
				// aborts the whole load before configureServer runs.
				this.minThreads = Integer.valueOf(value);
			}
			if (name.equals("MAXTHREADS")) {
				this.maxThreads = Integer.valueOf(value);
			}
			if (name.equals("STANDARDPORT")) {
				// Giving a port is what enables the plain connector; without STANDARDPORT no http
				// connector is built.
				this.standardPort = Integer.valueOf(value);
				this.requireStandardPort = true;
			}
			if (name.equals("MAXIDLETIME")) {
				this.maxIdleTime = Integer.valueOf(value);
			}
			if (name.equals("ACCEPTORS")) {
				this.acceptors = Integer.valueOf(value);
			}
			if (name.equals("LOWRESOURCECONNECTIONS")) {
				this.lowResourceConnections = Integer.valueOf(value);
			}
			if (name.equals("SSLPORT")) {
				this.sslPort = Integer.valueOf(value);
				this.requireSSLPort = true;
			}
			if (name.equals("WEB.APPS.PATH")) {
				webAppPath = new File(value);
			}
			if (name.equals("WEB.APPS.CLASSLOADER")){
				classLoaderJava = value.equals("LOCAL");
			}
		}
		// Runs after every parameter has been read, so the parameters may appear in any order.
		this.configureServer();
		for (ConfigurationElement elemWebApp : configurationElement.getChildElements("webapp")) {
			String contextpath = elemWebApp.getAttribute("contextPath");
			String warPath = elemWebApp.getAttribute("warPath");
			this.explicitRegistered.add(warPath);
			registerWebApp(warPath, contextpath, classLoaderJava);
		}
		// The scan runs after the explicit registrations, so a scanned folder whose name matches
		// an explicit context path is warned about and skipped.
		this.checkDirectoryForWebApps(null, webAppPath, classLoaderJava); 
	}

	public void checkDirectoryForWebApps(String pathPrefix, File webAppPath, boolean classLoaderJava) throws EpiBaseException {
		if (webAppPath == null ){
			return;
		}
		// A missing path or a plain file is silently ignored.
		if (! webAppPath.isDirectory() ){
			return;
		}
		if (webAppPath != null && webAppPath.exists()){
			File[] webAppEntries = webAppPath.listFiles();
			if (webAppEntries != null) {
				for (File webApp : webAppEntries){
					// Only subdirectories that contain WEB-INF/web.xml are registered. The context
					// path is the folder name, joined to the prefix when one is given: prefix
					// "apps" and folder "shop" give "apps/shop", which is mounted at "/apps/shop".
					if (webApp.isDirectory() && ! this.explicitRegistered.contains(webApp.getAbsolutePath())){
						File warFile = new File(webApp, "/WEB-INF/web.xml");
						if (warFile.exists()){
							this.registerWebApp(webApp.getAbsolutePath(), pathPrefix == null ? webApp.getName() : pathPrefix +  "/" +webApp.getName(), classLoaderJava);
						}
					}
				}
			}
		}
	}

	public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {
		this.start();
	}

	public void shutdownContainer(DeploymentManager deploymentManager) throws EpiBaseException {
		this.stop();
	}

	/**
	 * Errors during shutdown are only logged, so releasing the service never throws.
	 */
	public void releaseService() {
		try {
			this.stop();
			server.destroy();
		} catch (Exception e) {
			LogHelper.logError("Simple-Servlet-Engine:", e);
		}
	}

	public void registerWebApp(String pathToWar, String contextPath, boolean useJavaLoadOrder) throws EpiBaseException{
		// On a duplicate context path only a warning is logged, and the first registration stays
		// in place.
		if (this.runningApps.containsKey(contextPath)){
			logger.log(Level.WARNING, "Web application with name " + contextPath + " from " + pathToWar + " already registered");
			return;
		}
		WebAppContext context = new WebAppContext();
		context.setServer(server);
		context.setContextPath("/" + contextPath);
		context.setDescriptor(pathToWar + "/WEB-INF/web.xml");
	    context.setResourceBase(pathToWar);
	    context.setParentLoaderPriority(useJavaLoadOrder);
	    context.setWar(pathToWar);
	    try {
			// The context is stored before it starts, so removeWebApp can find it and undo the
			// handler if startup fails.
			this.runningApps.put(contextPath, context);
			contexts.addHandler(context);
			context.start();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "failed to register web app " + contextPath, e);
			this.removeWebApp(contextPath);
		}
		// This is what performs a start that was deferred earlier; if every registration failed,
		// runningApps is still empty and start stays delayed.
		if (this.serverState == STATE_RUN_IS_DELAYED){
			this.start();
		}
	}

	public void removeWebApp(String path){
		// Expects the path exactly as it was given to registerWebApp, without a leading slash. An
		// unknown path does nothing, and a failure while stopping the app is only logged.
		WebAppContext webApp = this.runningApps.remove(path);
		if (webApp != null) {
			contexts.removeHandler(webApp);
			try {
				webApp.stop(); 
			} catch (Exception e) {
				logger.log(Level.SEVERE, "failed to remove web app " + path, e);
			}
		}
	}
}
