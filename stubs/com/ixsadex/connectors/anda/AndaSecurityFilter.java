// Stand-in for the platform's AndaSecurityFilter, written from its implementation here: what the
// search side calls to get a user's query filter for a datasource.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import javax.cache.Cache;

public interface AndaSecurityFilter {

  SecurityFilter buildSecurityFilter(DataSource ds, Subject user, Cache<String, SecurityFilter> cache) throws Exception;

  String getTypeName();
}
