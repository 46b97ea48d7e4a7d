/*
 * Defines the closed set of messages a task scheduler receives, one case class per request or
 * notification, with payloads such as task attempts, container IDs, vertex IDs and DAG IDs. Events
 * that carry no data are case objects, so every use refers to one shared instance. Three event
 * types check how their fields combine inside the constructor, so an inconsistent event fails with
 * an AssertionError when it is built.
 */
package mr3.scheduler

import mr3.container.{Container, ContainerID}
import mr3.api.{DAGID, TaskAttemptID, VertexID}
import mr3.api.dag.TaskLocationHint
import mr3.dag.{TaskAttempt, WorkerTaskAttempt}

/**
 * Because the trait is sealed, every subtype is in this file, so the compiler can warn when a
 * pattern match over events leaves a case out.
 */
private[mr3] sealed trait TaskSchedulerEvent

case class TaskSchedulerEventTaskAttemptLaunchRequest(launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHint]]) extends TaskSchedulerEvent {
  /**
   * Prints only how many requests there are, not the requests themselves; for example, three
   * requests print as TaskSchedulerEventTaskAttemptLaunchRequest(3).
   */
  override def toString(): String = s"TaskSchedulerEventTaskAttemptLaunchRequest(${launchRequests.size})"
}
case class TaskSchedulerEventWorkerVertexFinished(vertexId: VertexID, isFinal: Boolean) extends TaskSchedulerEvent
case class TaskSchedulerEventWorkerVertexJoining(vertexIds: Set[VertexID]) extends TaskSchedulerEvent
case class TaskSchedulerEventWorkerVertexFinishedScheduling(vertexId: VertexID) extends TaskSchedulerEvent
case class TaskSchedulerEventWorkerVertexSourceComplete(vertexId: VertexID) extends TaskSchedulerEvent
case class TaskSchedulerEventWorkerVertexDestComplete(vertexId: VertexID) extends TaskSchedulerEvent
case class TaskSchedulerEventTaskAttemptRerunRequest(rerunRequest: TaskAttemptRerunRequest[TaskLocationHint],
    taskAttemptToBeFinishedLater: Option[(WorkerTaskAttempt, Boolean)], checkDeadlock: Boolean) extends TaskSchedulerEvent
case class TaskSchedulerEventTaskAttemptKillRequest(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean) extends TaskSchedulerEvent
case class TaskSchedulerEventTaskAttemptLaunched(taskAttemptID: TaskAttemptID, containerId: ContainerID) extends TaskSchedulerEvent
case class TaskSchedulerEventTaskAttemptFinished(taskAttempt: TaskAttempt, isCompletedWithFailure: Boolean) extends TaskSchedulerEvent
case class TaskSchedulerEventResumeAssignTaskAttempt(containerId: ContainerID) extends TaskSchedulerEvent
case class TaskSchedulerEventUpdateSleepTaskMemory(containerId: ContainerID, sleepTaskMemoryMb: Int) extends TaskSchedulerEvent
case class TaskSchedulerEventContainerAllocated(containerTickets: Seq[(Long, Container)], reservedInResourceScheduler: Boolean,
                                                containerHost: Option[ContainerHost]) extends TaskSchedulerEvent {
  // A reserved allocation must carry exactly one ticket, so reserved with two tickets fails; when
  // reservedInResourceScheduler is false, any number is accepted.
  assert(!reservedInResourceScheduler || containerTickets.size == 1)
  // A reserved allocation must also name a host; a non-reserved one may leave containerHost empty.
  assert(!reservedInResourceScheduler || containerHost.isDefined)
}

case class TaskSchedulerEventContainerCompleted(containerIds: Seq[ContainerID], reservedInResourceScheduler: Boolean) extends TaskSchedulerEvent
case class TaskSchedulerEventContainerLaunched(containerId: ContainerID, physicalHost: String, logicalHost: Option[String]) extends TaskSchedulerEvent {
  // Both hosts must be null or both non-null; logicalHost is an Option, so None counts as
  // non-null, and physicalHost "h1" with None passes.
  assert((physicalHost != null && logicalHost != null) || (physicalHost == null && logicalHost == null))
}

case class TaskSchedulerEventContainerLaunchFailed(containerId: ContainerID) extends TaskSchedulerEvent
case class TaskSchedulerEventContainerStopRequested(containerId: ContainerID) extends TaskSchedulerEvent
case class TaskSchedulerEventDAGStarted(dagId: DAGID, sparkJobPriority: Int) extends TaskSchedulerEvent
case class TaskSchedulerEventDAGLeaving(dagId: DAGID, sparkJobPriority: Int) extends TaskSchedulerEvent
case object TaskSchedulerEventStopCrossDAGReuse extends TaskSchedulerEvent
case class TaskSchedulerEventStopContainerWorkersGracefully(stopAll: Boolean, containerId: Option[ContainerID]) extends TaskSchedulerEvent {
  // Stopping all workers excludes naming one container; when stopAll is false, containerId may be
  // set or empty.
  assert(!stopAll || containerId.isEmpty)
}

case object TaskSchedulerEventContainerGroupFinished extends TaskSchedulerEvent
case class TaskSchedulerEventContainerTimeout(containerId: ContainerID) extends TaskSchedulerEvent
case class TaskSchedulerEventStopNewTask(containerId: ContainerID) extends TaskSchedulerEvent
case object TaskSchedulerEventCheckMemoryUsage extends TaskSchedulerEvent
case class TaskSchedulerEventUpdateRestartContainerWorker(restart: Boolean) extends TaskSchedulerEvent
case class TaskSchedulerEventRequestRestartContainerWorker(desiredNumContainerWorkersOwned: Int) extends TaskSchedulerEvent
case object TaskSchedulerEventCheckSendContainerRequests extends TaskSchedulerEvent
case class TaskSchedulerEventUpdateAutoScaling(autoScaleOutThresholdPercent: Int, autoScaleInThresholdPercent: Int,
                                               autoScaleInMinHosts: Int, autoScaleOutNumInitialContainers: Int) extends TaskSchedulerEvent
