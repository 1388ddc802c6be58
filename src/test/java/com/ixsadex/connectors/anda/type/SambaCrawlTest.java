package com.ixsadex.connectors.anda.type;

import static com.ixsadex.connectors.anda.TestServer.DATASOURCE;
import static com.ixsadex.connectors.anda.TestServer.sid;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.SignatureEnabledFS;
import crawler.common.filesystem.impl.SmbjFS;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class SambaCrawlTest {
  private static final String DOCS = "smb://127.0.0.1:445/docs/";

  /** Creates and opens the type's FS the way the platform does. */
  private static SignatureEnabledFS open(String password, String... startLinks) throws Exception {
    SambaAndaType type = new SambaAndaType();
    Map<String, Object> global = new HashMap<>(type.getGlobalStaticProperties());
    global.put("startLinks", startLinks);
    Map<String, Object> section = new HashMap<>();
    for (String name : type.getFSProperties()) {
      section.put(name, DATASOURCE.getProperty("f.fs." + name));
    }
    section.put("password", password);
    CrawlConfig.View view = new CrawlConfig.View(global, section);
    FS fs = type.getFSClass().getDeclaredConstructor().newInstance();
    fs.validateConfig(view);
    fs.init(view);
    fs.open();
    return (SignatureEnabledFS) fs;
  }

  private static Set<?> acls(FS fs, String path) throws FSException {
    return (Set<?>) fs.getMetadata(path).get("acl_ss").getValue();
  }

  /** Counts the handles open on the docs share, as the server lists them. */
  private static long openHandlesOnDocs() throws Exception {
    Process smbstatus = new ProcessBuilder("smbstatus", "-L", "-s", ".samba/etc/smb.conf").start();
    return new String(smbstatus.getInputStream().readAllBytes()).lines().filter(line -> line.contains("shares/docs ")).count();
  }

  @Test
  void crawlsAShareWithTrueSizesDatesAndAcls() throws Exception {
    SignatureEnabledFS fs = open(DATASOURCE.getProperty("f.fs.password"), "\\\\127.0.0.1\\docs");
    try {
      List<String> listing = Arrays.asList(fs.getDirectoryListing(DOCS));
      assertTrue(listing.containsAll(List.of(DOCS + "readme.txt", DOCS + "secret.txt", DOCS + "engineering")), listing.toString());
      assertFalse(listing.contains(DOCS + ".") || listing.contains(DOCS + ".."));

      assertArrayEquals("Welcome docs\n".getBytes(), fs.read(DOCS + "readme.txt"));
      assertTrue(Math.abs(System.currentTimeMillis() - fs.getLastModified(DOCS + "readme.txt")) < 86_400_000L);

      Set<?> plan = acls(fs, DOCS + "engineering/plan.txt");
      assertTrue(plan.contains("WINA" + sid("Engineers")), plan.toString());
      assertFalse(plan.contains("WINAS-1-1-0"));
      assertTrue(acls(fs, DOCS + "secret.txt").contains("WIND" + sid("bob")));

      assertEquals(true, fs.getMetadata(DOCS + "hidden.txt").get("hidden").getValue());
      assertEquals(false, fs.getMetadata(DOCS + "readme.txt").get("hidden").getValue());
      assertEquals("\\\\127.0.0.1\\docs\\engineering\\plan.txt", fs.getMetadata(DOCS + "engineering/plan.txt").get("unc").getValue());

      long handles = openHandlesOnDocs();
      fs.getMetadata(DOCS + "readme.txt");
      assertEquals(handles, openHandlesOnDocs());
    } finally {
      fs.shutdown();
    }
  }

  @Test
  void aHostRootListsItsDiskSharesAndTheirFiles() throws Exception {
    SignatureEnabledFS fs = open(DATASOURCE.getProperty("f.fs.password"), "smb://127.0.0.1/", "smb://localhost/");
    try {
      List<String> shares = Arrays.asList(fs.getDirectoryListing("smb://127.0.0.1:445/"));
      assertTrue(shares.containsAll(List.of("smb://127.0.0.1:445/docs", "smb://127.0.0.1:445/team")), shares.toString());
      assertFalse(shares.contains("smb://127.0.0.1:445/IPC$"));
      assertEquals(new HashSet<>(shares).size(), shares.size(), shares.toString());
      assertTrue(fs.isDirectory("smb://127.0.0.1:445/team"));
      assertEquals("", fs.getName("smb://127.0.0.1:445/"));
      assertEquals(0, fs.getLength("smb://127.0.0.1:445/"));
      assertArrayEquals(new String[] {"smb://127.0.0.1:445/team/notes.txt"}, fs.getDirectoryListing("smb://127.0.0.1:445/team"));
      assertEquals("localhost", fs.getMetadata("smb://localhost:445/team/notes.txt").get("server").getValue());
    } finally {
      fs.shutdown();
    }
  }

  @Test
  void signaturesFollowTheAclSet() throws Exception {
    SignatureEnabledFS fs = open(DATASOURCE.getProperty("f.fs.password"), "smb://127.0.0.1/docs");
    try {
      assertEquals(fs.getSignature(DOCS + "readme.txt"), fs.getSignature(DOCS + "hidden.txt"));
      byte[] signature = fs.getSignature(DOCS + "secret.txt").getBytes(StandardCharsets.ISO_8859_1);
      String signedAcls = new String(new GZIPInputStream(new ByteArrayInputStream(signature)).readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(String.join("", new TreeSet<>((Set<String>) acls(fs, DOCS + "secret.txt"))), signedAcls);
      assertNotEquals(fs.getSignature(DOCS + "readme.txt"), fs.getSignature(DOCS + "secret.txt"));
    } finally {
      fs.shutdown();
    }
  }

  @Test
  void aWrongPasswordFailsToOpen() {
    assertThrows(FSException.class, () -> open("wrong", "smb://127.0.0.1/docs"));
  }

  @Test
  void startLinksAreNormalizedToSmbUrls() {
    SmbjFS fs = new SmbjFS();
    assertEquals("smb://host:445/share/a", fs.normalizeSmbUrl("\\\\host\\share\\a"));
    assertEquals("smb://host:445/share/b", fs.normalizeSmbUrl("smb://host/share/a/../b/"));
    assertThrows(IllegalArgumentException.class, () -> fs.normalizeSmbUrl("http://host/share"));
  }
}
