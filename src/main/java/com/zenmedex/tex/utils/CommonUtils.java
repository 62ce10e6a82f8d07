/*
 * Resolves directories under the TEX home folder, creates and deletes per-workflow directories
 * beneath its workflows folder, and extracts zip archives. The home path comes from getTexHome,
 * which every path builder here calls, so all of them depend on TEX_HOME or, under test, the
 * Test_TEX_HOME system property. unzipFolder writes each entry only after zipSlipProtect confirms
 * it stays inside the target folder.
 */
package com.zenmedex.tex.utils;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);
  /**
   * Computed once at class load; decides whether extracted files get POSIX permissions.
   */
  private static final boolean IS_POSIX =
      FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

  public static String getTexHomeFolder(String subFolder){
    String folderHome = getTexHome();
    // A null subFolder returns the home path unchanged; otherwise one level is created with mkdir,
    // which creates only the last level, so the home folder must already exist.
    if(subFolder!=null) {
      folderHome = folderHome+File.separator+subFolder;
      File folder = new File(folderHome);
      if(!folder.exists()){
        folder.mkdir();
      }
    }
    return folderHome;
  }

  private static String getTexHome() {
    // The test override applies only when the Test property is exactly "true"; otherwise the
    // TEX_HOME environment variable is used.
    if ("true".equals(System.getProperty("Test"))) {
      return System.getProperty("Test_TEX_HOME");
    } else {
      return System.getenv("TEX_HOME");
    }
  }

  /**
   * Returns the absolute path of TEX_HOME/workflows/<workflowId>, creating the workflows folder
   * and then the workflow folder one level at a time if either is missing.
   */
  public static String getOrCreateWorkflowDirectory(String workflowId) {
    String texHome = CommonUtils.getTexHome();
    File workflowsDirectory = new File(texHome + File.separator + "workflows");
    if (!workflowsDirectory.exists()) {
      workflowsDirectory.mkdir();
    }
    String directoryScriptsLocation =
        workflowsDirectory.getAbsolutePath() + File.separator + workflowId;
    File directory = new File(directoryScriptsLocation);
    if (!directory.exists()) {
      directory.mkdir();
    }
    return directory.getAbsolutePath();
  }

  public static void deleteWorkflowDir(String workflowId) {
    String texHome = CommonUtils.getTexHome();
    String workflowPath = texHome + File.separator + "workflows" + File.separator + workflowId;
    try {
      File directory = new File(workflowPath);
      if(!directory.exists()){
        return;
      }
      Path wfDir = directory.toPath();
      // Reverse order puts every child path before its parent, so files and subfolders are deleted
      // before the folders that hold them.
      Files.walk(wfDir)
        .sorted(Comparator.reverseOrder())
        .map(Path::toFile)
        .forEach(File::delete);
    } catch (IOException io) {
      LOGGER.error("Failed to delete the folder for workflow:" + workflowId + ", path: " + workflowPath);
    }
  }

  public static void unzipFolder(String zipFile, String targetFolder) throws IOException {
    // zipFile is a name inside targetFolder, not a separate path; for example
    // unzipFolder("wf.zip", "/data/x") reads /data/x/wf.zip and extracts into /data/x.
    Path source = Paths.get(targetFolder + File.separator + zipFile);
    Path target = Paths.get(targetFolder);
    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(source.toFile()))) {
      ZipEntry zipEntry = zis.getNextEntry();
      while (zipEntry != null) {
        boolean isDirectory = false;
        // Zip entry names always use '/' as separator, regardless of platform
        if (zipEntry.getName().endsWith("/")) {
          isDirectory = true;
        }
        Path newPath = zipSlipProtect(zipEntry, target);
        if (isDirectory) {
          Files.createDirectories(newPath);
        } else {
          if (newPath.getParent() != null) {
            if (Files.notExists(newPath.getParent())) {
              Files.createDirectories(newPath.getParent());
            }
          }
          // Existing files at the same path are overwritten; the copy reads only the current
          // entry's bytes from the stream.
          Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
          try {
            if (IS_POSIX) {
              // Extracted files get mode 750 (owner read, write and execute, group read and
              // execute, nothing for others); a failure here is logged and extraction continues.
              Files.setPosixFilePermissions(
                newPath,
                  ImmutableSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_EXECUTE));
            }
          } catch (Exception e) {
            LOGGER.error("Caught an exception setting POSIX permissions, IS_POSIX = " + IS_POSIX, e);
          }
        }
        zipEntry = zis.getNextEntry();
      }
      zis.closeEntry();
    }
  }

  private static Path zipSlipProtect(ZipEntry zipEntry, Path targetDir) throws IOException {
    Path targetDirResolved = targetDir.resolve(zipEntry.getName());
    Path normalizePath = targetDirResolved.normalize();
    // Path.startsWith compares whole name elements after normalizing; for example with target
    // /data/x the entry ../etc/p resolves to /data/x/../etc/p, normalizes to /data/etc/p, and is
    // rejected.
    if (!normalizePath.startsWith(targetDir)) {
      throw new IOException("Bad zip entry: " + zipEntry.getName());
    }
    return normalizePath;
  }

}
