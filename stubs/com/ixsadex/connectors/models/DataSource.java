// Stand-in for the platform's DataSource, written from its callers here: an id and the stored
// properties, where a nested object such as enable_security_trimming is one map value.
package com.ixsadex.connectors.models;

import java.util.Map;

public class DataSource {
  private final String id;
  private final Map<String, Object> properties;

  public DataSource(String id, Map<String, Object> properties) {
    this.id = id;
    this.properties = properties;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }
}
