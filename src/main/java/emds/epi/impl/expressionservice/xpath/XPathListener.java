/*
 * Declares the callbacks an XPath scan makes for each variable reference and function call it
 * finds.
 */
package emds.epi.impl.expressionservice.xpath;

import javax.xml.namespace.QName;

public interface XPathListener {
	
	public void foundVariableReference(QName name);
	public void foundFunctionCall(QName funcName, int argCount);

}
