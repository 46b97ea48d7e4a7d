/*
 * Runs the application master (DAGAppMaster) on Kubernetes: submitting an application creates a
 * Service, then a Deployment for the master Pod, and records the application id in a set that
 * getApplicationReport and killApplication require. Reports start from the base report, then get a
 * token, host and port, then a state derived from the phases of every Pod whose name starts with
 * the master Pod name. start() must run before submit or kill, because it builds the extender that
 * creates volume claims, the config map and the Deployment content; close() releases it. An
 * application id may take its timestamp from an environment variable, and shutdownAppMasterPod
 * never kills an id whose timestamp matches that variable.
 */
package mr3.client

import java.io.IOException

import io.fabric8.kubernetes.api.model.{IntOrString, Pod, Service, ServiceBuilder}
import org.apache.hadoop.yarn.api.records._
import java.util.UUID

import mr3.api.common._
import mr3.common.EnvironmentUtils
import mr3.common.k8s.{DeploymentContainer, K8sCommon}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration._

private[client] object AMK8sClient {
  val LOG: Logger = Logger(org.slf4j.LoggerFactory.getLogger(s"client.${AMK8sClient.getClass.getSimpleName}"))

  /**
   * When this variable holds a valid Long, createApplication uses it as the cluster timestamp with
   * sequence number 0, and shutdownAppMasterPod refuses to kill an application whose timestamp
   * equals it.
   */
  val MR3_APPLICATION_ID_TIMESTAMP_ENV_NAME: String =
    "MR3_APPLICATION_ID_TIMESTAMP"
}

private[client] class AMK8sClient(mr3Conf: MR3Conf) extends AMLocalClient(mr3Conf) {

  import AMK8sClient.LOG
  import AMK8sClient.MR3_APPLICATION_ID_TIMESTAMP_ENV_NAME

  /**
   * Ids this client knows about, guarded by synchronizing on the set itself; submitApplication and
   * registerApplication add ids, killApplication removes them.
   */
  private[this] val allDagAppMasters = mutable.Set[ApplicationId]()

  /**
   * Read once at construction; without the environment variable a fresh random UUID is used, so
   * the key differs between instances. The same key goes into the master's environment and into
   * the client-to-AM token placed in reports.
   */
  private[this] val clientToAmTokenKey: String = {
    val envName = MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME
    val keyFromEnv = EnvironmentUtils.getEnvString(envName)
    keyFromEnv foreach { envVal =>
      LOG.info(s"Using the key in environment variable $envName")
    }
    keyFromEnv getOrElse {
      LOG.warn(s"Environment variable $envName not found, using a random key")
      UUID.randomUUID().toString
    }
  }

  /**
   * Null until start() runs; Pod creation, Pod cleanup and close() all use it.
   */
  private[this] var deploymentContainerExtender: AMDeploymentContainerExtender = _

  override def start(): Unit = {
    super.start()

    // Relies on super.start() having set k8sClient, which the extender needs.
    assert(k8sClient != null)

    deploymentContainerExtender = new AMDeploymentContainerExtender(k8sClient, mr3Conf)
    deploymentContainerExtender.initialize()
    LOG.info("Initialized AMDeploymentContainerExtender")
  }

  override def close(): Unit = {
    // The extender is closed only when k8sClient was set, then the base client is closed.
    if (k8sClient != null) {
      deploymentContainerExtender.close()
      LOG.info("Closed AMDeploymentContainerExtender")
    }
    super.close()
  }

  /**
   * With the variable set to 12345, every call returns the same id, with timestamp 12345 and
   * sequence number 0; with it unset or unparsable, the base class makes the id.
   */
  override def createApplication(): ApplicationId = {
    val appIdTimestampFromEnv: Option[Long] = getAppIdTimestampFromEnv

    if (appIdTimestampFromEnv.isDefined) {
      LOG.info(s"Using the timestamp in environment variable $MR3_APPLICATION_ID_TIMESTAMP_ENV_NAME")
      ApplicationId.newInstance(appIdTimestampFromEnv.get, 0)
    } else {
      LOG.info(s"Environment variable $MR3_APPLICATION_ID_TIMESTAMP_ENV_NAME not found")
      super.createApplication()
    }
  }

  /**
   * Order matters: base submission yields the id, then the Service, then the Pod (which blocks
   * until the Pod is listed), and only then is the id registered. An interrupt restores the
   * thread's flag before being wrapped. The worker headless Service is attempted after the try, so
   * its exceptions are not wrapped here.
   */
  def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    val appId = try {
      val (appId, _) = submitBaseApplication(appSubmitContext)

      tryCreateK8sMasterService(appId)

      tryCreateK8sMasterPod(appSubmitContext, appId)

      allDagAppMasters.synchronized {
        allDagAppMasters += appId
      }

      // does not wait until RUNNING
      appId
    } catch {
      case ie: InterruptedException =>
        Thread.currentThread().interrupt()
        throw new MR3Exception("submitApplication() interrupted", ie)
    }

    tryCreateK8sWorkerHeadlessServiceIfInKubernetes()
    appId
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  private def tryCreateK8sMasterService(appId: ApplicationId): Unit = {
    val serviceName: String = K8sCommon.masterServiceName(appId)
    val serviceLabel: String = K8sCommon.masterServiceLabel(appId)
    val name: String = "DAGAppMaster Service"

    // Creation is passed as a function so tryCreateK8sService decides whether and when to call it.
    def creator(): Unit = createK8sMasterService(serviceName, serviceLabel)

    tryCreateK8sService(serviceName, name, creator)
  }

  /**
   * The Service selects master Pods by label and exposes two ports: the configured client port
   * forwarded to a fixed target port, and the Prometheus port forwarded to the same number.
   */
  private def createK8sMasterService(serviceName: String, serviceLabel: String): Unit = {
    import io.fabric8.kubernetes.api.model.ServicePort
    import io.fabric8.kubernetes.api.model.ServicePortBuilder

    val port = mr3Conf.getK8sAmServicePort()

    val servicePort: ServicePort =
      new ServicePortBuilder()
        .withName("dag-client-server")
        .withPort(port)
        .withTargetPort(new IntOrString(MR3Constants.KUBERNETES_MASTER_SERVICE_TARGET_PORT))
        .build()

    // needed for Prometheus to collect metrics
    val prometheusPort: Int = mr3Conf.getPrometheusHttpServerPort()

    val prometheusServicePort: ServicePort =
      new ServicePortBuilder()
        .withName("prometheus-client")
        .withPort(prometheusPort)
        .withTargetPort(new IntOrString(prometheusPort))
        .build()

    val service: Service =
      new ServiceBuilder()
        .withNewMetadata()
        .withName(serviceName)
        .endMetadata()
        .withNewSpec()
        .withPorts(servicePort, prometheusServicePort)  // for Prometheus
        .withSelector(Map(MR3Constants.KUBERNETES_MASTER_SERVICE_LABEL -> serviceLabel).asJava)
        .endSpec()
        .build()
    k8sClient.services.create(service)
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  private def tryCreateK8sMasterPod(appSubmitContext: ApplicationSubmissionContext, appId: ApplicationId): Unit = {
    // Detection is by name prefix, so if a matching Pod already exists nothing is created and the
    // existing master is used.
    var podExists: Boolean = checkK8sPod(appId)

    if (podExists) {
      LOG.info(s"DAGAppMaster Pod detected: $appId")
    } else {
      val masterPodName = K8sCommon.masterPodName(appId)

      // Volume claims and the config map must exist before the Pod that mounts them; if Pod
      // creation fails, the claims are deleted before rethrowing as MR3Exception.
      val pvcNames: Seq[String] = deploymentContainerExtender.createLocalDirPersistentVolumeClaims(masterPodName)

      deploymentContainerExtender.createMr3ConfConfigMap()

      try {
        createK8sPod(appSubmitContext, appId, pvcNames)
      } catch {
        case ex: Exception =>
          deploymentContainerExtender.deleteLocalDirPersistentVolumeClaims(masterPodName)
          throw new MR3Exception(s"Error in creating DAGAppMaster Pod: $appId", ex)
      }

      // Polls once per second with no timeout. checkK8sPod returns false on listing errors, so the
      // loop ends only when the Pod is listed or sleep is interrupted.
      while (!podExists) {
        Thread.sleep(1.second.toMillis)
        podExists = checkK8sPod(appId)
      }
    }
  }

  private def checkK8sPod(appId: ApplicationId): Boolean = {
    val masterPodName = K8sCommon.masterPodName(appId)
    LOG.info(s"Checking all Pods for DAGAppMaster Pod $masterPodName")
    try {
      val pods: Seq[Pod] = k8sClient.pods.list.getItems.asScala
      pods.foreach { pod =>
        LOG.info(s"Found Pod with name ${pod.getMetadata.getName}")
      }
      // Prefix match, so any Pod whose name extends the master Pod name counts as found.
      val found = pods.exists(pod => pod.getMetadata.getName.startsWith(masterPodName))
      found
    } catch {
      case ex: Exception =>
        LOG.error(s"Failed to check Pod: $masterPodName", ex)
        false
    }
  }

  @throws[IOException]
  private def createK8sPod(appSubmitContext: ApplicationSubmissionContext,
                           appId: ApplicationId,
                           pvcNames: Seq[String]): Unit = {
    LOG.info(s"Trying to create DAGAppMaster Pod: $appId")

    val initDeploymentContainer: DeploymentContainer = DeploymentContainer.createNew

    // reduce(_ andThen _) chains the stages in listed order: setup runs first, the liveness probe
    // is added last, and each stage takes and returns a DeploymentContainer.
    val accumExtender: DeploymentContainer => DeploymentContainer =
      Seq(
        deploymentContainerExtender.setupDeploymentContainer(appSubmitContext),
        deploymentContainerExtender.addPodAffinityMatchLabel,
        deploymentContainerExtender.extendEnvCommand(clientToAmTokenKey, appSubmitContext),
        deploymentContainerExtender.mountConfigMapSecretVolumes,
        deploymentContainerExtender.mountEmptyDirVolumes,
        deploymentContainerExtender.mountHostPathVolumes,
        deploymentContainerExtender.mountPersistentVolumeClaims,
        deploymentContainerExtender.mountLocalDirPersistentVolumeClaims(pvcNames),
        deploymentContainerExtender.addHostAliases,
        deploymentContainerExtender.addTolerations,
        deploymentContainerExtender.addReadinessProbe,
        deploymentContainerExtender.addLivenessProbe
      ).reduce(_ andThen _)

    val finalDeploymentContainer: DeploymentContainer = accumExtender(initDeploymentContainer)

    // The master Deployment is built without an init container.
    val launchDeployment = DeploymentContainer.buildDeployment(finalDeploymentContainer, initContainer = None)

    k8sClient.apps.deployments.create(launchDeployment)
  }

  def getApplicationReport(appId: ApplicationId): ApplicationReport = {
    // Runs outside the try, so an unknown id throws its own MR3Exception instead of being wrapped.
    checkAppId(appId)
    try {
      val report = getBaseApplicationReport(appId)

      setTokenHostPort(appId, report)

      /* Section for updating YarnApplicationState state */ {
        val masterPodName = K8sCommon.masterPodName(appId)

        val masterPods: Seq[Pod] = getMasterPods(appId)

        // No matching Pod is an error; the catch below wraps it in another MR3Exception.
        if (masterPods.isEmpty) {
          throw new MR3Exception(s"No Pod found for DAGAppMaster: $masterPodName, $appId")
        } else {
          val states = masterPods.map { masterPod => getYarnApplicationState(masterPod) }
          assert(states.forall { state => Seq(
            YarnApplicationState.RUNNING,
            YarnApplicationState.SUBMITTED,
            YarnApplicationState.FINISHED,
            YarnApplicationState.KILLED
          ).contains(state) } )
          // The highest-priority state wins. Example: one Pod Running and one being deleted
          // (KILLED) gives RUNNING; Pending plus Succeeded gives SUBMITTED.
          val newYarnApplicationState = states.maxBy(state => yarnAppStatePriority(state))

          report.setYarnApplicationState(newYarnApplicationState)

          // FAILED is reported only when the combined state is FINISHED and some Pod not being
          // deleted is in phase "failed". Example: a Failed Pod plus a deleting Pod gives states
          // FINISHED and KILLED, so FINISHED wins and the result is FAILED.
          val newFinalApplicationStatus =
            if (newYarnApplicationState == YarnApplicationState.FINISHED &&
                masterPods.exists { pod =>
                  pod.getMetadata.getDeletionTimestamp == null &&
                    "failed".equalsIgnoreCase(pod.getStatus.getPhase) })
              FinalApplicationStatus.FAILED
            else
              getFinalApplicationStatus(newYarnApplicationState)
          report.setFinalApplicationStatus(newFinalApplicationStatus)
        }
      }

      report
    } catch {
      case ex: Exception =>
        LOG.error("Error in getApplicationReport()", ex)
        throw new MR3Exception("Failed to getApplicationReport()", ex)
    }
  }

  /**
   * With no configured host, uses the in-cluster DNS name, e.g. service name "x" in namespace "ns"
   * gives "x.ns.svc.cluster.local". The port always comes from configuration.
   */
  protected def getAmHostPort(appId: ApplicationId): (String, Int) = {

    val amServiceHost = mr3Conf.getK8sAmServiceHost()

    val host = if (amServiceHost.isEmpty) {
      /* if the Service host is not specified */
      K8sCommon.masterServiceName(appId) + "." + mr3Conf.getK8sNamespace() + ".svc.cluster.local"
    } else
      amServiceHost

    val port = mr3Conf.getK8sAmServicePort()

    LOG.info(s"Kubernetes client uses DAGAppMaster Service: $host, $port")

    (host, port)
  }

  private def setTokenHostPort(appId: ApplicationId, report: ApplicationReport): Unit = {

    import MR3Constants.MR3_WORKER_MODE_LOCAL
    import MR3Constants.MR3_WORKER_MODE_YARN
    import MR3Constants.MR3_WORKER_MODE_KUBERNETES

    // Local and Kubernetes worker modes get a token, host and port; YARN mode leaves the report
    // unchanged. Any other value throws MatchError, which getApplicationReport wraps.
    workerMode match {
      case MR3_WORKER_MODE_LOCAL | MR3_WORKER_MODE_KUBERNETES =>
        report.setClientToAMToken(createClientToAmToken(appId, clientToAmTokenKey))

        val (amHost, amPort) = getAmHostPort(appId)
        report.setHost(amHost)
        report.setRpcPort(amPort)

      case MR3_WORKER_MODE_YARN =>
    }
  }

  /**
   * Unlike checkK8sPod, listing errors propagate to the caller here.
   */
  private def getMasterPods(appId: ApplicationId): Seq[Pod] = {
    val masterPodName = K8sCommon.masterPodName(appId)

    val podList = k8sClient.pods.list
    val pods: Seq[Pod] = podList.getItems.asScala

    pods.filter(_.getMetadata.getName.startsWith(masterPodName))
  }

  private def getYarnApplicationState(masterPod: Pod): YarnApplicationState = {
    LOG.info("Pod found for DAGAppMaster: " + masterPod.getMetadata.getName + ", " +
      masterPod.getStatus.getPhase + ", " + (masterPod.getMetadata.getDeletionTimestamp != null))

    // Expected values for Pod phase: "Running", "Pending", "Succeeded", "Failed"

    val isDeleted = masterPod.getMetadata.getDeletionTimestamp != null

    // A deletion timestamp takes precedence over the phase, so a Pod still Running but being
    // deleted counts as KILLED.
    if (isDeleted)
      YarnApplicationState.KILLED
    else {
      val phase = masterPod.getStatus.getPhase.toLowerCase

      phase match {
        case "running" => YarnApplicationState.RUNNING
        case "pending" => YarnApplicationState.SUBMITTED
        case "succeeded" | "failed" => YarnApplicationState.FINISHED
        // An unknown phase is logged and treated as finished.
        case otherwise => {
          LOG.warn("Unknown phase " + phase + " for Pod " + masterPod.getMetadata.getName)
          YarnApplicationState.FINISHED
        }
      }
    }
  }

  /**
   * Ranking for maxBy in getApplicationReport; it covers exactly the four states
   * getYarnApplicationState can return, and any other state would throw MatchError.
   */
  private def yarnAppStatePriority(state: YarnApplicationState): Int = {
    state match {
      case YarnApplicationState.RUNNING => 4
      case YarnApplicationState.SUBMITTED => 3
      case YarnApplicationState.FINISHED => 2
      case YarnApplicationState.KILLED => 1
    }
  }

  private def getFinalApplicationStatus(currentState: YarnApplicationState): FinalApplicationStatus = {
    // FinalApplicationStatus differs from YarnApplicationState only when YarnApplicationState is FINISHED
    //   FinalApplicationStatus can be SUCCEEDED, FAILED or KILLED
    //   YarnApplicationState can be FINISHED if FinalApplicationStatus is SUCCEEDED or FAILED

    if (currentState == YarnApplicationState.FINISHED)
      // A FINISHED state reports SUCCEEDED here; getApplicationReport reports FAILED for a Pod in phase "failed".
      FinalApplicationStatus.SUCCEEDED
    else
      FinalApplicationStatus.UNDEFINED
  }

  /**
   * The Service and the Deployment are deleted in separate tries, so a failure in one is logged
   * without blocking the other. Claim deletion and removal from the set follow either way.
   */
  def killApplication(appId: ApplicationId): Unit = {
    checkAppId(appId)
    val serviceName = K8sCommon.masterServiceName(appId)
    try {
      k8sClient.services.withName(serviceName).delete()
      LOG.info("Requested stopping Master service: " + serviceName)
    } catch {
      case ex: Exception => LOG.error("Failed to stop Master service: " + serviceName, ex)
    }

    val masterPodName = K8sCommon.masterPodName(appId)
    try {
      k8sClient.apps.deployments.withName(masterPodName).delete()
      LOG.info("Requested stopping Master Pod: " + masterPodName)
    } catch {
      case ex: Exception => LOG.error("Failed to stop Master Pod: " + masterPodName, ex)
    }

    deploymentContainerExtender.deleteLocalDirPersistentVolumeClaims(masterPodName)

    allDagAppMasters.synchronized {
      allDagAppMasters -= appId
    }
  }

  def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler = {
    new DAGClientRPC(appId, mr3Conf, this)
  }

  /**
   * No local resources exist for this client, so there is nothing to destroy.
   */
  def destroyLocalApplication(appId: ApplicationId): Unit = {
  }

  @throws[MR3Exception]
  private def checkAppId(appId: ApplicationId): Unit = {
    allDagAppMasters.synchronized {
      if (!allDagAppMasters.contains(appId))
        throw new MR3Exception(s"unknown $appId")
    }
  }

  /**
   * Registers an id without creating any resources, so a master that already runs can then be
   * queried or killed through this client.
   */
  override def registerApplication(appId: ApplicationId): Unit = {
    LOG.info(s"Registering Application $appId")
    allDagAppMasters.synchronized {
      allDagAppMasters += appId
    }
  }

  def shutdownAppMasterPod(appId: ApplicationId): Unit = {
    // Example: with the variable set to 5000, an id with timestamp 5000 is only warned about; an
    // unset variable or another timestamp leads to killApplication, which throws MR3Exception if
    // the id is unknown.
    val useTimestampFromEnv: Boolean = {
      val appIdTimetampFromEnv: Option[Long] = getAppIdTimestampFromEnv
      appIdTimetampFromEnv.contains(appId.getClusterTimestamp)
    }

    if (useTimestampFromEnv) {
      LOG.warn(s"Cannot stop DAGAppMaster because $appId is from $MR3_APPLICATION_ID_TIMESTAMP_ENV_NAME")
    }
    else {
      LOG.info(s"Ready to stop DAGAppMaster because $appId is not shared")
      killApplication(appId)
    }
  }

  private def getAppIdTimestampFromEnv: Option[Long] = {
    val envName = MR3_APPLICATION_ID_TIMESTAMP_ENV_NAME
    val envVal: Option[String] = EnvironmentUtils.getEnvString(envName)

    // An unparsable value such as "abc" is logged and treated as absent, so callers behave as if
    // the variable were unset.
    envVal flatMap { v =>
      try {
        Some(v.toLong)
      } catch {
        case ex: NumberFormatException =>
          LOG.error(s"$envName invalid: $v", ex)
          None
      }
    }
  }

  /**
   * This client never reports that it can stop the proxy.
   */
  def canStopProxy: Boolean = false
}
