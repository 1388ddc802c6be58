package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.SambaSecurityFilter;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.SignatureEnabledFS;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Does the platform's part for one datasource: shows the type's schema, checks the start links,
 * crawls them through the type's FS and, given a user name, builds that user's security filter.
 * Usage: SambaConnectorExample [user] (reads example/datasource.properties).
 */
public class SambaConnectorExample {

  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    try (Reader reader = new FileReader("example/datasource.properties")) {
      props.load(reader);
    }
    SambaAndaType type = new SambaAndaType();
    System.out.println("Schema: " + type.getSchema());

    String[] startLinks = props.getProperty("startLinks").split(",");
    List<ValidationError> errors = new ArrayList<>();
    for (int i = 0; i < startLinks.length; i++) {
      startLinks[i] = type.validateStartLink(startLinks[i].trim(), errors);
    }
    if (!errors.isEmpty()) {
      errors.forEach(error -> System.out.println("Error: " + error.getMessage()));
      System.exit(1);
    }

    Map<String, Object> global = new HashMap<>(type.getGlobalStaticProperties());
    global.put("startLinks", startLinks);
    global.put("diagnosticMode", props.getProperty("diagnosticMode", "false"));
    Map<String, Object> section = new HashMap<>();
    for (String name : type.getFSProperties()) {
      if (props.getProperty("f.fs." + name) != null) {
        section.put(name, props.getProperty("f.fs." + name));
      }
    }
    CrawlConfig.View view = new CrawlConfig.View(global, section);
    FS fs = type.getFSClass().getDeclaredConstructor().newInstance();
    fs.validateConfig(view);
    fs.init(view);
    fs.open();
    try {
      for (String link : view.getGlobalStringArray("startLinks")) {
        System.out.println("Crawling " + link);
        crawl(fs, link);
      }
    } finally {
      fs.shutdown();
    }

    if (type.enableSecurityTrimming() && args.length > 0) {
      Map<String, Object> dsProps = new HashMap<>();
      Map<String, Object> trimming = new HashMap<>();
      for (String key : props.stringPropertyNames()) {
        if (key.startsWith("enable_security_trimming.")) {
          trimming.put(key.substring("enable_security_trimming.".length()), props.getProperty(key));
        } else {
          dsProps.put(key, props.getProperty(key));
        }
      }
      if (!trimming.isEmpty()) {
        dsProps.put("enable_security_trimming", trimming);
      }
      DataSource ds = new DataSource(props.getProperty("id"), dsProps);
      SecurityFilter filter = new SambaSecurityFilter().buildSecurityFilter(ds, new Subject(args[0]), null);
      System.out.println(filter == null ? "No security filter is built for " + args[0] : "Security filter for " + args[0] + ": " + filter);
    }
  }

  /** Prints every entry below the directory, depth first. */
  private static void crawl(FS fs, String directory) throws Exception {
    for (String path : fs.getDirectoryListing(directory)) {
      boolean isDirectory = fs.isDirectory(path);
      StringBuilder line = new StringBuilder(path)
          .append(isDirectory ? " [directory]" : " [file]")
          .append(" length=").append(fs.getLength(path))
          .append(" modified=").append(new Date(fs.getLastModified(path)));
      if (!isDirectory) {
        line.append(" content=\"").append(new String(fs.read(path)).split("\\R", 2)[0]).append('"');
      }
      fs.getMetadata(path).forEach((key, value) -> line.append(' ').append(key).append('=').append(value.getValue()));
      line.append(" signature=").append(((SignatureEnabledFS) fs).getSignature(path) != null);
      System.out.println(line);
      if (isDirectory) {
        crawl(fs, path);
      }
    }
  }
}
