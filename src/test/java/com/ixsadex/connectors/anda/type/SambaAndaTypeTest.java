package com.ixsadex.connectors.anda.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SambaAndaTypeTest {

  @SuppressWarnings("unchecked")
  private static Map<String, Map<String, Object>> properties(Map<String, Object> object) {
    return (Map<String, Map<String, Object>>) object.get("properties");
  }

  @Test
  void theSchemaDescribesTheConfigForm() {
    ObjectType schema = new SambaAndaType().getSchema();
    assertEquals("samba-connector", schema.get("type"));
    assertEquals("Filesystem", properties(schema).get("category").get("default"));

    Map<String, Object> settings = properties(schema).get("properties");
    Map<String, Map<String, Object>> fields = properties(settings);
    assertEquals(true, fields.get("f.fs.username").get("required"));
    assertEquals(List.of("secret"), fields.get("f.fs.password").get("hints"));
    Map<String, Map<String, Object>> trimming = properties(fields.get("enable_security_trimming"));
    assertEquals("ldaps?://.+", trimming.get("ad_url").get("pattern"));
    assertEquals(1000L, trimming.get("max_cache_size").get("default"));
    assertTrue(((List<?>) settings.get("propertyGroups"))
        .contains(Map.of("label", "Security Trimming", "properties", List.of("enable_security_trimming"))));
  }

  @Test
  void startLinksMustBeSmbUrlsOrUncPaths() {
    SambaAndaType type = new SambaAndaType();
    List<ValidationError> errors = new ArrayList<>();
    type.validateStartLink("\\\\host\\share", errors);
    type.validateStartLink("smb://host/share", errors);
    assertEquals(List.of(), errors);

    type.validateStartLink("http://host/x", errors);
    assertEquals(1, errors.size());
    assertEquals("startLinks", errors.get(0).getField());
    assertTrue(errors.get(0).getMessage().contains("http://host/x"));
  }
}
