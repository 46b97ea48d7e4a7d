/*
 * Loads settings into Hadoop Configuration objects, either from a binary protobuf file in a base
 * directory or from a UTF-8 properties file. It also creates and deletes directories on the local
 * file system and writes credentials to a local file with fixed permissions. It also tells whether
 * resource names are archives, judged only by their file suffix. All members are stateless helpers
 * and can be called in any order.
 */
package mr3.common.fs

import java.io._
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Properties

import mr3.DAGAPI
import mr3.api.common.{Logger, MR3Constants}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.fs.{FileSystem, FileUtil, Path}
import org.apache.hadoop.security.Credentials
import org.slf4j.LoggerFactory

import coop.plausible.nx.UncheckedExceptions

import scala.collection.JavaConverters._

private[mr3] object FSUtils {
  val LOG: Logger = Logger(LoggerFactory.getLogger(s"common.${getClass.getSimpleName}"))

  @throws[IOException]
  @UncheckedExceptions
  def addUserSpecifiedMr3Configuration(baseDir: String, conf: Configuration) {
    // Starts as null so the finally block closes the stream only if opening the file succeeded.
    var confBinaryStream: FileInputStream = null
    val confProtoBuilder = DAGAPI.ConfigurationProto.newBuilder()
    try {
      confBinaryStream = new FileInputStream(new File(baseDir, MR3Constants.MR3_BINARY_CONF_PB_FILE_NAME))
      confProtoBuilder.mergeFrom(confBinaryStream)
    } finally {
      if (confBinaryStream != null) {
        confBinaryStream.close()
      }
    }
    val confProto: DAGAPI.ConfigurationProto = confProtoBuilder.build()
    // Each pair overwrites any value already in conf, so if the proto repeats a key, the last
    // entry wins.
    confProto.getConfKeyValuesList.asScala.foreach { kv =>
      conf.set(kv.getKey, kv.getValue)
    }
  }

  @throws[IOException]
  def getConfigurationFromProperties(fileName: String): Configuration = {
    val file = new File(fileName)
    // Both checks throw IllegalArgumentException, not IOException, when they fail.
    require(file.exists(), s"Properties file $file does not exist")
    require(file.isFile(), s"Properties file $file is not a normal file")

    val inReader = new InputStreamReader(new FileInputStream(file), UTF_8)
    val propertiesMap = try {
      val properties = new Properties()
      properties.load(inReader)
      // stringPropertyNames keeps only entries whose key and value are strings, and each value is
      // trimmed before it is stored.
      properties.stringPropertyNames().asScala.map { k =>
        (k, trimExceptCRLF(properties.getProperty(k)))
      }.toMap
    } finally {
      inReader.close()
    }

    // Passing false loads no default resources, so the result holds only the keys from the file.
    val conf: Configuration = new Configuration(false)
    propertiesMap foreach {
      case (key, value) => conf.set(key, value)
    }

    conf
  }

  // Trims spaces and control characters from both ends, but keeps CR and LF
  private def trimExceptCRLF(str: String): String = {
    // Example: " \tab\n " gives firstPos 2 ('a') and lastPos 4 ('\n'), so the result is "ab\n".
    val nonSpaceOrNaturalLineDelimiter: Char => Boolean = { ch => ch > ' ' || ch == '\r' || ch == '\n' }

    val firstPos = str indexWhere nonSpaceOrNaturalLineDelimiter
    val lastPos = str lastIndexWhere nonSpaceOrNaturalLineDelimiter

    // An empty or all-blank string leaves both positions at -1 and yields "".
    if (firstPos >= 0 && lastPos >= 0) {
      str.substring(firstPos, lastPos + 1)
    } else {
      ""
    }
  }

  @throws[IOException]
  def createLocalFsDir(conf: Configuration, localDir: Path): Path = {
    val localFs = FileSystem.getLocal(conf)
    // An existing directory is returned as it is, and its permissions are not applied again.
    if (!localFs.exists(localDir)) {
      createDirForAm(localFs, localDir)
      LOG.debug(s"Created a new local directory $localDir")
    } else {
      LOG.warn(s"Local directory already exists: $localDir")
    }
    localDir
  }

  @throws[IOException]
  def deleteDir(conf : Configuration, localDir: Path): Path = {
    val localFs = FileSystem.getLocal(conf)
    if (localFs.exists(localDir)) {
      // Deletes recursively, and the boolean result of delete is ignored.
      localFs.delete(localDir, true)
      LOG.info(s"Deleted a local directory $localDir")
    } else {
      LOG.warn(s"Local directory does not exist: $localDir")
    }
    localDir
  }

  @throws[InterruptedException]
  @throws[IOException]
  @UncheckedExceptions
  def writeCredentialsToFile(credentials: Credentials, amCredentialsPath: Path) {
    // Opened through java.io on the path string, so amCredentialsPath must name a local file.
    val outputStream: DataOutputStream = new DataOutputStream(new FileOutputStream(amCredentialsPath.toString))
    try {
      credentials.writeTokenStorageToStream(outputStream)
    } finally {
      outputStream.close()
    }
    // Permissions are set only after the stream is closed and the tokens are fully written.
    FileUtil.chmod(amCredentialsPath.toString, MR3Constants.MR3_AM_LOCAL_FILE_PERMISSION)
  }

  @throws[IOException]
  def createDirForAm(fs: FileSystem, dirPath: Path): Unit = {
    fs.mkdirs(dirPath, new FsPermission(MR3Constants.MR3_AM_DIR_PERMISSION))
  }

  def isSingleArchive(jarUris: Array[String]): Boolean = {
    // Only an array of exactly one URI can qualify, so ("a.tgz") is true and ("a.tgz", "b.jar") is
    // false.
    return jarUris.length == 1 && isArchive(jarUris(0))
  }

  def isArchive(fileName: String): Boolean = {
    // The suffix match is case-sensitive, so "x.TGZ" and a bare ".gz" are not archives.
    return (fileName.endsWith(".tar.gz")
      || fileName.endsWith(".tgz")
      || fileName.endsWith(".zip")
      || fileName.endsWith(".tar"))
  }
}
