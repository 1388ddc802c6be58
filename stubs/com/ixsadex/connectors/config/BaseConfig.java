// Stand-in for the platform's BaseConfig, written from its subclass here: the properties every
// connector type's schema has.
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public abstract class BaseConfig {

  @Annotations.SchemaProperty(name = "category", title = "Category", description = "The category of the connector type.")
  @Annotations.StringProperty
  private String category;

  @Annotations.SchemaProperty(name = "type_description", title = "Type description", description = "What the connector type does.")
  @Annotations.StringProperty
  private String typeDescription;

  public abstract Object getProperties();
}
