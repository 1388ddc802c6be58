package com.ixsadex.connectors.anda;

import static com.ixsadex.connectors.anda.TestServer.DATASOURCE;
import static com.ixsadex.connectors.anda.TestServer.sid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.security.WindowsACLQueryFilterer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SambaSecurityFilterTest {
  private static final String EVERYONE = "S-1-1-0";

  /** The enable_security_trimming map with the schema's defaults, pointing at the test server. */
  private static Map<String, Object> trimming() {
    Map<String, Object> trimming = new HashMap<>();
    for (String key : List.of("ad_url", "ad_user_principal_name", "ad_credentials")) {
      trimming.put(key, DATASOURCE.getProperty("enable_security_trimming." + key));
    }
    trimming.put("ad_read_token_groups", true);
    return trimming;
  }

  private static DataSource dataSource(Map<String, Object> trimming) {
    Map<String, Object> properties = new HashMap<>();
    if (trimming != null) {
      properties.put("enable_security_trimming", trimming);
    }
    return new DataSource("samba-test", properties);
  }

  private static String filter(SambaSecurityFilter filter, Map<String, Object> trimming, String user) throws Exception {
    return String.valueOf(filter.buildSecurityFilter(dataSource(trimming), new Subject(user), null));
  }

  /** The SIDs in a filter's clause: sign "+" with WINA for allowed, "-" with WIND for denied. */
  private static Set<String> sids(String filter, String sign, String field) {
    Matcher m = Pattern.compile(Pattern.quote(sign + field + ":(") + "([^)]*)\\)").matcher(filter);
    assertTrue(m.find(), filter);
    return Arrays.stream(m.group(1).split(" OR ")).map(s -> s.substring(5, s.length() - 1)).collect(Collectors.toSet());
  }

  private static Set<String> allowed(String filter) {
    Set<String> sids = sids(filter, "+", SambaSecurityFilter.ACL_FIELD);
    assertEquals(sids, sids(filter, "+", SambaSecurityFilter.ACL_SHARE_FIELD));
    assertEquals(sids, sids(filter, "-", SambaSecurityFilter.ACL_FIELD));
    assertEquals(sids, sids(filter, "-", SambaSecurityFilter.ACL_SHARE_FIELD));
    return sids;
  }

  @Test
  void aUsersFilterAllowsAndDeniesItsSidsTheirGroupsAndEveryone() throws Exception {
    String filter = filter(new SambaSecurityFilter(), trimming(), "alice");
    assertTrue(filter.contains("+acl_ss:(\"WINA") && filter.contains("-acl_share_ss:(\"WIND"), filter);
    assertTrue(allowed(filter).containsAll(List.of(sid("alice"), sid("Engineers"), EVERYONE)), filter);
  }

  @Test
  void groupsAreFoundThroughTheCachedHierarchyAndThroughMemberOf() throws Exception {
    for (boolean cacheGroups : new boolean[] {true, false}) {
      Map<String, Object> trimming = trimming();
      trimming.put("ad_cache_groups", String.valueOf(cacheGroups));
      trimming.put("ad_read_token_groups", "false");
      Set<String> sids = allowed(filter(new SambaSecurityFilter(), trimming, "alice"));
      assertTrue(sids.containsAll(List.of(sid("alice"), sid("Engineers"))), "ad_cache_groups=" + cacheGroups + ": " + sids);
    }
  }

  @Test
  void otherUsersGetOnlyTheirOwnSids() throws Exception {
    SambaSecurityFilter filter = new SambaSecurityFilter();
    Set<String> bob = allowed(filter(filter, trimming(), "bob"));
    assertTrue(bob.contains(sid("bob")));
    assertFalse(bob.contains(sid("Engineers")));
    assertFalse(filter(filter, trimming(), "nobody-here").contains(EVERYONE));
  }

  @Test
  void noFilterWithoutTrimmingOrAnAdUrl() throws Exception {
    SambaSecurityFilter filter = new SambaSecurityFilter();
    assertNull(filter.buildSecurityFilter(dataSource(null), new Subject("alice"), null));
    Map<String, Object> trimming = trimming();
    trimming.remove("ad_url");
    assertNull(filter.buildSecurityFilter(dataSource(trimming), new Subject("alice"), null));
  }

  @Test
  void aFailedLookupGivesTheEmptyFilterAndTheNextCallANewHelper() throws Exception {
    SambaSecurityFilter filter = new SambaSecurityFilter();
    Map<String, Object> trimming = trimming();
    trimming.put("ad_credentials", "wrong");
    String empty = new WindowsACLQueryFilterer()
        .buildFilter(Set.of(), new String[] {SambaSecurityFilter.ACL_FIELD, SambaSecurityFilter.ACL_SHARE_FIELD}).toString();
    assertEquals(empty, filter(filter, trimming, "alice"));

    trimming.put("ad_credentials", trimming().get("ad_credentials"));
    assertTrue(allowed(filter(filter, trimming, "alice")).contains(sid("Engineers")));
  }
}
