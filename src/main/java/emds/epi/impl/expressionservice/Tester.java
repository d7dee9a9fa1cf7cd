package emds.epi.impl.expressionservice;

import emds.epi.impl.expressionservice.xpath.XPathListener;
import emds.epi.impl.expressionservice.xpath.XPathParser;

import java.io.StringReader;

import javax.xml.namespace.QName;

/**
 * This class is supplied for testing purposes and just shows the evaluation of
 * sample expressions by the xpath parser.
 */
public class Tester {

	/**
	 * Parses sample expressions and prints the found variable references and
	 * function calls.
	 */
	public static void main(String[] args) throws ParseException {
		XPathParser test = new XPathParser(new XPathListener() {
			
			public void foundVariableReference(QName name) {
				System.out.println(name);
			}
			
			// The argument count is ignored; only the function name is printed.
			public void foundFunctionCall(QName name, int args) {
				System.out.println(name);
			}
		});
		String input = "$MSG.property.a";
		// ReInit resets the parser for new input, so a single parser instance handles each sample
		// in turn.
		test.ReInit(new StringReader(input));
		test.start();
		
		input = "$FILE.size";
		input = "$MSG/adresse[1]/name == $CURMSG/originator";
		test.ReInit(new StringReader(input));
		test.start();

	}

}
