/*
 * Decodes one JSON text into plain Java values by recursive descent over a single cursor: objects
 * become insertion-ordered maps, arrays become lists, strings become String, numbers become Long
 * or Double, true and false become Boolean and JSON null becomes the NULL sentinel. parse makes a
 * fresh parser per call, reads one value and then requires that only whitespace remains. readValue
 * picks a reader from the current character, and the object and array readers call back into it
 * with the depth raised by one, so pos is the only state they share. Malformed input raises
 * ParseException instead of returning a partial result.
 */
package com.lannora.vpn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Strict JSON decoder. Objects keep their key order; a repeated key keeps its
 * last value. JSON null is returned as {@link #NULL}.
 */
final class StrictJson {
  static final class ParseException extends Exception {
    ParseException(String message) {
      super(message);
    }
  }

  /**
   * The top value is read at depth 0, so 65 nested brackets parse and a 66th makes readValue(65)
   * throw.
   */
  private static final int MAX_DEPTH = 64;

  /**
   * Sentinel distinct from Java null, so a map lookup can tell a key holding JSON null from an
   * absent key.
   */
  static final Object NULL = new Object() {
    @Override
    public String toString() {
      return "null";
    }
  };

  private final String text;
  /**
   * Index of the next unread character; each reader advances it past what it consumed.
   */
  private int pos;

  private StrictJson(String text) {
    this.text = text;
  }

  static Object parse(String text) throws ParseException {
    if (text == null) throw new ParseException("no text");
    StrictJson parser = new StrictJson(text);
    parser.skipWhitespace();
    Object value = parser.readValue(0);
    parser.skipWhitespace();
    // Rejects input such as "1 2" or "{}x" once the first value is read.
    if (parser.pos != text.length()) throw new ParseException("trailing characters");
    return value;
  }

  private Object readValue(int depth) throws ParseException {
    if (depth > MAX_DEPTH) throw new ParseException("nested too deep");
    if (pos >= text.length()) throw new ParseException("unexpected end");
    char ch = text.charAt(pos);
    if (ch == '{') return readObject(depth);
    if (ch == '[') return readArray(depth);
    if (ch == '"') return readString();
    if (ch == '-' || (ch >= '0' && ch <= '9')) return readNumber();
    // Literals are matched by prefix, so "truex" consumes "true" and then fails on the leftover
    // 'x' in the caller.
    if (text.startsWith("true", pos)) {
      pos += 4;
      return Boolean.TRUE;
    }
    if (text.startsWith("false", pos)) {
      pos += 5;
      return Boolean.FALSE;
    }
    if (text.startsWith("null", pos)) {
      pos += 4;
      return NULL;
    }
    throw new ParseException("unexpected character at " + pos);
  }

  private Map<String, Object> readObject(int depth) throws ParseException {
    Map<String, Object> result = new LinkedHashMap<>();
    pos++;
    skipWhitespace();
    // Only an immediately closing brace gives the empty object; after a comma a key is required,
    // so {"a":1,} fails at the '}'.
    if (pos < text.length() && text.charAt(pos) == '}') {
      pos++;
      return result;
    }
    while (true) {
      skipWhitespace();
      if (pos >= text.length() || text.charAt(pos) != '"') {
        throw new ParseException("expected a key at " + pos);
      }
      String key = readString();
      skipWhitespace();
      if (pos >= text.length() || text.charAt(pos) != ':') {
        throw new ParseException("expected : at " + pos);
      }
      pos++;
      skipWhitespace();
      // A repeated key keeps its first position in the LinkedHashMap but takes the last value,
      // e.g. {"a":1,"b":2,"a":3} gives a=3 then b=2.
      result.put(key, readValue(depth + 1));
      skipWhitespace();
      if (pos >= text.length()) throw new ParseException("unterminated object");
      char ch = text.charAt(pos++);
      if (ch == '}') return result;
      if (ch != ',') throw new ParseException("expected , or } at " + (pos - 1));
    }
  }

  private List<Object> readArray(int depth) throws ParseException {
    List<Object> result = new ArrayList<>();
    pos++;
    skipWhitespace();
    if (pos < text.length() && text.charAt(pos) == ']') {
      pos++;
      return result;
    }
    while (true) {
      skipWhitespace();
      // A trailing comma such as [1,] reaches readValue at ']' and fails there as an unexpected
      // character.
      result.add(readValue(depth + 1));
      skipWhitespace();
      if (pos >= text.length()) throw new ParseException("unterminated array");
      char ch = text.charAt(pos++);
      if (ch == ']') return result;
      if (ch != ',') throw new ParseException("expected , or ] at " + (pos - 1));
    }
  }

  /**
   * Called with pos on the opening quote; returns with pos just past the closing quote.
   */
  private String readString() throws ParseException {
    StringBuilder result = new StringBuilder();
    pos++;
    while (pos < text.length()) {
      char ch = text.charAt(pos++);
      if (ch == '"') return result.toString();
      // Raw characters below U+0020, such as a literal newline, must be escaped inside a JSON
      // string.
      if (ch < 0x20) throw new ParseException("control character in string");
      if (ch != '\\') {
        result.append(ch);
        continue;
      }
      if (pos >= text.length()) throw new ParseException("unterminated escape");
      char escape = text.charAt(pos++);
      switch (escape) {
        case '"': result.append('"'); break;
        case '\\': result.append('\\'); break;
        case '/': result.append('/'); break;
        case 'b': result.append('\b'); break;
        case 'f': result.append('\f'); break;
        case 'n': result.append('\n'); break;
        case 'r': result.append('\r'); break;
        case 't': result.append('\t'); break;
        case 'u':
          if (pos + 4 > text.length()) throw new ParseException("bad \\u escape");
          int code = 0;
          for (int i = 0; i < 4; i++) {
            int value = asciiHexDigit(text.charAt(pos + i));
            if (value < 0) throw new ParseException("bad \\u escape");
            code = code * 16 + value;
          }
          pos += 4;
          result.append((char) code);
          break;
        default:
          throw new ParseException("bad escape \\" + escape);
      }
    }
    throw new ParseException("unterminated string");
  }

  // Android's Character.isDigit and Double.parseDouble both accept more than
  // the RFC 8259 grammar below. Keep parsing ASCII-only and syntactically exact.
  private Object readNumber() throws ParseException {
    int start = pos;
    boolean integer = true;
    if (text.charAt(pos) == '-') pos++;
    if (pos >= text.length()) throw new ParseException("bad number");
    // A leading 0 is read alone, so in "01" the number ends after the 0 and the caller fails on
    // the '1'.
    if (text.charAt(pos) == '0') {
      pos++;
    } else if (text.charAt(pos) >= '1' && text.charAt(pos) <= '9') {
      while (pos < text.length() && Character.isDigit(text.charAt(pos)) && text.charAt(pos) < 0x80) pos++;
    } else {
      throw new ParseException("bad number");
    }
    if (pos < text.length() && text.charAt(pos) == '.') {
      integer = false;
      pos++;
      int digitsStart = pos;
      while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
      // At least one digit must follow the point, so "1." is rejected.
      if (pos == digitsStart) throw new ParseException("bad number");
    }
    if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
      integer = false;
      pos++;
      if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
      int digitsStart = pos;
      while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
      // At least one exponent digit is required, so "1e" and "1e+" are rejected.
      if (pos == digitsStart) throw new ParseException("bad number");
    }
    String raw = text.substring(start, pos);
    // An integer of at most 18 characters, sign included, always fits in a long, e.g. "123" gives
    // Long 123; longer integers and any with a fraction or exponent, such as "1.5" or "2e3",
    // become Double.
    if (integer && raw.length() <= 18) return Long.parseLong(raw);
    return Double.parseDouble(raw);
  }

  /**
   * Only space, tab, newline and carriage return count as whitespace.
   */
  private void skipWhitespace() {
    while (pos < text.length()
        && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t'
            || text.charAt(pos) == '\n' || text.charAt(pos) == '\r')) {
      pos++;
    }
  }

  /**
   * Returns the digit value 0 to 15, e.g. 'B' gives 11, or -1 for any other character.
   */
  static int asciiHexDigit(char value) {
    if (value >= '0' && value <= '9') return value - '0';
    if (value >= 'a' && value <= 'f') return value - 'a' + 10;
    if (value >= 'A' && value <= 'F') return value - 'A' + 10;
    return -1;
  }
}
