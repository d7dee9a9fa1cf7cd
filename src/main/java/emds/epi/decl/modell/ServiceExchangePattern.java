package emds.epi.decl.modell;

/**
 * How a service operation exchanges its messages.
 */
public enum ServiceExchangePattern {
    ONE_WAY, REQUEST_RESPONSE
}
