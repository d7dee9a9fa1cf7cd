package emds.epi.decl.http;

/**
 * The HTTP methods a processor can serve.
 */
public enum HTTP_OPERATION {
    HTTP_GET, HTTP_POST, HTTP_DELETE, HTTP_ANY
}
