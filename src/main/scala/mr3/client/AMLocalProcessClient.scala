/*
 * Runs the application master as a separate local OS process and tracks one entry per application
 * id. submitApplication builds a LocalDAGAppMasterBuilder, fills the child's environment and
 * command line from the AM container spec, and starts the process with stdout and stderr sent to
 * files in its log directory. getApplicationReport adds to the base report the host and port that
 * the child writes into its working directory, then works out state and status from whether the
 * process is alive and its exit code. killApplication destroys the process and then kills the
 * YARN-side application.
 */
package mr3.client

import java.io.{File, IOException}
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import mr3.api.common.{MR3Conf, MR3Constants, MR3Exception}
import mr3.client.fs.IOMonitorUtils
import mr3.common.CommonUtils
import mr3.common.EnvironmentUtils
import mr3.common.fs.{FSUtils, HostPortUtils}
import org.apache.hadoop.util.Shell
import org.apache.hadoop.yarn.api.records._

import scala.collection.mutable.Buffer
import scala.collection.JavaConverters._

private[client] class AMLocalProcessClient(mr3Conf: MR3Conf) extends AMLocalClient(mr3Conf) {

  import AMLocalClient.LOG

  /**
   * When true, credentials go to the child encoded in an environment variable. Otherwise they are
   * written to a token file under the working directory, which needs HADOOP_TOKEN_FILE_LOCATION to
   * be set.
   */
  private[this] val PASS_CREDENTIALS_VIA_ENVIRONMENT_VARIABLE = true

  /**
   * Holds (process, working dir, report) per application. A non-null report is returned as-is by
   * getApplicationReport, and a null process makes killApplication do nothing.
   */
  private[this] val allDagAppMasters = new ConcurrentHashMap[ApplicationId, (Process, String, ApplicationReport)]

  /**
   * Created once per client and passed to every AM process through the environment. The same key
   * signs the client-to-AM tokens placed in reports, so both sides share it.
   */
  private[this] val clientToAmTokenKey = UUID.randomUUID().toString
  LOG.info("Created AMLocalProcessClient")

  override def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    val appId =
      try {
        val (appId, amRmCredentials) = submitBaseApplication(appSubmitContext)
        val amBuilder = new LocalDAGAppMasterBuilder(appSubmitContext, amRmCredentials, mr3Conf)
        // init() runs before startAmProcess reads the builder's directories, ids and credentials.
        amBuilder.init()
        val amProcess = startAmProcess(amBuilder)
        // A null report marks the entry as live, so reports are computed from the process.
        allDagAppMasters.put(appId, (amProcess, amBuilder.workingDir, null))
        appId
      } catch {
        case ex: Exception =>
          LOG.error("Error in submitApplication()", ex)
          throw new MR3Exception("Failed in submitApplication()", ex)
      }
    // Runs outside the try block, after the process has started, so its exceptions are not wrapped
    // in MR3Exception.
    tryCreateK8sWorkerHeadlessServiceIfInKubernetes()
    appId
  }

  override def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler = {
    new DAGClientRPC(appId, mr3Conf, this)
  }

  override def canStopProxy: Boolean = true

  override def destroyLocalApplication(appId: ApplicationId): Unit = {
    val SKIP_DESTROY_LOCAL_APPLICATION = true
    if (SKIP_DESTROY_LOCAL_APPLICATION) {
      // Only logs, so the entry stays in the map and later reports are still computed from the
      // process.
      LOG.warn("Skipping destroyLocalApplication(): " + appId)
    } else {
      val finalApplicationReport = getApplicationReport(appId)
      LOG.info("Removing Application " + appId + " " + finalApplicationReport)
      allDagAppMasters.put(appId, (null, null, finalApplicationReport))
    }
  }

  def registerApplication(appId: ApplicationId): Unit = {
    // require(false) throws IllegalArgumentException on every call.
    require(false, s"Application $appId in AMLocalProcess mode cannot be shared")
  }

  override def getApplicationReport(appId: ApplicationId): ApplicationReport = {
    val dagAppMasterStatus = allDagAppMasters.get(appId)
    if (dagAppMasterStatus == null) throw new MR3Exception("getApplicationReport(): unknown " + appId)
    // A stored final report short-circuits all process and file checks.
    Option(dagAppMasterStatus._3).getOrElse {
      val dagAppMaster = dagAppMasterStatus._1
      val workingDir = dagAppMasterStatus._2
      try {
        val report = getBaseApplicationReport(appId)
        workerMode match {
          case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
            // Local and Kubernetes modes replace host, port and token. An unmatched mode raises
            // MatchError, which the catch below wraps in MR3Exception.
            report.setClientToAMToken(createClientToAmToken(appId, clientToAmTokenKey))
            // Can block until the child writes its host/port file. Returns None if the working
            // directory is gone.
            val amHostPort = getAmHostPort(workingDir)
            amHostPort.foreach { case (amHost, amPort) =>
              report.setHost(amHost)
              report.setRpcPort(amPort)
            }
          case MR3Constants.MR3_WORKER_MODE_YARN => // do nothing
        }
        val curYarnApplicationState = Option(report.getYarnApplicationState)
        // Example: base state absent and process exited with code 0 gives FINISHED.
        val newYarnApplicationState = getYarnApplicationState(curYarnApplicationState, dagAppMaster)
        report.setYarnApplicationState(newYarnApplicationState)
        val curFinalApplicationStatus = Option(report.getFinalApplicationStatus)
        val newFinalApplicationStatus = getFinalApplicationStatus(curFinalApplicationStatus, dagAppMaster)
        report.setFinalApplicationStatus(newFinalApplicationStatus)
        report
      } catch {
        case ex: Exception =>
          LOG.error("Error in getApplicationReport()", ex)
          throw new MR3Exception("Failed to getApplicationReport()", ex)
      }
    }
  }

  override def killApplication(appId: ApplicationId): Unit = {
    val dagAppMasterStatus = allDagAppMasters.get(appId)
    if (dagAppMasterStatus == null) {
      throw new MR3Exception("killApplication(): unknown " + appId)
    }
    // The finally block makes the YARN kill run even if destroy() throws.
    Option(dagAppMasterStatus._1).foreach { dagAppMaster =>
      try {
        dagAppMaster.destroy()
      } finally {
        killYarnApplication(appId)
      }
    }
  }

  @throws[IOException]
  @throws[InterruptedException]
  private def startAmProcess(amBuilder: LocalDAGAppMasterBuilder): Process = {
    val processBuilder = new ProcessBuilder

    // environment
    val env = processBuilder.environment.asScala
    // The environment starts as a copy of this JVM's environment, and setupEnvironment overlays
    // it.
    setupEnvironment(env, amBuilder)

    // commands
    val commands = createCommands(amBuilder, env.toMap)
    processBuilder.command(commands.asJava)

    // working directory
    val workingDir = new File(amBuilder.workingDir)
    processBuilder.directory(workingDir)

    // redirect stdout and stderr to files
    val stdOut = new File(amBuilder.logDir, "stdout")
    processBuilder.redirectOutput(stdOut)
    val stdErr = new File(amBuilder.logDir, "stderr")
    processBuilder.redirectError(stdErr)

    LOG.info("Commands for launching DAGAppMaster process: " + processBuilder.command)
    // Secret variables are dropped from the logged copy only, and the child still receives them.
    LOG.info("Environment: " + (processBuilder.environment.asScala
      - MR3Constants.MR3_MASTER_CREDENTIAL_ENV_NAME
      - MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME
      - MR3Constants.ATS_SECRET_KEY_ENV_NAME))
    processBuilder.start
  }

  @throws[IOException]
  @throws[InterruptedException]
  private def setupEnvironment(env: scala.collection.mutable.Map[String, String], amBuilder: LocalDAGAppMasterBuilder): Unit = {
    val conf = mr3Conf.toHadoopConf

    val initEnv = amBuilder.appSubmitContext.getAMContainerSpec.getEnvironment.asScala
    // The spec's environment is added first and the local-container variables second, so the later
    // entries override earlier keys.
    env ++= initEnv

    val localContainerEnv = EnvironmentUtils.getLocalContainerEnv(amBuilder.containerId.toString,
      amBuilder.nodeHost,
      amBuilder.localDir,
      amBuilder.logDir,
      amBuilder.jobUserName,
      amBuilder.workingDir,
      conf)
    env ++= localContainerEnv

    env.put("APPLICATION_WEB_PROXY_BASE", "")

    env.put("APP_SUBMIT_TIME_ENV", java.lang.Long.toString(amBuilder.appSubmitTime))

    if (PASS_CREDENTIALS_VIA_ENVIRONMENT_VARIABLE) {
      val amCredentialsEncoded =
        CommonUtils.encodeByteBufferToString(CommonUtils.convertCredentialsToByteBuffer(amBuilder.amCredentials))
      env.put(MR3Constants.MR3_MASTER_CREDENTIAL_ENV_NAME, amCredentialsEncoded)
      // Drops an inherited token-file location so it is not passed to the child alongside the
      // encoded credentials.
      if (env.isDefinedAt("HADOOP_TOKEN_FILE_LOCATION")) {
        LOG.info("Removing from env: "+ "HADOOP_TOKEN_FILE_LOCATION")
        env -= "HADOOP_TOKEN_FILE_LOCATION"   // remove environment variable "HADOOP_TOKEN_FILE_LOCATION"
      }
    } else {
      assert(env.isDefinedAt("HADOOP_TOKEN_FILE_LOCATION"), "" + env)
      val amCredentialsPath = EnvironmentUtils.getContainerTokensPath(amBuilder.workingDir)
      FSUtils.writeCredentialsToFile(amBuilder.amCredentials, amCredentialsPath)
    }

    env.put(MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME, clientToAmTokenKey)

    if (mr3Conf.getHistoryLoggingEnabled) {
      // The ATS secret is forwarded only if it is set in this client's own environment.
      val atsSecretKey = EnvironmentUtils.getEnvString(MR3Constants.ATS_SECRET_KEY_ENV_NAME)
      atsSecretKey.foreach(env.put(MR3Constants.ATS_SECRET_KEY_ENV_NAME, _))
    }

    // <LOG_DIR>, <CPS> and {{...}} are expanded first, then local-container variable references.
    expandEnvironmentWithLogDir(env, amBuilder.logDir)

    EnvironmentUtils.expandEnvironmentForLocalContainer(env)
  }

  private def createCommands(amBuilder: LocalDAGAppMasterBuilder, env: Map[String, String]): Buffer[String] = {
    val initCommands = amBuilder.appSubmitContext.getAMContainerSpec.getCommands.asScala
    // Example on non-Windows: "{{JAVA_HOME}}/bin/java -Xmx1g" becomes "$JAVA_HOME/bin/java
    // -Xmx1g", then "/jdk/bin/java -Xmx1g" from env, then split into two tokens. Tokens are split
    // on single spaces, and empty pieces are dropped.
    val expandedCommands = initCommands
      .map(cmd => containerLaunchExpandEnvironment(cmd, amBuilder.logDir))
      .map(cmd => EnvironmentUtils.expandEnvironmentFromString(cmd, env))
      .flatMap(_.split(" "))
      .map(_.trim)
      .filter(_.nonEmpty)
    // Tokens still recognised as variable references after expansion are removed from the command
    // line rather than passed on.
    val (commandsWithEnvVars, finalCommands) = expandedCommands.partition(EnvironmentUtils.isEnvVar(_))
    if (commandsWithEnvVars.nonEmpty) {
      LOG.warn("Ignored commands with irreplaceable environment variables: " + commandsWithEnvVars)
    }
    finalCommands
  }

  private def expandEnvironmentWithLogDir(env: scala.collection.mutable.Map[String, String], logDir: String): Unit = {
    // Each value is replaced by its expanded form, and keys stay unchanged.
    env.foreach { case (envKey, rawEnvValue) =>
      val expandedValue = containerLaunchExpandEnvironment(rawEnvValue, logDir)
      env.put(envKey, expandedValue)
    }
  }

  private def containerLaunchExpandEnvironment(src: String, logDir: String): String = {
    // <LOG_DIR> = ApplicationConstants.LOG_DIR_EXPANSION_VAR,
    // <CPS>     = ApplicationConstants.CLASS_PATH_SEPARATOR
    // {{...}} = ApplicationConstants.STRING_PH_ESCAPE
    val logDirExpanded = src.replace("<LOG_DIR>", logDir).replace("<CPS>", File.pathSeparator)
    // Example: "{{HOME}}/x" becomes "%HOME%/x" on Windows and "$HOME/x" elsewhere.
    if (Shell.WINDOWS) {
      logDirExpanded.replaceAll("(\\{\\{)|(\\}\\})", "%")
    } else {
      logDirExpanded.replace("{{", "$").replace("}}", "")
    }
  }

  // works on the client side and returns None if workingDir is not available
  @throws[InterruptedException]
  @throws[IOException]
  @throws[MR3Exception]
  private def getAmHostPort(workingDir: String): Option[(String, Int)] = {
    LOG.info("Reading host/port on workingDir: " + workingDir)
    val file = new File(workingDir)

    // if workingDir does not exist or is not a directory, getAmHostPort() returns None
    if (!(file.exists && file.isDirectory)) return None

    val amHostPortPath = HostPortUtils.getAmHostPortPath(workingDir)
    // Waits for the child to create the file, so a report can stall while the AM is still
    // starting.
    IOMonitorUtils.waitUntilFileCreated(amHostPortPath.toString)
    val str = HostPortUtils.readStringFromFile(amHostPortPath)
    val amHostPort = HostPortUtils.parseAmHostPortFromString(str)

    Some(amHostPort)
  }

  private def getYarnApplicationState(curYarnApplicationState: Option[YarnApplicationState], dagAppMaster: Process): YarnApplicationState = {
    // While alive, the base state is kept, or RUNNING if absent. After exit, FINISHED and KILLED
    // are kept and any other base state becomes FAILED. Example: base RUNNING and exit code 0
    // gives FAILED, because the exit code is used only when no base state exists.
    if (dagAppMaster.isAlive) {
      curYarnApplicationState.getOrElse(YarnApplicationState.RUNNING)
    } else {
      val finalState: YarnApplicationState =
        curYarnApplicationState.map { state =>
          if (state == YarnApplicationState.FINISHED || state == YarnApplicationState.KILLED) state
          else YarnApplicationState.FAILED  // any other state is treated as FAILED
        }.getOrElse {
          if (dagAppMaster.exitValue == 0) YarnApplicationState.FINISHED
          else YarnApplicationState.FAILED
        }
      assert (finalState == YarnApplicationState.FINISHED ||
        finalState == YarnApplicationState.FAILED ||
        finalState == YarnApplicationState.KILLED, "" + finalState)
      finalState
    }
  }

  private def getFinalApplicationStatus(curFinalApplicationStatus: Option[FinalApplicationStatus], dagAppMaster: Process): FinalApplicationStatus = {
    // Mirrors getYarnApplicationState. After exit, an UNDEFINED base status becomes FAILED, and
    // with no base status the exit code picks SUCCEEDED for 0 and FAILED otherwise.
    if (dagAppMaster.isAlive) {
      curFinalApplicationStatus.getOrElse(FinalApplicationStatus.UNDEFINED)
    } else {
      val finalStatus: FinalApplicationStatus =
        curFinalApplicationStatus.map { status =>
          if (status == FinalApplicationStatus.UNDEFINED) FinalApplicationStatus.FAILED
          else status
        }.getOrElse {
          if (dagAppMaster.exitValue == 0) FinalApplicationStatus.SUCCEEDED
          else FinalApplicationStatus.FAILED
        }
      assert(finalStatus == FinalApplicationStatus.SUCCEEDED ||
        finalStatus == FinalApplicationStatus.FAILED ||
        finalStatus == FinalApplicationStatus.KILLED, "" + finalStatus)
      finalStatus
    }
  }
}
