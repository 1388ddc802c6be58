/*
 * Describes the Windows share connector type. It supplies SmbjFS as the filesystem, the filesystem
 * property names, fixed crawl settings that admit only the smb URI scheme, and the schema
 * generated from SambaConfig. It also validates start links, turns security trimming on, and never
 * claims arbitrary input.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.SmbjFS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SambaAndaType extends FSAndaType {

    protected SambaAndaType() {
        super("Filesystem", "Connector to Windows File Shares", "Windows Share 2");
    }

    @Override
    public Class<? extends FS> getFSClass() {
        return SmbjFS.class;
    }

    /**
     * These names equal the suffixes of SambaConfig's "f.fs." properties.
     */
    public String[] getFSProperties() {
        return new String[]{
                "username",
                "password",
                "domain",
                "verify_access"
        };
    }

    public Map<String, Object> getGlobalStaticProperties() {
        // Double-brace initialisation creates an anonymous HashMap subclass on each call; HashMap
        // allows the null stored for the ignored-prefix key.
        return new HashMap<String, Object>() {{
            put("restrictToTree", false);
            put("restrictToTreeAllowSubdomains", false);
            put("restrictToTreeUseHostAndPath", true);
            put("restrictToTreeIgnoredHostPrefixes", null);
            put("legalURISchemes", new String[]{"smb"});
        }};
    }

    @Override
    public ObjectType getSchema() {
        return SchemaGenerator.processObject(SambaConfig.class);
    }

    @Override
    public boolean canHandleInput(String input) {
        return false;
    }

    @Override
    protected boolean enableSecurityTrimming() {
        return true;
    }

    @Override
    protected String validateStartLink(String startLink, List<ValidationError> errors) {
        // The Java literal "\\\\" is two backslashes, the UNC prefix. A link such as "C:\share"
        // gets an error, but the link is returned unchanged either way, so rejection depends on
        // the caller checking errors.
        if (!startLink.startsWith("\\\\") && !startLink.startsWith("smb://")) {
            errors.add(new ValidationError("startLinks", startLink, String.format("Invalid StartLink: '%s'. Use either: a \"smb://\" or a UNC path.", startLink)));
        }
        return startLink;
    }
}
