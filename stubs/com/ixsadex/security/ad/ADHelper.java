// Stand-in for the platform's ADHelper, written from its callers here: finds a user's SID and the
// SIDs of the user's groups in Active Directory over LDAP, through the JDK's JNDI client.
package com.ixsadex.security.ad;

import crawler.common.util.LRUCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADHelper {
  private static final Logger LOG = LoggerFactory.getLogger(ADHelper.class);

  private final String url;
  private final String principal;
  private final String credentials;
  private String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
  private String authenticationType = "simple";
  private String referral = "follow";
  private int readTimeout = 5000;
  private int connectTimeout = 3000;
  private String userFilter = "(&(objectclass=user)(sAMAccountName={0}))";
  private String allGroupsFilter = "(&(objectclass=group))";
  private boolean readTokenGroups = true;
  private String userBaseDn;
  private String groupBaseDn;
  /** The group hierarchy that readGroups loaded, by lower-cased DN; null until then. */
  private Map<String, Group> groups;
  private LRUCache<String, CachedSids> cache;
  private long cacheExpirationMillis;

  /** The base DNs start at the principal's domain: administrator@example.test gives DC=example,DC=test. */
  public ADHelper(String url, String principal, String credentials) {
    this.url = url;
    this.principal = principal;
    this.credentials = credentials;
    this.userBaseDn = "DC=" + principal.substring(principal.indexOf('@') + 1).replace(".", ",DC=");
    this.groupBaseDn = userBaseDn;
  }

  public void setUserBasedn(String userBaseDn) {
    this.userBaseDn = userBaseDn;
  }

  public void setGroupBaseDn(String groupBaseDn) {
    this.groupBaseDn = groupBaseDn;
  }

  public void setAllGroupsFilter(String allGroupsFilter) {
    this.allGroupsFilter = allGroupsFilter;
  }

  public void setUserFilter(String userFilter) {
    this.userFilter = userFilter;
  }

  public void setAuthenticationType(String authenticationType) {
    this.authenticationType = authenticationType;
  }

  public void setInitialContextFactory(String initialContextFactory) {
    this.initialContextFactory = initialContextFactory;
  }

  public void setReferral(String referral) {
    this.referral = referral;
  }

  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  public void setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  public void setReadTokenGroups(boolean readTokenGroups) {
    this.readTokenGroups = readTokenGroups;
  }

  /** From now on answers come from a per-user cache of at most maxSize entries, each kept for expirationSeconds. */
  public void enableCache(int maxSize, int expirationSeconds) {
    cache = new LRUCache<>(maxSize);
    cacheExpirationMillis = expirationSeconds * 1000L;
  }

  /** Loads every group under the group base DN; lookups then follow memberOf through it. */
  public void readGroups() {
    try {
      DirContext ctx = connect();
      try {
        Map<String, Group> loaded = new HashMap<>();
        for (SearchResult result : search(ctx, groupBaseDn, allGroupsFilter, new Object[0])) {
          loaded.put(result.getNameInNamespace().toLowerCase(), new Group(result.getAttributes()));
        }
        groups = loaded;
      } finally {
        ctx.close();
      }
    } catch (NamingException e) {
      LOG.error("Could not read the group hierarchy: " + e.getMessage(), e);
    }
  }

  /** The user's own SID and those of its groups; empty when no user matches. */
  public Set<String> getSidsForUser(String user) throws NamingException {
    if (cache != null) {
      synchronized (cache) {
        CachedSids cached = cache.get(user);
        if (cached != null && cached.expires > System.currentTimeMillis()) {
          return new HashSet<>(cached.sids);
        }
      }
    }
    Set<String> sids = new HashSet<>();
    DirContext ctx = connect();
    try {
      List<SearchResult> users = search(ctx, userBaseDn, userFilter, new Object[] {user});
      if (!users.isEmpty()) {
        SearchResult entry = users.get(0);
        Group self = new Group(entry.getAttributes());
        sids.add(self.sid);
        if (groups == null && readTokenGroups) {
          Attributes token = ctx.getAttributes(entry.getNameInNamespace(), new String[] {"tokenGroups"});
          for (Object sid : values(token.get("tokenGroups"))) {
            sids.add(toSid((byte[]) sid));
          }
        } else {
          addGroups(ctx, self.memberOf, sids, new HashSet<>());
        }
      }
    } finally {
      ctx.close();
    }
    if (cache != null) {
      synchronized (cache) {
        cache.put(user, new CachedSids(new HashSet<>(sids), System.currentTimeMillis() + cacheExpirationMillis));
      }
    }
    return sids;
  }

  /** Follows memberOf through the loaded hierarchy, or group by group over LDAP without one. */
  private void addGroups(DirContext ctx, Collection<String> dns, Set<String> sids, Set<String> seen) throws NamingException {
    for (String dn : dns) {
      if (!seen.add(dn.toLowerCase())) {
        continue;
      }
      Group group = groups != null
          ? groups.get(dn.toLowerCase())
          : new Group(ctx.getAttributes(dn, new String[] {"objectSid", "memberOf"}));
      if (group != null) {
        sids.add(group.sid);
        addGroups(ctx, group.memberOf, sids, seen);
      }
    }
  }

  private DirContext connect() throws NamingException {
    Hashtable<String, Object> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_AUTHENTICATION, authenticationType);
    env.put(Context.SECURITY_PRINCIPAL, principal);
    env.put(Context.SECURITY_CREDENTIALS, credentials);
    env.put(Context.REFERRAL, referral);
    env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(readTimeout));
    env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(connectTimeout));
    env.put("java.naming.ldap.attributes.binary", "objectSid tokenGroups");
    return new InitialDirContext(env);
  }

  /**
   * A subtree search at a domain root also meets AD's references to its other partitions; where
   * they can't be followed the enumeration ends with a PartialResultException after the real
   * entries, which count.
   */
  private List<SearchResult> search(DirContext ctx, String base, String filter, Object[] args) throws NamingException {
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    controls.setReturningAttributes(new String[] {"objectSid", "memberOf"});
    List<SearchResult> results = new ArrayList<>();
    NamingEnumeration<SearchResult> found = ctx.search(base, filter, args, controls);
    try {
      while (found.hasMore()) {
        results.add(found.next());
      }
    } catch (PartialResultException e) {
      LOG.debug("Search under {} ended early: {}", base, e.getMessage());
    }
    return results;
  }

  private static List<Object> values(Attribute attribute) throws NamingException {
    List<Object> values = new ArrayList<>();
    for (int i = 0; attribute != null && i < attribute.size(); i++) {
      values.add(attribute.get(i));
    }
    return values;
  }

  /** The binary objectSid as S-revision-authority-subauthorities. */
  static String toSid(byte[] bytes) {
    StringBuilder sid = new StringBuilder("S-").append(bytes[0] & 0xff);
    long authority = 0;
    for (int i = 2; i < 8; i++) {
      authority = (authority << 8) | (bytes[i] & 0xff);
    }
    sid.append('-').append(authority);
    ByteBuffer subAuthorities = ByteBuffer.wrap(bytes, 8, bytes.length - 8).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < (bytes[1] & 0xff); i++) {
      sid.append('-').append(subAuthorities.getInt() & 0xffffffffL);
    }
    return sid.toString();
  }

  private static class Group {
    final String sid;
    final List<String> memberOf = new ArrayList<>();

    Group(Attributes attributes) throws NamingException {
      sid = toSid((byte[]) attributes.get("objectSid").get());
      for (Object dn : values(attributes.get("memberOf"))) {
        memberOf.add((String) dn);
      }
    }
  }

  private static class CachedSids {
    final Set<String> sids;
    final long expires;

    CachedSids(Set<String> sids, long expires) {
      this.sids = sids;
      this.expires = expires;
    }
  }
}
