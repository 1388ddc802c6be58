// Stand-in for the crawler platform's StreamableFS, written from its callers here.
package crawler.common.filesystem;

import java.io.InputStream;

public interface StreamableFS {
  InputStream getInputStream(String filePath) throws FSException;
}
