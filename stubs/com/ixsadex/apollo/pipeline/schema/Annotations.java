// Stand-in for the platform's schema annotations, written from their uses here; SchemaGenerator
// reads them at run time.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class Annotations {

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Schema {
    String type();

    String title() default "";

    String description() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyOverrides {
    SchemaPropertyOverride[] values();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyOverride {
    String field();

    String defaultValue();
  }

  /** The property is described by the field of the same Java name in clazz. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaPropertyRef {
    Class<?> clazz();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyGroup {
    String label();

    String[] properties();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaProperty {
    String name();

    String title() default "";

    String description() default "";

    String[] hints() default {};

    String defaultValue() default "";

    boolean required() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface StringProperty {
    String pattern() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface BooleanProperty {}

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface IntegerProperty {
    long minimum() default Long.MIN_VALUE;

    boolean exclusiveMinimum() default false;
  }
}
