/*
 * Declares the settings schema for Active Directory security trimming: a key, title and
 * description constant for each setting, plus annotated fields that carry those constants along
 * with validation patterns, bounds and defaults. The key constants equal the strings
 * SambaSecurityFilter.getAdHelper reads from the nested "enable_security_trimming" map, so a key
 * renamed here must also change there. SambaConfig uses this class as the type of that nested
 * property.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class ADSecurityTrimmingProps {

    /**
     * The presence of this key decides whether trimming runs at all, because buildSecurityFilter
     * returns null when the map lacks it. Its value is the first ADHelper constructor argument.
     */
    public static final String AD_URL = "ad_url";
    public static final String AD_URL_TITLE = "Active Directory URL";
    public static final String AD_URL_DESCRIPTION = "Fully qualified URL of the LDAP or AD server where user information is stored, in the format: 'ldap:://hostname:389' or 'ldap://hostname:636'.";

    /**
     * Second ADHelper constructor argument; the matching field below requires text on both sides
     * of an "@".
     */
    public static final String AD_PRINCIPAL = "ad_user_principal_name";
    public static final String AD_PRINCIPAL_TITLE = "AD User Principal";
    public static final String AD_PRINCIPAL_DESCRIPTION = "A User Principal with permissions to access the Active Directory server in the format user@domain. ";

    /**
     * Third ADHelper constructor argument; the matching field carries the "secret" hint.
     */
    public static final String AD_CREDENTIALS = "ad_credentials";
    public static final String AD_CREDENTIALS_TITLE = "AD credentials";
    public static final String AD_CREDENTIALS_DESCRIPTION = "A password for the User Principal.";

    /**
     * getAdHelper passes this to setUserFilter, only when the value is non-blank.
     */
    public static final String AD_USER_FILTER = "ad_user_filter";
    public static final String AD_USER_FILTER_TITLE = "AD user filter";
    public static final String AD_USER_FILTER_DESCRIPTION = "Valid LDAP filter to find user objects in Active Directory, such as '(&(objectclass=user)(sAMAccountName={0}))'.";

    /**
     * getAdHelper passes this to setAllGroupsFilter, only when the value is non-blank.
     */
    public static final String AD_GROUP_FILTER = "ad_group_filter";
    public static final String AD_GROUP_FILTER_TITLE = "AD group filter";
    public static final String AD_GROUP_FILTER_DESCRIPTION = "Valid LDAP filter to find group objects in Active Directory, such as '(&(objectclass=group))'.";

    /**
     * This and the group base DN below go to setUserBasedn and setGroupBaseDn respectively, each
     * only when non-blank.
     */
    public static final String AD_USER_BASE_DN = "ad_user_base_dn";
    public static final String AD_USER_BASE_DN_TITLE = "AD user base DN";
    public static final String AD_USER_BASE_DN_DESCRIPTION = "Active Directory node or directory where user objects reside.";

    public static final String AD_GROUP_BASE_DN = "ad_group_base_dn";
    public static final String AD_GROUP_BASE_DN_TITLE = "AD group base DN";
    public static final String AD_GROUP_BASE_DN_DESCRIPTION = "Active Directory node or directory where group objects reside.";

    /**
     * When this reads true, getAdHelper calls readGroups while building the helper, once per
     * helper rather than once per query.
     */
    public static final String AD_CACHE_GROUPS = "ad_cache_groups";
    public static final String AD_CACHE_GROUPS_TITLE = "Cache AD groups";
    public static final String AD_CACHE_GROUPS_DESCRIPTION = "Set to true to enable caching of the Active Directory group hierarchy to speed up security trimming processes.";

    /**
     * Gate for the next two settings: unless this reads true, getAdHelper skips enableCache and
     * ignores both. When the key is absent, getAdHelper treats it as false, whatever the field
     * below declares as its default.
     */
    public static final String ENABLE_SIDS_CACHE = "enable_SIDs_cache";
    public static final String ENABLE_SIDS_CACHE_TITLE = "Cache user SIDs";
    public static final String ENABLE_SIDS_CACHE_DESCRIPTION = "Set to true to cache user SIDs to reduce the number of Active Directory requests.";

    /**
     * getAdHelper falls back to 1000 when the key is absent, which matches the field default; the
     * value is parsed from its string form.
     */
    public static final String MAX_CACHE_SIZE = "max_cache_size";
    public static final String MAX_CACHE_SIZE_TITLE = "Maximum SIDS cache size";
    public static final String MAX_CACHE_SIZE_DESCRIPTION = "Maximum number of items to store in the SIDS cache before refreshing. The default is 100 items.";

    /**
     * Seconds, per the description; getAdHelper falls back to 7200 when the key is absent and
     * passes the value as the second argument of enableCache.
     */
    public static final String CACHE_EXPIRATION_TIME = "cache_element_expiration_time";
    public static final String CACHE_EXPIRATION_TIME_TITLE = "SIDS cache expiration time";
    public static final String CACHE_EXPIRATION_TIME_DESCRIPTION = "Time in seconds to store items in the caches. The default is 7200 seconds (2 hours).";

    /**
     * getAdHelper calls setReadTokenGroups(FALSE) only when this reads false; a true value leaves
     * ADHelper's own setting in place.
     */
    public static final String AD_READ_TOKEN_GROUPS = "ad_read_token_groups";
    public static final String AD_READ_TOKEN_GROUPS_TITLE = "Read AD token groups";
    public static final String AD_READ_TOKEN_GROUPS_DESCRIPTION = "Set to true to read groups using TOKEN_GROUPS. Only applied if 'Cache AD groups' is disabled.";

    /**
     * This setting, the authentication type and the referral mode are each applied only when
     * non-blank, through setInitialContextFactory, setAuthenticationType and setReferral.
     */
    public static final String AD_CONTEXT_FACTORY = "ad_context_factory";
    public static final String AD_CONTEXT_FACTORY_TITLE = "AD context factory";
    public static final String AD_CONTEXT_FACTORY_DESCRIPTION = "The classname of the context factory to use to create the initial context.";

    public static final String AD_SECURITY_AUTH = "ad_security_authentication";
    public static final String AD_SECURITY_AUTH_TITLE = "AD security authentication";
    public static final String AD_SECURITY_AUTH_DESCRIPTION = "The type of security authentication to use.";

    public static final String AD_REFERRAL = "ad_referral";
    public static final String AD_REFERRAL_TITLE = "AD referral";
    public static final String AD_REFERRAL_DESCRIPTION = "The method for processing referrals encountered by the service provider.";

    /**
     * Both timeouts are set on the helper only when their key is present. Integer.parseInt runs on
     * the string form, so a non-numeric value throws NumberFormatException.
     */
    public static final String AD_READ_TIMEOUT = "ad_read_timeout";
    public static final String AD_READ_TIMEOUT_TITLE = "AD read timeout";
    public static final String AD_READ_TIMEOUT_DESCRIPTION = "Time in milliseconds for reading responses from Active Directory. Default is 5000 ms.";

    public static final String AD_CONNECT_TIMEOUT = "ad_connect_timeout";
    public static final String AD_CONNECT_TIMEOUT_TITLE = "AD connect timeout";
    public static final String AD_CONNECT_TIMEOUT_DESCRIPTION = "Time in milliseconds for connecting to Active Directory. Default is 3000 ms.";

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_URL, title = ADSecurityTrimmingProps.AD_URL_TITLE, description = ADSecurityTrimmingProps.AD_URL_DESCRIPTION)
    @Annotations.StringProperty(pattern = "ldaps?://.+")
    private String adUrl;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_PRINCIPAL, title = ADSecurityTrimmingProps.AD_PRINCIPAL_TITLE, description = ADSecurityTrimmingProps.AD_PRINCIPAL_DESCRIPTION)
    @Annotations.StringProperty(pattern = ".+@.+")
    private String adPrincipal;

    /**
     * No pattern is given, so any string is accepted.
     */
    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_CREDENTIALS, title = ADSecurityTrimmingProps.AD_CREDENTIALS_TITLE, description = ADSecurityTrimmingProps.AD_CREDENTIALS_DESCRIPTION, hints = "secret")
    @Annotations.StringProperty
    private String adCredentials;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_USER_FILTER, title = ADSecurityTrimmingProps.AD_USER_FILTER_TITLE, description = ADSecurityTrimmingProps.AD_USER_FILTER_DESCRIPTION)
    @Annotations.StringProperty
    private String adUserFilter;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_GROUP_FILTER, title = ADSecurityTrimmingProps.AD_GROUP_FILTER_TITLE, description = ADSecurityTrimmingProps.AD_GROUP_FILTER_DESCRIPTION)
    @Annotations.StringProperty
    private String adGroupFilter;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_USER_BASE_DN, title = ADSecurityTrimmingProps.AD_USER_BASE_DN_TITLE, description = ADSecurityTrimmingProps.AD_USER_BASE_DN_DESCRIPTION)
    @Annotations.StringProperty
    private String adUserBaseDn;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_GROUP_BASE_DN, title = ADSecurityTrimmingProps.AD_GROUP_BASE_DN_TITLE, description = ADSecurityTrimmingProps.AD_GROUP_BASE_DN_DESCRIPTION)
    @Annotations.StringProperty
    private String adGroupBaseDn;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_CACHE_GROUPS, title = ADSecurityTrimmingProps.AD_CACHE_GROUPS_TITLE, description = ADSecurityTrimmingProps.AD_CACHE_GROUPS_DESCRIPTION, defaultValue = "false")
    @Annotations.BooleanProperty
    private Boolean adCacheGroups;

    /**
     * Declared default is true, unlike the false fallback getAdHelper applies when the key is
     * missing from the map.
     */
    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.ENABLE_SIDS_CACHE, title = ADSecurityTrimmingProps.ENABLE_SIDS_CACHE_TITLE, description = ADSecurityTrimmingProps.ENABLE_SIDS_CACHE_DESCRIPTION, defaultValue = "true")
    @Annotations.BooleanProperty
    private Boolean enableSidsCache;

    /**
     * A minimum of 0 with exclusiveMinimum false admits 0 itself and rejects negative values; the
     * expiration time and both timeouts below use the same bound.
     */
    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.MAX_CACHE_SIZE, title = ADSecurityTrimmingProps.MAX_CACHE_SIZE_TITLE, description = ADSecurityTrimmingProps.MAX_CACHE_SIZE_DESCRIPTION, defaultValue = "1000")
    @Annotations.IntegerProperty(minimum = 0, exclusiveMinimum = false)
    private Integer maxCacheSize;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.CACHE_EXPIRATION_TIME, title = ADSecurityTrimmingProps.CACHE_EXPIRATION_TIME_TITLE, description = ADSecurityTrimmingProps.CACHE_EXPIRATION_TIME_DESCRIPTION, defaultValue = "7200")
    @Annotations.IntegerProperty(minimum = 0, exclusiveMinimum = false)
    private Integer cacheExpirationTime;

    /**
     * Declared default is true; only a false reading changes the helper.
     */
    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_READ_TOKEN_GROUPS, title = ADSecurityTrimmingProps.AD_READ_TOKEN_GROUPS_TITLE, description = ADSecurityTrimmingProps.AD_READ_TOKEN_GROUPS_DESCRIPTION, defaultValue = "true")
    @Annotations.BooleanProperty
    private Boolean adReadTokenGroups;

    /**
     * The default names the JDK's JNDI LDAP context factory class.
     */
    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_CONTEXT_FACTORY, title = ADSecurityTrimmingProps.AD_CONTEXT_FACTORY_TITLE, description = ADSecurityTrimmingProps.AD_CONTEXT_FACTORY_DESCRIPTION, defaultValue = "com.sun.jndi.ldap.LdapCtxFactory")
    @Annotations.StringProperty
    private String adContextFactory;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_SECURITY_AUTH, title = ADSecurityTrimmingProps.AD_SECURITY_AUTH_TITLE, description = ADSecurityTrimmingProps.AD_SECURITY_AUTH_DESCRIPTION, defaultValue = "simple")
    @Annotations.StringProperty
    private String adSecurityAuth;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_REFERRAL, title = ADSecurityTrimmingProps.AD_REFERRAL_TITLE, description = ADSecurityTrimmingProps.AD_REFERRAL_DESCRIPTION, defaultValue = "follow")
    @Annotations.StringProperty
    private String adReferral;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_READ_TIMEOUT, title = ADSecurityTrimmingProps.AD_READ_TIMEOUT_TITLE, description = ADSecurityTrimmingProps.AD_READ_TIMEOUT_DESCRIPTION, defaultValue = "5000")
    @Annotations.IntegerProperty(minimum = 0, exclusiveMinimum = false)
    private Integer adReadTimeout;

    @Annotations.SchemaProperty(name = ADSecurityTrimmingProps.AD_CONNECT_TIMEOUT, title = ADSecurityTrimmingProps.AD_CONNECT_TIMEOUT_TITLE, description = ADSecurityTrimmingProps.AD_CONNECT_TIMEOUT_DESCRIPTION, defaultValue = "3000")
    @Annotations.IntegerProperty(minimum = 0, exclusiveMinimum = false)
    private Integer adConnectTimeout;

}
