// Stand-in for the crawler platform's FSUtils, written from its callers here.
package crawler.common.filesystem;

import java.util.ArrayDeque;
import java.util.Deque;

public class FSUtils {

  public static void checkOpen(FS fs, boolean open) throws FSException {
    if (fs.isOpen() != open) {
      throw new FSException("File system is " + (open ? "not open" : "already open"));
    }
  }

  /**
   * The path with one leading separator, repeated separators collapsed, "." and ".." resolved and
   * no trailing separator but for the root: "docs//a/../b/" gives "/docs/b".
   */
  public static String getAbsolutePath(String path, String separator, String scheme) {
    Deque<String> segments = new ArrayDeque<>();
    for (String segment : path.split(java.util.regex.Pattern.quote(separator))) {
      if (segment.equals("..")) {
        segments.pollLast();
      } else if (!segment.isEmpty() && !segment.equals(".")) {
        segments.addLast(segment);
      }
    }
    return separator + String.join(separator, segments);
  }
}
