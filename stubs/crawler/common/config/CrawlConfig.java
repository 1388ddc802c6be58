// Stand-in for the crawler platform's CrawlConfig, written from its callers here: a View is the
// crawl's global section and one component's own section, two plain maps that the platform fills.
package crawler.common.config;

import java.util.Map;

public class CrawlConfig {

  public static class View {
    private final Map<String, Object> global;
    private final Map<String, Object> section;

    public View(Map<String, Object> global, Map<String, Object> section) {
      this.global = global;
      this.section = section;
    }

    public String[] getGlobalStringArray(String key) {
      return (String[]) global.get(key);
    }

    public void setGlobal(String key, Object value) {
      global.put(key, value);
    }

    public boolean getGlobalBoolean(String key, boolean defaultValue) {
      Object value = global.get(key);
      return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    public String getString(String key) {
      Object value = section.get(key);
      return value == null ? null : value.toString();
    }
  }
}
