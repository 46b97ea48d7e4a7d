/*
 * Builds the YARN ApplicationSubmissionContext used to launch the MR3 DAGAppMaster from the
 * client's configuration, credentials and LocalResources. build() first creates a per-application
 * staging directory and gets delegation tokens for its file system. Outside Kubernetes master
 * mode, it then writes protobuf files for the configuration, the AM resources, the session
 * resources and the optional DAG into that directory and registers each file as a LocalResource.
 * Finally the helpers supply the AM Resource, environment, command line, ACLs and merged
 * credentials, and these are wrapped into a ContainerLaunchContext and then the submission
 * context.
 */
package mr3.client

import java.io.IOException
import java.nio.ByteBuffer
import java.util.{Map => JMap}

import mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3Exception, Utils => MR3CommonUtils}
import mr3.api.security.ACLManager
import mr3.client.fs.ClientLocalResourceUtils
import mr3.common.{EnvironmentUtils, Utils}
import mr3.common.fs.{ProtoUtils, StagingDirUtils}
import mr3.common.security.{TokenCache, TokenRenewer}
import mr3.{DAGAPI, MR3Runtime, common}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.{ApplicationAccessType, ApplicationId, ApplicationSubmissionContext, ContainerLaunchContext, LocalResource, LocalResourceType, LocalResourceVisibility, Resource}
import org.apache.hadoop.yarn.util.Records
import org.slf4j.LoggerFactory

import scala.collection.immutable.TreeMap
import scala.collection.mutable.{ListBuffer, Map => MMap}
import scala.concurrent.duration._
import collection.JavaConverters._

/**
 * Companion holding the shared logger, named with a "client." prefix and the class's simple name.
 */
private[client] object ApplicationSubmissionContextBuilder {
  val LOG = Logger(LoggerFactory.getLogger(
    "client." + classOf[ApplicationSubmissionContextBuilder].getSimpleName))
}

/**
 * Each call to build() writes staging files for appId and returns a fresh context. In Kubernetes
 * master mode the constructor rejects any AM or session LocalResources and any DAG.
 */
private[client] class ApplicationSubmissionContextBuilder(
    clientName: String,
    appId: ApplicationId,
    dagProto: Option[DAGAPI.DAGProto],
    mr3Conf: MR3Conf,
    amCredentials: Option[Credentials],
    amLocalResources: Map[String, LocalResource],
    sessionCredentials: Credentials,
    sessionLocalResources: Map[String, LocalResource],
    usingSingleArchive: Boolean) {

  import ApplicationSubmissionContextBuilder.LOG

  /**
   * Hadoop form of mr3Conf. It is used for the staging file system, token fetching and the
   * serialized configuration.
   */
  private[this] val conf: Configuration = mr3Conf.toHadoopConf()

  // Checked at construction, so a Kubernetes builder can never reach build() with resources it
  // would silently drop. Those resources must instead be reachable through the additional
  // classpath setting named in the message.
  require(!useKubernetesMaster ||
      (amLocalResources.isEmpty && sessionLocalResources.isEmpty && dagProto.isEmpty),
    s"For Kubernetes, all LocalResources for DAGAppMaster ($amLocalResources" +
        s"/$sessionLocalResources) should be found in ${MR3Conf.MR3_CLUSTER_ADDITIONAL_CLASSPATH}")

  LOG.info(s"ApplicationSubmissionContextBuilder for $appId: " +
      s"amLocalResources = $amLocalResources, sessionLocalResources = $sessionLocalResources")

  /**
   * A def rather than a val, so the require above can call it before later fields are initialized.
   * It reads only the constructor parameter mr3Conf.
   */
  def useKubernetesMaster: Boolean = mr3Conf.getMasterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES

  @throws[IOException]
  @throws[MR3Exception]
  def build(): ApplicationSubmissionContext = {
    // The staging file system is taken from the base staging directory rather than the default
    // file system. Every file written below goes there.
    val baseStagingDir = StagingDirUtils.createBaseStagingDir(mr3Conf)
    val checkOwnershipPermission = mr3Conf.getAmStagingDirCheckOwnershipPermission
    val fs = StagingDirUtils.getFileSystemFromBaseStagingDir(
      conf, baseStagingDir, checkOwnershipPermission)

    // systemStagingDir is not made qualified
    val systemStagingDir = StagingDirUtils.createSystemStagingDir(conf, baseStagingDir, appId.toString)

    // binaryConfPath needs to be qualified
    val binaryConfPath = fs.makeQualified(Utils.getBinaryConfStagingPath(systemStagingDir))
    val amMetaPath = Utils.getAmMetaStagingPath(systemStagingDir)
    val sessionMetaPath = Utils.getSessionMetaStagingPath(systemStagingDir)
    val dagProtoPath = Utils.getDagProtoStagingPath(systemStagingDir)

    // Adds tokens for the staging directory's file system to sessionCredentials in place. This
    // must run before getLaunchCredentials so the AM gets them too.
    TokenCache.obtainTokensForFileSystems(sessionCredentials, Array[Path](systemStagingDir), conf)
    val launchCredentials = getLaunchCredentials(amCredentials, sessionCredentials)

    // Computed in both modes, so a bad renewal setting or a missing principal or keytab fails here
    // even on Kubernetes. Outside YARN mode the map is empty.
    val keytabLocalResource = getKeytabLocalResource(fs, systemStagingDir)

    // Each mapping stays None in Kubernetes mode. Outside it, each is set in the branch below, and
    // the DAG mapping only when dagProto is defined.
    var binaryConfLocalResource: Option[(String, LocalResource)] = None
    var amMetaLocalResource: Option[(String, LocalResource)] = None
    var sessionBinaryConfKeytabMetaLocalResource: Option[(String, LocalResource)] = None
    var dagProtoLocalResource: Option[(String, LocalResource)] = None

    if (useKubernetesMaster) {
      LOG.info("Skip computing LocalResources for DAGAppMaster on Kubernetes")
    } else {
      // create binaryConfLocalResource
      val mr3ConfProto = MR3CommonUtils.createConfProto(conf)
      ProtoUtils.writeConfProtoFile(mr3ConfProto, fs, binaryConfPath)
      val binaryConf: LocalResource = MR3CommonUtils.createLocalResource(
        fs, binaryConfPath, LocalResourceType.FILE, LocalResourceVisibility.APPLICATION)
      // Assigned before the session resources are built, so the binary configuration is listed
      // inside the session meta file as well as in the launch resources.
      binaryConfLocalResource = Some(Utils.getBinaryConfLocalResourceMapping(binaryConf))

      // create amMetaLocalResource
      val amLocalResourcesProto = common.CommonUtils.createLocalResourcesProto(amLocalResources)
      ProtoUtils.writeLocalResourcesProtoFile(amLocalResourcesProto, fs, amMetaPath)
      val amMeta: LocalResource = MR3CommonUtils.createLocalResource(
        fs, amMetaPath, LocalResourceType.FILE, LocalResourceVisibility.APPLICATION)
      amMetaLocalResource = Some(Utils.getAmMetaLocalResourceMapping(amMeta))

      // create sessionBinaryConfKeytabMetaLocalResource
      val sessionBinaryConfKeyTabLocalResources = sessionLocalResources ++ binaryConfLocalResource ++ keytabLocalResource
      val sessionBinaryConfKeytabLocalResourcesProto = common.CommonUtils.createLocalResourcesProto(sessionBinaryConfKeyTabLocalResources)
      ProtoUtils.writeLocalResourcesProtoFile(sessionBinaryConfKeytabLocalResourcesProto, fs, sessionMetaPath)
      val sessionMeta: LocalResource = MR3CommonUtils.createLocalResource(
        fs, sessionMetaPath, LocalResourceType.FILE, LocalResourceVisibility.APPLICATION)
      sessionBinaryConfKeytabMetaLocalResource = Some(Utils.getSessionMetaLocalResourceMapping(sessionMeta))

      // create dagProtoLocalResource
      dagProto.foreach(ProtoUtils.writeDagProtoFile(_, fs, dagProtoPath))
      // The DAG proto value itself is ignored. map only ties creating the LocalResource to
      // dagProto being defined, matching the write on the previous line.
      val dagProtoLr = dagProto.map { _ =>
        MR3CommonUtils.createLocalResource(fs, dagProtoPath, LocalResourceType.FILE, LocalResourceVisibility.APPLICATION)
      }
      dagProtoLocalResource = dagProtoLr.map(Utils.getDagProtoLocalResourceMapping)
    }

    // TreeMap orders the resources by name. Because of ++, a key that appears in several sources
    // takes its value from the rightmost one, so the generated meta and DAG files override user
    // resources with the same name.
    val launchLocalResources = (TreeMap.empty[String, LocalResource] ++ amLocalResources ++ sessionLocalResources ++
        binaryConfLocalResource ++ keytabLocalResource ++ amMetaLocalResource ++
        sessionBinaryConfKeytabMetaLocalResource ++ dagProtoLocalResource).asJava

    // The same Resource sets the container size in the submission context and is the memory base
    // for the heap and native options in the command.
    val amResource: Resource = getAmResource
    val environment: JMap[String, String] = getEnvironment(usingSingleArchive).asJava
    val amCommand: java.util.List[String] = getAmCommand(amResource, dagProto).asJava
    val serviceConsumerMetaData: JMap[String, ByteBuffer] = MR3Runtime.env.getServiceConsumerMetaData(launchCredentials, conf).asJava
    val securityTokens: ByteBuffer = common.CommonUtils.convertCredentialsToByteBuffer(launchCredentials)
    val acls: JMap[ApplicationAccessType, String] = getAcls

    val containerLaunchContext: ContainerLaunchContext = ContainerLaunchContext.newInstance(
      launchLocalResources, environment, amCommand, serviceConsumerMetaData, securityTokens, acls)

    LOG.info("Command for launching ApplicationMaster: " + amCommand.asScala.mkString(" ").trim)

    val appSubmitContext: ApplicationSubmissionContext =
      getAppSubmitContext(clientName, appId, amResource, containerLaunchContext)

    appSubmitContext
  }

  /**
   * addAll copies every AM token and secret first. Hadoop's mergeAll then adds only aliases not
   * already present, so on a clash the AM credentials win over the session ones.
   */
  private def getLaunchCredentials(amCredentials: Option[Credentials], sessionCredentials: Credentials) = {
    val launchCredentials = new Credentials()
    amCredentials.foreach(launchCredentials.addAll)
    launchCredentials.mergeAll(sessionCredentials)
    launchCredentials
  }

  @throws[IOException]
  private def getKeytabLocalResource(fs: FileSystem, systemStagingDir: Path) = {
    // Each enabled renewal type needs a configured interval above zero. A missing interval, or
    // zero, fails with IllegalArgumentException.
    if (mr3Conf.getTokenRenewalHdfsEnabled) {
      val hdfsTokenRenewalInterval = TokenRenewer.getHdfsTokenRenewalInterval(mr3Conf)
      require(hdfsTokenRenewalInterval.isDefined && hdfsTokenRenewalInterval.get > 0.millis,
        s"HDFS token renewal interval must be specified: ${TokenRenewer.confHdfsTokenRenewalInterval}, ${hdfsTokenRenewalInterval.getOrElse("")}")
    }
    if (mr3Conf.getTokenRenewalHiveEnabled) {
      val hiveTokenRenewalInterval = TokenRenewer.getHiveTokenRenewalInterval(mr3Conf)
      require(hiveTokenRenewalInterval.isDefined && hiveTokenRenewalInterval.get > 0.millis,
        s"Hive token renewal interval must be specified: ${TokenRenewer.confHiveTokenRenewalInterval}, ${hiveTokenRenewalInterval.getOrElse("")}")
    }

    if (mr3Conf.getTokenRenewalEnabled) {
      val principal = mr3Conf.getPrincipal
      val keytab = mr3Conf.getKeytab
      require(principal.nonEmpty && keytab.nonEmpty,
        s"Both ${MR3Conf.MR3_PRINCIPAL} and ${MR3Conf.MR3_KEYTAB} must be non-empty: $principal, $keytab")

      // Only YARN mode ships the keytab: it is copied from the local keytab path into the staging
      // directory and localized with APPLICATION visibility. Other modes return no keytab
      // resource.
      if (mr3Conf.getMasterMode == MR3Constants.MR3_MASTER_MODE_YARN) {
        val keytabDestPath = fs.makeQualified(Utils.getKeytabStagingPath(systemStagingDir))
        ClientLocalResourceUtils.copyKeytabFile(fs, new Path(keytab), keytabDestPath)
        val keytabLocalResource = MR3CommonUtils.createLocalResource(
          fs, keytabDestPath, LocalResourceType.FILE, LocalResourceVisibility.APPLICATION)
        Map(Utils.getKeytabLocalResourceMapping(keytabLocalResource))
      } else {
        Map.empty[String, LocalResource]
      }
    } else {
      Map.empty[String, LocalResource]
    }
  }

  private def getAmResource = {
    val memory = mr3Conf.getAmResourceMemoryMb()
    val cores = mr3Conf.getAmResourceCpuCores()
    val amResource: Resource = Resource.newInstance(memory, cores)
    amResource
  }

  /**
   * CLASSPATH is set before the configured launch environment is applied, and the call at the next
   * step is named to add only absent keys. LD_LIBRARY_PATH then gets the container's working
   * directory, as an expansion the NodeManager resolves.
   */
  private def getEnvironment(usingSingleArchive: Boolean) = {
    val env = MMap.empty[String, String]
    val classpath = EnvironmentUtils.getMasterFrameworkClasspath(mr3Conf, usingSingleArchive)
    EnvironmentUtils.appendToEnv(env, ApplicationConstants.Environment.CLASSPATH.name, classpath)

    val envString = mr3Conf.getAmLaunchEnv
    EnvironmentUtils.addFromEnvStringIfAbsent(env, envString)
    EnvironmentUtils.appendToEnv(env, ApplicationConstants.Environment.LD_LIBRARY_PATH.name, ApplicationConstants.Environment.PWD.$)

    // Keys and values are interned, and the mutable map is copied into an immutable one for the
    // caller.
    env.map(entry => Utils.intern(entry._1) -> Utils.intern(entry._2)).toMap
  }

  /**
   * The order of arguments matters: launcher, then JVM memory options, logging options, the master
   * class, the optional session flag, and, on YARN only, shell redirections, which must come last.
   */
  private def getAmCommand(amResource: Resource, dagProto: Option[DAGAPI.DAGProto]): List[String] = {
    val isKubernetesMasterMode = mr3Conf.getMasterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES
    val vargs = ListBuffer.empty[String]
    if (isKubernetesMasterMode) {
      // Kubernetes uses a configured command in place of the java binary under the container's
      // JAVA_HOME.
      vargs += mr3Conf.getK8sMasterCommand()
    } else {
      // This is the separator on the client's machine, and it is used to build a path that runs
      // inside the AM container.
      val separator = System.getProperty("file.separator")
      vargs += ApplicationConstants.Environment.JAVA_HOME.$ + separator + "bin" + separator + "java"
    }
    vargs += getAmLaunchOpts(amResource)
    val amLogParams = common.OptionUtils.parseLogParams(mr3Conf.getAmLogLevel())
    common.OptionUtils.addLoggingOptsWithLogParams(vargs, amLogParams, !isKubernetesMasterMode)
    vargs += "-Dsun.nio.ch.bugLevel=''"

    vargs += MR3Constants.MR3_APPLICATION_MASTER_CLASS
    // without a DAG, the ApplicationMaster runs in session mode
    if (dagProto.isEmpty) {
      vargs += "--" + MR3Constants.MR3_SESSION_MODE_CLI_OPTION
    }
    // on YARN, the master's console goes to the container's log, as a ContainerWorker's does
    if (mr3Conf.getMasterMode == MR3Constants.MR3_MASTER_MODE_YARN) {
      // LOG_DIR_EXPANSION_VAR is replaced by the NodeManager with the container's log directory,
      // so stdout and stderr land in files there.
      vargs += s"1>${ApplicationConstants.LOG_DIR_EXPANSION_VAR}/stdout"
      vargs += s"2>${ApplicationConstants.LOG_DIR_EXPANSION_VAR}/stderr"
    }
    vargs.toList
  }

  /**
   * Native memory is worked out first, from the local resource scheduler's settings. The heap
   * fraction is applied only to the AM memory left over. Example: with 4096 MB of AM memory and
   * 1024 MB of native memory, the heap fraction is applied to 3072 MB.
   */
  private def getAmLaunchOpts(amResource: Resource): String = {
    // A null launch-option setting is treated as an empty string before the memory options are
    // added to it.
    val defaultLaunchOpts = Option(mr3Conf.getAmLaunchCmdOpts).getOrElse("")

    // native memory: a fraction of the local resource scheduler's max memory
    val localMaxMemoryMb = mr3Conf.getAmLocalResourceSchedulerMaxMemoryMb()
    val localNativeFraction = mr3Conf.getAmLocalResourceSchedulerNativeFraction()
    // toInt truncates toward zero, so fractional megabytes are dropped from both the native and
    // heap figures.
    val nativeMemoryMb = common.OptionUtils.getFractionNativeMemoryMb(localMaxMemoryMb, localNativeFraction).toInt
    // java heap: a fraction of the AM memory left after native memory
    val nonNativeMemoryMb = amResource.getMemorySize.toInt - nativeMemoryMb
    val maxHeapFraction = mr3Conf.getAmMaxJavaHeapFraction()
    val javaHeapMemoryMb = common.OptionUtils.getFractionHeapMemoryMb(nonNativeMemoryMb, maxHeapFraction).toInt

    val finalLaunchOpts = common.OptionUtils.addDefaultMemoryJavaOpts(defaultLaunchOpts, javaHeapMemoryMb, nativeMemoryMb)
    LOG.info(s"getAmLaunchOpts() returns $finalLaunchOpts")
    finalLaunchOpts
  }

  @throws[IOException]
  private def getAcls = {
    // ACLs are built for the short name of the user running the client. That call can throw
    // IOException.
    val amUser = UserGroupInformation.getCurrentUser.getShortUserName
    val aclManager = new ACLManager(amUser, mr3Conf)
    aclManager.toYARNACls
  }

  /**
   * Settings that are absent (queue, tags, scheduling properties) are not set at all, which leaves
   * YARN's defaults in place.
   */
  private def getAppSubmitContext(clientName: String, appId: ApplicationId, amResource: Resource,
                                  containerLaunchContext: ContainerLaunchContext): ApplicationSubmissionContext = {
    val cancelDelegationTokensOnCompletion = mr3Conf.getCancelDelegationTokenOnCompletion()
    val maxAppAttempts = mr3Conf.getAmMaxAppAttempts()
    val queueName = mr3Conf.getQueueName()
    val applicationTags = mr3Conf.getApplicationTags()
    val schedulingPropertiesMap = mr3Conf.getApplicationSchedulingPropertiesMap()

    val appSubmitContext = Records.newRecord(classOf[ApplicationSubmissionContext])
    // application-type
    appSubmitContext.setApplicationType(MR3Constants.MR3_APPLICATION_TYPE)
    // application-name
    appSubmitContext.setApplicationName(clientName)
    appSubmitContext.setApplicationId(appId)
    appSubmitContext.setResource(amResource)
    // queue-name
    queueName.foreach(appSubmitContext.setQueue)

    applicationTags.foreach { value =>
      // Tags come from one string, are trimmed and then put into a Set, so duplicate tags collapse
      // to one.
      appSubmitContext.setApplicationTags(common.CommonUtils.getTrimmedStrings(value).toSet.asJava)
    }

    schedulingPropertiesMap.foreach { value =>
      appSubmitContext.setApplicationSchedulingPropertiesMap(
        common.CommonUtils.getKeyValueMap(value).asJava)
    }

    appSubmitContext.setCancelTokensWhenComplete(cancelDelegationTokensOnCompletion)
    appSubmitContext.setMaxAppAttempts(maxAppAttempts)
    // The AM container spec is set last. Its Resource is the same object passed to setResource
    // above.
    appSubmitContext.setAMContainerSpec(containerLaunchContext)

    appSubmitContext
  }
}
