// Stand-in for the platform's SchemaGenerator, written from its callers here: builds a config
// form's schema from the Annotations on a class, its superclasses and the classes its fields name.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SchemaGenerator {

  public static ObjectType processObject(Class<?> clazz) {
    ObjectType object = new ObjectType();
    Annotations.Schema schema = clazz.getAnnotation(Annotations.Schema.class);
    object.put("type", schema == null ? "object" : schema.type());
    if (schema != null) {
      object.put("title", schema.title());
      object.put("description", schema.description());
    }

    Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    List<Class<?>> hierarchy = new ArrayList<>();
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.add(0, c);
    }
    for (Class<?> c : hierarchy) {
      for (Field field : c.getDeclaredFields()) {
        Field source = field;
        Annotations.SchemaPropertyRef ref = field.getAnnotation(Annotations.SchemaPropertyRef.class);
        if (ref != null) {
          try {
            source = ref.clazz().getDeclaredField(field.getName());
          } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + field.getName() + " in " + ref.clazz(), e);
          }
        }
        Annotations.SchemaProperty property = source.getAnnotation(Annotations.SchemaProperty.class);
        if (property != null) {
          properties.put(property.name(), processProperty(property, source, field.getType()));
        }
      }
    }

    Annotations.SchemaPropertyOverrides overrides = clazz.getAnnotation(Annotations.SchemaPropertyOverrides.class);
    if (overrides != null) {
      for (Annotations.SchemaPropertyOverride override : overrides.values()) {
        Map<String, Object> property = properties.get(override.field());
        if (property != null) {
          property.put("default", typedValue(override.defaultValue(), property.get("type")));
        }
      }
    }
    object.put("properties", properties);

    Annotations.SchemaPropertyGroups groups = clazz.getAnnotation(Annotations.SchemaPropertyGroups.class);
    if (groups != null) {
      List<Map<String, Object>> list = new ArrayList<>();
      for (Annotations.SchemaPropertyGroup group : groups.value()) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("label", group.label());
        entry.put("properties", Arrays.asList(group.properties()));
        list.add(entry);
      }
      object.put("propertyGroups", list);
    }
    return object;
  }

  private static Map<String, Object> processProperty(Annotations.SchemaProperty property, Field source, Class<?> type) {
    Map<String, Object> result = new LinkedHashMap<>();
    if (type == String.class) {
      result.put("type", "string");
    } else if (type == Boolean.class || type == boolean.class) {
      result.put("type", "boolean");
    } else if (type == Integer.class || type == int.class) {
      result.put("type", "integer");
    } else if (List.class.isAssignableFrom(type)) {
      result.put("type", "array");
    } else {
      result = processObject(type);
    }
    result.put("title", property.title());
    result.put("description", property.description());
    if (!property.defaultValue().isEmpty()) {
      result.put("default", typedValue(property.defaultValue(), result.get("type")));
    }
    if (property.hints().length > 0) {
      result.put("hints", Arrays.asList(property.hints()));
    }
    if (property.required()) {
      result.put("required", true);
    }
    Annotations.StringProperty string = source.getAnnotation(Annotations.StringProperty.class);
    if (string != null && !string.pattern().isEmpty()) {
      result.put("pattern", string.pattern());
    }
    Annotations.IntegerProperty integer = source.getAnnotation(Annotations.IntegerProperty.class);
    if (integer != null && integer.minimum() != Long.MIN_VALUE) {
      result.put("minimum", integer.minimum());
      result.put("exclusiveMinimum", integer.exclusiveMinimum());
    }
    return result;
  }

  private static Object typedValue(String value, Object type) {
    if ("boolean".equals(type)) {
      return Boolean.valueOf(value);
    }
    if ("integer".equals(type)) {
      return Long.valueOf(value);
    }
    return value;
  }
}
