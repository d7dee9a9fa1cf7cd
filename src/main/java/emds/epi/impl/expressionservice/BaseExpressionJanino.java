package emds.epi.impl.expressionservice;

/**
 * The class that Java expressions are compiled into by janino: each expression becomes a static
 * method of a subclass.
 */
public class BaseExpressionJanino {
}
