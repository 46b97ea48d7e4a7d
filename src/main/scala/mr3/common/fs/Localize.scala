/*
 * Copies the resources named by LocalResource records or URIs into a local directory, acting as
 * the given user, and returns a map from each resource name to the URL of its local copy.
 * localizeLocalResources turns each resource's URL into a URI and hands the map to localizeUris.
 * That method holds the object's lock, runs localize inside ugi.doAs, and turns interrupt and IO
 * failures into MR3Exception. localize fetches each entry through download, which copies plain
 * files and unpacks archives with shell commands. removeDagLocalResources later deletes those
 * local paths and then their directory.
 */
package mr3.common.fs

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.security.PrivilegedExceptionAction
import mr3.api.common.Logger
import mr3.api.common.MR3Exception
import mr3.api.DAGID
import mr3.common.CommonUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.util.Shell
import org.apache.hadoop.yarn.api.records.LocalResource
import org.slf4j.LoggerFactory
import scala.sys.process.stringToProcess

private[mr3] object Localize {
  val LOG = Logger(LoggerFactory.getLogger("common.fs." + Localize.getClass.getSimpleName))

  def dagLocalResourceDir(workingDir: String, dagId: DAGID): String =
    // For example, a workingDir of "/w" gives "/w/<dagId>_LR".
    workingDir + "/" + dagId.toString + "_LR"

  @throws[MR3Exception]
  def localizeLocalResources(conf: Configuration, ugi: UserGroupInformation,
                             destDir: String, localResources: Map[String, LocalResource], overwrite: Boolean):
  Map[String, URL] = try {
    // A malformed resource URL raises URISyntaxException, which the catch below rethrows as an
    // MR3Exception naming the whole map.
    val uris = localResources.map { case (s, lr) => s -> getLocalResourceUri(lr)}
    localizeUris(conf, ugi, destDir, uris, overwrite)
  } catch {
    case ex: URISyntaxException =>
      throw new MR3Exception("URI errors in LocalResources: " + localResources, ex)
  }

  @throws[MR3Exception]
  def localizeUris(conf: Configuration, ugi: UserGroupInformation,
                   destDir: String, uris: Map[String, URI], overwrite: Boolean):
  // The lock serializes every localization, so two callers never interleave the exists check and
  // the copy for the same file. The ensuring check requires the result to have exactly the input's
  // names.
  Map[String, URL] = this.synchronized {
    try
    {
      // An empty map skips doAs and returns an empty map, which satisfies both the ensuring check
      // and the assert in localize.
      if (uris.nonEmpty)
        ugi.doAs(
          new PrivilegedExceptionAction[Map[String, URL]]() {
            def run: Map[String, URL] = {
              localize(conf, destDir, uris, overwrite)
            }
          })
      else Map.empty[String, URL]
    } catch {
      case ex: InterruptedException =>
        throw new MR3Exception("Interrupted while localizing on " + destDir, ex)
      case ex: IOException =>
        throw new MR3Exception("Failed to localize LocalResources on " + destDir, ex)
    }
  }.ensuring(_.keySet == uris.keySet)

  def removeDagLocalResources(conf: Configuration, destDir: String, pathsToDelete: Map[String, Path]): Unit = {
    if (pathsToDelete.nonEmpty) {
      LOG.info("Deleting LocalResources at " + destDir)
      try {
        val fs = FileSystem.getLocal(conf)
        for ((lrName, localPath) <- pathsToDelete) {
          LOG.info("Deleting LocalResource " + lrName)
          fs.delete(localPath, true)
        }
        // This delete is not recursive, so destDir is removed only if the deletions above left it
        // empty.
        fs.delete(new Path(destDir), false)
      } catch {
        // An IO failure stops the remaining deletions and is only logged, never rethrown.
        case ex: IOException =>
          LOG.warn("Failed to delete LocalResources: " + pathsToDelete, ex)
      }
    }
  }

  @throws[URISyntaxException]
  private def getLocalResourceUri(input: LocalResource) = CommonUtils.getUriFromUrl(input.getResource)

  @throws[IOException]
  private def localize(conf: Configuration, destDir: String,
                       uris: Map[String, URI], overwrite: Boolean) = {
    assert(uris.nonEmpty)
    LOG.info("Localizing LocalResources at " + destDir + ": " + uris)
    val destPath = new Path(destDir)
    // Each name becomes a file or directory of that name directly under destDir.
    val downloadedUrls = for ((name, uri) <- uris) yield {
      val path = download(conf, destPath, name, uri, overwrite)
      name -> path.toUri.toURL
    }
    downloadedUrls
  }

  @throws[IOException]
  private def download(conf: Configuration, destPath: Path, name: String,
                       uri: URI, overwrite: Boolean) = {
    val fs = FileSystem.get(uri, conf)
    val destFile = new Path(destPath, name)
    val srcPath = new Path(uri)
    val localFs = FileSystem.getLocal(conf)
    // If the file exists and overwrite is false, the existing copy is kept and its path is still
    // returned.
    if (localFs.exists(destFile)) {
      LOG.info("File already exists, overwriting = " + overwrite + ": " + destFile)
      if (overwrite) downloadFile(srcPath, destFile, name, fs)
    }
    else {
      LOG.info("File does not exist, downloading: " + destFile)
      downloadFile(srcPath, destFile, name, fs)
    }
    // The path is qualified with the local file system's URI, giving a "file:" URL for the result
    // map.
    destFile.makeQualified(FileSystem.getLocal(conf).getUri, destPath)
  }

  @throws[IOException]
  private def downloadFile(srcPath: Path, destFile: Path, name: String, fs: FileSystem): Unit = {
    if (FSUtils.isArchive(srcPath.toString)) { // Download and extract
      downloadAndExtractArchiveFile(srcPath, destFile, name, fs)
    } else { // Download only
      fs.copyToLocalFile(srcPath, destFile)
    }
  }

  @throws[IOException]
  private def downloadAndExtractArchiveFile(srcPath: Path, destFile: Path, name: String, fs: FileSystem): Unit = {
    // The archive is copied next to the target first; for example, a name "lib.tgz" gives
    // "lib.tgz.archive".
    val tmpFile = new Path(destFile.getParent, name + ".archive")
    fs.copyToLocalFile(srcPath, tmpFile)
    if (Shell.WINDOWS) {
      throw new UnsupportedOperationException()
    }
    else {
      // destFile becomes a directory that holds the extracted contents. If mkdir fails, the
      // temporary copy is removed before the error is thrown.
      if (s"mkdir -p $destFile".! != 0) {
        s"rm -f $tmpFile".!
        throw new IOException("Failed to create directory " + destFile)
      }

      val exitCode =
        // Any source ending in "zip" is unpacked with unzip; every other archive goes through tar.
        if (srcPath.toString.endsWith("zip"))
          s"unzip $tmpFile -d $destFile".!
        else
          s"tar xf $tmpFile -C $destFile".!

      // The temporary copy is removed whatever the exit code was, before a failed extraction is
      // reported.
      s"rm -f $tmpFile".!
      if (exitCode != 0)
        throw new IOException("Failed to extract archive " + srcPath + " to " + destFile)
    }
  }
}
