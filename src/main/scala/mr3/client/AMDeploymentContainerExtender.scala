/*
 * Builds the Kubernetes Deployment and its single container for the DAGAppMaster (master) pod,
 * using MR3Conf and a YARN ApplicationSubmissionContext. Configuration is read into fields when
 * the object is built and checked with require, and initialize checks further settings. Most
 * public methods return a DeploymentContainerExtenderFn, a function from one DeploymentContainer
 * to a new one, and the caller chains these to add metadata, resources, environment and command,
 * volumes, probes, affinity, tolerations and host aliases. Other methods talk to the API server
 * directly: they write the master's MR3Conf ConfigMap and create or delete local-dir
 * PersistentVolumeClaims whose names are derived from the pod name.
 */
package mr3.client

import java.io.IOException

import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder
import io.fabric8.kubernetes.api.model._
import io.fabric8.kubernetes.client.KubernetesClient
import mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3Exception}
import mr3.common.CommonUtils
import mr3.common.k8s.DeploymentContainer.DeploymentContainerExtenderFn
import mr3.common.k8s.K8sCommon.masterServiceLabel
import mr3.common.k8s.{DeploymentContainer, K8sCommon}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records._
import org.apache.hadoop.yarn.util.MonotonicClock
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
 * Holds the logger shared by every instance of the class.
 */
private[client] object AMDeploymentContainerExtender {
  val LOG = Logger(LoggerFactory.getLogger(classOf[AMDeploymentContainerExtender].getSimpleName))
}

/**
 * Reads its settings from mr3Conf and uses k8sClient only for the ConfigMap and
 * PersistentVolumeClaim calls. Construction throws IllegalArgumentException if the image, the user
 * or all local dirs are empty.
 */
private[client] class AMDeploymentContainerExtender(k8sClient: KubernetesClient, mr3Conf: MR3Conf) {

  import AMDeploymentContainerExtender.LOG
  import MR3Conf._
  import MR3Constants._

  /**
   * These are defs, so mr3Conf is read again on each access, while the vals below are fixed when
   * the object is built.
   */
  private def k8sImagePullPolicy: String = mr3Conf.getK8sPodImagePullPolicy
  private def confDirConfigMap: String = mr3Conf.getK8sConfDirConfigMap
  private def confDirMountDir: String = mr3Conf.getK8sConfDirMountDir
  private def keytabSecret: String = mr3Conf.getK8sKeytabSecret
  private def keytabMountDir: String = mr3Conf.getK8sKeytabMountDir

  // translate what is given in MR3Conf
  private[this] val hostAliasMap: Map[String,String] = CommonUtils.getKeyValueMap(mr3Conf.getK8sHostAliases)
  private[this] val k8sMasterImage = mr3Conf.getK8sPodMasterImage
  private[this] val k8sMasterUser = mr3Conf.getK8sPodMasterUser
  /**
   * Splits a comma-separated list, trims each entry and drops blanks, e.g. " /a, ,/b" becomes
   * Seq("/a", "/b").
   */
  private[this] val k8sMasterEmptyDirs = mr3Conf.getK8sPodMasterEmptyDirs.split(",").map(_.trim).filter(_.nonEmpty).toSeq
  private[this] val k8sMasterHostPaths = mr3Conf.getK8sPodMasterHostPaths.split(",").map(_.trim).filter(_.nonEmpty).toSeq
  private[this] val k8sMasterNodeSelector: Map[String, String] = CommonUtils.getKeyValueMap(mr3Conf.getK8sPodMasterNodeSelector)
  private[this] val k8sMasterTolerationSpecs = CommonUtils.getTolerationSpecs(mr3Conf.getK8sPodMasterTolerationSpecs)
  private[this] val k8sImagePullSecrets = CommonUtils.getTrimmedStrings(mr3Conf.getK8sPodImagePullSecrets)
    .map { secret => new LocalObjectReferenceBuilder().withName(secret).build() }
  /**
   * The MR3Conf file from MR3CONF_CONFIGMAP_MASTER is mounted at this path under the master
   * working dir.
   */
  private[this] val mr3ConfMountPath = s"${mr3Conf.getK8sMasterWorkingDir}/$KUBERNETES_MR3_CONF_CONFIGMAP_FILE"
  private[this] val masterPersistentVolumeClaimMountMap: Map[String, String] = 
    CommonUtils.getKeyValueMap(mr3Conf.getK8sMasterPersistentVolumeClaimMounts)

  /**
   * Accepts only "key=value" with both sides non-empty, e.g. "app=hive" gives
   * Some(("app","hive")), while "=x", "a" or "a=b=c" give None, and then no pod affinity is added.
   */
  private[this] val masterPodAffinityMatchLabel: Option[(String, String)] = {
    val matchLabel = mr3Conf.getK8sMasterPodAffinityMatchLabel
    val parts = matchLabel.split("=")
    if (parts.length == 2 && parts(0).length > 0 && parts(1).length > 0) Some((parts(0), parts(1))) else None
  }

  /**
   * These labels go onto the pod template and into the Deployment selector, not only the role
   * labels.
   */
  private[this] val masterPodAdditionalLabels: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sMasterPodAdditionalLabels)

  /**
   * The same ConfigMap name is written by createMr3ConfConfigMap and mounted by
   * mountConfigMapSecretVolumes.
   */
  private[this] val MR3CONF_CONFIGMAP_MASTER = "mr3conf-configmap-master-spark"

  /**
   * Each entry is a mount dir backed by one PersistentVolumeClaim; the claim names are built from
   * the pod name and the entry's 1-based position.
   */
  private[this] val localDirPersistentVolumes =
    mr3Conf.getK8sMasterLocalDirPersistentVolumes.split(",")
      .map(_.trim).filter(_.nonEmpty).toSeq
  private[this] val localDirPersistentVolumeStorageClass = mr3Conf.getK8sLocalDirPersistentVolumeStorageClass
  private[this] val localDirPersistentVolumeStorage = mr3Conf.getK8sLocalDirPersistentVolumeStorage

  /**
   * Joins all local dirs in the order emptyDirs, hostPaths, then PV dirs, e.g. "/d1" and "/d2"
   * give "/d1,/d2". The result becomes LOCAL_DIRS for the master.
   */
  private[this] val k8sLocalDirs: String = (k8sMasterEmptyDirs ++ k8sMasterHostPaths ++ localDirPersistentVolumes).mkString(",")

  private[this] val serviceAccount: String = mr3Conf.getK8sPodMasterServiceAccount

  require(k8sMasterImage.nonEmpty, s"Worker container image should be specified by $MR3_KUBERNETES_POD_MASTER_IMAGE")
  require(k8sMasterUser.nonEmpty, s"Worker user name should be specified by $MR3_KUBERNETES_POD_MASTER_USER")
  require(k8sLocalDirs.nonEmpty, 
    s"At least one emptyDir/hostPath/localDirPersistentVolume should be specified by " + 
      s"$MR3_KUBERNETES_POD_MASTER_EMPTYDIRS/$MR3_KUBERNETES_POD_MASTER_HOSTPATHS/$MR3_KUBERNETES_MASTER_LOCAL_DIR_PERSISTENTVOLUMES")

  LOG.info(s"Created AMDeploymentContainerExtender: $k8sMasterImage $k8sMasterUser $k8sMasterEmptyDirs $k8sMasterHostPaths / " +
    s"$k8sMasterNodeSelector $k8sMasterTolerationSpecs / $confDirConfigMap $confDirMountDir / " +
    s"$keytabSecret $keytabMountDir / $masterPodAffinityMatchLabel $masterPodAdditionalLabels")

  /**
   * Checks settings that construction leaves alone; any failed require throws
   * IllegalArgumentException. When token renewal is on, credentials must be passed via memory, the
   * keytab secret must be mounted, and the secret name and mount dir must both be non-empty.
   */
  @throws[MR3Exception]
  def initialize(): Unit = {
    require(confDirConfigMap.nonEmpty && confDirMountDir.nonEmpty, "Config directory should be specified")

    require(serviceAccount != null && serviceAccount.nonEmpty, s"ServiceAccount for DAGAppMaster should be specified by $MR3_KUBERNETES_POD_MASTER_SERVICE_ACCOUNT")

    // enabling token renewal requires a number of configuration parameters
    require(!mr3Conf.getTokenRenewalEnabled || mr3Conf.getTokenRenewalPassCredentialsViaMemory,
      s"Token renewal requires that credentials be passed via memory with $MR3_TOKEN_RENEWAL_PASS_CREDENTIALS_VIA_MEMORY: ${mr3Conf.getTokenRenewalPassCredentialsViaMemory}")

    require(!mr3Conf.getTokenRenewalEnabled || mr3Conf.getK8sMountKeytabSecret,
      s"Keytab secret should be enabled by $MR3_KUBERNETES_MOUNT_KEYTAB_SECRET: ${mr3Conf.getK8sMountKeytabSecret}")
    require(!mr3Conf.getTokenRenewalEnabled || (keytabSecret.nonEmpty && keytabMountDir.nonEmpty),
      s"Keytab should be specified by $MR3_KUBERNETES_KEYTAB_SECRET/$MR3_KUBERNETES_KEYTAB_MOUNT_DIR: $keytabSecret $keytabMountDir")
  }

  def close(): Unit = {
  }

  /**
   * Writes the master's MR3Conf as a ConfigMap. createOrReplace overwrites a ConfigMap that
   * already has this name. Any non-fatal error is only logged, so the caller goes on and the
   * master may fail later for lack of its configuration.
   */
  def createMr3ConfConfigMap(): Unit = {
    try {
      LOG.info(s"Trying to create DAGAppMaster ConfigMap $MR3CONF_CONFIGMAP_MASTER")

      // reset settings for API server clients to their defaults
      val defaultSettingForApiServerClientConfig = List(
        MR3_KUBERNETES_API_SERVER_URL -> MR3_KUBERNETES_API_SERVER_URL_DEFAULT,
        MR3_KUBERNETES_CLIENT_CONFIG_FILE -> "",
        MR3_KUBERNETES_SERVICE_ACCOUNT_USE_TOKEN_CA_CERT_PATH -> MR3_KUBERNETES_SERVICE_ACCOUNT_USE_TOKEN_CA_CERT_PATH_DEFAULT.toString,
        MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH -> MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH_DEFAULT,
        MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH -> MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH_DEFAULT)

      // The conf written to the ConfigMap has the API server URL, client config file and service
      // account token and CA settings set back to their defaults, whatever the client itself used.
      val mr3ConfForAm = mr3Conf.add(defaultSettingForApiServerClientConfig)
      try {
        val mr3ConfConfigMap = K8sCommon.createMr3ConfConfigMap(mr3ConfForAm, MR3CONF_CONFIGMAP_MASTER, true)
        k8sClient.configMaps().createOrReplace(mr3ConfConfigMap)
      } catch {
        case NonFatal(e) =>
          LOG.error(s"Failed to create ConfigMap $MR3CONF_CONFIGMAP_MASTER -- DAGAppMaster may fail later", e)
      }
    }
  }

  /**
   * Returns a function that sets the Deployment's name, single replica, selector, pod labels,
   * service account, hostname, restart policy, node selector and pull secrets, and sets the
   * container's name, image, pull policy and CPU and memory resources. Environment, command and
   * volumes are left to the other extenders.
   */
  def setupDeploymentContainer(appSubmitContext: ApplicationSubmissionContext): DeploymentContainerExtenderFn = {
    (deploymentContainer) =>
      val appId = appSubmitContext.getApplicationId
      val amResource = appSubmitContext.getResource

      val name = K8sCommon.masterPodName(appId)
      // Keeps the last 63 characters, e.g. a 70-character pod name loses its first 7; shorter
      // names are unchanged.
      val hostname = name.substring(Math.max(0, name.length - 63)) // the maximum length of hostname is 63

      // roleLabels does not include user-defined labels
      val roleLabels = Map(
        KUBERNETES_POD_ROLE_LABEL -> KUBERNETES_POD_MASTER_ROLE,
        KUBERNETES_POD_APP_ID_LABEL -> appId.toString,
        KUBERNETES_POD_APP_ID_ID_LABEL -> appId.getId.toString,
        KUBERNETES_MASTER_SERVICE_LABEL -> masterServiceLabel(appId))
      val masterLabels = roleLabels ++ masterPodAdditionalLabels
      // The selector omits the role and service labels but is a subset of masterLabels, since
      // roleLabels carries both app-id labels. A Deployment's selector must match its own template
      // labels.
      val selectorMatchLabels = Map(
        KUBERNETES_POD_APP_ID_LABEL -> appId.toString,
        KUBERNETES_POD_APP_ID_ID_LABEL -> appId.getId.toString) ++ masterPodAdditionalLabels

      val newDeployment = new DeploymentBuilder(deploymentContainer.deployment)
        .editOrNewMetadata()
        .withName(name)
        .endMetadata()
        .editOrNewSpec()
        .withReplicas(1) // Master Pod must be 1
        .editOrNewSelector()
        .withMatchLabels(selectorMatchLabels.asJava)
        .endSelector()
        .editOrNewTemplate()
        .editOrNewMetadata()
        .withName(name)
        .withLabels(masterLabels.asJava)
        .endMetadata()
        .editOrNewSpec()
        .withServiceAccountName(serviceAccount)
        // otherwise, hostname == metadata.name
        .withHostname(hostname)
        .withRestartPolicy("Always") // restart policy should be "Always" for Deployment
        .withNodeSelector(k8sMasterNodeSelector.asJava)
        .addToImagePullSecrets(k8sImagePullSecrets: _*)
        .endSpec()
        .endTemplate()
        .endSpec()
        .build()

      // Memory request and limit are equal, in Mi, e.g. a resource of 4096 MB gives "4096Mi".
      val memoryQuantity = new QuantityBuilder(false)
        .withAmount(amResource.getMemorySize.toString).withFormat("Mi").build()
      val cpuQuantity = new QuantityBuilder(false)
        .withAmount(amResource.getVirtualCores.toString).build()
      val cpuLimitMultiplier = mr3Conf.getK8sMasterPodCpuLimitMultiplier
      // The CPU request is whole cores, while the limit is scaled, e.g. 2 cores with multiplier
      // 1.5 give 3000, so the limit is "3000m". toInt drops any fractional millicores.
      val cpuLimitMillis = (amResource.getVirtualCores * cpuLimitMultiplier * 1000).toInt
      val cpuLimit = new QuantityBuilder(false)
        .withAmount(cpuLimitMillis.toString).withFormat("m").build() // MilliCPU
      // env, command, args, and volumeMounts are set later
      val newContainer = new ContainerBuilder(deploymentContainer.container)
        .withName("master")
        .withImage(k8sMasterImage)
        .withImagePullPolicy(k8sImagePullPolicy)
        .withNewResources()
        .addToRequests("memory", memoryQuantity)
        .addToLimits("memory", memoryQuantity)
        .addToRequests("cpu", cpuQuantity)
        .addToLimits("cpu", cpuLimit)
        .endResources()
        .build()

      DeploymentContainer(newDeployment, newContainer)
  }

  def addPodAffinityMatchLabel: DeploymentContainerExtenderFn = {
    (deploymentContainer) =>
      // With a parsed match label, the master pod prefers (weight 100) a node that already runs a
      // pod carrying tag=contents, using the hostname topology key. Without one the Deployment
      // passes through unchanged; the container is never touched.
      val newDeployment = masterPodAffinityMatchLabel.map { case (tag, contents) =>
        new DeploymentBuilder(deploymentContainer.deployment)
          .editOrNewSpec()
            .editTemplate()
              .editSpec()
                .withNewAffinity()
                  .withNewPodAffinity()
                    .addNewPreferredDuringSchedulingIgnoredDuringExecution()
                      .withWeight(100)
                      .withNewPodAffinityTerm()
                        .withTopologyKey("kubernetes.io/hostname")
                        .withNewLabelSelector()
                          .addToMatchLabels(tag, contents)
                        .endLabelSelector()
                      .endPodAffinityTerm()
                    .endPreferredDuringSchedulingIgnoredDuringExecution()
                  .endPodAffinity()
                .endAffinity()
              .endSpec()
            .endTemplate()
          .endSpec()
          .build()
      }.getOrElse(deploymentContainer.deployment)
      val newContainer = deploymentContainer.container
      DeploymentContainer(newDeployment, newContainer)
  }

  /**
   * Returns a function that adds the master's environment and replaces the container command with
   * a shell running the launch context's commands.
   */
  @throws[IOException]
  def extendEnvCommand(clientToAmTokenKey: String, appSubmitContext: ApplicationSubmissionContext): DeploymentContainerExtenderFn = {
    (deploymentContainer) =>
      val containerLaunchContext = appSubmitContext.getAMContainerSpec

      val envVarsFromContext = containerLaunchContext.getEnvironment.asScala
      // The ATS secret is passed on only when history logging is enabled and the client process
      // itself has that environment variable.
      val atsSecret =
        if (mr3Conf.getHistoryLoggingEnabled) 
          mr3.common.EnvironmentUtils.getEnvString(MR3Constants.ATS_SECRET_KEY_ENV_NAME).map(s => (ATS_SECRET_KEY_ENV_NAME, s))
        else None
      val masterFlag = (KUBERNETES_POD_MASTER_FLAG, true.toString)
      // AM credentials are passed in an environment variable
      val amCredentials = {
        val tokens = appSubmitContext.getAMContainerSpec.getTokens
        if (tokens != null) {
          CommonUtils.convertBytesToCredentials(tokens.array())
        } else {
          new Credentials()
        }
      }
      val amCredentialsEncoded = CommonUtils.encodeByteBufferToString(CommonUtils.convertCredentialsToByteBuffer(amCredentials))
      val credentials = (MR3_MASTER_CREDENTIAL_ENV_NAME, amCredentialsEncoded)
      val clientToAmToken = (CLIENT_TO_AM_TOKEN_KEY_ENV_NAME, clientToAmTokenKey)

      // PID of the shell
      val jvmPid = ("JVM_PID", "$$")
      val appId = appSubmitContext.getApplicationId
      // Attempt id 0 and container id 0 are fixed, so CONTAINER_ID depends only on the application
      // id.
      val appAttemptId = ApplicationAttemptId.newInstance(appId, 0)
      val containerId = ContainerId.newContainerId(appAttemptId, 0L)
      val containerId1 = (ApplicationConstants.Environment.CONTAINER_ID.name -> containerId.toString)
      // approximate application submit time
      val appSubmitTime = ("APP_SUBMIT_TIME_ENV" -> new MonotonicClock().getTime().toString)
      val clientVersion = (MR3_CLIENT_VERSION_ENV -> MR3_CLIENT_VERSION_ENV_DEFAULT)
      val user = (ApplicationConstants.Environment.USER.name, k8sMasterUser)
      val localDirs = (ApplicationConstants.Environment.LOCAL_DIRS.name, k8sLocalDirs)
      val logDirs = (ApplicationConstants.Environment.LOG_DIRS.name, mr3Conf.getK8sMasterWorkingDir)

      // The context's map is joined with the fixed pairs, so a fixed pair replaces any context
      // entry with the same name, e.g. USER from the context gives way to k8sMasterUser.
      val allEnvVars = (envVarsFromContext ++ atsSecret ++ Seq(masterFlag, credentials, clientToAmToken, jvmPid, containerId1,
        appSubmitTime, clientVersion, user, localDirs, logDirs)).map(
        (kv: (String, String)) => K8sCommon.buildEnvVar(kv._1, kv._2)).toSeq

      // add environment variable for NM_HOST
      val nmHostEnvVar = new EnvVarBuilder()
        .withName(ApplicationConstants.Environment.NM_HOST.name)
        .withValueFrom(new EnvVarSource(null, new ObjectFieldSelector(null, "status.podIP"), null, null))
        .build()
      val commands = containerLaunchContext.getCommands.asScala
      // One element holds all the JVM options, so the command runs through /bin/sh, as for workers.
      val command = "/bin/sh"
      // Joins the commands with spaces, e.g. ["java", "-Xmx1g", "Main"] gives args ["-c", "java
      // -Xmx1g Main"].
      val args = Seq("-c", commands.mkString(" "))
      val newDeployment = deploymentContainer.deployment
      val newContainer = new ContainerBuilder(deploymentContainer.container)
        .addAllToEnv(allEnvVars.asJava)
        .addToEnv(nmHostEnvVar)
        .withCommand(command)
        .withArgs(args.asJava)
        .build()

      DeploymentContainer(newDeployment, newContainer)
  }

  /**
   * Mounts the master MR3Conf ConfigMap and the conf dir ConfigMap, and mounts the keytab secret
   * only when getK8sMountKeytabSecret is true.
   */
  def mountConfigMapSecretVolumes: DeploymentContainerExtenderFn = {
    DeploymentContainer.mountConfigMapSecretVolumes(MR3CONF_CONFIGMAP_MASTER, mr3ConfMountPath, 
      confDirConfigMap, confDirMountDir, keytabSecret, keytabMountDir, mr3Conf.getK8sMountKeytabSecret)
  }

  /**
   * Mounts each configured emptyDir at its path; an empty list leaves the pod unchanged only as
   * far as the shared helper does.
   */
  def mountEmptyDirVolumes: DeploymentContainerExtenderFn = {
    DeploymentContainer.mountEmptyDirVolumes(K8sCommon.MR3_EMPTYDIR_VOLUME, k8sMasterEmptyDirs)
  }

  def mountHostPathVolumes: DeploymentContainerExtenderFn = {
    DeploymentContainer.mountHostPathVolumes(K8sCommon.MR3_HOSTPATH_VOLUME, k8sMasterHostPaths)
  }

  /**
   * Mounts the user-given claims from the "name=dir" map, separate from the local-dir claims
   * below.
   */
  def mountPersistentVolumeClaims: DeploymentContainerExtenderFn = {
    DeploymentContainer.mountPersistentVolumeClaims(masterPersistentVolumeClaimMountMap)
  }

  def addHostAliases: DeploymentContainerExtenderFn = {
    DeploymentContainer.addHostAliases(hostAliasMap)
  }

  def addTolerations: DeploymentContainerExtenderFn = {
    DeploymentContainer.addTolerations(k8sMasterTolerationSpecs)
  }

  /**
   * Adds a TCP readiness probe on the master service target port only when both initial delay and
   * period are positive; a zero or negative value leaves the container unchanged.
   */
  def addReadinessProbe: DeploymentContainerExtenderFn = {
    (deploymentContainer) =>
      val initialDelay = mr3Conf.getK8sReadinessProbeInitialDelay
      val period = mr3Conf.getK8sReadinessProbePeriod
      if (initialDelay > 0 && period > 0) {
        val port = KUBERNETES_MASTER_SERVICE_TARGET_PORT
        val newContainer = new ContainerBuilder(deploymentContainer.container)
          .withNewReadinessProbe()
            .withNewTcpSocket()
              .withPort(new IntOrString(new Integer(port)))
            .endTcpSocket()
            .withInitialDelaySeconds(initialDelay)
            .withPeriodSeconds(period)
          .endReadinessProbe()
          .build()
        DeploymentContainer(deploymentContainer.deployment, newContainer)
      } else {
        deploymentContainer
      }
  }

  /**
   * Same rule as the readiness probe: a TCP liveness probe on the master service port, added only
   * when delay and period are both positive.
   */
  def addLivenessProbe: DeploymentContainerExtenderFn = {
    (deploymentContainer) =>
      val initialDelay = mr3Conf.getK8sLivenessProbeInitialDelay
      val period = mr3Conf.getK8sLivenessProbePeriod
      if (initialDelay > 0 && period > 0) {
        val port = KUBERNETES_MASTER_SERVICE_TARGET_PORT
        val newContainer = new ContainerBuilder(deploymentContainer.container)
          .withNewLivenessProbe()
            .withNewTcpSocket()
              .withPort(new IntOrString(new Integer(port)))
            .endTcpSocket()
            .withInitialDelaySeconds(initialDelay)
            .withPeriodSeconds(period)
          .endLivenessProbe()
          .build()
        DeploymentContainer(deploymentContainer.deployment, newContainer)
      } else {
        deploymentContainer
      }
  }

  /**
   * pvcNames must have exactly one name per configured local-dir PV, or the assert fails. The zip
   * pairs names with mount dirs by position, so the order must match
   * getLocalDirPersistentVolumeClaimNames.
   */
  def mountLocalDirPersistentVolumeClaims(pvcNames: Seq[String]): DeploymentContainerExtenderFn = {
    assert(pvcNames.length == localDirPersistentVolumes.length, s"$pvcNames $localDirPersistentVolumes")
    val localDirPersistentVolumeClaimMountMap = (pvcNames zip localDirPersistentVolumes).toMap
    DeploymentContainer.mountPersistentVolumeClaims(localDirPersistentVolumeClaimMountMap)
  }

  /**
   * Creates one claim per local-dir PV. A claim that fails to create is logged and left out, so
   * the returned list can be shorter than the configured one, and empty when nothing is
   * configured.
   */
  def createLocalDirPersistentVolumeClaims(podName: String): Seq[String] = {
    val pvcNames = getLocalDirPersistentVolumeClaimNames(podName)

    val createdPVCNames = pvcNames.flatMap { pvcName =>
      try {
        LOG.info(s"Creating PersistentVolumeClaim for DAGAppMaster $podName: $pvcName")
        val pvc = getLocalDirPersistentVolumeClaim(pvcName)
        k8sClient.persistentVolumeClaims().create(pvc)
        Some(pvcName)
      } catch {
        case NonFatal(e) =>
          // the exception is ignored
          LOG.error(s"Failed to create PersistentVolumeClaim, ignoring: $podName, $pvcName", e)
          None
      }
    }

    createdPVCNames
  }

  /**
   * Deletes by the derived names, whether or not each claim was created. Errors are logged and the
   * loop goes on with the next name.
   */
  def deleteLocalDirPersistentVolumeClaims(podName: String): Unit = {
    val pvcNames = getLocalDirPersistentVolumeClaimNames(podName)

    pvcNames.foreach { pvcName =>
      try {
        k8sClient.persistentVolumeClaims().withName(pvcName).delete()
        LOG.info(s"Requested deleting PersistentVolumeClaim: $podName, $pvcName")
      } catch {
        case NonFatal(e) =>
          LOG.error(s"Failed to request deleting PersistentVolumeClaim, ignoring: $podName, $pvcName", e)
      }
    }
  }

  /**
   * Every claim gets the same configured storage size and storage class.
   */
  private def getLocalDirPersistentVolumeClaim(pvcName: String): PersistentVolumeClaim = {
    val storage = new QuantityBuilder(false)
      .withAmount(localDirPersistentVolumeStorage).build()
    K8sCommon.createPersistentVolumeClaim(pvcName, localDirPersistentVolumeStorageClass, storage)
  }

  /**
   * Names are the pod name plus a 1-based index, e.g. pod "m" with two PV dirs gives "m-1" and
   * "m-2". Create and delete both derive names this way, so they agree.
   */
  private def getLocalDirPersistentVolumeClaimNames(podName: String): Seq[String] = {
    (1 to localDirPersistentVolumes.length).map(index => s"$podName-$index")
  }
}
