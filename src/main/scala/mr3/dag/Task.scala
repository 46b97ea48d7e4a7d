/*
 * Defines the interface through which the DAG package works with a task, whatever its
 * implementation: its identity, container group and context, local resources, the spec needed to
 * run an attempt, lookup of attempts, counters, statistics, message fetching, event registration
 * and termination. The companion object holds one logger and one state transition table over
 * TaskState values, shared by every implementation.
 */
package mr3.dag

import mr3.api.{EventToProcessor, TaskAttemptID, TaskID, UserCodeEvent}
import mr3.api.RuntimeEnv.{RouteEvent, TaskSpec}
import mr3.api.common.{AMDestMetaData, LogicalOutputDestLogicalInputMetaData, Logger, ToProcessorMetaData}
import mr3.api.worker
import mr3.common.{Message, StateTransition}
import mr3.communicator.LocalResourceMetaData
import mr3.scheduler.TaskScheduler
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

private[dag] object Task {
  val LOG: Logger = Logger(LoggerFactory.getLogger(getClass.getSimpleName))

  /**
   * The table lives in the companion object, so every Task implementation shares this one
   * instance, labelled "Task".
   */
  val stateTransition: StateTransition[TaskState.Value] = new StateTransition[TaskState.Value]("Task")
}

private[dag] trait Task {
  def taskId: TaskID

  def containerContext: ContainerContext

  def allLocalResourceMetaDatas: Map[String, LocalResourceMetaData]

  def containerGroupId: ContainerGroup.ID

  /**
    * Returns enough information to run a TaskAttempt for this Task.
    */
  def getTaskSpec: (worker.TaskSpec, TaskSpec)

  def getTaskAttempt(taskAttemptId: TaskAttemptID): Option[TaskAttempt]

  def getCounters: Option[TezCounters]

  def taskScheduler: TaskScheduler

  /**
   * Reads two message streams, one starting at fromProtoId and one at fromEventId, with
   * maxEventsToGet as the limit; each returned batch comes paired with an Int.
   */
  def getMessages(
    fromProtoId: Int,
    fromEventId: Int,
    maxEventsToGet: Int)
  : (Iterable[(RouteEvent, LogicalOutputDestLogicalInputMetaData)],
    Int,
    Iterable[Message[UserCodeEvent, AMDestMetaData]],
    Int)

  def registerEventToProcessor(messages: Iterable[Message[EventToProcessor, ToProcessorMetaData.type]]): Unit

  def terminate(): Unit

  def getStatistics: Option[TaskStatistics]
}
