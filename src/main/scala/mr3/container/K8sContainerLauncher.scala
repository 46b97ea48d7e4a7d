/*
 * Launches and stops ContainerWorker Pods on Kubernetes in response to container launcher events.
 * A launch builds a PodContainer by chaining extender functions, registers the container with
 * PodStateUpdater, then creates the Pod, and undoes the registration and volume claims if creation
 * fails. Polling and watch snapshot producers feed PodStateUpdater, so the updater is started
 * before them and stopped after them. A flag guarded by PodStateUpdater's monitor lets
 * stopThenDeleteAllContainerWorkers refuse further Pod launches while it waits for deletion.
 */
package mr3.container

import io.fabric8.kubernetes.client.KubernetesClient
import java.util.concurrent.ScheduledExecutorService
import mr3.api.common.{Logger, MR3Conf}
import mr3.common.k8s.PodContainer
import mr3.common.{AsyncHandling, Utils}
import mr3.container.k8s._
import mr3.worker.ContainerWorker
import mr3.AppContext
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext
import org.slf4j.LoggerFactory
import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration._
import scala.util.control.NonFatal

private[container] object K8sContainerLauncher {
  val LOG = Logger(LoggerFactory.getLogger(classOf[K8sContainerLauncher].getSimpleName))
}

private[mr3] abstract class K8sContainerLauncher(appContext: AppContext, k8sClient: KubernetesClient, mr3Conf: MR3Conf)
  extends ContainerLauncher(classOf[K8sContainerLauncher].getSimpleName) {
  import K8sContainerLauncher.LOG

  /**
   * Single-thread daemon pool handed to the polling producer; stop() shuts it down only after that
   * producer has stopped, allowing up to 30 seconds.
   */
  private[this] val scheduledExecutorService: ScheduledExecutorService =
    Utils.newScheduledThreadPool(1, "K8sContainerLauncher", rethrow = false, ugi = None, isDaemon = true)

  private[this] val podContainerExtender = new WorkerPodContainerExtender(appContext, k8sClient, mr3Conf)

  /**
   * Also serves as the lock object for canSendPodStateEventAdd and as the monitor that
   * stopThenDeleteAllContainerWorkers waits on.
   */
  private[this] val podStateUpdater = new PodStateUpdater(appContext, k8sClient, mr3Conf, podContainerExtender) with AsyncHandling[PodStateEvent]

  /**
   * Read and written only while holding podStateUpdater's monitor. Nothing here sets it back to
   * true, so after the first delete-all request every later non-reserved launch is refused.
   */
  private[this] var canSendPodStateEventAdd = true

  private[this] val podsPollingSnapshotProducer =
    new PodsPollingSnapshotProducer(appContext, mr3Conf, k8sClient, scheduledExecutorService, podStateUpdater)
  private[this] val podsWatchSnapshotProducer = new PodsWatchSnapshotProducer(appContext, k8sClient, podStateUpdater)

  /**
   * First port of the comma-separated list, e.g. " 15551, 15552" gives Some(15551). An empty
   * setting gives None, and any non-integer entry discards the whole list with a warning, also
   * giving None.
   */
  private[this] val shufflePortFirst: Option[Int] = {
    val shufflePorts: Seq[Int] = try {
      mr3Conf.getK8sShuffleProcessPorts.split(",").map(_.trim).filter(_.nonEmpty).map(_.toInt).toSeq
    } catch {
      case e: NumberFormatException =>
        ContainerWorker.LOG.warn(MR3Conf.MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS + " should contain comma-separated integers", e)
        Nil  // set to empty
    }
    shufflePorts.headOption
  }

  def initialize(): Unit = podContainerExtender.initialize()

  /**
   * The updater's handler starts first so it is running before either producer begins sending it
   * snapshots; the base launcher starts last.
   */
  override def start(): Unit = {
    podStateUpdater.startHandler()
    podsPollingSnapshotProducer.start()
    podsWatchSnapshotProducer.start()
    super.start()
  }

  /**
   * Runs in the reverse order of start(): event intake stops first, then the producers, then the
   * updater they feed, then their pool, and the extender is closed last.
   */
  override def stop(): Unit = {
    super.stop()
    podsWatchSnapshotProducer.stop()
    podsPollingSnapshotProducer.stop()
    podStateUpdater.stopHandler()
    Utils.shutdownScheduledThreadPool(scheduledExecutorService, 30 seconds)
    podContainerExtender.close()
  }

  // stops accepting new ContainerWorker Pods, asks PodStateUpdater to delete all of them,
  //   and waits on podStateUpdater for up to 60 seconds
  def stopThenDeleteAllContainerWorkers(): Unit = {
    // Holding the monitor is needed for wait() and keeps launchRequest from checking the flag
    // midway. wait() releases the monitor and returns on a notify or after 60 seconds, without
    // telling which.
    podStateUpdater.synchronized {
      try {
        canSendPodStateEventAdd = false
        podStateUpdater.handle(PodStateEventDeleteAllThenStop)
        podStateUpdater.wait((60 seconds).toMillis)
      } catch {
        case e: InterruptedException =>
          LOG.error("Deleting all Pods may have failed", e)
      }
    }
  }

  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  /**
   * Assumes the scheduler is a K8sResourceScheduler; any other type throws ClassCastException at
   * the cast.
   */
  private def resourceScheduler: K8sResourceScheduler = appContext.resourceScheduler.asInstanceOf[K8sResourceScheduler]

  /**
   * Completion of a reserved container is only logged, because it was never registered with
   * PodStateUpdater; other completions remove the container from it.
   */
  def handle(event: ContainerLauncherEvent): Unit = {
    event match {
      case ContainerLauncherEventLaunchRequest(container, containerLaunchContext, reservedInResourceScheduler) =>
        launchRequest(container.asInstanceOf[K8sContainer], containerLaunchContext, reservedInResourceScheduler)

      case ContainerLauncherEventStopRequest(container, isFromAmContainer) =>
        stopRequest(container.asInstanceOf[K8sContainer], isFromAmContainer)

      case ContainerLauncherEventContainerCompleted(container, reservedInResourceScheduler) =>
        if (reservedInResourceScheduler) {
          LOG.info("ContainerCompleted with reservedInResourceScheduler = true: " + container.getId)
        } else {
          containerCompleted(container.asInstanceOf[K8sContainer])
        }
    }
  }

  private def launchRequest(container: K8sContainer, containerLaunchContext: ContainerLaunchContext, reservedInResourceScheduler: Boolean): Unit = {

    val containerId = container.getId

    LOG.info(s"launchRequest() for $containerId, $reservedInResourceScheduler")

    // The reserved path creates no Pod; it asks the scheduler to run the reserved container and,
    // on success, reports it launched with null arguments.
    if (reservedInResourceScheduler) {
      val success: Boolean = resourceScheduler.runReserveContainer(container)
      if (success) {
        appContext.dispatchToAmContainer(AMContainerEventContainerLaunched(containerId, null, null))
      } else {
        LOG.warn("K8sResourceScheduler already removed: " + containerId)
      }

    } else {
      // synchronize to avoid race with stopThenDeleteAllContainerWorkers()
      podStateUpdater.synchronized {
        // Checked under the same monitor that stopThenDeleteAllContainerWorkers holds while
        // clearing the flag, so no Pod is added after a delete-all request.
        if (canSendPodStateEventAdd) {
          launchRequestK8sPod(container, containerLaunchContext)
        } else {
          LOG.warn("DAGAppMaster requested deleting all ContainerWorker Pods: " + container.getId)
        }
      }
    }
  }

  private def launchRequestK8sPod(container: K8sContainer, containerLaunchContext: ContainerLaunchContext): Unit = {
    val podName = container.getId.podName

    val pvcNames = podContainerExtender.createLocalDirPersistentVolumeClaims(podName)

    // Only the exact value "0" creates a shuffle handler process; a missing variable (null) or any
    // other value gives false.
    val useDaemonShuffleHandler = containerLaunchContext.getEnvironment.get(ContainerWorker.containerUseDaemonShuffleHandler)
    val createShuffleHandlerProcess = useDaemonShuffleHandler == 0.toString

    // the liveness probe checks shufflePortFirst only if a shuffle handler process is created
    val shufflePortForLivenessProbe: Option[Int] = if (createShuffleHandlerProcess) shufflePortFirst else None

    val initPodContainer = PodContainer.createNew

    // reduce(_ andThen _) composes left to right, so setupPodContainer is applied first and
    // addNodeAffinity last, and each step sees the changes of the ones before it.
    val accumExtender = {
      Seq(
        podContainerExtender.setupPodContainer(container),
        podContainerExtender.extendEnvCommand(container, containerLaunchContext),
        podContainerExtender.addLivenessProbe(shufflePortForLivenessProbe),
        podContainerExtender.mountConfigMapSecretVolumes,
        podContainerExtender.mountEmptyDirVolumes,
        podContainerExtender.mountHostPathVolumes,
        podContainerExtender.mountAdditionalHostPathVolumes,
        podContainerExtender.mountPersistentVolumeClaims,
        podContainerExtender.mountLocalDirPersistentVolumeClaims(pvcNames),
        podContainerExtender.addHostAliases,
        podContainerExtender.addTolerations,
        podContainerExtender.addNodeAffinity
      ).reduce(_ andThen _)
    }

    val finalPodContainer = accumExtender(initPodContainer)

    // add to PodStateUpdater before creating a Pod
    podStateUpdater.handle(PodStateEventAdd(container.getId))

    val initContainers = podContainerExtender.buildInitContainers()
    val launchPod = PodContainer.buildPod(finalPodContainer, initContainers)

    // blocking operation
    try {
      // On failure, the earlier Add is undone with a Remove, the claims created for this Pod name
      // are deleted, and the AM container is told the launch failed.
      k8sClient.pods().create(launchPod)
      LOG.info("Requested launching ContainerWorker Pod: " + container.getId)
    } catch {
      case NonFatal(e) =>
        LOG.error("Launching ContainerWorker Pod failed: " + container.getId, e)
        podStateUpdater.handle(PodStateEventRemove(container.getId))
        podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
        appContext.dispatchToAmContainer(AMContainerEventContainerLaunchFailed(container.getId))
    }
  }

  private def stopRequest(container: K8sContainer, isFromAmContainer: Boolean): Unit = {
    // Requests from the AM container keep the container registered and report failures, while
    // requests from the resource scheduler always unregister it.
    if (isFromAmContainer)
      stopRequestFromAmContainer(container)
    else
      stopRequestFromResourceScheduler(container)
  }

  // removes the container from PodStateUpdater even if deleting the Pod fails
  private def stopRequestFromResourceScheduler(container: K8sContainer): Unit = {
    val podName = container.getId.podName

    // blocking operation
    try {
      // Pod and claim deletion share one try, so if deleting the Pod throws, the claims are left
      // in place; containerCompleted still runs either way.
      k8sClient.pods().withName(podName).delete()
      podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
      LOG.info("Requested stopping ContainerWorker Pod: " + podName)
    } catch {
      case NonFatal(e) =>
        LOG.error("Stopping ContainerWorker Pod failed - removing: " + container.getId, e)
    }

    containerCompleted(container)
  }

  // if deleting the Pod fails, PodStateUpdater is notified
  private def stopRequestFromAmContainer(container: K8sContainer): Unit = {
    val podName = container.getId.podName

    // blocking operation
    try {
      // The container stays registered with PodStateUpdater here; a failed deletion is reported
      // with a StopRequestFailed event instead of a removal.
      k8sClient.pods().withName(podName).delete()
      podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
      LOG.info("Requested stopping ContainerWorker Pod: " + podName)
    } catch {
      case NonFatal(e) =>
        LOG.error("Stopping ContainerWorker Pod failed - reporting: " + container.getId, e)
        podStateUpdater.handle(PodStateEventStopRequestFailed(container.getId))
    }
  }

  private def containerCompleted(container: K8sContainer): Unit = {
    podStateUpdater.handle(PodStateEventRemove(container.getId))
  }
}
