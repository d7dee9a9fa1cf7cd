/*
 * Parses the server configuration XML and handles its top-level elements in document order,
 * loading services and registering context variable handlers; any other element stops
 * initialization. Loaded services are kept in load order in two parallel lists of names and
 * services. startup runs managed startup and then container startup, and shutdown walks the same
 * lists backwards and empties them. Each lifecycle step runs in a runtime context that is
 * committed on success and rolled back on failure.
 */
package emds.epi.impl.configuration;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.ContextVariableHandler;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the server configuration and brings its services up in file order:
 * {@code <service name=".." alias=".." class="..">} creates, registers and configures a service,
 * {@code <contextHandler class=".."/>} adds a context variable handler to the runtime contexts.
 */
public class ServiceRegistryImpl {

    private static final Logger logger = Logger.getLogger("emds.runtime");

    /**
     * Parallel to services: index i holds the registered name of services.get(i), used in
     * shutdown's log lines.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<Service> services = new ArrayList<Service>();

    /**
     * Creates, registers and configures the services of the configuration, each configured in a
     * runtime context of its own.
     *
     * @param commandLayer true for a command line tool: the services are configured only; false for
     *                     the server: the managed services are started too, and their containers
     *                     last
     */
    public void initialize(InputStream configuration, boolean commandLayer) throws Exception {
        // A missing file or resource arrives here as a null stream, so the failure gets a clear
        // message.
        if (configuration == null) {
            throw new ConfigurationException("Server configuration not found");
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configuration)
                .getDocumentElement();
        // Only direct children of the root are read; the Element check skips whitespace text and
        // comments.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            ConfigurationElement element = new ParameterBasedConfigElement((Element) node);
            if ("service".equals(element.getName())) {
                loadService(element);
            } else if ("contextHandler".equals(element.getName())) {
                RuntimeContext.registerContextVariableHandler(
                        ClassLoaderHelper.loadTypedClass(element, ContextVariableHandler.class));
            } else {
                // An unknown element aborts the load; services loaded before it stay registered
                // and listed.
                throw new ConfigurationException("Unknown element <" + element.getName() + "> in the server configuration");
            }
        }
        // With commandLayer true the method stops after configuration, so no managed service is
        // started.
        if (!commandLayer) {
            startup();
        }
    }

    private void loadService(ConfigurationElement element) throws Exception {
        String name = element.getAttribute("name");
        Service service = ClassLoaderHelper.loadTypedClass(element, Service.class);
        // The service is registered before it is configured. Aliases form a comma list whose blank
        // entries are skipped, so a missing alias attribute, read as an empty string, adds none.
        ServiceRegistry.registerService(name, service);
        for (String alias : element.getAttribute("alias").split(",")) {
            if (alias.trim().length() > 0) {
                ServiceRegistry.registerService(alias.trim(), service);
            }
        }
        // The service is added before loadConfiguration runs, so a service whose configuration
        // fails is still stopped and released by shutdown.
        names.add(name);
        services.add(service);
        // Each service gets a fresh context; if the thread already has one, createContext joins it
        // instead.
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            service.loadConfiguration(element);
            handle.commit();
        } catch (Exception e) {
            handle.rollback();
            // Any failure is wrapped with the service's name after a rollback, and the finally
            // block closes the context.
            throw new ConfigurationException("Service " + name + " failed to load its configuration: " + e.getMessage(), e);
        } finally {
            handle.close();
        }
        logger.info("Service " + name + " (" + service.getClass().getName() + ") loaded");
    }

    private void startup() throws EpiBaseException {
        // Two passes start every managed service before any container, each step in its own
        // context; a failing step throws and skips the steps that remain.
        for (Service service : services) {
            if (service instanceof ManagedService) {
                inContext(dm -> ((ManagedService) service).startup(dm));
            }
        }
        for (Service service : services) {
            if (service instanceof ManagedServiceBase) {
                inContext(dm -> ((ManagedServiceBase) service).startupContainer(dm));
            }
        }
    }

    /**
     * Stops and releases the services in reverse order: containers, then the managed services,
     * then every service is released. A failing step is logged and the others still run.
     */
    public void shutdown() {
        // The list is copied before reversing, so services keeps configuration order for the
        // index-based release loop below.
        List<Service> reverse = new ArrayList<Service>(services);
        Collections.reverse(reverse);
        for (Service service : reverse) {
            if (service instanceof ManagedServiceBase) {
                quietly(dm -> ((ManagedServiceBase) service).shutdownContainer(dm));
            }
        }
        for (Service service : reverse) {
            if (service instanceof ManagedService) {
                quietly(dm -> ((ManagedService) service).shutdown(dm));
            }
        }
        // Walks indices backwards so that names.get(i) matches the service; a RuntimeException
        // from one release is logged and the loop goes on.
        for (int i = services.size() - 1; i >= 0; i--) {
            try {
                services.get(i).releaseService();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Service " + names.get(i) + " failed to release", e);
            }
            logger.info("Service " + names.get(i) + " released");
        }
        // The lists are emptied, so a second shutdown finds nothing to stop.
        services.clear();
        names.clear();
    }

    /**
     * @return the services in configuration order
     */
    public List<Service> getServices() {
        // A read-only view of the live list, not a copy: it grows as services load and is emptied
        // by shutdown.
        return Collections.unmodifiableList(services);
    }

    private interface Step {
        void run(DeploymentManager dm) throws EpiBaseException;
    }

    /**
     * Each step gets a new DeploymentManager and its own context; checked and unchecked failures
     * are rolled back and rethrown, and the context is always closed.
     */
    private static void inContext(Step step) throws EpiBaseException {
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            step.run(new DeploymentManager());
            handle.commit();
        } catch (EpiBaseException e) {
            handle.rollback();
            throw e;
        } catch (RuntimeException e) {
            handle.rollback();
            throw e;
        } finally {
            handle.close();
        }
    }

    /**
     * Turns a failing step into a SEVERE log entry, so shutdown goes on with the other services.
     */
    private static void quietly(Step step) {
        try {
            inContext(step);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Shutdown step failed", e);
        }
    }
}
