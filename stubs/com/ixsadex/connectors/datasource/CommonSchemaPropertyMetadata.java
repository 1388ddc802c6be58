// Stand-in for the platform's CommonSchemaPropertyMetadata, written from the references to it
// here: the properties every datasource schema shares.
package com.ixsadex.connectors.datasource;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class CommonSchemaPropertyMetadata {

  @Annotations.SchemaProperty(name = "parserId", title = "Parser", description = "The parser that turns fetched content into documents.")
  private String parserId;

  @Annotations.SchemaProperty(name = "properties", title = "Properties", description = "The datasource's settings.")
  private Object properties;
}
