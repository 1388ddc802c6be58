// Stand-in for the platform's AndaCommonProps, written from the references to it here: the crawl
// settings that a connector type's schema borrows by field name.
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

public class AndaCommonProps {

  @Annotations.SchemaProperty(name = "retainOutlinks", title = "Retain links in the crawldb", description = "Set to true to store the links of each document in the crawl database.")
  private Boolean retainOutlinks;

  @Annotations.SchemaProperty(name = "aliasExpiration", title = "Alias expiration", description = "The number of crawls after which an alias expires.")
  private Integer aliasExpiration;

  @Annotations.SchemaProperty(name = "excludeExtensions", title = "Excluded file extensions", description = "File extensions that are not fetched.")
  private List<String> excludeExtensions;

  @Annotations.SchemaProperty(name = "excludeRegexes", title = "Exclusive regexes", description = "Regular expressions for paths that are not fetched.")
  private List<String> excludeRegexes;

  @Annotations.SchemaProperty(name = "includeExtensions", title = "Included file extensions", description = "File extensions to fetch; others are skipped.")
  private List<String> includeExtensions;

  @Annotations.SchemaProperty(name = "includeRegexes", title = "Inclusive regexes", description = "Regular expressions for paths to fetch; others are skipped.")
  private List<String> includeRegexes;

  @Annotations.SchemaProperty(name = "reevaluateCrawlDBOnStart", title = "Reevaluate crawldb on start", description = "Set to true to check the crawl database against the current rules when a crawl starts.")
  private Boolean reevaluateCrawlDBOnStart;

  @Annotations.SchemaProperty(name = "rewriteLinkScript", title = "Link rewriting script", description = "A script that rewrites each link before it is fetched.")
  private String rewriteLinkScript;

  @Annotations.SchemaProperty(name = "diagnosticMode", title = "Diagnostic mode", description = "Set to true to log timing information for each request.", defaultValue = "false")
  private Boolean diagnosticMode;
}
