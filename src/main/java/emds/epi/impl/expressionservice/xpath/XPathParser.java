/*
 * Turns an XPath string into a token list, then walks the tokens once with a stack of open
 * brackets to report variables and function calls to the listener. ReInit must supply the text
 * before start, and each start overwrites the tokens of the previous parse. Lexical faults surface
 * as TokenMgrError; bracket, comma and name faults surface as ParseException with a one-based
 * column.
 */
package emds.epi.impl.expressionservice.xpath;

import emds.epi.impl.expressionservice.ParseException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Scans an XPath 1.0 expression and reports each variable reference and each function call (with
 * its number of arguments) to its listener. It checks the tokens, the brackets and the variable
 * names; the expression's grammar beyond that is left to the XPath engine that compiles it.
 */
public class XPathParser implements XPathParserConstants {

	private final XPathListener listener;

	private String input = "";

	private int pos;

	/**
	 * Per token its kind and its start offset in input; images holds the matching token text at
	 * the same index.
	 */
	private final List<int[]> kinds = new ArrayList<int[]>();

	private final List<String> images = new ArrayList<String>();

	public XPathParser(XPathListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the whole expression to parse next.
	 */
	public void ReInit(Reader reader) {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[1024];
		try {
			// Reads until the reader reports end of stream; an IOException becomes an unchecked
			// TokenMgrError.
			for (int n; (n = reader.read(buffer)) > 0;) {
				text.append(buffer, 0, n);
			}
		} catch (IOException e) {
			throw new TokenMgrError("Failed to read the expression: " + e.getMessage());
		}
		input = text.toString();
	}

	/**
	 * Parses the expression given last.
	 */
	public void start() throws ParseException {
		tokenize();
		if (kinds.isEmpty()) {
			throw new ParseException("Empty expression");
		}
		// each open bracket: its kind, the function called (or null) and the commas seen in it
		Deque<Object[]> open = new ArrayDeque<Object[]>();
		for (int i = 0; i < kinds.size(); i++) {
			int kind = kinds.get(i)[0];
			switch (kind) {
			case DOLLAR:
				QName variable = qualifiedName(i + 1);
				if (variable == null) {
					throw error(i, "a variable name after \"$\"");
				}
				listener.foundVariableReference(variable);
				// Skips the name tokens so the loop's increment lands after them: for $p:x the
				// tokens are $, p, :, x, so i moves by 3 to x.
				i += variable.getPrefix().length() > 0 ? 3 : 1;
				break;
			case NCNAME:
				QName name = qualifiedName(i);
				// Index of the token after the name; the name cannot be null here because token i
				// is an NCNAME.
				int next = i + (name.getPrefix().length() > 0 ? 3 : 1);
				boolean call = next < kinds.size() && kinds.get(next)[0] == L_BRACKET && !isOperator(i)
						&& !isNodeType(name);
				i = next - 1;
				if (call) {
					// Setting i = next keeps the bracket from being pushed again as a plain one. A
					// name that is no call leaves its bracket to the next iteration, so text()
					// stays balanced but is not reported.
					open.push(new Object[] { L_BRACKET, name, new int[] { 0, emptyCall(next) ? 0 : 1 } });
					i = next;
				}
				break;
			case L_BRACKET:
			case L_SQUAREBRACKET:
				open.push(new Object[] { kind, null, new int[] { 0, 1 } });
				break;
			case R_BRACKET:
			case R_SQUAREBRACKET:
				int expected = kind == R_BRACKET ? L_BRACKET : L_SQUAREBRACKET;
				if (open.isEmpty() || (Integer) open.peek()[0] != expected) {
					throw error(i, "no \"" + images.get(i) + "\" here");
				}
				Object[] closed = open.pop();
				if (closed[1] != null) {
					int[] count = (int[]) closed[2];
					// Arguments are commas plus one, or zero for an empty call: f(a, b) has one
					// comma and reports 2, f() reports 0.
					listener.foundFunctionCall((QName) closed[1], count[1] == 0 ? 0 : count[0] + 1);
				}
				break;
			case COMMA:
				// A comma is valid only directly inside a function's brackets, so one inside a
				// predicate nested in the arguments is rejected.
				if (open.isEmpty() || open.peek()[1] == null) {
					throw error(i, "no \",\" outside the arguments of a function");
				}
				((int[]) open.peek()[2])[0]++;
				break;
			default:
			}
		}
		if (!open.isEmpty()) {
			throw new ParseException("Missing \"" + ((Integer) open.peek()[0] == L_BRACKET ? ")" : "]")
					+ "\" at the end of: " + input);
		}
	}

	private boolean emptyCall(int openIndex) {
		return openIndex + 1 < kinds.size() && kinds.get(openIndex + 1)[0] == R_BRACKET;
	}

	/**
	 * @return the name (NCName or prefix:NCName) starting at token i, null when there is none
	 */
	private QName qualifiedName(int i) {
		if (i >= kinds.size() || kinds.get(i)[0] != NCNAME) {
			return null;
		}
		// Only a single colon joins prefix and local name; a double colon is its own token, so
		// child:: is no prefix.
		if (i + 2 < kinds.size() && kinds.get(i + 1)[0] == COLON && kinds.get(i + 2)[0] == NCNAME) {
			return new QName("", images.get(i + 2), images.get(i));
		}
		return new QName(images.get(i));
	}

	/**
	 * A name right after an operand is an operator name (and, or, div, mod).
	 */
	private boolean isOperator(int i) {
		if (i == 0) {
			return false;
		}
		int before = kinds.get(i - 1)[0];
		// In "a div b" the name div follows the NCNAME a, so it counts as an operator and never as
		// a function call.
		return before == NCNAME || before == R_BRACKET || before == R_SQUAREBRACKET || before == DOT
				|| before == DOUBLEDOT || before == NUMBER || before == SINGLE_QUOTE_STRING
				|| before == DOUBLE_QUOTE_STRING;
	}

	private static boolean isNodeType(QName name) {
		String local = name.getLocalPart();
		return name.getPrefix().length() == 0 && (local.equals("comment") || local.equals("text")
				|| local.equals("node") || local.equals("processing-instruction"));
	}

	private ParseException error(int token, String expected) {
		return new ParseException("Expected " + expected + " at column " + (kinds.get(token)[1] + 1) + " of: "
				+ input);
	}

	private void tokenize() {
		kinds.clear();
		images.clear();
		pos = 0;
		while (pos < input.length()) {
			char c = input.charAt(pos);
			int start = pos;
			if (Character.isWhitespace(c)) {
				pos++;
				continue;
			}
			int kind;
			if (c == '\'' || c == '"') {
				// A literal ends at the next quote of the same kind; there is no escape, so
				// 'it''s' scans as two literals.
				int end = input.indexOf(c, pos + 1);
				if (end < 0) {
					throw new TokenMgrError("Lexical error at column " + (pos + 1) + ": unterminated literal in: "
							+ input);
				}
				pos = end + 1;
				kind = c == '\'' ? SINGLE_QUOTE_STRING : DOUBLE_QUOTE_STRING;
			} else if (Character.isDigit(c) || (c == '.' && pos + 1 < input.length()
					&& Character.isDigit(input.charAt(pos + 1)))) {
				// A number is digits with an optional fraction; a leading dot counts only when a
				// digit follows, so .5 is a number and . alone is a symbol.
				while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
					pos++;
				}
				if (pos < input.length() && input.charAt(pos) == '.') {
					pos++;
					while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
						pos++;
					}
				}
				kind = NUMBER;
			} else if (Character.isLetter(c) || c == '_') {
				// Names take letters, digits, dots, hyphens and underscores after the first
				// character, so a-b scans as one name, not a subtraction.
				while (pos < input.length() && isNameChar(input.charAt(pos))) {
					pos++;
				}
				kind = NCNAME;
			} else {
				kind = symbol(c, pos + 1 < input.length() ? input.charAt(pos + 1) : 0);
				pos += tokenImage[kind].length() - 2;
			}
			kinds.add(new int[] { kind, start });
			images.add(input.substring(start, pos));
		}
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_';
	}

	/**
	 * @return the kind of the symbol starting with c, followed by next
	 */
	private int symbol(char c, char next) {
		switch (c) {
		case '/':
			return next == '/' ? DOUBLESLASH : SLASH;
		case '.':
			return next == '.' ? DOUBLEDOT : DOT;
		case ':':
			return next == ':' ? DOUBLECOLON : COLON;
		case '<':
			return next == '=' ? LEQ : LE;
		case '>':
			return next == '=' ? GEQ : GT;
		case '!':
			// A lone ! has no kind of its own and falls through to the lexical error below.
			if (next == '=') {
				return NEQ;
			}
			break;
		case '(':
			return L_BRACKET;
		case ')':
			return R_BRACKET;
		case '[':
			return L_SQUAREBRACKET;
		case ']':
			return R_SQUAREBRACKET;
		case ',':
			return COMMA;
		case '@':
			return AT;
		case '|':
			return UNION_OR;
		case '=':
			return EQ;
		case '+':
			return PLUS;
		case '-':
			return MINUS;
		case '*':
			return MULT;
		case '$':
			return DOLLAR;
		default:
		}
		throw new TokenMgrError("Lexical error at column " + (pos + 1) + ": illegal character '" + c + "' in: "
				+ input);
	}
}
