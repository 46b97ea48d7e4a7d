package mr3.master

import org.apache.commons.cli.GnuParser
import org.apache.commons.cli.Options
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.yarn.YarnUncaughtExceptionHandler
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.ContainerId
import org.slf4j.LoggerFactory

import mr3.MR3Runtime
import mr3.api.common.Logger
import mr3.api.common.MR3Conf
import mr3.api.common.MR3ConfBuilder
import mr3.api.common.MR3Constants
import mr3.api.common.MR3Exception
import mr3.common.CommonUtils
import mr3.common.Utils
import mr3.common.fs.FSUtils
import java.io.IOException
import java.util.UUID

object DAGAppMaster {

  val LOG = Logger(LoggerFactory.getLogger(classOf[DAGAppMaster].getSimpleName))

  // short random prefix that must not contain '-'
  val attemptPrefix = {
    val uuid = UUID.randomUUID().toString().substring(0,4)
    // The first 4 characters of a standard UUID string are hex digits, because the first '-' comes
    // after 8 characters, so this assert always holds.
    assert(!uuid.contains("-"))
    uuid
  }

  def main(args: Array[String]) {

    try {
      Thread.setDefaultUncaughtExceptionHandler(new YarnUncaughtExceptionHandler)

      val nodeHost = System.getenv(ApplicationConstants.Environment.NM_HOST.name)
      val cid: String = System.getenv(ApplicationConstants.Environment.CONTAINER_ID.name)
      val rawContainerId = ContainerId.fromString(cid)
      val appAttemptId = rawContainerId.getApplicationAttemptId()

      val ast = System.getenv("APP_SUBMIT_TIME_ENV")
      if (ast == null)
        throw new IOException("APP_SUBMIT_TIME_ENV is null")
      val appSubmitTime = ast.toLong

      val opts: Options = new Options
      opts.addOption(MR3Constants.MR3_SESSION_MODE_CLI_OPTION, false, "Run ApplicationMaster in session mode")
      val cliParser = new GnuParser().parse(opts, args)
      val sessionMode = cliParser.hasOption(MR3Constants.MR3_SESSION_MODE_CLI_OPTION)

      val workingDir = System.getenv(ApplicationConstants.Environment.PWD.name)
      val localDirs = CommonUtils.getTrimmedStrings(System.getenv(ApplicationConstants.Environment.LOCAL_DIRS.name))
      val logDirs = CommonUtils.getTrimmedStrings(System.getenv(ApplicationConstants.Environment.LOG_DIRS.name))

      val clientVersion = {
        val cv = System.getenv(MR3Constants.MR3_CLIENT_VERSION_ENV)
        if (cv != null) cv else "unknown"
      }
      val jobUserName = System.getenv(ApplicationConstants.Environment.USER.name)

      // Only the exact string "true" enables Kubernetes mode.
      val isInKubernetes = System.getenv(MR3Constants.KUBERNETES_POD_MASTER_FLAG) == true.toString

      val conf = 
        if (isInKubernetes)
          FSUtils.getConfigurationFromProperties(MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE)
        else {
          val newConf = new Configuration(false) 
          FSUtils.addUserSpecifiedMr3Configuration(workingDir, newConf)
          newConf
        }

      // Stops Hadoop's own shutdown hook from closing cached FileSystems, which could happen
      // before the DAGAppMaster shutdown hook has finished using them.
      conf.setBoolean("fs.automatic.close", false)

      // Must run before getCurrentUser below, so the current user and its credentials come from
      // this configuration.
      UserGroupInformation.setConfiguration(conf)

      val mr3Conf: MR3Conf = new MR3ConfBuilder(false).addResource(conf).build

      // if in Kubernetes, set dagClientServerPort to a fixed number; otherwise, use any port
      val dagClientServerPort = if (isInKubernetes) MR3Constants.KUBERNETES_MASTER_SERVICE_TARGET_PORT else 0

      // fall back to the credentials of the current user
      val amCredentialsWithAmRmToken = getCredentialsFromMasterEnv.getOrElse(UserGroupInformation.getCurrentUser().getCredentials())
      
      Utils.checkAndSetAsyncLogging(mr3Conf)

      val clientToAmTokenKey: Option[String] = Option(System.getenv(MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME)) 
      // The token key may be absent, but if the variable is set it must not be empty.
      assert(!clientToAmTokenKey.isDefined || clientToAmTokenKey.get.nonEmpty)

      MR3Runtime.initialize(mr3Conf)
      MR3Runtime.env.initializeLocalDirs(mr3Conf, localDirs)

      val dagAppMaster = new DAGAppMasterImpl(nodeHost, dagClientServerPort, appAttemptId, appSubmitTime,
        sessionMode, workingDir, localDirs, logDirs, clientVersion, jobUserName, amCredentialsWithAmRmToken, 
        clientToAmTokenKey, isInKubernetes, mr3Conf)

      // Registered before start, so System.exit(1) in the catch below still runs this hook if
      // starting fails.
      sys.addShutdownHook({
        dagAppMaster.shutdownHook()
        LOG.info("Shutdown hook finished")
      })

      initializeAndStartAppMaster(dagAppMaster)
    } catch {
      // Any failure, including a non-numeric submit time or a bad container id, ends the process
      // with exit code 1.
      case th: Throwable =>
        LOG.error("Error in starting DAGAppMaster", th)
        System.exit(1)
    }
  }

  private def getCredentialsFromMasterEnv(): Option[Credentials] = {
    val str = System.getenv(MR3Constants.MR3_MASTER_CREDENTIAL_ENV_NAME)
    // A blank variable counts as absent, so the caller falls back to the current user's
    // credentials.
    if (str == null || str.trim.isEmpty) {
      None
    } else {
      LOG.info(s"Credentials found in ${MR3Constants.MR3_MASTER_CREDENTIAL_ENV_NAME}")
      val tokens = CommonUtils.decodeStringToByteBuffer(str)
      Some(CommonUtils.convertByteBufferToCredentials(tokens))
    }
  }

  def initializeAndStartAppMaster(dagAppMaster: DAGAppMaster) {
    try {
      // Runs as appMasterUgi; checked exceptions from doAs are rethrown as MR3Exception.
      dagAppMaster.appMasterUgi.doAs(new DAGAppMasterRunner(dagAppMaster))
    } catch {
      case ex: InterruptedException =>
        throw new MR3Exception("Interrupted while running DAGAppMaster", ex)
      case ex: IOException =>
        throw new MR3Exception("Failed to run DAGAppMaster", ex)
    }
  }
}
