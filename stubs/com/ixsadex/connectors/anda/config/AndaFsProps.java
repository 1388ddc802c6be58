// Stand-in for the platform's AndaFsProps, written from its subclass here: the start links that a
// file system crawl reads.
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

public class AndaFsProps {

  @Annotations.SchemaProperty(name = "startLinks", title = "Start Links", description = "The paths to start crawling from.", required = true)
  private List<String> startLinks;
}
