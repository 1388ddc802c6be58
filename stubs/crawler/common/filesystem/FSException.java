// Stand-in for the crawler platform's FSException, written from its callers here.
package crawler.common.filesystem;

public class FSException extends Exception {
  public FSException(String message) {
    super(message);
  }

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }
}
