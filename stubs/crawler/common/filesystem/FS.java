// Stand-in for the crawler platform's FS interface, written from its callers here: the methods
// that the crawler calls on a file system.
package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.io.OutputStream;
import java.util.Map;

public interface FS {

  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;

  void init(CrawlConfig.View config) throws ComponentInitException;

  void open() throws FSException;

  void close() throws FSException;

  boolean isOpen();

  String getFileSeparator();

  String getScheme();

  boolean exists(String path) throws FSException;

  String getName(String path) throws FSException;

  String getParent(String path) throws FSException;

  boolean isDirectory(String path) throws FSException;

  String getAbsolutePath(String path) throws FSException;

  String[] getDirectoryListing(String directoryPath) throws FSException;

  /** Milliseconds since the epoch. */
  long getLastModified(String path) throws FSException;

  int getLength(String filePath) throws FSException;

  byte[] read(String path) throws FSException;

  void read(String path, byte[] bytes) throws FSException;

  OutputStream getOutputStream(String filePath) throws FSException;

  Map<String, Metadata> getMetadata(String path) throws FSException;

  void shutdown();

  class Metadata {
    private final Object value;
    private final Class<?> type;

    public Metadata(Object value, Class<?> type) {
      this.value = value;
      this.type = type;
    }

    public Object getValue() {
      return value;
    }
  }
}
