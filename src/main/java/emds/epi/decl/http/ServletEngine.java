package emds.epi.decl.http;

/**
 * The server's HTTP engine (service "ServletEngine"), which hosts the inbound processors.
 */
public interface ServletEngine {
}
