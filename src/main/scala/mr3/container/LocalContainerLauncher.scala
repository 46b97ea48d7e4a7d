/*
 * Runs containers inside the current process for local worker mode. handle routes launch, stop and
 * completion events. A launch builds a ContainerWorker from a merged environment, runs it, and
 * tells the AM container whether the launch succeeded or failed. Each launched container gets a
 * cancel promise in a concurrent map: a stop request completes that promise to end the worker, and
 * completion removes the entry. Stop and completion for a container must come after its launch,
 * because both assert that the map holds its promise.
 */
package mr3.container

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import mr3.api.DAGID
import mr3.api.common.{Logger, MR3Conf}
import mr3.common.{CommonUtils, EnvironmentUtils, Utils}
import mr3.dag.{DAGClassLoader, ResourceSchedulerTypeLocal}
import mr3.master.DAGAppMaster
import mr3.worker.{ContainerResult, ContainerWorker}
import mr3.{AppContext, MR3Runtime}
import org.apache.hadoop.yarn.api.records.{ContainerLaunchContext, LocalResource}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.{ExecutionContextExecutorService, Promise}

private[container] object LocalContainerLauncher {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[LocalContainerLauncher].getSimpleName))
}
private[mr3] abstract class LocalContainerLauncher(
  sessionBinaryConfLocalResources: Map[String, LocalResource], appContext: AppContext, mr3Conf: MR3Conf)
    extends ContainerLauncher(classOf[LocalContainerLauncher].getSimpleName) {

  /**
   * Both execution contexts are the shared executionContext of appContext.
   */
  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext
  protected def callbackExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  /**
   * Keyed by ContainerID. launchRequest adds the entry, stopRequest completes its promise, and
   * containerCompleted removes it.
   */
  private[this] val cancelPromises = new ConcurrentHashMap[ContainerID, Promise[Unit]]()

  private[this] val envForServiceProviderMetaData: Map[String, String] =
    MR3Runtime.env.getEnvForServiceProviderMetaDataInLocalWorkerMode(mr3Conf.toHadoopConf)

  def initialize(): Unit = {
  }

  override def start(): Unit = {
    super.start()
  }

  override def stop(): Unit = {
    super.stop()
  }

  def handle(event: ContainerLauncherEvent): Unit = {
    event match {
      case request: ContainerLauncherEventLaunchRequest => {
        // Launches in local mode are never expected to be reserved in the resource scheduler, and
        // the assertion fails if one is.
        assert(!request.reservedInResourceScheduler)
        launchRequest(request.container, request.containerLaunchContext)
      }
      case request: ContainerLauncherEventStopRequest => {
        // Only stop requests that come from the AM container are expected here.
        assert(request.isFromAmContainer)
        stopRequest(request.container)
      }
      case completed: ContainerLauncherEventContainerCompleted => {
        assert(!completed.reservedInResourceScheduler)
        containerCompleted(completed.container)
      }
    }
  }

  def stopThenDeleteAllContainerWorkers(): Unit = {
  }

  private def launchRequest(container: Container, containerLaunchContext: ContainerLaunchContext): Unit = {
    val containerId = container.getId
    try {
      val containerWorker = createLocalContainerWorker(containerId, containerLaunchContext, container.getResource)
      val containerResult = Promise[ContainerResult]()
      val cancel = Promise[Unit]()

      // Result handling is set up before run is called. Its block then notifies the local resource
      // scheduler that this container has completed.
      containerWorker.handleContainerResult(
        containerResult,
        callbackExecutionContext,
        Some(containerId),
        Some(cancel)) {
          appContext.localResourceScheduler.containerCompleted(containerId)
        }

      // The promise is stored before the worker runs, so a stop request that arrives while run is
      // in progress can still find it.
      cancelPromises.put(containerId, cancel)
      containerWorker.run(containerResult, callbackExecutionContext, Some(cancel.future))

      // Reached only if creating and running the worker throw nothing. Any Throwable raised
      // earlier is logged and reported as a launch failure instead.
      appContext.dispatchToAmContainer(AMContainerEventContainerLaunched(containerId, LocalContainer.host, None))
    } catch {
      case th: Throwable => {
        LocalContainerLauncher.LOG.error(s"Failed to create and launch Container for $containerId", th)
        appContext.dispatchToAmContainer(AMContainerEventContainerLaunchFailed(containerId))
      }
    }
  }

  @throws[IOException]
  private def createLocalContainerWorker(containerId: ContainerID,
                                         containerLaunchContext: ContainerLaunchContext,
                                         containerResource: Utils.MR3Resource): ContainerWorker = {

    val pid: String = ""
    val containerIdStr: String = containerId.toString
    val appIdStr: String = appContext.appAttemptId.getApplicationId.toString
    val attemptNumber: Int = appContext.appAttemptId.getAttemptId

    val jobUserName = appContext.jobUserName
    val conf = mr3Conf.toHadoopConf
    val credentials = CommonUtils.convertBytesToCredentials(containerLaunchContext.getTokens.array())
    // Shifting left by 20 multiplies by 1048576. For example, 4096 MB becomes 4294967296 bytes.
    val containerMemoryBytes = containerResource.memoryMb << 20   // MB to bytes

    val containerNativeFraction: Double = mr3Conf.getAmLocalResourceSchedulerNativeFraction
    // For example, 4294967296 bytes with a fraction of 0.25 gives 1073741824 bytes.
    val containerNativeMemoryBytes: Long = (containerMemoryBytes * containerNativeFraction).toLong

    // Later ++= calls overwrite earlier keys. Launch-context variables therefore override the
    // service-provider metadata, and the local container variables override both.
    val env = mutable.Map[String, String]()
    env ++= envForServiceProviderMetaData
    env ++= containerLaunchContext.getEnvironment.asScala

    // The attempt prefix is added only to the ID given to the environment, and the worker itself
    // receives the unprefixed containerIdStr.
    val adjustedContainerIdStr: String = DAGAppMaster.attemptPrefix + "_" + containerIdStr
    val localContainerEnv = EnvironmentUtils.getLocalContainerEnv(
      adjustedContainerIdStr,
      appContext.nodeHost,
      appContext.localDirs.mkString(","),
      appContext.logDirs.mkString(","),
      jobUserName, appContext.workingDir, conf)
    env ++= localContainerEnv

    // Expansion is applied to the fully merged map, after all three sources have been added.
    EnvironmentUtils.expandEnvironmentForLocalContainer(env)
    val containerEnv = env.asJava

    val taskComminicatorClient = appContext.localTaskCommunicatorClient
    new ContainerWorker(pid, containerIdStr, appIdStr, attemptNumber, appContext.workingDir,
      appContext.amKeytabPath, credentials, jobUserName, appContext.localDirs,
      containerMemoryBytes, containerNativeMemoryBytes, containerEnv,
      mr3Conf, taskComminicatorClient, ResourceSchedulerTypeLocal, sessionBinaryConfLocalResources,
      localDagClassLoaderProducer, isInKubernetes = false, prometheusEnabled = false,
      new AtomicBoolean(false), 0)
  }

  /**
   * Workers look up a DAG's class loader from the DAGs that the app context has running.
   */
  private def localDagClassLoaderProducer(dagId: DAGID): DAGClassLoader =
    appContext.getRunningDagClassLoader(dagId)

  private def stopRequest(container: Container): Unit = {
    val containerId = container.getId
    val cancel: Promise[Unit] = cancelPromises.get(containerId)
    assert(cancel != null, containerId)
    // trySuccess returns false if the promise is already complete, for example after an earlier
    // stop request or cancellation. In that case the call only logs a warning.
    if (cancel.trySuccess(())) {
      LocalContainerLauncher.LOG.info(s"Cancelling Container $containerId")
    } else {
      LocalContainerLauncher.LOG.warn(s"Cannot cancel an already completed Container $containerId")
    }
  }

  private def containerCompleted(container: Container): Unit = {
    val containerId = container.getId
    // remove returns null when there is no entry, so the assertion requires that launchRequest
    // stored a promise for this container.
    val prev = cancelPromises.remove(containerId)
    assert(prev != null, containerId)
  }
}
