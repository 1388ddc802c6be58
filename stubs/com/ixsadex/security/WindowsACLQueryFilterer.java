// Stand-in for the platform's WindowsACLQueryFilterer, written from its callers here: turns a
// user's SIDs into a filter over the ACL fields that the crawl writes (WINA<SID> allows, WIND<SID>
// denies).
package com.ixsadex.security;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class WindowsACLQueryFilterer {

  /**
   * A document passes when, in every field, it holds an allow entry for one of the SIDs and no deny
   * entry for any of them. With no SIDs nothing passes.
   */
  public SecurityFilter buildFilter(Set<String> sids, String[] fields) {
    if (sids.isEmpty()) {
      return new SecurityFilter("-*:*");
    }
    Set<String> sorted = new TreeSet<>(sids);
    StringBuilder query = new StringBuilder();
    for (String field : fields) {
      if (query.length() > 0) {
        query.append(' ');
      }
      query.append('+').append(field).append(':').append(terms("WINA", sorted))
          .append(" -").append(field).append(':').append(terms("WIND", sorted));
    }
    return new SecurityFilter(query.toString());
  }

  private static String terms(String prefix, Set<String> sids) {
    return sids.stream().map(sid -> "\"" + prefix + sid + "\"").collect(Collectors.joining(" OR ", "(", ")"));
  }
}
