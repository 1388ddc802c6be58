package crawler.common.filesystem.impl;

import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2FileId;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import crawler.common.filesystem.FSException;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbjFile implements WindowsShareFile<FileIdBothDirectoryInformation> {
  private static final Logger logger = LoggerFactory.getLogger(SmbjFile.class);

  private File file;

  private DiskShare share;

  private Directory directory;

  private DiskEntry diskEntry;

  private boolean rootDirectory = false;

  /**
   * Placeholder for a host root. It has no share, file or directory handle, so it answers with an
   * empty name and UNC path, not hidden, and length and date 0.
   */
  public SmbjFile() {
    this.rootDirectory = true; // this should only happen for folders enumerated at the base
  }

  public SmbjFile(File file, DiskShare share) {
    this.file = file;
    this.share = share;
    this.diskEntry = file;
  }

  public SmbjFile(Directory directory, DiskShare share) {
    this.directory = directory;
    this.share = share;
    this.diskEntry = directory;
  }

  public DiskShare getDiskShare() {
    return this.share;
  }

  @Override
  public String getUncPath() throws FSException {
    if (this.rootDirectory) {
      return "";
    }

    return getShare() + getInformation().getNameInformation();
  }

  /**
   * Returns the host name or IP address of the server hosting the share that this file is
   * associated with.
   *
   * @return The host name.
   */
  @Override
  public String getServer() {
    return share.getSmbPath().getHostname();
  }

  /**
   * Returns the UNC path of the share this file is associated with.
   *
   * @return The share.
   */
  @Override
  public String getShare() {
    return share.getSmbPath().toUncPath();
  }

  /**
   * Determine if this file is hidden.
   *
   * @return true if hidden, or false if not.
   */
  @Override
  public boolean isHidden() throws FSException {
    if (this.rootDirectory) {
      return false;
    }

    // Tests the hidden bit. For example, attributes 0x22 (hidden plus archive) give true.
    return (getInformation().getBasicInformation().getFileAttributes()
            & FileAttributes.FILE_ATTRIBUTE_HIDDEN.getValue())
        != 0;
  }

  /**
   * Always true: instances are only built for paths that fetchFile found on the server.
   */
  @Override
  public boolean exists() throws FSException {
    // available for shares
    return true;
  }

  @Override
  public String getName() throws FSException {
    if (this.rootDirectory) {
      return "";
    }

    return getInformation().getNameInformation();
  }

  @Override
  public String getParent() {
    return null;
  }

  @Override
  public boolean isDirectory() throws FSException {
    return directory != null || this.rootDirectory;
  }

  @Override
  public long getLastModified() throws FSException {
    if (this.rootDirectory) {
      return 0;
    }

    return getInformation().getBasicInformation().getLastWriteTime().toEpochMillis();
  }

  @Override
  public long length() throws FSException {
    if (this.rootDirectory) {
      return 0;
    }

    return getInformation().getStandardInformation().getEndOfFile();
  }

  @Override
  public InputStream getInputStream() throws FSException {
    if (file != null) {
      return file.getInputStream();
    } else {
      throw new FSException("Not a file");
    }
  }

  public SMB2FileId getFileId() {
    return diskEntry.getFileId();
  }

  /**
   * Releases the file or directory handle on the server.
   */
  public void close() {
    diskEntry.close();
  }

  /**
   * Queries through the file handle if one exists, otherwise the directory handle. SMB
   * errors are wrapped as FSException.
   */
  public FileAllInformation getInformation() throws FSException {
    try {
      if (file != null) {
        return share.getFileInformation(file.getFileId());
      } else {
        return share.getFileInformation(directory.getFileId());
      }
    } catch (SMBApiException e) {
      throw WindowsShareFS.wrapException(e);
    }
  }
}
