// Stand-in for the platform's StringUtils, written from its callers here.
package com.ixsadex.connectors.utils;

public class StringUtils {

  /** Null is false, a Boolean is itself, anything else is true when its text is "true". */
  public static Boolean getBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    return value != null && "true".equalsIgnoreCase(value.toString().trim());
  }
}
