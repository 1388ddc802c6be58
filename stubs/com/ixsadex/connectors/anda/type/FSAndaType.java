// Stand-in for the platform's FSAndaType, written from its subclass here: a connector type that
// crawls through a file system class.
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import crawler.common.filesystem.FS;

import java.util.List;

public abstract class FSAndaType {
  protected final String category;
  protected final String description;
  protected final String title;

  protected FSAndaType(String category, String description, String title) {
    this.category = category;
    this.description = description;
    this.title = title;
  }

  public abstract Class<? extends FS> getFSClass();

  public abstract ObjectType getSchema();

  public abstract boolean canHandleInput(String input);

  protected abstract boolean enableSecurityTrimming();

  /** Adds an error for a start link that the type can't crawl and returns the link to use. */
  protected abstract String validateStartLink(String startLink, List<ValidationError> errors);
}
