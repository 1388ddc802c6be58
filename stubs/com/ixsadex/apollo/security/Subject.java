// Stand-in for the platform's Subject, written from its callers here: the searching user.
package com.ixsadex.apollo.security;

public class Subject {
  private final String principal;

  public Subject(String principal) {
    this.principal = principal;
  }

  /** The user's account name (sAMAccountName). */
  public String getPrincipal() {
    return principal;
  }
}
