// Stand-in for the platform's ParametersListUtil (com.intellij.util.execution): the core jar's copy
// lacks join, so this fuller copy comes first on the class path. Command lines split into parameters
// at white space outside quotes, and parameters joined back, quoted where they need it.
package com.intellij.util.execution;

import java.util.ArrayList;
import java.util.List;

public final class ParametersListUtil {
  private ParametersListUtil() {}

  public static List<String> parse(String parameterString) {
    return parse(parameterString, false);
  }

  public static List<String> parse(String parameterString, boolean keepQuotes) {
    return parse(parameterString, keepQuotes, false);
  }

  public static List<String> parse(String parameterString, boolean keepQuotes, boolean supportSingleQuotes) {
    return parse(parameterString, keepQuotes, supportSingleQuotes, false);
  }

  public static List<String> parse(String parameterString, boolean keepQuotes, boolean supportSingleQuotes, boolean keepEmptyParameters) {
    List<String> params = new ArrayList<>();
    StringBuilder token = new StringBuilder();
    boolean inToken = false;
    char quote = 0;
    for (int i = 0; i < parameterString.length(); i++) {
      char ch = parameterString.charAt(i);
      if (quote != 0) {
        if (ch == quote) {
          quote = 0;
          if (keepQuotes) token.append(ch);
        } else if (ch == '\\' && quote == '"' && i + 1 < parameterString.length() && parameterString.charAt(i + 1) == '"') {
          token.append(parameterString.charAt(++i));
        } else {
          token.append(ch);
        }
      } else if (ch == '"' || (supportSingleQuotes && ch == '\'')) {
        quote = ch;
        inToken = true;
        if (keepQuotes) token.append(ch);
      } else if (Character.isWhitespace(ch)) {
        if (inToken && (token.length() > 0 || keepEmptyParameters)) params.add(token.toString());
        token.setLength(0);
        inToken = false;
      } else {
        token.append(ch);
        inToken = true;
      }
    }
    if (inToken && (token.length() > 0 || keepEmptyParameters)) params.add(token.toString());
    return params;
  }

  /** The parameters as one command line: a parameter with white space or quotes goes in double quotes, its quotes escaped. */
  public static String join(List<String> parameters) {
    StringBuilder line = new StringBuilder();
    for (String parameter : parameters) {
      if (line.length() > 0) line.append(' ');
      if (parameter.isEmpty() || parameter.chars().anyMatch(c -> Character.isWhitespace(c) || c == '"')) {
        line.append('"').append(parameter.replace("\"", "\\\"")).append('"');
      } else {
        line.append(parameter);
      }
    }
    return line.toString();
  }
}
