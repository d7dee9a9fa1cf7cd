/*
 * Checks that the XPath parser reports, in order, each variable reference and function call it
 * meets, and that it refuses malformed input. The parse helper turns each listener event into a
 * short string, feeds the expression in with ReInit and only then calls start.
 */
package emds.epi.impl.expressionservice.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import emds.epi.impl.expressionservice.ParseException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

public class XPathParserTest {

    private static List<String> parse(String expression) throws ParseException {
        final List<String> found = new ArrayList<String>();
        XPathParser parser = new XPathParser(new XPathListener() {
            public void foundVariableReference(QName name) {
                // A variable becomes "$", then "prefix:" if there is a prefix, then the local
                // part, then "!" if the name has a namespace URI; for example $g:b gives "$g:b".
                found.add("$" + (name.getPrefix().length() > 0 ? name.getPrefix() + ":" : "") + name.getLocalPart()
                        + (name.getNamespaceURI().length() > 0 ? "!" : ""));
            }

            public void foundFunctionCall(QName name, int argCount) {
                // A call becomes "local/argCount"; for example substring('$no', $c,
                // string-length("$no")) gives "substring/3".
                found.add(name.getLocalPart() + "/" + argCount);
            }
        });
        parser.ReInit(new StringReader(expression));
        parser.start();
        return found;
    }

    @Test
    public void variablesAndCallsAreReported() throws Exception {
        // A call is listed after its arguments, so string-length/1 comes before substring/3 and
        // count/1 comes last. Text such as '$no' inside string literals is never reported as a
        // variable.
        assertEquals("[$a, $g:b, last/0, $c, string-length/1, substring/3, count/1]", parse(
                "count(child::x[$a and $g:b div 2 = last()]/text() | substring('$no', $c, string-length(\"$no\")))")
                        .toString());
        // node() and comment() are node tests, not calls, so only the two variables are listed.
        assertEquals("[$x, $y]", parse("$x * $y mod 3 and node() or comment()").toString());
    }

    @Test
    public void errorsAreRefused() throws Exception {
        // These inputs fail in the grammar and throw ParseException. The empty string counts as an
        // error too.
        for (String wrong : new String[] { "", "count(1", "a]", "1, 2", "$", "$ 1" }) {
            try {
                parse(wrong);
                fail(wrong);
            } catch (ParseException expected) {
            }
        }
        // An unterminated literal and an unknown character fail earlier, in the token manager, and
        // throw TokenMgrError instead of ParseException.
        for (String wrong : new String[] { "'open", "a # b" }) {
            try {
                parse(wrong);
                fail(wrong);
            } catch (TokenMgrError expected) {
            }
        }
    }
}
