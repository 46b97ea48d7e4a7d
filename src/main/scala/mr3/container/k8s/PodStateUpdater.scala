/*
 * Tracks the Kubernetes worker Pods of one application attempt and turns changes in their observed
 * state into container events. Events arrive through handle: add registers a new Pod as pending
 * with its creation time, and updateSnapshot and update map each reported Pod to a PodState and
 * pass real changes to processState. processState tells the AM container that a launch succeeded
 * or failed, and tells the resource scheduler when a running container completes. It also deletes
 * Pods that leave the running state. Pod deletions that cannot be done at once are retried on a
 * background executor with exponential backoff, and deleteAllThenStop deletes every tracked Pod,
 * wakes waiting threads and stops the handler.
 */
package mr3.container.k8s

import io.fabric8.kubernetes.api.model.Pod
import io.fabric8.kubernetes.client.KubernetesClient
import mr3.api.common.{EventHandler, MR3Conf, MR3Constants}
import mr3.container._
import mr3.master.DAGAppMasterEventGracefulShutdown
import mr3.AppContext

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.util.control.NonFatal

/**
 * PodPending, PodRunning and PodUnknown are the states a tracked Pod can still leave; the
 * FinalPodState subtypes mark a Pod that has finished or is gone.
 */
private[container] sealed trait PodState
case object PodPending extends PodState
case object PodRunning extends PodState
case object PodUnknown extends PodState  // to indicate a state not categorized

sealed trait FinalPodState extends PodState
case object PodSucceeded extends FinalPodState
case object PodFailed extends FinalPodState
case object PodDeleted extends FinalPodState  // to indicate that this Pod is already deleted

/**
 * Requests handled one at a time by handle; the four that name a container identify the Pod by
 * containerId.podName.
 */
private[container] sealed trait PodStateEvent
case class PodStateEventAdd(containerId: K8sContainerID) extends PodStateEvent
case class PodStateEventStopRequestFailed(containerId: K8sContainerID) extends PodStateEvent
case class PodStateEventRemove(containerId: K8sContainerID) extends PodStateEvent
case class PodStateEventUpdateSnapshot(pods: Seq[Pod]) extends PodStateEvent
case class PodStateEventUpdate(pod: Pod) extends PodStateEvent
case object PodStateEventDeleteAllThenStop extends PodStateEvent

// receive PodStateEvent and update the state of Pods
private[container] abstract class PodStateUpdater(
  appContext: AppContext,
  k8sClient: KubernetesClient,
  mr3Conf: MR3Conf,
  podContainerExtender: WorkerPodContainerExtender) extends EventHandler[PodStateEvent] {

  val name: String = classOf[PodStateUpdater].getSimpleName

  /**
   * Executor for the background retries in tryDeletePodAgain; it is protected so a subclass can
   * supply a different one.
   */
  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  private[this] val podCreationTimeout: Duration = mr3Conf.getK8sPodCreationTimeout().millis
  private[this] val podStates: mutable.Map[String, PodState] = mutable.Map.empty  // Pod name -> PodState
  /**
   * An entry is added to both maps in add and removed from both in remove, so every tracked Pod
   * has a creation time for checkTimeoutPendingPod.
   */
  private[this] val podCreationTimes: mutable.Map[String, Long] = mutable.Map.empty  // Pod name -> time when Pod was added as PodPending

  /**
   * Casts on each call, so the application's scheduler must be a K8sResourceScheduler, or the
   * first transition that reports a completed container throws ClassCastException.
   */
  private def resourceScheduler: K8sResourceScheduler = appContext.resourceScheduler.asInstanceOf[K8sResourceScheduler]

  override def handle(event: PodStateEvent): Unit = event match {
    case PodStateEventAdd(containerID) => add(containerID)
    case PodStateEventUpdateSnapshot(pods: Seq[Pod]) => updateSnapshot(pods)
    case PodStateEventUpdate(pod: Pod) => update(pod)
    case PodStateEventStopRequestFailed(containerID) => stopRequestFailed(containerID)
    case PodStateEventRemove(containerID) => remove(containerID.podName)
    case PodStateEventDeleteAllThenStop => deleteAllThenStop()
  }

  private def add(containerId: K8sContainerID): Unit = {
    // Registering the same Pod name twice fails this assertion when assertions are enabled.
    assert (! podStates.isDefinedAt(containerId.podName), s"${podStates} ${containerId}")
    val creationTime: Long = appContext.clock.getTime()
    podStates(containerId.podName) = PodPending
    podCreationTimes(containerId.podName) = creationTime
    K8sContainerLauncher.LOG.info(s"Pod added: ${containerId.podName} ${creationTime}")
  }

  private def updateSnapshot(pods: Seq[Pod]): Unit = {
    // If the snapshot lists a name twice, toMap keeps the last Pod with that name.
    val newPods: Map[String, Pod] = pods.map { pod => (getName(pod), pod) }.toMap
    // handle existing Pods
    for ((name, oldState) <- podStates) {
      // A Pod in the snapshot is compared with its recorded state. A missing pending Pod is only
      // checked for timeout. A missing Pod in any other state except PodDeleted is treated as
      // deleted; for example, a missing PodRunning entry becomes PodDeleted, and its container is
      // reported completed.
      if (newPods.isDefinedAt(name)) {
        val newPod = newPods(name)
        checkNewState(name, oldState, newPod)
      } else if (oldState == PodPending) {
        checkTimeoutPendingPod(name)
      } else if (oldState != PodDeleted) {
        K8sContainerLauncher.LOG.warn(s"Pod ${name} in ${oldState} not found, so delete it")
        processState(name, oldState, PodDeleted, None)
      }
    }
    // check unknown Pods
    for ((name, pod) <- newPods -- podStates.keys) {
      K8sContainerLauncher.LOG.warn(s"Pod ${name} unknown in the snapshot, so ignore it")
    }
  }

  private def update(pod: Pod): Unit = {
    val name = getName(pod)
    podStates.get(name).foreach { oldState =>
      checkNewState(name, oldState, pod)
    }
    // A Pod that is not tracked is only logged; update creates no entry for it.
    if (!podStates.isDefinedAt(name)) {
      K8sContainerLauncher.LOG.warn(s"Pod ${name} unknown in the update, so ignore it")
    }
  }

  private def checkNewState(podName: String, oldState: PodState, newPod: Pod): Unit = {
    assert (podStates.isDefinedAt(podName), s"${podStates} ${podName}")
    val newState = getState(newPod)
    // A change goes to processState. An unchanged state needs work only while pending, where the
    // creation timeout may expire.
    if (!(newState == oldState)) {
      processState(podName, oldState, newState, Some(newPod))
    } else if (newState == PodPending) {
      checkTimeoutPendingPod(podName)
    }
  }

  private def checkTimeoutPendingPod(podName: String): Unit = {
    val now: Long = appContext.clock.getTime()
    val creationTime: Long = podCreationTimes(podName)
    val duration: Duration = (now - creationTime).millis
    K8sContainerLauncher.LOG.info(s"Checking timeout for Pod ${podName} after ${duration}")
    // For example, with a 60000 ms timeout and a Pod added at clock time 1000, a check at 61000
    // gives 60 s, which is at least the timeout. The Pod is deleted in the background and reported
    // as failed to launch.
    if (duration >= podCreationTimeout) {
      K8sContainerLauncher.LOG.error(s"Pod ${podName} failed to launch, so delete it")
      processState(podName, PodPending, PodDeleted, None)
    }
  }

  // newPod is non-empty, except for PodDeleted
  // newState != oldState
  private def processState(
    podName: String,
    oldState: PodState,
    newState: PodState,
    newPod: Option[Pod]
  ): Unit = {
    assert (newState != oldState, s"${podName} ${newState} ${oldState}")
    // Can transition to PodDeleted from any state, except for the same state
    (oldState, newState) match {
      // Pending to running is the only successful launch: the state is recorded and the AM
      // container receives the host IP and the Pod IP.
      case (PodPending, PodRunning) =>
        podStates(podName) = newState
        val k8sContainerId = new K8sContainerID(K8sContainerID.idFromPodName(podName))
        val podHostIp = newPod.get.getStatus.getHostIP
        val podIp = newPod.get.getStatus.getPodIP
        K8sContainerLauncher.LOG.info(s"Pod ${podName} launched on host ${podHostIp} ${podIp}")
        appContext.dispatchToAmContainer(AMContainerEventContainerLaunched(k8sContainerId, podHostIp, Some(podIp)))
      // Any other exit from pending is a failed launch. The entry is removed, so later snapshots
      // that still list this Pod log it as unknown instead of tracking it.
      case (PodPending, _) =>
        // delete Pod for PodSucceeded, PodFailed, PodDeleted, PodUnknown
        K8sContainerLauncher.LOG.error(s"Pod ${podName} failed to launch: ${newState}")

        tryDeletePodAgain(podName)
        remove(podName)
        appContext.dispatchToAmContainer(AMContainerEventContainerLaunchFailed(new K8sContainerID(K8sContainerID.idFromPodName(podName))))
      // A running Pod never goes back to pending, so the recorded state stays PodRunning.
      case (PodRunning, PodPending) =>
        K8sContainerLauncher.LOG.warn(s"Pod ${podName} already transitioned to ${oldState}, ignoring ${newState}")
      // The Pod is deleted at once, and on failure the deletion is retried in the background. The
      // entry is kept with the new state, so a later change such as PodFailed to PodDeleted falls
      // to the last case and is only logged.
      case (PodRunning, _) =>
        // delete Pod for PodSucceeded, PodFailed, PodUnknown, PodDeleted
        K8sContainerLauncher.LOG.info(s"Pod ${podName} transitions from ${oldState} to ${newState}, so delete it")
        try {
          val podId = K8sContainerID.idFromPodName(podName)
          // Selects the worker Pod by role, application attempt and worker id labels instead of by
          // Pod name.
          k8sClient.pods()
            .withLabel(MR3Constants.KUBERNETES_POD_ROLE_LABEL, MR3Constants.KUBERNETES_POD_WORKER_ROLE)
            .withLabel(MR3Constants.KUBERNETES_POD_APP_ATTEMPT_ID_LABEL, appContext.appAttemptId.toString)
            .withLabel(MR3Constants.KUBERNETES_WORKER_POD_ID_LABEL, podId.toString)
            .delete()
          podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
        } catch {
          case NonFatal(e) =>
            K8sContainerLauncher.LOG.error(s"Failed to delete Pod ${podName}", e)
            tryDeletePodAgain(podName)
        }
        podStates(podName) = newState
        resourceScheduler.containerCompleted(new K8sContainerID(K8sContainerID.idFromPodName(podName)))
      // Covers transitions out of final states or PodUnknown.
      case _ =>
        K8sContainerLauncher.LOG.info(s"No action taken: Pod ${podName} from ${oldState} to ${newState}")
    }
  }

  /**
   * Handles a container stop request that failed by deleting its Pod directly.
   */
  private def stopRequestFailed(containerId: K8sContainerID): Unit = {
    val podName = containerId.podName
    podStates.get(podName) match {
      case Some(PodPending) =>
        tryDeletePodAgain(podName)
        remove(podName)
        appContext.dispatchToAmContainer(AMContainerEventContainerLaunchFailed(containerId))
      // The entry is marked PodUnknown instead of removed. A later report of the Pod as running
      // then matches no action in processState, and the container is not reported completed twice.
      case Some(PodRunning) =>
        tryDeletePodAgain(podName)
        podStates(podName) = PodUnknown
        resourceScheduler.containerCompleted(containerId)
      case Some(state) =>
        // nothing to do
        ()
      case None =>
        // Pod already removed, so just ignore
        K8sContainerLauncher.LOG.warn(s"Pod already deleted in stopRequestFailed(): ${podName}")
    }
  }

  // remove from 'podStates' and 'podCreationTimes'
  private def remove(podName: String): Unit = {
    K8sContainerLauncher.LOG.info(s"Removing Pod: ${podName}")
    // Callers must only remove tracked Pods; removing a name twice fails this assertion.
    assert (podStates.isDefinedAt(podName), s"${podStates} ${podName}")
    podStates -= podName
    podCreationTimes -= podName
  }

  /**
   * The deletion runs on the executor and this method returns at once. Only exceptions thrown
   * while scheduling the Future reach these handlers; failures during deletion are handled inside
   * deletePod.
   */
  private def tryDeletePodAgain(podName: String): Unit = {
    try {
      Future {
        deletePod(podName)
      }(asyncExecutionContext)
    } catch {
      case ex: Exception =>
        K8sContainerLauncher.LOG.error(s"Exception in tryDeletePodAgain() for ${podName}", ex)
      // Running out of memory while scheduling asks the DAGAppMaster for a graceful shutdown
      // instead of rethrowing.
      case err: OutOfMemoryError =>
        K8sContainerLauncher.LOG.error(s"Error in tryDeletePodAgain() for ${podName}, requesting graceful termination", err)
        appContext.dispatchToDagAppMaster(DAGAppMasterEventGracefulShutdown)
    }
  }

  private def deletePod(podName: String): Unit = {
    var deletedPod = false
    var count = 0
    val maxDeleteAttempts = 8
    var waitTime = 1.seconds
    // The wait doubles after each failure: 1, 2, 4, … 128 s, at most 8 attempts and 255 s of
    // sleeping. An interrupt ends the loop early.
    while (!deletedPod && count < maxDeleteAttempts) {
      try {
        k8sClient.pods().withName(podName).delete()
        // The Pod counts as deleted only after its local-dir volume claims are deleted as well, so
        // if that step fails the Pod deletion is tried again.
        podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
        deletedPod = true
      } catch {
        case NonFatal(e) =>
          K8sContainerLauncher.LOG.warn(s"Deleting failed in tryDeletePodAgain(): ${podName}, ${waitTime}", e)
          try {
            Thread.sleep(waitTime.toMillis)
            count += 1
            waitTime = waitTime * 2
          } catch {
            case ex: InterruptedException =>
              K8sContainerLauncher.LOG.info(s"tryDeletePodAgain() interrupted", ex)
              count = maxDeleteAttempts
          }
      }
    }
    if (!deletedPod) {
      K8sContainerLauncher.LOG.error(s"<<< Pod should be deleted manually: ${podName} >>>")
    }
  }

  // delete all Pods, wake up waiting threads, then stop the handler
  private def deleteAllThenStop(): Unit = {
    // Deletes every tracked Pod, including ones already in a final state. A failure is logged and
    // the loop moves on, and the entries stay in the maps.
    for ((podName, state) <- podStates) {
      K8sContainerLauncher.LOG.warn(s"Deleting Pod ${podName} in ${state}")
      try {
        k8sClient.pods().withName(podName).delete()
        podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
      } catch {
        case NonFatal(e) =>
          K8sContainerLauncher.LOG.error(s"Deleting failed: ${podName}", e)
      }
    }

    // notifyAll requires holding this object's monitor, or it throws IllegalMonitorStateException.
    synchronized {
      this.notifyAll()
    }

    this.stopHandler()
  }

  private def getName(pod: Pod): String = pod.getMetadata.getName

  // transition to PodDeleted immediately if 'isDeleted' is true
  private def getState(pod: Pod): PodState = {
    // A set deletion timestamp overrides the phase, so a running Pod that is being terminated is
    // already treated as PodDeleted.
    if (isDeleted(pod)) {
      PodDeleted
    } else {
      // Phase names are compared in lower case; any other phase maps to PodUnknown.
      pod.getStatus.getPhase.toLowerCase match {
        case "pending" => PodPending
        case "running" => PodRunning
        case "failed" => PodFailed
        case "succeeded" => PodSucceeded
        case phase@_ =>
          K8sContainerLauncher.LOG.warn(s"Unknown phase ${phase} for Pod ${pod.getMetadata.getName}")
          PodUnknown
      }
    }
  }

  private def isDeleted(pod: Pod): Boolean = pod.getMetadata.getDeletionTimestamp != null
}
