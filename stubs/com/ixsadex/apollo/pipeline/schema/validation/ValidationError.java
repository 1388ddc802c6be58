// Stand-in for the platform's ValidationError, written from its callers here.
package com.ixsadex.apollo.pipeline.schema.validation;

public class ValidationError {
  private final String field;
  private final Object value;
  private final String message;

  public ValidationError(String field, Object value, String message) {
    this.field = field;
    this.value = value;
    this.message = message;
  }

  public String getField() {
    return field;
  }

  public String getMessage() {
    return message;
  }
}
