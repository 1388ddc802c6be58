/*
 * Builds a per-user query filter from the user's Active Directory SIDs and the document ACL
 * fields. buildSecurityFilter reads the nested "enable_security_trimming" map from the data source
 * and reuses or creates an ADHelper for that data source through getAdHelper. It then resolves the
 * user's SIDs and passes them to WindowsACLQueryFilterer along with the two ACL field names.
 * Helpers are kept per data source id in a shared map, so directory settings are read only when a
 * helper is first built or after a lookup failure evicts it.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.utils.StringUtils;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.security.WindowsACLQueryFilterer;
import com.ixsadex.security.ad.ADHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.cache.Cache;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SambaSecurityFilter implements AndaSecurityFilter {

    public static final String ACL_FIELD = "acl_ss";
    public static final String ACL_SHARE_FIELD = "acl_share_ss";

    private static final Logger LOG = LoggerFactory.getLogger(SambaSecurityFilter.class);

    /**
     * Keyed by data source id, and each get, put and remove is synchronized on the map. An entry
     * lives until a NamingException removes it, so settings edited on an existing data source are
     * not picked up until then.
     */
    private Map<String, ADHelper> adHelpers = Collections.synchronizedMap(new HashMap<String, ADHelper>());

    @Override
    public SecurityFilter buildSecurityFilter(DataSource ds, Subject user, Cache<String, SecurityFilter> cache) throws Exception {

        // Trimming is configured as a nested map; a data source without that map, or with a map
        // that has no ad_url, yields null instead of a filter.
        Map<String, Object> securityTrimmingMap = (Map<String, Object>) ds.getProperty("enable_security_trimming");
        if (securityTrimmingMap == null) {
            return null;
        }

        if (securityTrimmingMap.get("ad_url") == null) {
            return null;
        }

        // Built once per data source id and then reused for every user, so getAdHelper's directory
        // work, including readGroups when ad_cache_groups is set, happens only on a miss.
        ADHelper helper = adHelpers.get(ds.getId());
        if (helper == null) {
            helper = getAdHelper(ds.getProperties());
            adHelpers.put(ds.getId(), helper);
        }

        // Starts empty, so a null user or a failed lookup still produces a filter, built from no
        // SIDs.
        Set<String> tags = new HashSet<>();
        if (user != null) {
            try {
                tags = helper.getSidsForUser(user.getPrincipal());
                // Everyone is added only when the directory returned at least one SID; for
                // example, a lookup returning two SIDs becomes three tags, while a lookup
                // returning none stays empty.
                if (tags.size() > 0) {
                    // "Everyone" well-known SID
                    tags.add("S-1-1-0");
                }
            } catch (NamingException e) {
                // Evicting the helper makes the next call build a fresh one from the current
                // settings. The exception is logged, not rethrown, so this user gets a filter from
                // the empty tag set.
                adHelpers.remove(ds.getId());
                LOG.error("Could not retrieve user data from ActiveDirectory: " + e.getMessage(), e);
            }
        }

        // A new filterer is created for each call; its only inputs are the tags and both ACL field
        // names, passed in this order.
        WindowsACLQueryFilterer filterer = new WindowsACLQueryFilterer();
        return filterer.buildFilter(tags, new String[]{ACL_FIELD, ACL_SHARE_FIELD});
    }

    /**
     * Builds and configures an ADHelper from a data source's property map. It expects
     * "enable_security_trimming" to be present, which buildSecurityFilter checks first; a missing
     * map makes the first get below throw NullPointerException.
     */
    public ADHelper getAdHelper(Map<String, Object> dsProps) {
        Map<String, Object> securityTrimmingMap = (Map<String, Object>) dsProps.get("enable_security_trimming");

        ADHelper helper = new ADHelper((String) securityTrimmingMap.get("ad_url"), (String) securityTrimmingMap.get("ad_user_principal_name"), (String) securityTrimmingMap.get("ad_credentials"));
        // The SIDs cache stays off unless the key is present and reads true; while it is off,
        // max_cache_size and cache_element_expiration_time are ignored.
        Boolean sidsCacheEnabled = false;
        Object obj = securityTrimmingMap.get("enable_SIDs_cache");
        if (obj != null) {
            sidsCacheEnabled = StringUtils.getBoolean(obj);
        }
        if (sidsCacheEnabled) {
            obj = securityTrimmingMap.get("max_cache_size");
            // Default used when the key is missing, like 7200 below. Values go through
            // String.valueOf and then parseInt, so 500 and "500" both parse, while "abc" throws
            // NumberFormatException out to the caller.
            int cacheMaxSize = 1000;
            if (obj != null) {
                cacheMaxSize = Integer.parseInt(String.valueOf(obj));
            }
            obj = securityTrimmingMap.get("cache_element_expiration_time");
            int cacheExpirationTime = 7200;
            if (obj != null) {
                cacheExpirationTime = Integer.parseInt(String.valueOf(obj));
            }
            helper.enableCache(cacheMaxSize, cacheExpirationTime);
        }
        // Each optional string below is applied only when not blank (null, empty or whitespace),
        // which leaves the helper's own default otherwise; a value that is not a String fails the
        // cast with ClassCastException.
        if (!org.apache.commons.lang.StringUtils.isBlank((String) securityTrimmingMap.get("ad_user_base_dn"))) {
            helper.setUserBasedn((String) securityTrimmingMap.get("ad_user_base_dn"));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String) securityTrimmingMap.get("ad_group_base_dn"))) {
            helper.setGroupBaseDn((String) securityTrimmingMap.get("ad_group_base_dn"));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String) securityTrimmingMap.get("ad_group_filter"))) {
            helper.setAllGroupsFilter((String) securityTrimmingMap.get("ad_group_filter"));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String) securityTrimmingMap.get("ad_user_filter"))) {
            helper.setUserFilter((String) securityTrimmingMap.get("ad_user_filter"));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String) securityTrimmingMap.get("ad_security_authentication"))) {
            helper.setAuthenticationType((String) securityTrimmingMap.get("ad_security_authentication"));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String) securityTrimmingMap.get("ad_context_factory"))) {
            helper.setInitialContextFactory((String) securityTrimmingMap.get("ad_context_factory"));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String) securityTrimmingMap.get("ad_referral"))) {
            helper.setReferral((String) securityTrimmingMap.get("ad_referral"));
        }
        // Both timeouts are set only when their key is present, and they parse the same way as the
        // cache numbers.
        obj = securityTrimmingMap.get("ad_read_timeout");
        if (obj != null) {
            helper.setReadTimeout(Integer.parseInt(String.valueOf(obj)));
        }
        obj = securityTrimmingMap.get("ad_connect_timeout");
        if (obj != null) {
            helper.setConnectTimeout(Integer.parseInt(String.valueOf(obj)));
        }
        obj = securityTrimmingMap.get("ad_read_token_groups");
        // Only a false result calls setReadTokenGroups; any other result leaves ADHelper's
        // existing setting.
        Boolean readTokenGroups = StringUtils.getBoolean(obj);
        if (!readTokenGroups) {
            helper.setReadTokenGroups(Boolean.FALSE);
        }

        obj = securityTrimmingMap.get("ad_cache_groups");
        // readGroups runs here, while the helper is being built, so its cost falls on the first
        // buildSecurityFilter call for the data source rather than on every user.
        if (StringUtils.getBoolean(obj)) {
            helper.readGroups();
        }

        return helper;
    }

    @Override
    public String getTypeName() {
        return "smb2";
    }
}
