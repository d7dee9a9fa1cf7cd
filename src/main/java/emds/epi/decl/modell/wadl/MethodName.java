package emds.epi.decl.modell.wadl;

/**
 * The HTTP methods of a REST resource.
 */
public enum MethodName {
    GET, HEAD, POST, PUT, PATCH, DELETE
}
