/*
 * Builds the Kubernetes Pod spec for worker containers from MR3Conf settings that are read and
 * validated once, when the object is constructed. initialize() publishes the configuration as a
 * ConfigMap under a fixed name, and mountConfigMapSecretVolumes later mounts that same name into
 * pods, so initialize() must succeed before such pods can start. Most public methods return a
 * PodContainerExtenderFn, a function from one PodContainer to a new one, and the caller chains
 * them to set metadata, resources, environment, command, volumes, scheduling rules and a liveness
 * probe. Init containers are built separately. Each worker pod's local-dir PersistentVolumeClaims
 * are created, mounted and deleted using names derived from the pod name.
 */
package mr3.container.k8s

import mr3.AppContext
import mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3Exception}
import mr3.common.CommonUtils
import mr3.common.k8s.{K8sCommon, PodContainer}
import mr3.common.k8s.PodContainer.PodContainerExtenderFn
import mr3.container.K8sContainer
import mr3.master.DAGAppMaster
import mr3.worker.ContainerWorker
import io.fabric8.kubernetes.api.model.{ConfigMap, Container, ContainerBuilder, EnvVarBuilder, EnvVarSource, IntOrString, LocalObjectReference, LocalObjectReferenceBuilder, ObjectFieldSelector, PersistentVolumeClaim, PodBuilder, QuantityBuilder, SecurityContextBuilder}
import io.fabric8.kubernetes.client.KubernetesClient
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.control.NonFatal

private[container] object WorkerPodContainerExtender {
  val LOG = Logger(LoggerFactory.getLogger(classOf[WorkerPodContainerExtender].getSimpleName))
}

/**
 * All three require checks in the constructor throw IllegalArgumentException, so a configuration
 * with no worker image, no worker user or no local directory fails here, before any Kubernetes
 * call is made.
 */
private[container] class WorkerPodContainerExtender(
    appContext: AppContext,
    k8sClient: KubernetesClient,
    mr3Conf: MR3Conf) {

  import WorkerPodContainerExtender.LOG

  private[this] val hostAliasMap: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sHostAliases)

  private[this] val k8sWorkerImage: String = mr3Conf.getK8sPodWorkerImage
  private[this] val k8sWorkerUser: String = mr3Conf.getK8sPodWorkerUser
  /**
   * A comma list is split, trimmed and stripped of blanks, so " /a, ,/b " yields Seq("/a", "/b").
   * An empty setting yields an empty Seq, because the single "" piece is filtered out.
   */
  private[this] val k8sWorkerEmptyDirs: Seq[String] =
    mr3Conf.getK8sPodWorkerEmptyDirs.split(",").map(_.trim).filter(_.nonEmpty).toSeq
  private[this] val k8sWorkerHostPaths: Seq[String] =
    mr3Conf.getK8sPodWorkerHostPaths.split(",").map(_.trim).filter(_.nonEmpty).toSeq
  private[this] val k8sWorkerAdditionalHostPaths: Seq[String] =
    mr3Conf.getK8sPodWorkerAdditionalHostPaths.split(",").map(_.trim).filter(_.nonEmpty).toSeq

  private[this] val appAttemptIdStr: String = appContext.appAttemptId.toString

  private[this] val k8sWorkerNodeSelector: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sPodWorkerNodeSelector)

  private[this] val k8sWorkerTolerationSpecs: Seq[(String, String, Option[String], String, Option[Long])] =
    CommonUtils.getTolerationSpecs(mr3Conf.getK8sPodWorkerTolerationSpecs)

  private[this] val k8sWorkerNodeAffinitySpecs: Seq[(String, String, Seq[String])] =
    CommonUtils.getNodeAffinitySpecs(mr3Conf.getK8sPodWorkerNodeAffinitySpecs)

  private[this] val k8sWorkerSecurityContextSysctls: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sPodWorkerSecurityContextSysctls)

  private[this] val k8sWorkerInitContainerCommand: String = mr3Conf.getK8sPodWorkerInitContainerCommand
  private[this] val k8sWorkerInitContainerImage: String = mr3Conf.getK8sPodWorkerInitContainerImage

  /**
   * Members written as def read MR3Conf again on every call, so they pick up the conf's current
   * value; members written as val keep the value seen at construction.
   */
  private def k8sImagePullPolicy: String = mr3Conf.getK8sPodImagePullPolicy
  private[this] val k8sImagePullSecrets: Array[LocalObjectReference] =
    CommonUtils.getTrimmedStrings(mr3Conf.getK8sPodImagePullSecrets).map { secret =>
      new LocalObjectReferenceBuilder().withName(secret).build()
    }

  private def confDirConfigMap: String = mr3Conf.getK8sConfDirConfigMap
  private def confDirMountDir: String = mr3Conf.getK8sConfDirMountDir
  private def workerSecret: String = mr3Conf.getK8sWorkerSecret
  private def workerSecretMountDir: String = mr3Conf.getK8sKeytabMountDir

  /**
   * For a working dir of "/opt/w" the path is "/opt/w/" followed by the ConfigMap file constant.
   * mountConfigMapSecretVolumes passes this path as the mount point for the published conf.
   */
  private[this] val mr3ConfMountPath =
    s"${mr3Conf.getK8sWorkerWorkingDir}/${MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE}"

  private[this] val workerPersistentVolumeClaimMountMap: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sWorkerPersistentVolumeClaimMounts)

  /**
   * initialize() creates the ConfigMap under this name and mountConfigMapSecretVolumes mounts it,
   * so both must use the same value. Because the name is fixed, createOrReplace overwrites
   * whatever ConfigMap already has this name in the namespace.
   */
  private[this] val MR3CONF_CONFIGMAP_WORKER = "mr3conf-configmap-worker-spark"

  /**
   * The position of each mount path matters: entry i is paired with the claim named "<pod>-<i+1>"
   * in getLocalDirPersistentVolumeClaimNames and mountLocalDirPersistentVolumeClaims.
   */
  private[this] val localDirPersistentVolumes: Seq[String] =
    mr3Conf.getK8sWorkerLocalDirPersistentVolumes.split(",").map(_.trim).filter(_.nonEmpty).toSeq
  private[this] val localDirPersistentVolumeStorageClass =
    mr3Conf.getK8sLocalDirPersistentVolumeStorageClass
  private[this] val localDirPersistentVolumeStorage =
    mr3Conf.getK8sLocalDirPersistentVolumeStorage

  /**
   * With emptyDirs "/a", hostPaths "/b" and no persistent volumes this is "/a,/b". It becomes the
   * LOCAL_DIRS environment variable in extendEnvCommand and must not be empty.
   */
  private[this] val k8sLocalDirs: String =
    (k8sWorkerEmptyDirs ++ k8sWorkerHostPaths ++ localDirPersistentVolumes).mkString(",")

  /**
   * Multipliers below 1.0 are raised to 1.0, so a configured 0.5 becomes 1.0 and the limit is
   * computed with the same factor as the request rather than a smaller one.
   */
  private[this] val cpuMaxMultiplier =
    mr3Conf.getK8sPodCpuCoresMaxMultiplier.max(1.0)
  private[this] val memoryMaxMultiplier =
    mr3Conf.getK8sPodMemoryMaxMultiplier.max(1.0)

  /**
   * A configured 128 becomes 256. The value is passed as the memory for the separate shuffle
   * handler process in getShuffleHandlerProcessCommands.
   */
  private[this] val shuffleHandlerProcessMemoryMb =
    mr3Conf.getK8sShuffleHandlerProcessMemoryMb.max(256)

  /**
   * This is null until initialize() succeeds; nothing else in this class reads it.
   */
  private[this] var mr3ConfConfigMap: ConfigMap = _

  private[this] val workerServiceAccount: String = mr3Conf.getK8sPodWorkerServiceAccount

  require(k8sWorkerImage.nonEmpty,
    s"Worker container image should be specified by ${MR3Conf.MR3_KUBERNETES_POD_WORKER_IMAGE}")
  require(k8sWorkerUser.nonEmpty,
    s"Worker user name should be specified by ${MR3Conf.MR3_KUBERNETES_POD_WORKER_USER}")
  require(k8sLocalDirs.nonEmpty,
    s"At least one emptyDir/hostPath/localDirPersistentVolume should be specified by " +
      s"${MR3Conf.MR3_KUBERNETES_POD_WORKER_EMPTYDIRS}/${MR3Conf.MR3_KUBERNETES_POD_WORKER_HOSTPATHS}/" +
      s"${MR3Conf.MR3_KUBERNETES_WORKER_LOCAL_DIR_PERSISTENTVOLUMES}")

  LOG.info(s"Created WorkerPodContainerExtender: " +
    s"$k8sWorkerImage $k8sWorkerUser $k8sWorkerEmptyDirs $k8sWorkerHostPaths $k8sWorkerAdditionalHostPaths / " +
    s"$k8sWorkerNodeSelector $k8sWorkerTolerationSpecs $k8sWorkerNodeAffinitySpecs / " +
    s"$confDirConfigMap $confDirMountDir / $workerSecret $workerSecretMountDir / " +
    s"$cpuMaxMultiplier,$memoryMaxMultiplier")

  /**
   * The preconditions checked here throw IllegalArgumentException, not MR3Exception. Only a
   * failure while building or submitting the ConfigMap is wrapped in MR3Exception.
   */
  @throws[MR3Exception]
  def initialize(): Unit = {
    require(confDirConfigMap.nonEmpty && confDirMountDir.nonEmpty,
      "Config directory should be specified")

    require(workerServiceAccount != null && workerServiceAccount.nonEmpty,
      s"ServiceAccount for ContainerWorker should be specified by ${MR3Conf.MR3_KUBERNETES_POD_WORKER_SERVICE_ACCOUNT}")

    // The init command and the sysctl settings both become init containers that run
    // k8sWorkerInitContainerImage, so either one requires that image to be set.
    require(k8sWorkerInitContainerCommand.isEmpty || k8sWorkerInitContainerImage.nonEmpty,
      s"Image for initial containers should be specified " +
        s"by ${MR3Conf.MR3_KUBERNETES_POD_WORKER_INIT_CONTAINER_IMAGE}")
    require(k8sWorkerSecurityContextSysctls.isEmpty || k8sWorkerInitContainerImage.nonEmpty,
      s"Image for initial containers should be specified " +
        s"by ${MR3Conf.MR3_KUBERNETES_POD_WORKER_INIT_CONTAINER_IMAGE}")

    require(localDirPersistentVolumes.isEmpty ||
      (localDirPersistentVolumeStorageClass.nonEmpty && localDirPersistentVolumeStorage.nonEmpty),
      s"StorageClass and size should be specified by " +
        s"${MR3Conf.MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGECLASS}/" +
        s"${MR3Conf.MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGE}")

    // expandVars = false is passed, so the conf is published without variable expansion;
    // createOrReplace lets a repeated initialize() overwrite an earlier ConfigMap instead of
    // failing.
    try {
      mr3ConfConfigMap = K8sCommon.createMr3ConfConfigMap(mr3Conf, MR3CONF_CONFIGMAP_WORKER,
        expandVars = false)
      k8sClient.configMaps().createOrReplace(mr3ConfConfigMap)
    } catch {
      case NonFatal(ex) =>
        throw new MR3Exception(s"Failed to initialize ConfigMap $MR3CONF_CONFIGMAP_WORKER", ex)
    }
  }

  /**
   * This does nothing, so the worker ConfigMap created by initialize() is left in place.
   */
  def close(): Unit = {
  }

  /**
   * The returned function captures k8sContainer and does its work only when it is applied to a
   * PodContainer.
   */
  def setupPodContainer(k8sContainer: K8sContainer): PodContainerExtenderFn = {
    podContainer: PodContainer => {
      val name = k8sContainer.getId.podName
      // Kubernetes limits a hostname to 63 characters, so only the last 63 are kept: a
      // 70-character pod name loses its first 7 characters, and shorter names are used unchanged.
      val hostname = name.substring(Math.max(0, name.length - 63))

      val roleLabels = Map(
        MR3Constants.KUBERNETES_POD_ROLE_LABEL -> MR3Constants.KUBERNETES_POD_WORKER_ROLE,
        MR3Constants.KUBERNETES_POD_APP_ATTEMPT_ID_LABEL -> appAttemptIdStr,
        MR3Constants.KUBERNETES_WORKER_POD_ID_LABEL -> k8sContainer.getId.id.toString,
        MR3Constants.KUBERNETES_WORKER_SERVICE_LABEL -> K8sCommon.workerServiceName)

      // withLabels sets the role, app-attempt, pod-id and service labels as the pod's label map.
      // Restart policy Never means the kubelet does not restart a worker pod in place after it
      // exits.
      val newPod = new PodBuilder(podContainer.pod)
        .editOrNewMetadata()
          .withName(name)
          .withLabels(roleLabels.asJava)
          .endMetadata()
        .editOrNewSpec()
          .withServiceAccountName(workerServiceAccount)
          .withHostname(hostname)
          .withRestartPolicy("Never")
          .withNodeSelector(k8sWorkerNodeSelector.asJava)
          .addToImagePullSecrets(k8sImagePullSecrets: _*)
          .endSpec()
        .build()

      // The requests use a factor of 1.0 and the limits use the clamped multipliers. CPU
      // quantities use the "m" format and memory quantities use "Mi".
      val cpuQuantity = new QuantityBuilder(false)
        .withAmount(k8sContainer.getResource.coresAmount(1.0))
        .withFormat("m").build()
      val cpuMaxQuantity = new QuantityBuilder(false)
        .withAmount(k8sContainer.getResource.coresAmount(cpuMaxMultiplier))
        .withFormat("m").build()
      val memoryQuantity = new QuantityBuilder(false)
        .withAmount(k8sContainer.getResource.memoryAmount(1.0))
        .withFormat("Mi").build()
      val memoryMaxQuantity = new QuantityBuilder(false)
        .withAmount(k8sContainer.getResource.memoryAmount(memoryMaxMultiplier))
        .withFormat("Mi").build()

      // withNewResources starts a fresh resources block, so requests or limits already on the
      // incoming container are dropped. The container is always named "worker".
      val newContainer = new ContainerBuilder(podContainer.container)
        .withName("worker")
        .withImage(k8sWorkerImage)
        .withImagePullPolicy(k8sImagePullPolicy)
        .withNewResources()
          .addToRequests("cpu", cpuQuantity)
          .addToLimits("cpu", cpuMaxQuantity)
          .addToRequests("memory", memoryQuantity)
          .addToLimits("memory", memoryMaxQuantity)
          .endResources()
        .build()

      PodContainer(newPod, newContainer)
    }
  }

  /**
   * Returns zero, one or two init containers: the sysctl container comes first and the command
   * container second, and Kubernetes runs init containers one at a time in list order.
   */
  def buildInitContainers(): Seq[Container] = {
    val sysctlsContainer: Option[Container] = if (k8sWorkerSecurityContextSysctls.isEmpty) None
    else {
      // Settings {a -> 1, b -> 2} give "sysctl -w a=1; sysctl -w b=2". The order of the commands
      // follows the Map's iteration order.
      val sysctlsCommand = k8sWorkerSecurityContextSysctls.map { case (key, value) =>
        s"sysctl -w $key=$value"
      }.mkString("; ")
      Some(buildInitContainer(sysctlsCommand, "init-sysctl"))
    }

    val commandContainer: Option[Container] = if (k8sWorkerInitContainerCommand.isEmpty) None
    else {
      val container = buildInitContainer(k8sWorkerInitContainerCommand, "init-command")
      // Only the command container gets the worker hostPath mounts, so the init command can work
      // on those directories before the worker starts.
      val containerFn = PodContainer.mountHostPathVolumesForInitContainer(K8sCommon.MR3_HOSTPATH_VOLUME,
        k8sWorkerHostPaths)
      Some(containerFn(container))
    }

    Seq(sysctlsContainer, commandContainer).flatten
  }

  /**
   * The container runs privileged so that sysctl -w can change kernel settings. The command string
   * goes to /bin/sh -c, so it can hold several commands separated by ";".
   */
  private def buildInitContainer(command: String, name: String): Container = {
    val securityContext = new SecurityContextBuilder().withPrivileged(true).build()

    val args = Seq("-c", command)

    new ContainerBuilder()
      .withName(name)
      .withImage(k8sWorkerInitContainerImage)
      .withImagePullPolicy(k8sImagePullPolicy)
      .withCommand("/bin/sh")
      .withArgs(args.asJava)
      .withSecurityContext(securityContext)
      .build()
  }

  def extendEnvCommand(
      container: K8sContainer,
      containerLaunchContext: ContainerLaunchContext): PodContainerExtenderFn = {
    podContainer: PodContainer => {
      // Using ++ builds a new map, so the launch context's environment is not changed. The fixed
      // pairs come after the context entries, so they replace any context entry with the same key.
      val envVarsFromContext: mutable.Map[String, String] = containerLaunchContext.getEnvironment.asScala

      val workerFlag = (MR3Constants.KUBERNETES_POD_WORKER_FLAG, true.toString)
      val tokens = (MR3Constants.KUBERNETES_POD_WORKER_CREDENTIAL_ENV_NAME,
        CommonUtils.encodeByteBufferToString(containerLaunchContext.getTokens))
      val jvmPid = ("JVM_PID", "$$")
      val user = (ApplicationConstants.Environment.USER.name, k8sWorkerUser)
      val localDirs = (ApplicationConstants.Environment.LOCAL_DIRS.name, k8sLocalDirs)

      val containerId = (ApplicationConstants.Environment.CONTAINER_ID.name,
        s"${DAGAppMaster.attemptPrefix}_${container.getId}")

      val allEnvVars = (envVarsFromContext ++ List(workerFlag, tokens, jvmPid, user, localDirs, containerId)).map {
          case (key, value) =>
            new EnvVarBuilder().withName(key).withValue(value).build()
        }.toSeq

      // NM_HOST takes the pod IP and the physical-host variable takes the node IP. Kubernetes
      // fills both through the downward API when the container starts.
      val nmHostEnvVar = new EnvVarBuilder()
        .withName(ApplicationConstants.Environment.NM_HOST.name)
        .withValueFrom(new EnvVarSource(null, new ObjectFieldSelector(null, "status.podIP"), null, null))
        .build()

      val physicalHostEnvVar = new EnvVarBuilder()
        .withName(MR3Constants.PHYSICAL_HOST_ENV_VAR)
        .withValueFrom(new EnvVarSource(null, new ObjectFieldSelector(null, "status.hostIP"), null, null))
        .build()

      val workerCommands = containerLaunchContext.getCommands.asScala
      // The worker command must end with "false" and the shuffle handler copy must end with
      // "true"; this last argument is the only difference between the two command lines apart from
      // the memory options.
      assert(workerCommands.last == "false") // see ContainerWorker.containerUseDaemonShuffleHandler
      val shuffleCommands = getShuffleHandlerProcessCommands(containerLaunchContext)
      assert(shuffleCommands.isEmpty || shuffleCommands.last == "true")

      val workerCommand = workerCommands.mkString(" ")
      // Without a shuffle process the args are ["-c", "<worker cmd>"]. With one they are ["-c",
      // "<shuffle cmd> & <worker cmd>"], so the worker command runs after the shuffle handler
      // command has been started in the background.
      val args: Seq[String] = if (shuffleCommands.isEmpty)
        Seq("-c", workerCommand)
      else {
        val shuffleCommand = shuffleCommands.mkString(" ")
        // Both commands run in one /bin/sh. The shell starts the shuffle handler command in the
        // background and then runs the worker command.
        Seq("-c", Seq(shuffleCommand, workerCommand).mkString(" & "))
      }

      val newPod = podContainer.pod
      val newContainer = new ContainerBuilder(podContainer.container)
        .addAllToEnv(allEnvVars.asJava)
        .addToEnv(nmHostEnvVar)
        .addToEnv(physicalHostEnvVar)
        .withCommand("/bin/sh")
        .withArgs(args.asJava)
        .build()

      PodContainer(newPod, newContainer)
    }
  }

  /**
   * The launch context's environment must contain the daemon-shuffle-handler key, and only the
   * value "0" asks for a separate shuffle process; any other value returns Nil.
   */
  private def getShuffleHandlerProcessCommands(
      containerLaunchContext: ContainerLaunchContext): Seq[String] = {
    val useDaemonShuffleHandler: String = containerLaunchContext.getEnvironment.get(
      ContainerWorker.containerUseDaemonShuffleHandler)
    assert(useDaemonShuffleHandler != null)
    val createShuffleHandlerProcess: Boolean = useDaemonShuffleHandler == "0"

    if (createShuffleHandlerProcess) {
      // Working on a clone leaves the context's own command list unchanged, so the worker command
      // built in extendEnvCommand keeps its original options and its trailing "false".
      val workerCommands = containerLaunchContext.getCommands.asScala.clone()

      // Element 1 holds the Java options; they are rewritten to use shuffleHandlerProcessMemoryMb.
      // Element 2 must begin with the java.io.tmpdir option, otherwise the assertion fails.
      val javaOptsForWorker: String = workerCommands(1)
      val javaOptsUpdatedXmx =
        mr3.common.OptionUtils.addDefaultMemoryJavaOpts(
          javaOptsForWorker, shuffleHandlerProcessMemoryMb, 0)
      workerCommands(1) = javaOptsUpdatedXmx

      assert(workerCommands(2).startsWith(MR3Constants.MR3_JAVA_IO_TMPDIR_OPT))
      // the last command-line argument is set to true for the shuffle handler process
      workerCommands(workerCommands.length - 1) = true.toString

      workerCommands

    } else Nil
  }

  // mount ConfigMap, EmptyDir, HostPath

  def mountConfigMapSecretVolumes: PodContainerExtenderFn =
    // The same volume names and paths that initialize() and the conf settings define are passed
    // through to PodContainer, together with the setting that decides whether the worker secret is
    // mounted.
    PodContainer.mountConfigMapSecretVolumes(
      MR3CONF_CONFIGMAP_WORKER, mr3ConfMountPath, confDirConfigMap, confDirMountDir,
      workerSecret, workerSecretMountDir, mr3Conf.getK8sMountWorkerSecret)

  def mountEmptyDirVolumes: PodContainerExtenderFn =
    PodContainer.mountEmptyDirVolumes(K8sCommon.MR3_EMPTYDIR_VOLUME, k8sWorkerEmptyDirs)

  def mountHostPathVolumes: PodContainerExtenderFn =
    PodContainer.mountHostPathVolumes(K8sCommon.MR3_HOSTPATH_VOLUME, k8sWorkerHostPaths)

  def mountAdditionalHostPathVolumes: PodContainerExtenderFn =
    PodContainer.mountHostPathVolumes(K8sCommon.MR3_ADDITIONAL_HOSTPATH_VOLUME,
      k8sWorkerAdditionalHostPaths)

  def mountPersistentVolumeClaims: PodContainerExtenderFn =
    PodContainer.mountPersistentVolumeClaims(workerPersistentVolumeClaimMountMap)

  def addHostAliases: PodContainerExtenderFn =
    PodContainer.addHostAliases(hostAliasMap)

  def addTolerations: PodContainerExtenderFn =
    PodContainer.addTolerations(k8sWorkerTolerationSpecs)

  def addNodeAffinity: PodContainerExtenderFn =
    PodContainer.addNodeAffinity(k8sWorkerNodeAffinitySpecs)

  /**
   * No probe is added when the shuffle port is missing or not positive, or when the initial delay
   * or period is not positive. Delay and period are read from MR3Conf each time the function is
   * applied.
   */
  def addLivenessProbe(shufflePort: Option[Int]): PodContainerExtenderFn = { podContainer: PodContainer =>
    def initialDelay: Int = mr3Conf.getK8sLivenessProbeInitialDelay
    def period: Int = mr3Conf.getK8sLivenessProbePeriod

    if (shufflePort.isEmpty || shufflePort.get <= 0 || initialDelay <= 0 || period <= 0)
      podContainer
    else {
      // The probe only checks that a TCP connection to the shuffle port succeeds.
      val newContainer = new ContainerBuilder(podContainer.container)
        .withNewLivenessProbe()
          .withNewTcpSocket()
            .withPort(new IntOrString(new Integer(shufflePort.get)))
          .endTcpSocket()
          .withInitialDelaySeconds(initialDelay)
          .withPeriodSeconds(period)
          .endLivenessProbe()
        .build()

        val newPod = podContainer.pod

        PodContainer(newPod, newContainer)
    }
  }

  // local persistent volume claims

  def mountLocalDirPersistentVolumeClaims(pvcNames: Seq[String]): PodContainerExtenderFn = {
    // There must be exactly one claim name per local-dir mount path. For claims ["p-1", "p-2"] and
    // paths ["/d1", "/d2"], "p-1" is mounted at "/d1" and "p-2" at "/d2".
    assert(pvcNames.length == localDirPersistentVolumes.length, s"$pvcNames $localDirPersistentVolumes")
    val localDirPersistentVolumeClaimMountMap =
      pvcNames.zip(localDirPersistentVolumes).toMap

    PodContainer.mountPersistentVolumeClaims(localDirPersistentVolumeClaimMountMap)
  }

  // returns successfully created PVCs
  def createLocalDirPersistentVolumeClaims(podName: String): Seq[String] = {
    val pvcNames = getLocalDirPersistentVolumeClaimNames(podName)
    pvcNames.flatMap { pvcName =>
      try {
        LOG.info(s"Creating PersistentVolumeClaim for ContainerWorker Pod $podName: $pvcName")
        val pvc = getLocalDirPersistentVolumeClaim(pvcName)
        k8sClient.persistentVolumeClaims().create(pvc)
        Some(pvcName)
      } catch {
        case NonFatal(e) =>
          LOG.error(s"Failed to create PersistentVolumeClaim " +
            s"for ContainerWorker Pod $podName: $pvcName", e)
          None
      }
    }
  }

  /**
   * The claim names are worked out again from the pod name, so no record of created claims is
   * needed. A failure is logged and the loop goes on to the next claim.
   */
  def deleteLocalDirPersistentVolumeClaims(podName: String): Unit = {
    val pvcNames = getLocalDirPersistentVolumeClaimNames(podName)
    pvcNames.foreach { pvcName =>
      try {
        k8sClient.persistentVolumeClaims().withName(pvcName).delete()
        LOG.info(s"Requested deleting PersistentVolumeClaim: $podName, $pvcName")
      } catch {
        case NonFatal(e) =>
          LOG.error(s"Failed to request deleting PersistentVolumeClaim: $podName, $pvcName", e)
      }
    }
  }

  /**
   * Each claim uses the configured storage class and size; the size string is given as the
   * quantity amount with no separate format.
   */
  private def getLocalDirPersistentVolumeClaim(pvcName: String): PersistentVolumeClaim = {
    val storage = new QuantityBuilder(false)
      .withAmount(localDirPersistentVolumeStorage).build()
    K8sCommon.createPersistentVolumeClaim(pvcName,
      localDirPersistentVolumeStorageClass, storage)
  }

  /**
   * For pod "w-3" with two local-dir volumes this yields "w-3-1" and "w-3-2"; with none it yields
   * an empty Seq.
   */
  private def getLocalDirPersistentVolumeClaimNames(podName: String): Seq[String] = {
    (1 to localDirPersistentVolumes.length).map { index => s"$podName-$index" }
  }
}
