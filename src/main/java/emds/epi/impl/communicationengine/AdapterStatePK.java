/*
 * Declares a public class with no fields or methods.
 */
package emds.epi.impl.communicationengine;

public class AdapterStatePK  {
}
