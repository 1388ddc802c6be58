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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SambaCrawlTest {
  private static final String DOCS = "smb://127.0.0.1:445/docs/";

  /** Creates and opens the type's FS the way the platform does. */
  private static SignatureEnabledFS open(String startLink, String password) throws Exception {
    SambaAndaType type = new SambaAndaType();
    Map<String, Object> global = new HashMap<>(type.getGlobalStaticProperties());
    global.put("startLinks", new String[] {startLink});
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

  @Test
  void crawlsAShareWithTrueSizesDatesAndAcls() throws Exception {
    SignatureEnabledFS fs = open("\\\\127.0.0.1\\docs", DATASOURCE.getProperty("f.fs.password"));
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
    } finally {
      fs.shutdown();
    }
  }

  @Test
  void aHostRootListsItsDiskSharesAndTheirFiles() throws Exception {
    SignatureEnabledFS fs = open("smb://127.0.0.1/", DATASOURCE.getProperty("f.fs.password"));
    try {
      List<String> shares = Arrays.asList(fs.getDirectoryListing("smb://127.0.0.1:445/"));
      assertTrue(shares.containsAll(List.of("smb://127.0.0.1:445/docs", "smb://127.0.0.1:445/team")), shares.toString());
      assertFalse(shares.contains("smb://127.0.0.1:445/IPC$"));
      assertTrue(fs.isDirectory("smb://127.0.0.1:445/team"));
      assertArrayEquals(new String[] {"smb://127.0.0.1:445/team/notes.txt"}, fs.getDirectoryListing("smb://127.0.0.1:445/team"));
    } finally {
      fs.shutdown();
    }
  }

  @Test
  void signaturesFollowTheAclSet() throws Exception {
    SignatureEnabledFS fs = open("smb://127.0.0.1/docs", DATASOURCE.getProperty("f.fs.password"));
    try {
      assertEquals(fs.getSignature(DOCS + "readme.txt"), fs.getSignature(DOCS + "hidden.txt"));
      assertNotEquals(fs.getSignature(DOCS + "readme.txt"), fs.getSignature(DOCS + "secret.txt"));
    } finally {
      fs.shutdown();
    }
  }

  @Test
  void aWrongPasswordFailsToOpen() {
    assertThrows(FSException.class, () -> open("smb://127.0.0.1/docs", "wrong"));
  }

  @Test
  void startLinksAreNormalizedToSmbUrls() {
    SmbjFS fs = new SmbjFS();
    assertEquals("smb://host:445/share/a", fs.normalizeSmbUrl("\\\\host\\share\\a"));
    assertEquals("smb://host:445/share/b", fs.normalizeSmbUrl("smb://host/share/a/../b/"));
    assertThrows(IllegalArgumentException.class, () -> fs.normalizeSmbUrl("http://host/share"));
  }
}
