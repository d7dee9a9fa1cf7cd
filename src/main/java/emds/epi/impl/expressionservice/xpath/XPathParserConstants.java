/*
 * Numbers the XPath parser's token kinds and scanner modes, and spells out each token kind for
 * messages. The int constants give each token kind a number, and tokenImage turns that number back
 * into text through its array index. The three mode numbers at the end are counted separately from
 * the token kinds. Besides the standard XPath operators, axes and node tests, the token list
 * includes words such as around, between, prior, score and rank, and the delimiters "#[" and "]#".
 */
package emds.epi.impl.expressionservice.xpath;

public interface XPathParserConstants {
  int EOF = 0;
  /**
   * Kinds 1 to 4 have no constant; their images are space, tab, newline and carriage return. So
   * the first named kind after EOF starts at 5.
   */
  int L_SHARPSQUARE = 5;
  int R_SHARPSQUARE = 6;
  int AROUND = 7;
  int BETWEEN = 8;
  int PRIOR = 9;
  int TO = 10;
  int LESS = 11;
  int MORE_TO = 12;
  int IN = 13;
  int ELSE = 14;
  int NOT = 15;
  int THAN = 16;
  int LOWEST = 17;
  int HIGHEST = 18;
  int CONTAINS = 19;
  int AS = 20;
  int SCORE = 21;
  int RANK = 22;
  int USING = 23;
  int ANTICHAIN = 24;
  int EXPLICIT = 25;
  int IS = 26;
  int ISNT = 27;
  int EXTERNAL = 28;
  int EXTENSION = 29;
  /**
   * Images in angle brackets, such as this one, name a class of text rather than a fixed spelling.
   */
  int NON_COMMA_STRING = 30;
  int R_BRACK = 31;
  int R_BRACKET = 32;
  int COMMA = 33;
  int SLASH = 34;
  int DOUBLESLASH = 35;
  int DOT = 36;
  int DOUBLEDOT = 37;
  int COLON = 38;
  int DOUBLECOLON = 39;
  int AT = 40;
  int L_BRACKET = 41;
  int L_SQUAREBRACKET = 42;
  int R_SQUAREBRACKET = 43;
  int UNION_OR = 44;
  int AND = 45;
  int OR = 46;
  int LE = 47;
  int LEQ = 48;
  int GT = 49;
  int GEQ = 50;
  int EQ = 51;
  int NEQ = 52;
  int PLUS = 53;
  int MINUS = 54;
  int MULT = 55;
  int DIV = 56;
  int MOD = 57;
  int ANCESTOR = 58;
  int ANCESTOR_OR_SELF = 59;
  int ATTRIBUTE = 60;
  int CHILD = 61;
  int DESCENDANT = 62;
  int DESCENDANT_OR_SELF = 63;
  int FOLLOWING = 64;
  int FOLLOWING_SIBLING = 65;
  int NAMESPACE = 66;
  int PARENT = 67;
  /**
   * DIGIT through NCNAMECHAR name character classes that the NUMBER and NCNAME tokens are built
   * from.
   */
  int PRECEDING = 68;
  int PRECEDING_SIBLING = 69;
  int SELF = 70;
  int DOLLAR = 71;
  int COMMENT = 72;
  int TEXT = 73;
  int PROCESSING_INSTRUCTION = 74;
  int NODE = 75;
  int UNDERSCORE = 76;
  int SINGLE_QUOTE_STRING = 77;
  int DOUBLE_QUOTE_STRING = 78;
  int NUMBER = 79;
  int DIGIT = 80;
  int UNICODE_DIGIT = 81;
  int EXTENDER = 82;
  int IDEOGRAPHIC = 83;
  int COMBININGCHAR = 84;
  int BASECHAR = 85;
  int LETTER = 86;
  int NCNAME = 87;
  int NCNAMECHAR = 88;
  int REST = 89;

  /**
   * These mode numbers are counted apart from the token kinds, so IN_EXTENSION sharing 0 with EOF
   * links the two in no way.
   */
  int IN_EXTENSION = 0;
  int IN_PREFERENCE = 1;
  int DEFAULT = 2;

  /**
   * Indexed by token kind, so tokenImage[SLASH], which is tokenImage[34], is "/". Literal tokens
   * appear quoted, and the last entry, index 89 (REST), is ";".
   */
  String[] tokenImage = new String[]{
      "<EOF>",
      "\" \"",
      "\"\\t\"",
      "\"\\n\"",
      "\"\\r\"",
      "\"#[\"",
      "\"]#\"",
      "\"around\"",
      "\"between\"",
      "\"prior\"",
      "\"to\"",
      "\"less\"",
      "\"more\"",
      "\"in\"",
      "\"else\"",
      "\"not\"",
      "\"than\"",
      "\"lowest\"",
      "\"highest\"",
      "\"contains\"",
      "\"as\"",
      "\"score\"",
      "\"rank\"",
      "\"using\"",
      "\"antichain\"",
      "\"explicit\"",
      "\"is\"",
      "\"isnt\"",
      "\"external\"",
      "\"extension\"",
      "<NON_COMMA_STRING>",
      "\")\"",
      "\")\"",
      "\",\"",
      "\"/\"",
      "\"//\"",
      "\".\"",
      "\"..\"",
      "\":\"",
      "\"::\"",
      "\"@\"",
      "\"(\"",
      "\"[\"",
      "\"]\"",
      "\"|\"",
      "\"and\"",
      "\"or\"",
      "\"<\"",
      "\"<=\"",
      "\">\"",
      "\">=\"",
      "\"=\"",
      "\"!=\"",
      "\"+\"",
      "\"-\"",
      "\"*\"",
      "\"div\"",
      "\"mod\"",
      "\"ancestor\"",
      "\"ancestor-or-self\"",
      "\"attribute\"",
      "\"child\"",
      "\"descendant\"",
      "\"descendant-or-self\"",
      "\"following\"",
      "\"following-sibling\"",
      "\"namespace\"",
      "\"parent\"",
      "\"preceding\"",
      "\"preceding-sibling\"",
      "\"self\"",
      "\"$\"",
      "\"comment\"",
      "\"text\"",
      "\"processing-instruction\"",
      "\"node\"",
      "\"_\"",
      "<SINGLE_QUOTE_STRING>",
      "<DOUBLE_QUOTE_STRING>",
      "<NUMBER>",
      "<DIGIT>",
      "<UNICODE_DIGIT>",
      "<EXTENDER>",
      "<IDEOGRAPHIC>",
      "<COMBININGCHAR>",
      "<BASECHAR>",
      "<LETTER>",
      "<NCNAME>",
      "<NCNAMECHAR>",
      "\";\"",
  };
}
