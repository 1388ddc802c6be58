// Stand-in for the crawler platform's ComponentInitException, written from its callers here.
package crawler.common;

public class ComponentInitException extends Exception {
  public ComponentInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
