/*
 * Locates and creates staging directories: a base directory read from MR3Conf, and below it a
 * per-application system directory formed as base, then the system sub-directory, then appIdStr.
 * getBaseStagingDir and createBaseStagingDir both resolve the base path through the FileSystem
 * that owns it and return it fully qualified. createSystemStagingDir builds on a given base path
 * to create the per-application directory. getFileSystemFromBaseStagingDir requires an existing
 * base directory and, on request, checks its owner and corrects its permission before returning
 * its FileSystem.
 */
package mr3.common.fs

import java.io.IOException

import mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3Exception}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.security.UserGroupInformation
import org.slf4j.LoggerFactory

private[mr3] object StagingDirUtils {

  val LOG = Logger(LoggerFactory.getLogger("common." + getClass.getSimpleName))

  /**
   * A missing directory fails with MR3Exception and a foreign owner with IOException, but a wrong
   * permission is fixed in place rather than rejected.
   */
  @throws[IOException]
  @throws[MR3Exception]
  def getFileSystemFromBaseStagingDir(conf: Configuration, baseStagingDir: Path, checkOwnershipPermission: Boolean): FileSystem = {
    LOG.info(s"Trying to get FileSystem from staging directory $baseStagingDir")
    val fs = baseStagingDir.getFileSystem(conf)
    if (!fs.exists(baseStagingDir)) {
      throw new MR3Exception(s"Staging directory $baseStagingDir does not exist")
    }
    if (checkOwnershipPermission) {
      val fsStatus = fs.getFileStatus(baseStagingDir)
      val owner = fsStatus.getOwner
      val processUser = System.getProperty("user.name")
      val realUser = UserGroupInformation.getLoginUser.getShortUserName
      val currentUser = UserGroupInformation.getCurrentUser.getShortUserName
      // The owner passes if it equals any one of the JVM user.name, the login user or the current
      // user, so a directory owned by the login user is accepted even when the current user
      // differs.
      if (owner != processUser && owner != realUser && owner != currentUser) {
        throw new IOException(s"Staging directory $baseStagingDir owned by $owner, " + s"not $processUser/$realUser/$currentUser")
      }
      val permission = fsStatus.getPermission
      if (permission != MR3Constants.MR3_AM_DIR_PERMISSION) {
        LOG.info(s"Resetting the permission on staging directory $baseStagingDir" + s"from ${ fsStatus.getPermission } to ${ MR3Constants.MR3_AM_DIR_PERMISSION }")
        // This needs the caller to have rights to change the permission; otherwise setPermission
        // throws.
        fs.setPermission(baseStagingDir, MR3Constants.MR3_AM_DIR_PERMISSION)
      }
    }
    fs
  }

  @throws[IOException]
  def getSystemStagingDir(mr3Conf: MR3Conf, appIdStr: String): Path = {
    val baseStagingDir = getBaseStagingDir(mr3Conf)
    getSystemStagingDirFromBaseStagingDir(baseStagingDir, appIdStr)
  }

  /**
   * Only path arithmetic with no FileSystem access: base /a with appIdStr x gives /a/<sub-dir>/x,
   * where <sub-dir> is MR3_SYSTEM_STAGING_SUB_DIR.
   */
  def getSystemStagingDirFromBaseStagingDir(baseStagingDir: Path, appIdStr: String): Path = {
    val systemStagingDir = new Path(baseStagingDir, MR3Constants.MR3_SYSTEM_STAGING_SUB_DIR)
    val systemStagingDirFinal = new Path(systemStagingDir, appIdStr)
    systemStagingDirFinal
  }

  @throws[IOException]
  def createSystemStagingDir(conf: Configuration, baseStagingDir: Path, appIdStr: String): Path = {
    val systemStagingDir = getSystemStagingDirFromBaseStagingDir(baseStagingDir, appIdStr)
    val fs = systemStagingDir.getFileSystem(conf)
    // An existing directory is reused with a warning instead of an error, so repeated calls with
    // the same appIdStr return the same path; the path is not resolved, so it is only as qualified
    // as baseStagingDir.
    if (!fs.exists(systemStagingDir)) {
      FSUtils.createDirForAm(fs, systemStagingDir)
      LOG.info("Created a new system staging directory " + systemStagingDir)
    }
    else LOG.warn("System staging directory already exists: " + systemStagingDir)
    systemStagingDir
  }

  @throws[IOException]
  def getBaseStagingDir(mr3Conf: MR3Conf): Path = {
    val baseStagingDir = getBaseStagingDirFromConf(mr3Conf)
    val fs = baseStagingDir.getFileSystem(mr3Conf.toHadoopConf)
    fs.resolvePath(baseStagingDir) // return a fully-qualified path
  }

  @throws[IOException]
  def createBaseStagingDir(mr3Conf: MR3Conf): Path = {
    val baseStagingDir = getBaseStagingDirFromConf(mr3Conf)
    // create a directory only when it does not exist
    val fs = baseStagingDir.getFileSystem(mr3Conf.toHadoopConf) // baseStagingDir may not be on the default FileSystem
    if (! fs.exists(baseStagingDir)) {
      FSUtils.createDirForAm(fs, baseStagingDir)
      LOG.info("Created a new base staging directory " + baseStagingDir)
    }
    else LOG.warn("Base staging directory already exists: " + baseStagingDir)
    // return a fully-qualified path
    fs.resolvePath(baseStagingDir)
  }

  private def getBaseStagingDirFromConf(mr3Conf: MR3Conf): Path = {
    val baseStagingDirStr = mr3Conf.getAmStagingDir
    new Path(baseStagingDirStr)
  }
}
