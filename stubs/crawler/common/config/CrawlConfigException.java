// Stand-in for the crawler platform's CrawlConfigException, written from its callers here.
package crawler.common.config;

public class CrawlConfigException extends Exception {
  public CrawlConfigException(String field, String message) {
    super(field + ": " + message);
  }
}
