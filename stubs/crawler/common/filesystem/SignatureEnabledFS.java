// Stand-in for the crawler platform's SignatureEnabledFS, written from its callers here.
package crawler.common.filesystem;

public interface SignatureEnabledFS extends FS {
  String getSignature(String path) throws FSException;
}
