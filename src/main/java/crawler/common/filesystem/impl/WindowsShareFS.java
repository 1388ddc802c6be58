/*
 * Exposes files on Windows shares as a read-only file system addressed by smb URLs, with
 * access-control lists used both as change signatures and as metadata. init must run first: it
 * creates the file cache, rewrites the configured start links into normalized smb form and reads
 * the diagnostic flag. Every path lookup goes through getFile, which serves file objects from a
 * 100-entry cache and asks the subclass's fetchFile only on a miss. Most accessors require open()
 * to have been called, and close() empties the cache.
 */
package crawler.common.filesystem.impl;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.filesystem.SignatureEnabledFS;
import crawler.common.filesystem.StreamableFS;
import crawler.common.util.LRUCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link SignatureEnabledFS} for Windows Shares with
 * support for file system ACLs and share ACLs.
 */
public abstract class WindowsShareFS<T extends WindowsShareFile> implements SignatureEnabledFS, StreamableFS {
    private static final Logger LOG = LoggerFactory.getLogger(WindowsShareFS.class);

    /**
     * Volatile so that isOpen can read it without taking the lock that open and close hold.
     */
    private volatile boolean opened;
    private boolean diagnosticMode;
    /**
     * Keyed by the path string exactly as callers pass it, so two spellings of the same location
     * are cached as separate entries.
     */
    private LRUCache<String, T> smbCache;
    
    @Override public void init(CrawlConfig.View config) throws ComponentInitException {
        smbCache = new LRUCache<>(100);
        /**
         * Normalize start links
         * Also store normalized links instead of user provided ones in global config section
         */
        String[] startLinks = config.getGlobalStringArray("startLinks");
        if(null != startLinks) {
            for(int i = 0; i < startLinks.length; i++) {
                // Each link is replaced in place, and the array is written back so later readers
                // of the global config see the normalized form.
                startLinks[i] = normalizeSmbUrl(startLinks[i]);
            }
            config.setGlobal("startLinks", startLinks);
        }
        
        /**
         * If diagnosticMode is true, profiling information will be logged at info level
         */
        diagnosticMode = config.getGlobalBoolean("diagnosticMode", false);
    }
    
    protected boolean isDiagnosticMode() {
        return diagnosticMode;
    }

    @Override public synchronized void open() throws FSException {
        opened = true;
    }
    
    @Override public synchronized void close() throws FSException {
        opened = false;
        if(null != smbCache) {
            smbCache.clear();
        }
    }
    
    @Override public boolean isOpen() {
        return opened;
    }
    
    @Override public String getFileSeparator() {
        return "/";
    }

    @Override
    public String getScheme() {
      return "smb";
    }
    
    @Override public boolean exists(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        try{
            // Any FSException from resolving the path is treated as the file not existing.
            return getFile(path).exists();
        } catch(FSException ignore) {
            return false;
        }
    }
    
    @Override public String getName(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return getFile(path).getName();
    }
    
    @Override public String getParent(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return getAbsolutePath(getFile(path).getParent());
    }
    
    @Override
    public boolean isDirectory(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return getFile(path).isDirectory();
    }
    
    /**
     * Returns the normalized smb URL of the given path.
     */
    @Override public String getAbsolutePath(String path) throws FSException {
        return normalizeSmbUrl(path);
    }
    
    /**
     * @param s URL in two forms: '\\&lt;host&gt;\&lt;path&gt;' or in standard 'smb://&lt;host&gt;:&lt;port&gt;/&lt;path&gt;'
     * @return normalized path in 'smb://&lt;host&gt;:&lt;port&gt;/&lt;path&gt;' format
     * @throws IllegalArgumentException if the input is not a valid smb URL
     */
    public String normalizeSmbUrl(String s) {
        String normalizedURL;

        if(s.startsWith("\\\\")) {
            String unc = s.substring(2);
            // The trailing backslash guarantees indexOf finds a separator even for a bare \\host,
            // which then yields path "/".
            if(!unc.endsWith("\\")) {
                unc = unc + "\\"; // Make it ending with slash
            }
            int slashIdx = unc.indexOf("\\");
            String host = unc.substring(0, slashIdx);
            String path = "/";
            if(slashIdx < unc.length() - 1) {
                path = path + unc.substring(slashIdx + 1);
            }
            normalizedURL = normalizeSmbUrl(getScheme() + "://" + host + path.replaceAll("\\\\", "/"));
        } else if(!s.toLowerCase().startsWith(getScheme().toLowerCase())) {
            throw new IllegalArgumentException("Invalid URL specified: '" + s + "'; use either '\\<host>\\<path>' or 'smb://<host>:<port>/<path>/ format'");
        } else {
            try {
                SambaURL url = new SambaURL(s);
                if(!getScheme().equals(url.getProtocol())) {
                    throw new IllegalArgumentException("Invalid protocol: '" + url.getProtocol() + "'; use '" + getScheme() + "'");
                }
                // SambaURL fills in 445 when no port is given and parses only digits, so the port
                // is never -1 here and the result always carries an explicit port.
                normalizedURL = getScheme() + "://" + url.getHost() + (-1 != url.getPort() ? ":" + url.getPort() : "") + FSUtils.getAbsolutePath(url.getPath(), getFileSeparator(), getScheme());
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid URL specified: '" + s + "'", e);
            }
        }

        return normalizedURL;
    }

    /**
     * Tries to get smb file from cache. If no such object in cache, retrieves it via {@link #fetchFile(String)} and stores in cache.
     */
    protected T getFile(String path) throws FSException {
        // On a miss the fetched object is stored, so repeated calls for one path reuse the same
        // instance until it is evicted or close() clears the cache.
        T f  = smbCache.get(path);
        if(null == f) {
            f = fetchFile(path);
            smbCache.put(path, f);
        }
        return f;
    }

    /**
     * Retrieves new instance of smb file.
     */
    protected abstract T fetchFile(String path) throws FSException;
        
    /**
     * ACLs acquired from the underlying file system.
     */
    protected abstract Set<String> getFileSystemACLs(T f) throws FSException;
    
    /**
     * Returns ACLs of the shared folder.
     */
    protected abstract Set<String> getShareACLs(T f) throws FSException;
    
    /**
     * Note: signature changes if the file system ACLs changed.
     */
    @Override
    public String getSignature(String path) throws FSException {
        long start = System.currentTimeMillis();
        FSUtils.checkOpen(this, true);
        
        String signature = null;
        T f = getFile(path);
        Set<String> acls = getFileSystemACLs(f);
        // A file with no file-system ACLs, whether null or empty, gets a null signature.
        if(null == acls || acls.isEmpty()) {
            // fine, no ACLs for this object
        } else {
            // Sorting makes the signature independent of the set's iteration order, so only a real
            // change in the ACLs changes it.
            List<String> aclsSorted = new ArrayList<String>(acls);
            Collections.sort(aclsSorted);

            /**
             * Compress signature
             */
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                GZIPOutputStream out = new GZIPOutputStream(buf);
                // The sorted ACL strings are written back to back as UTF-8 into the gzip stream.
                for(String acl : aclsSorted) {
                    out.write(acl.getBytes("UTF-8"));
                }
                out.flush();
                // close() finishes the gzip trailer; buf holds the complete compressed data only
                // after this call.
                out.close();
                // Binary data is turned into a String via ISO-8859-1, one char per byte, so no byte is
                // lost; the signature is treated as an opaque String
                signature = new String(buf.toByteArray(), "ISO-8859-1");
            } catch (IOException e) {
                throw new FSException("Failed to generate signature", e);
            }
        }
        if(diagnosticMode) {
            LOG.info("Generating signature for {} took {} ms", path, System.currentTimeMillis() - start);
        }
        return signature;
    }
    
    @Override public long getLastModified(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return getFile(path).getLastModified();
    }
    
    @Override public int getLength(String filePath) throws FSException {
        FSUtils.checkOpen(this, true);
        long length = getFile(filePath).length();
        // Lengths above Integer.MAX_VALUE are clamped, so read(String) would allocate a buffer
        // shorter than such a file.
        return  length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)length;
    }
    
    @Override public InputStream getInputStream(String filePath) throws FSException {
        FSUtils.checkOpen(this, true);
        return getFile(filePath).getInputStream();
    }
    
    /**
     * Reads the whole file into a byte array and closes the stream.
     */
    @Override public byte[] read(String path) throws FSException {
        if(!exists(path)) throw new FSException("'" + path + "' does not exist");
        if(isDirectory(path)) throw new FSException("'" + path + "' is a directory");

        // The buffer size comes from getLength, so the file is read only up to that many bytes.
        byte[] bytes = new byte[getLength(path)];
        read(path, bytes);

        return bytes;
    }
    
    @Override public void read(String path, byte[] bytes) throws FSException {
        if(!exists(path)) throw new FSException("Path '" + path + "' does not exist");
        if(isDirectory(path)) throw new FSException("Path '" + path + "' is a directory");

        InputStream is = null;
        try {
            is = getInputStream(path);
            // A single read may return fewer bytes than requested
            int total = 0;
            // Loops until the array is full or the stream ends. On an early end, the rest of the
            // array keeps its prior contents.
            while(total < bytes.length) {
                int n = is.read(bytes, total, bytes.length - total);
                if(n < 0) {
                    break;
                }
                total += n;
            }
        } catch (IOException e) {
            throw new FSException("Failed to read from " + path, e);
        } finally {
            if(null != is) {
                try {
                    // The stream is closed in every case, including when reading throws.
                    is.close();
                } catch (IOException e) {
                    // Nothing we can do here
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     * In addition, returns ACLs for file system and share (if available).
     */
    @Override
    public Map<String, FS.Metadata> getMetadata(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        
        Map<String, FS.Metadata> metadata = new HashMap<>();
        
        try {
            final T f = getFile(path);
            Set<String> acls = getFileSystemACLs(f);
            // Each ACL set is added only when non-empty; the keys are "acl_ss" for file-system
            // ACLs and "acl_share_ss" for share ACLs.
            if(null != acls && !acls.isEmpty()) {
                metadata.put("acl_ss", new FS.Metadata(getFileSystemACLs(f), Set.class));                  
            }
            acls = getShareACLs(f);
            if(null != acls && !acls.isEmpty()) {
                metadata.put("acl_share_ss", new FS.Metadata(getShareACLs(f), Set.class));
            }
            
            // The UNC path, server and share are each stored trimmed, and only when not blank.
            String unc = f.getUncPath();
            if(null != unc && !unc.trim().isEmpty()) {
                metadata.put("unc", new FS.Metadata(f.getUncPath().trim(), String.class));
            }
            
            String server = f.getServer();
            if(null != server && !server.trim().isEmpty()) {
                metadata.put("server", new FS.Metadata(server.trim(), String.class));
            }
            
            String share = f.getShare();
            if(null != share && !share.trim().isEmpty()) {
                metadata.put("share", new FS.Metadata(share.trim(), String.class));
            }
            
            // "hidden" is the only entry added for every file.
            metadata.put("hidden", new FS.Metadata(f.isHidden(), boolean.class));
            
        } catch (Exception e) {
            // Any exception from the steps above, including an FSException, is wrapped again with
            // the "Samba error" prefix.
            throw wrapException(e);
        }
        
        return metadata;
    }
    
    /**
     * Method should be called when the component is no longer needed in order to release any resources 
     * associated with the instance.
     */
    @Override
    public void shutdown() {
        // The component is closed only if it is still open, and a failure to close is logged
        // rather than thrown, so shutdown never throws FSException.
        if(isOpen()) {
            try {
                close();
            } catch (FSException e) {
                LOG.warn("Failed to close() the FS", e);
            }
        }
    }
    
    /**
     * Wraps an underlying smb exception into an {@link FSException}.
     */
    protected static FSException wrapException(Exception e) {
        return new FSException("Samba error: " + e.getMessage(), e);
    }

    /**
     * Primitive representation of SmbURL
     */
    protected static class SambaURL {
        /**
         * Parsed pieces of an smb URL, kept without checking that the host exists or that the path
         * is valid.
         */
        private String host;
        private int port;
        private String path;
        private String protocol;

        private static Pattern p = Pattern.compile("([^:]+)://([^:/]+):?(\\d*)/?(.*)");

        public SambaURL(String url) throws MalformedURLException {
            Matcher m = p.matcher(url);
            if (!m.find()) {
                throw new MalformedURLException("Cannot parse "+url);
            }
            protocol = m.group(1);
            host = m.group(2);
            String port = m.group(3);
            if (port.equals("")) {
                // An empty port group falls back to 445.
                this.port = 445;
            } else {
                this.port = Integer.parseInt(port);
            }
            path = m.group(4);
        }

        public SambaURL(String host, int port, String path) {
            // Unlike a parsed URL, whose path has its leading slash consumed by the pattern, this
            // constructor always stores the path with a leading slash.
            if(!path.startsWith("/")) {
                path = "/" + path;
            }
            this.host = host;
            this.port = port;
            this.path = path;
            protocol = "smb";
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getPath() {
            return path;
        }

        public String getProtocol() {
            return protocol;
        }

        public String getUrl() {
            // The port is always written out, even when it is the default 445.
            return protocol + "://" + host + ":" + port + path;
        }

    }

}
