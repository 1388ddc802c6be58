// Stand-in for the platform's SecurityFilter, written from its callers here: the filter query that
// the search side applies to a user's queries.
package com.ixsadex.fusion.connector.plugin.api.security;

public class SecurityFilter {
  private final String filterQuery;

  public SecurityFilter(String filterQuery) {
    this.filterQuery = filterQuery;
  }

  @Override
  public String toString() {
    return filterQuery;
  }
}
