/*
 * Builds classpath strings and environment-variable maps for MR3 master, worker and locally
 * launched container processes. The two public classpath methods pick a Kubernetes layout (working
 * directory plus extra cluster classpath) or a YARN layout (working directory, optional
 * single-archive entries, extra cluster classpath, then either the YARN application classpath or
 * HADOOP_CONF_DIR). Both layouts share the appendPwd and appendClusterAdditionalClasspath helpers.
 * The environment helpers add entries to a mutable map without overwriting existing keys. They
 * expand variable references against that map first and the process environment second, through
 * one shared compiled pattern.
 */
package mr3.common

import java.io.File
import java.util.regex.{Matcher, Pattern}

import mr3.api.common.{Logger, MR3Conf, MR3Constants}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.util.Shell
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.apache.hadoop.yarn.util.Apps
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable

private[mr3] object EnvironmentUtils {

  val LOG = Logger(LoggerFactory.getLogger("common." + EnvironmentUtils.getClass.getSimpleName))

  def getMasterFrameworkClasspath(mr3Conf: MR3Conf, usingSingleArchive: Boolean): String = {
    val masterMode = mr3Conf.getMasterMode
    // The master takes the Kubernetes classpath when either the master mode or the worker mode is
    // Kubernetes, so a YARN master with Kubernetes workers still gets the Kubernetes layout.
    if (masterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES ||
      mr3Conf.getAmWorkerMode == MR3Constants.MR3_WORKER_MODE_KUBERNETES) {
      getFrameworkClasspathK8s(mr3Conf)
    } else {
      getFrameworkClasspathYarn(mr3Conf, usingSingleArchive)
    }
  }

  def getWorkerFrameworkClasspath(mr3Conf: MR3Conf, usingSingleArchive: Boolean): String = {
    // Unlike the master variant, only the worker mode decides the layout here.
    if (mr3Conf.getAmWorkerMode == MR3Constants.MR3_WORKER_MODE_KUBERNETES) {
      getFrameworkClasspathK8s(mr3Conf)
    } else {
      getFrameworkClasspathYarn(mr3Conf, usingSingleArchive)
    }
  }

  private def getFrameworkClasspathYarn(mr3Conf: MR3Conf, usingSingleArchive: Boolean): String = {
    val classpathBuilder: StringBuilder = new StringBuilder()

    appendPwd(classpathBuilder)
    // The single archive contributes two wildcard entries, its root and its lib directory, both
    // resolved under the container's working directory.
    if (usingSingleArchive) {
      classpathBuilder
        .append(ApplicationConstants.Environment.PWD.$() + File.separator + MR3Constants.MR3_ARCHIVE_LOCAL_RESOURCE_NAME + File.separator + "*")
        .append(File.pathSeparator)
        .append(ApplicationConstants.Environment.PWD.$() + File.separator + MR3Constants.MR3_ARCHIVE_LOCAL_RESOURCE_NAME + File.separator + "lib" + File.separator + "*")
        .append(File.pathSeparator)
    }
    appendClusterAdditionalClasspath(mr3Conf, classpathBuilder)

    val useHadoopLibs: Boolean = mr3Conf.getClusterUseHadoopLibs()
    if (useHadoopLibs) {
      // getStrings splits the comma-separated setting and falls back to the YARN default when it
      // is unset. Each entry is trimmed and followed by a separator, so the result always ends
      // with one.
      val confClasspath: Array[String] = mr3Conf.getStrings(YarnConfiguration.YARN_APPLICATION_CLASSPATH,
        YarnConfiguration.DEFAULT_YARN_APPLICATION_CLASSPATH)
      confClasspath.foreach { c =>
        classpathBuilder.append(c.trim).append(File.pathSeparator)
      }
    } else {
      // Without Hadoop libraries, only the Hadoop configuration directory reference is added.
      classpathBuilder.append(ApplicationConstants.Environment.HADOOP_CONF_DIR.$()).append(File.pathSeparator)
    }

    classpathBuilder.toString
  }

  private def getFrameworkClasspathK8s(mr3Conf: MR3Conf): String = {
    val classpathBuilder: StringBuilder = new StringBuilder()

    appendPwd(classpathBuilder)
    appendClusterAdditionalClasspath(mr3Conf, classpathBuilder)

    classpathBuilder.toString
  }

  private def appendPwd(classpathBuilder: StringBuilder): Unit = {
    classpathBuilder
      .append(ApplicationConstants.Environment.PWD.$())
      .append(File.pathSeparator)
      .append(ApplicationConstants.Environment.PWD.$() + File.separator + "*")
      .append(File.pathSeparator)
  }

  private def appendClusterAdditionalClasspath(mr3Conf: MR3Conf, classpathBuilder: StringBuilder): Unit = {
    val additionalClasspath = mr3Conf.getClusterAdditionalClasspath()
    // A blank or whitespace-only value is skipped, but a non-blank value is appended untrimmed.
    if (!additionalClasspath.trim.isEmpty) {
      classpathBuilder.append(additionalClasspath).append(File.pathSeparator)
    }
  }

  def appendToEnv(env: mutable.Map[String, String], key: String, value: String, pathSeparator: String = File.pathSeparator) {
    // Appends to any existing value with the separator. For example, PATH="/a" plus "/b" gives
    // "/a:/b", and an absent key simply gets "/b".
    val v = env.get(key).map(_ + pathSeparator + value).getOrElse(value)
    env += (key -> v)
  }

  def addFromEnvStringIfAbsent(env: mutable.Map[String, String], envString: String) {
    // A null or empty spec string leaves the map unchanged.
    if (envString != null && envString.length > 0) {
      val childEnvs = envString.split(",")
      childEnvs.foreach { childEnv =>
        // "KEY=" splits to one part because trailing empty strings are dropped, so it is handled
        // as the bare KEY form. A value that itself contains '=' yields more than two parts and is
        // rejected as ill-formed.
        val parts = childEnv.split("=")
        // The bare KEY form copies the current process value, but only when the map lacks the key
        // and the process actually defines it.
        if (parts.length == 1) { // KEY
          val envKey = parts(0)
          if (!env.isDefinedAt(envKey)) {
            val envValue = System.getenv(envKey)
            if (envValue != null) {
              env += (envKey -> envValue)
              LOG.info("adding environment variable by reusing the current value: " + envKey)
            } else {
              LOG.warn("environment variable not defined in the system environment: " + envKey)
            }
          } else {
            LOG.warn("environment variable already defined: " + envKey)
          }
        } else if (parts.length == 2) { // KEY=VALUE
          val envKey = parts(0)
          val rawEnvValue = parts(1)
          if (!env.isDefinedAt(envKey)) {
            // Expansion sees the map as it stands, so entries added earlier in the same string
            // resolve. For example, "A=x,B=$A/y" gives B="x/y".
            val envValue = expandEnvironmentFromString(rawEnvValue, env.toMap)
            env += (envKey -> envValue)
            LOG.info("adding environment variable with a given value: " + envKey)
          } else {
            LOG.warn("environment variable already defined: " + envKey)
          }
        } else { // illformed
          // Only the first four characters are logged, which keeps any value text out of the log.
          LOG.warn("environment variable string ill-formed: " + childEnv.take(4) + "----")
        }
      }
    }
  }

  // builds the environment for a container launched locally, including CONTAINER_ID
  def getLocalContainerEnv(containerIdStr: String, host: String, localDirs: String, logDirs: String,
                           userName: String, workingDir: String,
                           conf: Configuration): Map[String, String] = {
    val env = mutable.Map.empty[String, String]

    // custom
    env.put(MR3Constants.MR3_CLIENT_VERSION_ENV, "0.1")

    // Set JAVA_HOME first as users might override JAVA_HOME
    env.put(ApplicationConstants.Environment.JAVA_HOME.name, System.getProperty("java.home"))

    // set actual path for HADOOP_TOKEN_FILE_LOCATION (irrespective of whether any filesystem token exists)
    val tokenFilePath = EnvironmentUtils.getContainerTokensPath(workingDir).toUri.getPath
    // The token path is set even when no token file will be written.
    env.put("HADOOP_TOKEN_FILE_LOCATION", tokenFilePath);

    env.put(ApplicationConstants.Environment.CONTAINER_ID.name, containerIdStr)
    env.put(ApplicationConstants.Environment.NM_HOST.name, host)
    env.put(ApplicationConstants.Environment.LOCAL_DIRS.name, localDirs)
    env.put(ApplicationConstants.Environment.LOG_DIRS.name, logDirs)

    // Set user env
    env.put(ApplicationConstants.Environment.USER.name, userName)
    env.put(ApplicationConstants.Environment.LOGNAME.name, userName)
    // Set HOME from the NodeManager configuration
    env.put(ApplicationConstants.Environment.HOME.name, conf.get("yarn.nodemanager.user-home-dir", "/home/"))

    // use a real path
    env.put(ApplicationConstants.Environment.PWD.name, workingDir)

    Option(System.getenv(ApplicationConstants.Environment.HADOOP_CONF_DIR.name())).foreach { hadoopConfDir =>
      env.put(ApplicationConstants.Environment.HADOOP_CONF_DIR.name, hadoopConfDir)
    }

    if (!Shell.WINDOWS) {
      // "$$" is left for the launching shell, which replaces it with its own process id.
      env.put("JVM_PID", "$$")
    }

    // Whitelisted variables are copied from the current process only when they are not already
    // set, so the values assigned above take precedence.
    val whileListEnvVars = conf.get(YarnConfiguration.NM_ENV_WHITELIST, YarnConfiguration.DEFAULT_NM_ENV_WHITELIST).split(",").map(_.trim)
    whileListEnvVars.foreach { whileListEnvVar =>
      // do not include a whitelisted variable if it is already set in launch_container.sh
      if (!env.isDefinedAt(whileListEnvVar)) {
        Option(System.getenv(whileListEnvVar)).foreach(env.put(whileListEnvVar, _))
      }
    }
    // The NodeManager admin spec is applied last, with a MALLOC_ARENA_MAX reference as its default
    // when the setting is absent.
    Apps.setEnvFromInputString(env.asJava, conf.get(YarnConfiguration.NM_ADMIN_USER_ENV,
      "MALLOC_ARENA_MAX=$MALLOC_ARENA_MAX"),
      File.pathSeparator)

    env.toMap
  }

  def getContainerTokensPath(workingDir: String): Path = {
    val FINAL_CONTAINER_TOKENS_FILE = "container_tokens"
    // For example, workingDir "/tmp/w" gives "/tmp/w/container_tokens".
    new Path(workingDir, FINAL_CONTAINER_TOKENS_FILE)
  }

  def expandEnvironmentForLocalContainer(env: mutable.Map[String, String]): Unit = {
    env.foreach { case (envKey, rawEnvValue) =>
      // Each value is expanded against a snapshot of the map taken at that step.
      val envValue = expandEnvironmentFromString(rawEnvValue, env.toMap)
      env.put(envKey, envValue)
    }
  }

  /**
   * This pattern is compiled once from Hadoop's Shell regex for the current platform's variable
   * syntax, and it is shared by the expansion and detection methods.
   */
  private val ENV_VARIABLE_PATTERN: Pattern = Pattern.compile(Shell.getEnvironmentVariableRegex)
  def expandEnvironmentFromString(rawStr: String, env: Map[String, String]): String = {
    val matcher: Matcher = ENV_VARIABLE_PATTERN.matcher(rawStr)
    val sb: StringBuffer = new StringBuffer
    while (matcher.find()) {
      val envVar: String = matcher.group(1)
      // A variable found in neither the map nor the process environment produces no replacement,
      // so its reference stays as written.
      val replace = env.getOrElse(envVar, System.getenv(envVar))
      if (replace != null) {
        // quoteReplacement keeps any '$' or '\' in the value literal instead of treating it as a
        // group reference.
        matcher.appendReplacement(sb, Matcher.quoteReplacement(replace))
      }
    }
    // The text after the last match is copied unchanged. For example, "$HOME/x" with HOME=/h gives
    // "/h/x".
    matcher.appendTail(sb)
    sb.toString
  }

  def isEnvVar(str: String): Boolean = {
    val matcher: Matcher = ENV_VARIABLE_PATTERN.matcher(str)
    // This returns true if any reference appears anywhere in the string, not just when the whole
    // string is a reference.
    matcher.find
  }

  def getEnvString(envName: String): Option[String] = {
    val envVal: String = System.getenv(envName)
    // An empty value is treated the same as an unset variable.
    if (envVal == null || envVal.isEmpty) None else Some(envVal)
  }
}
