/*
 * Describes one file or directory on a Windows share, giving its UNC path, server, share, hidden
 * flag, existence, name, parent, type, timestamp, size and content stream, which WindowsShareFS
 * reads through its cache.
 */
package crawler.common.filesystem.impl;

import crawler.common.filesystem.FSException;

import java.io.InputStream;

public interface WindowsShareFile<T> {
    /**
     * @return UNC path of the file
     */
    String getUncPath() throws FSException;

    String getServer();
    
    String getShare();
    
    /**
     * @return whether this smb file is 'hidden'
     */
    boolean isHidden() throws FSException;
    
    boolean exists() throws FSException;
    
    String getName() throws FSException;

    String getParent();

    boolean isDirectory() throws FSException;
    
    long getLastModified() throws FSException;
     
    long length() throws FSException;
    
    InputStream getInputStream() throws FSException;
}
