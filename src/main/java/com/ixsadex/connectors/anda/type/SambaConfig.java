/*
 * Declares the configuration schema for the Windows share connector, which SambaAndaType.getSchema
 * turns into an ObjectType through SchemaGenerator. Class-level annotations set the type, title
 * and description and the defaults of the category and type_description fields. The nested
 * Properties class declares the share credentials, the security trimming block and references to
 * shared crawl properties, grouped under labels. Its "enable_security_trimming" property has
 * ADSecurityTrimmingProps as its type, and SambaSecurityFilter reads that same key as a nested
 * map.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.anda.config.AndaFsProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.datasource.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * The annotations use the constants below because annotation values must be compile-time
 * constants.
 */
@Annotations.Schema(type = SambaConfig.TYPE, title = SambaConfig.TITLE, description = SambaConfig.DESCRIPTION)
@Annotations.SchemaPropertyOverrides(values = {
        @Annotations.SchemaPropertyOverride(field = "category", defaultValue = SambaConfig.CATEGORY),
        @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = SambaConfig.TYPE_DESCRIPTION)
})
public class SambaConfig extends BaseConfig {

    public static final String SECURITY_TRIMMING_TITLE = "Enable security trimming";
    public static final String SECURITY_TRIMMING_DESCRIPTION = "Set to true to fetch and index access control information from files.";

    // TITLE and DESCRIPTION hold the same text that SambaAndaType passes to its super constructor.
    public static final String TYPE = "samba-connector";
    public static final String CATEGORY = "Filesystem";
    public static final String TITLE = "Windows Share 2";
    public static final String DESCRIPTION = "Connector to Windows File Shares";
    public static final String TYPE_DESCRIPTION = "Connector to Windows File Shares";

    // Bare names equal to the entries of SambaAndaType.getFSProperties; the schema fields below
    // spell them with an "f.fs." prefix.
    public static final String USERNAME_PROP = "username";
    public static final String USERNAME_TITLE = "Username";
    public static final String USERNAME_DESC = "Windows File Share Username";
    public static final String PASSWORD_PROP = "password";
    public static final String PASSWORD_TITLE = "Password";
    public static final String PASSWORD_DESC = "Windows File Share Password";
    public static final String DOMAIN_PROP = "domain";
    public static final String DOMAIN_TITLE = "Domain";
    public static final String DOMAIN_DESC = "Windows File Share Domain";
    public static final String VERIFY_ACCESS = "verify_access";

    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    // Returns the same object held in the field below, not a copy.
    @Override
    public Properties getProperties() {
        return properties;
    }

    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private Properties properties;

    // Each group lists property names under a label; "enable_security_trimming" in the first group
    // matches the name on the securityTrimming field.
    @Annotations.SchemaPropertyGroups({
            @Annotations.SchemaPropertyGroup(label = "Security Trimming", properties = {"enable_security_trimming"}),
            @Annotations.SchemaPropertyGroup(label = "Limit Documents", properties = {
                    "depth", "maxItems", "includeExtensions", "includeRegexes",
                    "excludeExtensions", "excludeRegexes", "delete", "deleteErrorsAfter"
            }),
            @Annotations.SchemaPropertyGroup(label = "Crawl Performance", properties = {
                    "chunkSize", "fetchThreads", "fetchDelayMS",
                    "emitThreads", "retryEmit", "failFastOnStartLinkFailure"
            }),
            @Annotations.SchemaPropertyGroup(label = "Dedupe", properties = {"dedupe", "dedupeSaveSignature", "dedupeField", "dedupeScript"}),
            @Annotations.SchemaPropertyGroup(label = "Recrawl Rules", properties = {
                    "refreshAll", "refreshStartLinks", "refreshErrors", "refreshOlderThan",
                    "refreshIDPrefixes", "refreshIDRegexes", "refreshScript", "forceRefresh"
            }),
            @Annotations.SchemaPropertyGroup(label = "Crawl History", properties = {
                    "retainOutlinks", "aliasExpiration",
                    "crawlDBType", "indexCrawlDBToSolr"
            }),
            @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = {
                    "initial_mapping"
            })
    })
    private static class Properties extends AndaFsProps {

        // These reference fields point their schema entries at AndaCommonProps instead of
        // declaring a title and description here.
        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean retainOutlinks;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Integer aliasExpiration;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeExtensions;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeRegexes;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeExtensions;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeRegexes;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean reevaluateCrawlDBOnStart;

        // Username and password are required and the password carries the "secret" hint, while the
        // domain below is optional.
        @Annotations.SchemaProperty(title = SambaConfig.USERNAME_TITLE, name = "f.fs.username", required = true, description = SambaConfig.USERNAME_DESC)
        private String username;

        @Annotations.SchemaProperty(title = SambaConfig.PASSWORD_TITLE, name = "f.fs.password", required = true, hints = "secret", description = SambaConfig.PASSWORD_DESC)
        private String password;

        @Annotations.SchemaProperty(title = SambaConfig.DOMAIN_TITLE, name = "f.fs.domain", required = false, description = SambaConfig.DOMAIN_DESC)
        private String domain;

        // Defaults to true under the advanced hint; its description says saving the data source
        // then requires a successful connection to the filesystem.
        @Annotations.SchemaProperty(title = "Validate access", name = "f.fs.verify_access", description = "Set to true to require successful connection to the filesystem before saving this datasource.", defaultValue = "true", hints = "advanced")
        private Boolean verifyAccess;

        // The keys of this nested object come from ADSecurityTrimmingProps. SambaSecurityFilter
        // builds no filter unless the block exists and contains ad_url, and
        // SambaAndaType.enableSecurityTrimming returns true for this type.
        @Annotations.SchemaProperty(title = SambaConfig.SECURITY_TRIMMING_TITLE, name = "enable_security_trimming", description = SambaConfig.SECURITY_TRIMMING_DESCRIPTION, hints = "advanced")
        private ADSecurityTrimmingProps securityTrimming;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private String rewriteLinkScript;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean diagnosticMode;
    }

}
