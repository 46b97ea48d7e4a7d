/*
 * Prepares the credentials and YARN LocalResources a client sends with an application.
 * setupLocalResourcesCredentials first merges tokens from an optional credentials file, then
 * resolves the lib and aux URIs to file statuses and adds filesystem tokens for those paths to the
 * same Credentials. It then turns the statuses into named LocalResources. Lib URIs become either
 * one ARCHIVE resource or one FILE resource per file, and aux URIs always become FILE resources.
 * Visibility is PUBLIC only when others can read the file and can traverse every ancestor
 * directory, and PRIVATE otherwise.
 */
package mr3.client.fs

import java.io.IOException

import mr3.api.common.MR3Conf
import mr3.api.common.Logger
import mr3.api.common.MR3Constants
import mr3.api.common.MR3UncheckedException
import mr3.common.fs.FSUtils
import mr3.common.security.TokenCache
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._
import org.apache.hadoop.fs.permission.FsAction
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.hadoop.yarn.api.records.LocalResource
import org.apache.hadoop.yarn.api.records.LocalResourceType
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility
import org.apache.hadoop.yarn.api.records.URL
import org.slf4j.LoggerFactory

import scala.annotation.tailrec

private[client] object ClientLocalResourceUtils {

  val LOG = Logger(LoggerFactory.getLogger("client." + ClientLocalResourceUtils.getClass.getSimpleName))

  @throws[IOException]
  def copyKeytabFile(fs: FileSystem, keytabSrcPath: Path, keytabDestPath: Path): Unit = {
    fs.copyFromLocalFile(keytabSrcPath, keytabDestPath)
  }

  @throws[IOException]
  def setupLocalResourcesCredentials(mr3Conf: MR3Conf,
                                     appId: ApplicationId,
                                     credentials: Credentials): (Map[String, LocalResource], Boolean) = {
    // One Hadoop Configuration is built here and reused for every filesystem lookup and token call
    // below.
    val conf: Configuration = mr3Conf.toHadoopConf()

    // merge tokens from the credentials file into 'credentials'
    val path = mr3Conf.getCredentialsPath()
    mergeConfTokens(path, conf, credentials)

    // collect information on LocalResources
    val libUris: Array[String] = getLibUris(mr3Conf)
    // The single-archive flag decides how the lib statuses become resources, and it is also
    // returned to the caller.
    val (libFileStatuses: Array[(String, FileStatus)], usingSingleArchive) = getLibFileStatuses(conf, libUris)

    mergeFileTokens(conf, libFileStatuses, credentials)

    val auxUris: Array[String] = getAuxUris(mr3Conf)
    val auxFileStatuses: Array[(String, FileStatus)] = getUrisFileStatuses(conf, auxUris)

    mergeFileTokens(conf, auxFileStatuses, credentials)

    // prepare LocalResources
    val localResources: Map[String, LocalResource] = getLocalResources(
      conf, libFileStatuses, usingSingleArchive, auxFileStatuses)

    (localResources, usingSingleArchive)
  }

  @throws[IOException]
  private def mergeConfTokens(path: Option[String], conf: Configuration, credentials: Credentials): Unit = {
    // A None path means there is no credentials file, so nothing is merged.
    path.foreach(TokenCache.mergeBinaryTokens(credentials, conf, _))
  }

  private def getLibUris(mr3Conf: MR3Conf): Array[String] = {
    val libUris: Array[String] = mr3Conf.getLibUris()
    LOG.info("Using MR3_LIB_URIS " + libUris.mkString(","))
    libUris
  }

  private def getAuxUris(mr3Conf: MR3Conf): Array[String] = {
    val auxUris: Array[String] = mr3Conf.getAuxUris()
    LOG.info("Using MR3_AUX_URIS " + auxUris.mkString(","))
    auxUris
  }

  @throws[IOException]
  private def getLibFileStatuses(conf: Configuration, libUris: Array[String]): (Array[(String, FileStatus)], Boolean) = {
    // In the single-archive case only libUris(0) is used, and it later becomes one ARCHIVE
    // resource under a fixed name.
    if (FSUtils.isSingleArchive(libUris)) {
      val jarUri: String = libUris(0)
      // For a plain file the list holds just that file; for a directory, head takes its first
      // listed entry.
      val jarFileStatus: FileStatus = getUriFileStatuses(conf, jarUri).head
      (Array((jarUri, jarFileStatus)), true)
    } else {
      val libFileStatuses: Array[(String, FileStatus)] = getUrisFileStatuses(conf, libUris)
      (libFileStatuses, false)
    }
  }

  @throws[IOException]
  private def mergeFileTokens(conf: Configuration, fileStatuses: Array[(String, FileStatus)], credentials: Credentials): Unit = {
    val paths: Array[Path] = fileStatuses.map(_._2.getPath())
    TokenCache.obtainTokensForFileSystems(credentials, paths, conf)
  }

  @throws[IOException]
  private def getUrisFileStatuses(conf: Configuration, uris: Array[String]): Array[(String, FileStatus)] = {
    val fileStatuses: Array[(String, FileStatus)] = uris
        .map(uri => (uri, getUriFileStatuses(conf, uri)))
        .flatMap{
          case (uri: String, fileStatuses: Array[FileStatus]) =>
            fileStatuses.filter(fileStatus => !fileStatus.isDirectory)
                .map(fileStatus => (uri, fileStatus))
    }
    fileStatuses
  }

  @throws[IOException]
  private def getUriFileStatuses(conf: Configuration, uri: String): Array[FileStatus] = {
    try {
      val rawPath: Path = new Path(new java.net.URI(uri))
      val fs: FileSystem = rawPath.getFileSystem(conf)
      // resolvePath gives the fully qualified path that the filesystem resolves the raw path to,
      // and the status and resource URL use that path.
      val path: Path = fs.resolvePath(rawPath)
      if (fs.getFileStatus(path).isDirectory()) {
        // a directory is expanded to its entries
        fs.listStatus(path)
      } else {
        Array(fs.getFileStatus(path))
      }
    } catch {
      // Only a malformed URI is turned into an unchecked exception; IOExceptions, such as for a
      // missing path, propagate to the caller.
      case ex: java.net.URISyntaxException =>
        val msg = "Invalid URI " + uri + " in getUriFileStatuses()"
        LOG.error(msg, ex)
        throw new MR3UncheckedException(msg, ex)
    }
  }

  @throws[IOException]
  private def getLocalResources(
      conf: Configuration,
      libFileStatuses: Array[(String, FileStatus)],
      usingSingleArchive: Boolean,
      auxFileStatuses: Array[(String, FileStatus)]): Map[String, LocalResource] = {
    val libLocalResources: Map[String, LocalResource] =
      if (usingSingleArchive)
        getArchiveLocalResource(conf, libFileStatuses.head)
      else
        getNonArchiveLocalResources(conf, libFileStatuses)

    if (libLocalResources.isEmpty) {
      LOG.warn("Empty LocalResources from MR3_LIB_URIS")
    }

    val auxLocalResources: Map[String, LocalResource] = getNonArchiveLocalResources(conf, auxFileStatuses)

    // On a name clash the right operand wins, so a lib resource replaces an aux resource with the
    // same name.
    auxLocalResources ++ libLocalResources
  }

  @throws[IOException]
  private def getArchiveLocalResource(conf: Configuration, uriFileStatus: (String, FileStatus)): Map[String, LocalResource] = {
    val fileUri: String = uriFileStatus._1
    val fileStatus: FileStatus = uriFileStatus._2

    val visibility: LocalResourceVisibility = getLocalResourceVisibility(conf, fileUri, fileStatus)
    // The archive is keyed by a constant name rather than its file name.
    Map(
      MR3Constants.MR3_ARCHIVE_LOCAL_RESOURCE_NAME ->
      LocalResource.newInstance(
        URL.fromPath(fileStatus.getPath),
        LocalResourceType.ARCHIVE,
        visibility,
        fileStatus.getLen,
        fileStatus.getModificationTime)
    )
  }

  @throws[IOException]
  private def getNonArchiveLocalResources(conf: Configuration, fileStatuses: Array[(String, FileStatus)]): Map[String, LocalResource] = {
    val localResources = for {
      (fileUri, fileStatus) <- fileStatuses
      // The key is only the last path component, so same-named files from different URIs collide
      // and toMap keeps the later one.
      localResourceName = fileStatus.getPath.getName
      visibility = getLocalResourceVisibility(conf, fileUri, fileStatus)
    } yield (localResourceName,
          LocalResource.newInstance(
            URL.fromPath(fileStatus.getPath),
            LocalResourceType.FILE,
            visibility,
            fileStatus.getLen,
            fileStatus.getModificationTime))
    localResources.toMap
  }

  @throws[IOException]
  private def getLocalResourceVisibility(conf: Configuration, fileUri: String, fileStatus: FileStatus): LocalResourceVisibility = {
    if (isPublicLocalResource(conf, fileUri, fileStatus)) {
      LocalResourceVisibility.PUBLIC
    } else {
      LocalResourceVisibility.PRIVATE
    }
  }

  @throws[IOException]
  private def isPublicLocalResource(conf: Configuration, fileUri: String, fileStatus: FileStatus): Boolean = {
    // Both conditions must hold for PUBLIC. A file with mode 644 under a directory with mode 750
    // fails the ancestor test because others lack execute there, so it becomes PRIVATE.
    isAncestorDirPublicForAllUsers(conf, fileUri) &&
      fileStatus.getPermission.getOtherAction.implies(FsAction.READ)
  }

  /**
   * Check if all the ancestors are accessible to all users.
   * Does not verify permissions on the file pointed to by 'fileUri' itself.
   */
  @throws[IOException]
  private def isAncestorDirPublicForAllUsers(conf: Configuration, fileUri: String): Boolean = {
    val filePath: Path = new Path(fileUri)
    val fs: FileSystem = filePath.getFileSystem(conf)
    // The ancestor check uses the original URI, not the listed file. A file URI starts the walk at
    // its parent, while a directory URI starts at the directory itself.
    val startSearchPath: Path = if (fs.getFileStatus(filePath).isFile) filePath.getParent else filePath
    checkSearchPath(fs, startSearchPath)
  }

  @throws[IOException]
  @tailrec
  private final def checkSearchPath(fs: FileSystem, searchPath: Path): Boolean = {
    // getParent returns null above the root, so reaching null means every directory on the way up
    // granted others execute.
    if (searchPath == null) {
      true
    } else {
      // Only the execute bit for others is tested, which is what traversal needs. Any directory
      // without it ends the walk with false.
      if (fs.getFileStatus(searchPath).getPermission().getOtherAction().implies(FsAction.EXECUTE)) {
        checkSearchPath(fs, searchPath.getParent)
      } else {
        false
      }
    }
  }
}
