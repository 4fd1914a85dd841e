package com.sylaza.beluga.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class with various static HTML utility functions.
 */
public class HtmlUtil {


  /**
   * Replaces unsafe HTML characters with entity references.
   */
  public static String htmlEscapeText(String s) {
    Matcher m = PATTERN_HTML_CHARS.matcher(s);
    // Returns the same instance when nothing needs escaping, which saves a copy.
    if (!m.find()) {
      // Shortcut: no escaping needed.
      return s;
    }

    // Capacity guess of one and a half times the input, e.g. 10 chars gives 15. The builder grows
    // if needed.
    StringBuilder b = new StringBuilder(s.length() * 3 / 2);

    for (char c : s.toCharArray()) {
      switch (c) {
      case '&':
        b.append("&amp;");
        break;
      case '<':
        b.append("&lt;");
        break;
      case '>':
        b.append("&gt;");
        break;
      case '"':
        b.append("&quot;");
        break;
      default:
        b.append(c);
        break;
      }
    }

    return b.toString();
  }

  /**
   * General method for Htmlifying whitespace. Replaces all newlines with &lt;br&gt;,
   * and each pair of spaces with " &amp;#160;".
   */
  public static String htmlEscapeWhitespace(String s) {
    Matcher m = PATTERN_NEWLINE_CHARS.matcher(s);
    if (m.find()) {
      // "\r\n" is listed first in the pattern, so a CRLF pair yields one <br>, not two.
      s = m.replaceAll("<br>");
    }
    m = PATTERN_DOUBLE_SPACE.matcher(s);
    if (m.find()) {
      // Matches do not overlap. For example, 4 spaces become " &#160; &#160;" and 3 spaces become
      // " &#160; ".
      s = m.replaceAll(" &#160;");
    }
    return s;
  }

  private static final Pattern PATTERN_HTML_CHARS = Pattern.compile("[&<>\"]");
  private static final Pattern PATTERN_NEWLINE_CHARS = Pattern.compile("(\\r\\n|\\r|\\n)");
  private static final Pattern PATTERN_DOUBLE_SPACE = Pattern.compile("  ");
}
