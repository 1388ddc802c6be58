/*
 * Crawls Windows shares over SMB with the smbj library. init turns the start links into SambaURLs
 * and builds the credentials and client, and it must run before open. open connects each start
 * link either to one share or, for a bare host root, to every share the host lists through the
 * server-service RPC. Each connected share is kept in a ConnectionHolder in the connections map
 * under its share URL, and listing, fetching and ACL reads map a path to that URL to find its
 * DiskShare. Paths naming only a host root are answered from sharesFromRoot, and close releases
 * shares, sessions and connections before clearing the map.
 */
package crawler.common.filesystem.impl;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.SecurityDescriptor;
import com.hierynomus.msdtyp.SecurityInformation;
import com.hierynomus.msdtyp.ace.AceType;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbjFS extends WindowsShareFS<SmbjFile> {

  /**
   * Only the DACL is requested, since getFileSystemACLs reads nothing else from the descriptor.
   */
  private static final HashSet<SecurityInformation> SECURITY_SET =
      new HashSet<SecurityInformation>() {
        {
          add(SecurityInformation.DACL_SECURITY_INFORMATION);
        }
      };
  private static final Logger logger = LoggerFactory.getLogger(SmbjFS.class);
  /**
   * Keyed by share URL (smb://host:port/share) and by any alternative names, so several keys can
   * point at the same holder.
   */
  protected Map<String, ConnectionHolder> connections = new HashMap<>();
  protected SMBClient client;
  protected AuthenticationContext authContext;
  protected List<SambaURL> urls;
  /**
   * Share names found by enumerating a host root, keyed by the root's URL (smb://host:port/); they
   * are the only entries listed for that root.
   */
  protected Map<String, List<String>> sharesFromRoot = new HashMap<>();

  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    super.init(config);

    // toUrl normalizes each link first, and a link that still fails to parse aborts init with
    // ComponentInitException.
    String[] startLinks = config.getGlobalStringArray("startLinks");
    this.urls = toUrl(startLinks);

    // This call also creates the SMBClient, so open cannot connect before init has run.
    setAuthContext(config);
  }

  /**
   * Calling this again replaces both the credentials and the client; holders connected earlier
   * keep their existing sessions.
   */
  public void setAuthContext(CrawlConfig.View config) {
    this.authContext =
        new AuthenticationContext(
            config.getString("username"),
            config.getString("password").toCharArray(),
            config.getString("domain"));
    this.client = new SMBClient();
  }

  @Override
  public void open() throws FSException {

    // A port of -1 means the link named none, so the client's default SMB port is used instead.
    for (SambaURL url : urls) {
      final String shareName = getShareName(url);
      if (shareName.isEmpty()) {
        connectToRootDirectory(url.getHost(), url.getPort() == -1 ? SMBClient.DEFAULT_PORT : url.getPort());
      } else {
        ConnectionHolder holder =
            connect(url.getHost(), url.getPort() == -1 ? SMBClient.DEFAULT_PORT : url.getPort(), shareName, null);
        // connect does not store the holder itself, so the caller registers it under its primary
        // URL and under each alternative name.
        connections.put(holder.primaryName, holder);
        holder.alternativeNames.forEach(name -> connections.put(name, holder));
      }
    }

    // The parent is opened only after every connection is in the map, so anything it does already
    // sees the shares.
    super.open();
  }

  /**
   * Returns the existing holder when the share URL is already connected, adding alternativeName to
   * it if one is given. Otherwise it connects, authenticates and opens the share in that order,
   * and each step that fails becomes an FSException. The new holder is returned without being put
   * into connections.
   */
  public ConnectionHolder connect(
      String host, int port, String shareName, String alternativeName) throws FSException {
    String shareUrl = new SambaURL(host, port, shareName).getUrl();
    if (connections.containsKey(shareUrl)) {
      if (alternativeName != null) {
        ConnectionHolder holder = connections.get(shareUrl);
        holder.alternativeNames.add(alternativeName);
        return holder;
      } else {
        return connections.get(shareUrl);
      }
    }

    ConnectionHolder holder = new ConnectionHolder();
    try {
      holder.connection = client.connect(host, port);
    } catch (IOException e) {
      throw new FSException("Unable to connect to share.", e);
    }

    try {
      holder.session = holder.connection.authenticate(authContext);
    } catch (SMBRuntimeException e) {
      throw new FSException("Unable to authenticate to share.", e);
    }

    try {
      holder.diskShare = (DiskShare) holder.session.connectShare(shareName);
    } catch (SMBRuntimeException e) {
      throw new FSException("Unable to connect to share. " + e.getMessage(), e);
    }

    if (isDiagnosticMode()) {
      logger.info(
          "Successfully connected to share name {} on host {} using account {}\\"
              + authContext.getUsername(),
          shareName,
          host,
          authContext.getDomain(),
          authContext.getUsername());
    }

    holder.primaryName = shareUrl;
    if (alternativeName != null) {
      holder.alternativeNames.add(alternativeName);
    }
    return holder;
  }

  /**
   * Takes the first path segment after an optional leading slash. For example "/docs/a/b" gives
   * "docs", while "/" or "" gives "", which marks a host root.
   */
  private String getShareName(SambaURL url) {
    String path = url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath();
    return path.contains("/") ? path.substring(0, path.indexOf("/")) : path;
  }

  /**
   * Example: "\\docs\\a" gives "docs".
   */
  private String getShareName(String path) throws FSException {
    try {
      return getShareName(new SambaURL(path));
    } catch (MalformedURLException e) {
      // Not a URL: take the first backslash-separated segment.
      return path.replaceAll("\\\\?([^\\\\]+).*", "$1");
    }
  }

  /**
   * Fails on the first link that cannot be parsed, naming that link in the message.
   */
  private List<SambaURL> toUrl(String[] startLinks) throws ComponentInitException {
    List<SambaURL> list = new ArrayList<>();
    for (String s : startLinks) {
      try {
        list.add(new SambaURL(normalizeSmbUrl(s)));
      } catch (MalformedURLException e) {
        throw new ComponentInitException("Unable to parse start link '" + s + "'", e);
      }
    }
    return list;
  }

  /**
   * Always throws, because this file system does not support writing.
   */
  public OutputStream getOutputStream(String filePath) throws FSException {
    throw new FSException("This method makes no sense");
  }

  /**
   * Rejects the configuration if any start link fails to parse or uses a scheme other than smb,
   * compared case-insensitively.
   */
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    List<SambaURL> startLinks;
    try {
      startLinks = toUrl(config.getGlobalStringArray("startLinks"));
    } catch (ComponentInitException e) {
      throw new CrawlConfigException("startLinks", "Unable to parse start link: " + e.getMessage());
    }

    for (SambaURL url : startLinks) {
      if (!"smb".equalsIgnoreCase(url.getProtocol())) {
        throw new CrawlConfigException("startLinks", "URLs must use the smb:// protocol");
      }
    }
  }

  public String[] getDirectoryListing(String directoryPath) throws FSException {
    FSUtils.checkOpen(this, true);
    // Adds a trailing slash only when one is missing, so there is exactly one slash between the
    // directory and each entry name.
    final String fullPathPrefix = directoryPath.endsWith("/") ? directoryPath : (directoryPath + "/");
    if (getShareName(directoryPath).isEmpty()) {
      return sharesFromRoot.getOrDefault(getShareUrl(directoryPath, ""), new ArrayList<>()).stream()
          .map(share -> fullPathPrefix + share).toArray(String[]::new);
    }

    String actual = getRelativePath(directoryPath);
    String currentShare = getShareName(directoryPath);
    DiskShare diskShare = getDiskShare(directoryPath);

    // The last path segment may name another connected share; if so, list that share instead.
    String[] actualShares = actual.split("\\\\");
    // At a share root, actual is "", so the split gives [""] and shareName is "".
    String shareName = actualShares[actualShares.length - 1];
    if (connections.size() > 1 && connections.containsKey(getShareUrl(directoryPath, shareName)) && !currentShare.equals(shareName)) {
      Session session = getSession(directoryPath);
      try {
        DiskShare childShare = (DiskShare) session.connectShare(shareName);
        SambaURL parent = new SambaURL(directoryPath);
        SambaURL child = new SambaURL(parent.getHost(), parent.getPort(), shareName);
        return getDirectoryListing(childShare, "", child.getUrl());
      } catch (SMBRuntimeException | MalformedURLException ex) {
        logger.debug("shareName [{}] is it not a share continuing", shareName);
      }
    }
    return getDirectoryListing(diskShare, actual, fullPathPrefix);
  }

  /**
   * Drops the "." and ".." entries the server returns and prefixes each remaining name with the
   * directory URL.
   */
  private String[] getDirectoryListing(DiskShare diskShare, String actual, String directoryPath) {
    final String fullPathPrefix = directoryPath.endsWith("/") ? directoryPath : (directoryPath + "/");
    return diskShare
        .list(actual)
        .stream()
        .filter(it -> !it.getFileName().equals(".") && !it.getFileName().equals(".."))
        .map(it -> fullPathPrefix + it.getFileName())
        .toArray(String[]::new);
  }

  private DiskShare getDiskShare(String path) throws FSException {
    String shareName = getShareName(path);
    return connections.get(getShareUrl(path, shareName)).diskShare;
  }

  private Session getSession(String path) throws FSException {
    String shareName = getShareName(path);
    return connections.get(getShareUrl(path, shareName)).session;
  }

  /**
   * The URL of the named share on the path's host, for example "smb://host:445/docs".
   */
  private String getShareUrl(String path, String shareName) throws FSException {
    // The port is taken from the parsed path, so the key matches only holders registered under the
    // same host and port form.
    try {
      SambaURL url = new SambaURL(path);
      return new SambaURL(url.getHost(), url.getPort(), shareName).getUrl();
    } catch (MalformedURLException e) {
      throw new FSException("Cannot fetch '" + path + "'", e);
    }
  }

  @Override
  protected SmbjFile fetchFile(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    if (getShareName(path).isEmpty()) {
      return new SmbjFile();
    }

    String actual = getRelativePath(path);

    DiskShare diskShare =  getDiskShare(path);
    // The start time feeds only the diagnostic timing logs.
    long start = System.currentTimeMillis();

    if (diskShare.fileExists(actual)) {
      if (isDiagnosticMode()) {
        logger.info("Checking if {} exists took {} ms", path, System.currentTimeMillis() - start);
      }
      start = System.currentTimeMillis();
      // Opens the file read-only with full share access, so other clients can still read, write or
      // delete it. FILE_OPEN opens only an existing file, and the handle belongs to the returned
      // SmbjFile until its close.
      final SmbjFile file =
          new SmbjFile(
              diskShare.openFile(
                  actual,
                  EnumSet.of(AccessMask.GENERIC_READ),
                  null,
                  SMB2ShareAccess.ALL,
                  SMB2CreateDisposition.FILE_OPEN,
                  null), diskShare);
      if (isDiagnosticMode()) {
        logger.info("Opening file {} took {} ms", path, System.currentTimeMillis() - start);
      }
      return file;
    } else if (diskShare.folderExists(actual)) {
      if (isDiagnosticMode()) {
        logger.info("Checking if {} exists took {} ms", path, System.currentTimeMillis() - start);
      }
      start = System.currentTimeMillis();
      String currentShare = getShareName(path);

      String[] actualShares = actual.split("\\\\");
      String shareName = actualShares[actualShares.length - 1];
      // Uses the same redirect rule as getDirectoryListing: a folder named like another connected
      // share yields that share's root directory.
      if (connections.size() > 1 && connections.containsKey(getShareUrl(path, shareName)) && !currentShare.equals(shareName)) {
        Session session = getSession(path);
        try {
          DiskShare actualShare = (DiskShare) session.connectShare(shareName);
          return directoryAsSmbjFile(actualShare, "", shareName, start);
        } catch (SMBRuntimeException ex) {
          logger.debug("shareName [{}] is it not a share continuing", shareName);
        }
      }
      return directoryAsSmbjFile(diskShare, actual, path, start);
    } else {
      // A path that is neither a file nor a folder on the share is reported as missing.
      throw new FSException("File '" + path + "' does not exist");
    }
  }

  /**
   * Opens the directory read-only with full share access. The start argument lets the diagnostic
   * log report the time since the existence check.
   */
  private SmbjFile directoryAsSmbjFile(final DiskShare diskShare, String actual, String path, long start) {
    final SmbjFile file =
        new SmbjFile(
            diskShare.openDirectory(
                actual,
                EnumSet.of(AccessMask.GENERIC_READ),
                null,
                SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN,
                null), diskShare);
    if (isDiagnosticMode()) {
      logger.info("Opening folder {} took {} ms", path, System.currentTimeMillis() - start);
    }
    return file;
  }

  private String getRelativePath(String path) throws FSException {
    try {
      SambaURL url = new SambaURL(path);
      // Drop the share segment and turn the rest into a backslash-separated path.
      return url.getPath().replaceAll("/?[^/]+/?(.*)", "$1").replace('/', '\\');
    } catch (MalformedURLException e) {
      throw new FSException("Cannot fetch '" + path + "'", e);
    }
  }

  @Override
  protected Set<String> getFileSystemACLs(SmbjFile file) throws FSException {
    SecurityDescriptor descriptor =
        file.getDiskShare().getSecurityInfo(file.getFileId(), SECURITY_SET);

    Set<String> acls = new HashSet<>();
    descriptor
        .getDacl()
        .getAces()
        .stream()
        .filter(ace -> null != ace)
        .forEach(
            ace -> {
              if (isAccess(ace.getAceHeader().getAceType())) {
                acls.add("WINA" + ace.getSid().toString());
              } else if (isDeny(ace.getAceHeader().getAceType())) {
                acls.add("WIND" + ace.getSid().toString());
              }
            });
    return acls;
  }

  private boolean isAccess(AceType aceType) {
    return aceType.equals(AceType.ACCESS_ALLOWED_ACE_TYPE);
  }

  private boolean isDeny(AceType aceType) {
    return aceType.equals(AceType.ACCESS_DENIED_ACE_TYPE);
  }

  /**
   * Returns the ACLs of the root directory of the share the file belongs to.
   *
   * @return The ACLs.
   * @throws FSException If an error occurs.
   */
  @Override
  protected Set<String> getShareACLs(SmbjFile file) throws FSException {
    // The share-root handle is closed in finally, even when reading its ACLs fails.
    SmbjFile shareFile = getShareFile(file.getDiskShare());
    try {
      return getFileSystemACLs(shareFile);
    } finally {
      shareFile.close();
    }
  }

  @Override
  public void close() throws FSException {
    try {
      for (String key : connections.keySet()) {
        close(connections.get(key));
      }
      connections.clear();
    } catch (Exception e) {
      throw new FSException("Error caught while closing SMB connection", e);
    }
    super.close();
  }

  private void close(ConnectionHolder holder) throws Exception {
    // Closes the share and session, then counts holders that still have a connected share on the
    // same Connection object. This holder's own share is already closed, so it is not counted, and
    // the connection closes only when the count is zero.
    if (holder.diskShare != null && holder.diskShare.isConnected()) {
      holder.diskShare.close();
      holder.session.close();
      int uses = 0;
      for (ConnectionHolder h : connections.values()) {
        if (holder.connection == h.connection && h.diskShare.isConnected()) {
          uses++;
        }
      }
      if (uses == 0) {
        holder.connection.close();
      }
    }
  }

  @Override
  public String getSignature(String path) throws FSException {
    // A host root has no file behind it, so it has no signature.
    if (getShareName(path).isEmpty()) {
      return null;
    }
    return super.getSignature(path);
  }

  @Override
  public Map<String, FS.Metadata> getMetadata(String path) throws FSException {
    // A host root has no metadata, so an empty map is returned.
    if (getShareName(path).isEmpty()) {
      return new HashMap<>();
    }
    return super.getMetadata(path);
  }

  /**
   * Opens the share's root directory, the empty path. The caller owns the handle and must close
   * it.
   */
  private SmbjFile getShareFile(DiskShare diskShare) {
    return new SmbjFile(
        diskShare.openDirectory(
            "",
            EnumSet.of(AccessMask.GENERIC_READ),
            null,
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OPEN,
            null), diskShare);
  }

  /**
   * Builds the SRVSVC RPC transport over the given session, which connectToRootDirectory uses to
   * enumerate shares.
   */
  ServerService getServerService(Session session) throws IOException {
    RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);

    return new ServerService(transport);
  }

  /**
   * Opens one connection and session only to enumerate the host's shares, then connects each share
   * through connect so each gets its own holder. IPC$ is skipped because it is not a disk share. A
   * share that fails to connect is logged and left out of both maps.
   */
  private void connectToRootDirectory(String host, int port) throws FSException {
    Connection connection;
    try {
      connection = client.connect(host, port);
    } catch (IOException e) {
      throw new FSException("Unable to connect to share " + e.getMessage(), e);
    }
    Session session;
    try {
      session = connection.authenticate(authContext);
    } catch (SMBRuntimeException e) {
      throw new FSException("Unable to authenticate to share " + e.getMessage(), e);
    }
    try {
      ServerService serverService = getServerService(session);
      List<NetShareInfo0> shares = serverService.getShares0();
      for (NetShareInfo0 share : shares) {
        if (share.getNetName().equals("IPC$")) continue;
        try {
          ConnectionHolder holder = connect(host, port, share.getNetName(), null);
          connections.put(holder.primaryName, holder);
          // The key is the host-root URL, the same form getShareUrl(path, "") builds when the root
          // is listed.
          sharesFromRoot.computeIfAbsent(new SambaURL(host, port, "").getUrl(), root -> new ArrayList<>())
              .add(share.getNetName());
        } catch (FSException e) {
          logger.warn("Unable to connect to share " + share + ", " + e.getMessage());
          logger.debug("Unable to connect to share " + share, e);
        }
      }
    } catch (IOException e) {
      throw new FSException("Unable to list shares from root directory for host " + host + ", " + e.getMessage(), e);
    }
  }

  /**
   * Holds everything needed to reach one connected share. primaryName is its share URL, and
   * alternativeNames are the extra keys the same holder is stored under in connections.
   */
  private class ConnectionHolder {
    public Connection connection;
    public DiskShare diskShare;
    public Session session;
    public String primaryName;
    public Set<String> alternativeNames = new HashSet<>();
  }
}
