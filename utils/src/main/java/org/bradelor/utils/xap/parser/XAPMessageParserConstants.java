package org.bradelor.utils.xap.parser;

/**
 * Token kinds and lexical states for XAPMessageParser. Each token number is an index into
 * tokenImage. The unnamed numbers 19–22, 24–27 and 31–34 are the "\r", "\n", space and tab
 * literals of the header, keyword and value states. Adding or renumbering a kind means keeping
 * tokenImage aligned with it. Lexical states are numbered separately from tokens, with DEFAULT as
 * 5.
 */
public interface XAPMessageParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int ALPHA_CHAR = 1;
  /** RegularExpression Id. */
  int NUM_CHAR = 2;
  /** RegularExpression Id. */
  int ALPHANUM_CHAR = 3;
  /** RegularExpression Id. */
  int IDENTIFIER_CHAR = 4;
  /** RegularExpression Id. */
  int IDENTIFIER = 5;
  /** RegularExpression Id. */
  int QUOTED_STRING_NB = 6;
  /** RegularExpression Id. */
  int QUOTED_STRING = 7;
  /** RegularExpression Id. */
  int WHITESPACE = 8;
  /** RegularExpression Id. */
  int LBRACE = 9;
  /** RegularExpression Id. */
  int RBRACE = 10;
  /** RegularExpression Id. */
  int EQ = 11;
  /** RegularExpression Id. */
  int XAP_HEADER_VALS = 12;
  /** RegularExpression Id. */
  int XAPHEADER = 13;
  /** RegularExpression Id. */
  int HEADER_START = 14;
  /** RegularExpression Id. */
  int HEADER_END = 15;
  /** RegularExpression Id. */
  int HEADER_NAME = 16;
  /** RegularExpression Id. */
  int H_EQ = 17;
  /** RegularExpression Id. */
  int HEADER_VALUE = 18;
  /** RegularExpression Id. */
  int MESSAGE_KEYWORD = 23;
  /** RegularExpression Id. */
  int MESSAGE_START = 28;
  /** RegularExpression Id. */
  int MESSAGE_END = 29;
  /** RegularExpression Id. */
  int MESSAGE_NAME = 30;
  /** RegularExpression Id. */
  int M_EQ = 35;
  /** RegularExpression Id. */
  int MESSAGE_VALUE = 36;

  /** Lexical state. */
  int MessageValue = 0;
  /** Lexical state. */
  int MessageValues = 1;
  /** Lexical state. */
  int Messages = 2;
  /** Lexical state. */
  int HeaderValue = 3;
  /** Lexical state. */
  int HeaderValues = 4;
  /** Lexical state. */
  int DEFAULT = 5;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<ALPHA_CHAR>",
    "<NUM_CHAR>",
    "<ALPHANUM_CHAR>",
    "<IDENTIFIER_CHAR>",
    "<IDENTIFIER>",
    "<QUOTED_STRING_NB>",
    "<QUOTED_STRING>",
    "<WHITESPACE>",
    "\"{\"",
    "\"}\"",
    "\"=\"",
    "<XAP_HEADER_VALS>",
    "<XAPHEADER>",
    "<HEADER_START>",
    "<HEADER_END>",
    "<HEADER_NAME>",
    "<H_EQ>",
    "<HEADER_VALUE>",
    "\"\\r\"",
    "\"\\n\"",
    "\" \"",
    "\"\\t\"",
    "<MESSAGE_KEYWORD>",
    "\"\\r\"",
    "\"\\n\"",
    "\" \"",
    "\"\\t\"",
    "<MESSAGE_START>",
    "<MESSAGE_END>",
    "<MESSAGE_NAME>",
    "\"\\r\"",
    "\"\\n\"",
    "\" \"",
    "\"\\t\"",
    "<M_EQ>",
    "<MESSAGE_VALUE>",
  };

}
