package com.ixsadex.connectors.anda;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

/** The example's datasource and the SIDs of the demo domain that scripts/samba-dc.sh started. */
public class TestServer {

  public static final Properties DATASOURCE = load("example/datasource.properties");
  private static final Properties SIDS = load(".samba/sids.properties");

  public static String sid(String account) {
    return SIDS.getProperty(account);
  }

  private static Properties load(String file) {
    Properties properties = new Properties();
    try (Reader reader = new FileReader(file)) {
      properties.load(reader);
    } catch (IOException e) {
      throw new UncheckedIOException("Start the server first: scripts/samba-dc.sh", e);
    }
    return properties;
  }
}
