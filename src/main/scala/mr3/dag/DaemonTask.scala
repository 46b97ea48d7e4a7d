/*
 * Runs a daemon vertex's task within one container group: it tracks the task's live attempts and
 * buffers the processor events that workers read back by index. The companion factory mixes in
 * SyncHandling and starts the event handler before returning the task. Attempts are created
 * through createDaemonTaskAttempt, but they enter the attempt map only when a launched event is
 * handled, and they leave it on a completed/killed event. Events are appended by
 * registerEventToProcessor, replaced wholesale by resetEventToProcessor and read through
 * getMessages. Two separate locks guard the two pieces of shared state: handleLock covers the
 * attempt map and messageLock covers the message buffer.
 */
package mr3.dag

import mr3.MR3Runtime
import mr3.api.common.ToProcessorMetaData
import mr3.api.{EventToProcessor, TaskID}
import mr3.common.{Message, SyncHandling}
import mr3.api.common.EventHandler
import mr3.common.Utils
import mr3.api.TaskAttemptID
import mr3.api.DAGID
import mr3.api.RuntimeEnv
import mr3.api.UserCodeEvent
import mr3.api.common.AMDestMetaData
import mr3.api.common.LogicalOutputDestLogicalInputMetaData
import mr3.api.worker.TaskSpec
import mr3.api.worker.VertexCommonTaskSpec
import mr3.communicator.LocalResourceMetaData

import org.apache.tez.common.counters.TezCounters

private[dag] object DaemonTask {

  def apply(daemonVertexSeed: DaemonVertexSeed,
            daemonVertexProxy: DaemonVertexProxy,
            taskId: TaskID, containerGroup: ContainerGroup): DaemonTask = {

    val task = new DaemonTaskImpl(daemonVertexSeed, daemonVertexProxy, taskId, containerGroup) with SyncHandling[DaemonTaskEvent]
    // The handler is started here, before the task is handed to any caller.
    task.startHandler()
    task
  }
}

private[mr3] trait DaemonTask extends Task with EventHandler[DaemonTaskEvent] {

  def daemonVertexProxy: DaemonVertexProxy

  def taskResource: Utils.MR3Resource

  def containerGroup: ContainerGroup

  def createDaemonTaskAttempt(): DaemonTaskAttempt

  def resetEventToProcessor(messages: Iterable[Message[EventToProcessor, ToProcessorMetaData.type]])
}

private[dag] abstract class DaemonTaskImpl(daemonVertexSeed: DaemonVertexSeed,
                                           val daemonVertexProxy: DaemonVertexProxy,
                                           val taskId: TaskID, val containerGroup: ContainerGroup)
  extends DaemonTask {

  /**
   * Guards taskAttempts, which getTaskAttempt and getCounters read while events update it.
   */
  private[this] val handleLock: Object = new Object()

  def name: String =  s"[$containerGroupName]$taskId"

  def taskResource: Utils.MR3Resource = daemonVertexSeed.taskResource

  def containerContext: ContainerContext = containerGroup.defaultContainerContext

  def containerGroupName: String = containerGroup.name

  def containerGroupId: ContainerGroup.ID = containerGroup.id

  def appContext = containerGroup.appContext

  def allLocalResourceMetaDatas: Map[String, LocalResourceMetaData] = Map.empty

  def taskScheduler = containerGroup.taskScheduler

  //
  // for generating TaskSpec
  //

  private[this] val baseTaskSpec: (TaskSpec, RuntimeEnv.TaskSpec) = {
    // The spec is built once at construction, with parallelism 1 and no inputs or outputs, and its
    // encoded form mirrors the same values, so getTaskSpec returns the same pair on every call.
    val vertexCommonTaskSpec = new VertexCommonTaskSpec(
      containerGroupName, daemonVertexSeed.vertexName, 1, daemonVertexSeed.processorDescriptor,
      List.empty)

    val taskSpec = new TaskSpec(vertexCommonTaskSpec, List.empty,
      List.empty, None)

    val vertexCommonTaskSpecProto = VertexCommonTaskSpec.encode(vertexCommonTaskSpec)

    val taskSpecProto = TaskSpec.encode(vertexCommonTaskSpecProto, List.empty, List.empty, None)

    (taskSpec, taskSpecProto)
  }

  override def getTaskSpec: (TaskSpec, RuntimeEnv.TaskSpec) = baseTaskSpec

  //
  // TaskAttempt
  //

  private[this] val numDaemonTaskAttempts = new java.util.concurrent.atomic.AtomicInteger(0)

  private[this] var numLaunchedAttempts = 0

  private[this] var numCompletedKilledAttempts = 0

  /**
   * Holds only live attempts: an entry is added when a launched event is handled and removed when
   * a completed/killed event is handled.
   */
  private[this] val taskAttempts = scala.collection.mutable.Map.empty[TaskAttemptID, DaemonTaskAttempt]

  override def getTaskAttempt(taskAttemptId: TaskAttemptID): Option[DaemonTaskAttempt] =
    handleLock.synchronized { taskAttempts.get(taskAttemptId) }

  //
  // Handle getMessages()
  //

  private[this] val messageLock: Object = new Object()

  /**
   * A position in this buffer serves as the event id that getMessages uses as its read cursor.
   */
  private[this] val messagesToSend = scala.collection.mutable.ArrayBuffer.empty[Message[EventToProcessor, ToProcessorMetaData.type]]

  /**
   * For example, with 6 buffered messages, fromEventId 3 and maxEventsToGet 5, the slice yields
   * indices 3 to 5 and the next id returned is 6. A fromEventId at or past the end yields nothing
   * and is returned unchanged. The proto part is always empty, so fromProtoId comes back as given.
   */
  def getMessages(fromProtoId: Int, fromEventId: Int, maxEventsToGet: Int)
  : (Iterable[(RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)], Int, Iterable[Message[UserCodeEvent, AMDestMetaData]], Int) = messageLock.synchronized {
    val protoMsgs: Iterable[(RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)] = Iterable.empty
    val eventMsgs: Iterable[Message[UserCodeEvent, AMDestMetaData]] =
      messagesToSend.slice(fromEventId, fromEventId + maxEventsToGet)
    (protoMsgs, fromProtoId + 0, eventMsgs, fromEventId + eventMsgs.size)
  }

  //
  // Implementation optional TaskAttempt-related methods
  //

  override def getStatistics: Option[TaskStatistics] = {
    None
  }

  /**
   * Sums the counters of the attempts currently in the map, so an attempt that has been removed no
   * longer contributes; with no attempts the result is Some of an empty counter set.
   */
  override def getCounters: Option[TezCounters] = handleLock.synchronized {
    val counters = new TezCounters
    val executors = taskAttempts.values
    executors.flatMap(_.getCounters).foreach(counters.incrAllCounters(_))
    Some(counters)
  }

  //
  // Implementation of DaemonTask
  //

  def createDaemonTaskAttempt(): DaemonTaskAttempt = {
    // The atomic counter gives concurrent callers distinct indices starting at 0.
    val taskAttemptIndex = numDaemonTaskAttempts.getAndIncrement()

    val daemonTaskAttempt = DaemonTaskAttempt(this, taskAttemptIndex, appContext)
    // Launching happens here, but the attempt is not put into taskAttempts by this method.
    daemonTaskAttempt.launchTaskAttempt()

    daemonTaskAttempt
  }

  override def registerEventToProcessor(messages: Iterable[Message[EventToProcessor, ToProcessorMetaData.type]]): Unit = {
    messageLock.synchronized {
      messagesToSend ++= messages
    }
  }

  // registerEventToProcessor()よりも多くのmessagesがあれば復旧処理
  def resetEventToProcessor(messages: Iterable[Message[EventToProcessor, ToProcessorMetaData.type]]): Unit = {
    messageLock.synchronized {
      // For example, 4 buffered messages and 6 incoming ones cause a replacement, while 4 or fewer
      // incoming ones leave the buffer untouched.
      if (messages.size > messagesToSend.size) {
        messagesToSend.clear()
        messagesToSend ++= messages
      }
    }
  }

  /**
   * Does nothing, so terminating the task leaves the attempts and the buffered messages as they
   * are.
   */
  override def terminate(): Unit = Unit

  //
  // Event processing
  //

  def handle(event: DaemonTaskEvent): Unit = event match {
    case e: DaemonTaskEventTaskAttemptLaunched => taskAttemptLaunched(e.taskAttempt)
    case e: DaemonTaskEventTaskAttemptCompletedKilled => taskAttemptCompletedKilled(e.taskAttemptId)
    case e: DaemonTaskEventDAGJoining => dagJoining(e.dagId)
    case e: DaemonTaskEventDAGLeaving => dagLeaving(e.dagId)
  }

  private def taskAttemptLaunched(taskAttempt: DaemonTaskAttempt) {
    assert(taskId == taskAttempt.task.taskId)

    Task.LOG.info(s"DaemonTaskAttempt registered in $taskId : ${taskAttempt.taskAttemptId}")
    // A second launch event with the same attempt ID overwrites the existing entry.
    handleLock.synchronized { taskAttempts.put(taskAttempt.taskAttemptId, taskAttempt) }
    numLaunchedAttempts += 1
  }

  private def taskAttemptCompletedKilled(taskAttemptId: TaskAttemptID) {
    assert(taskId == taskAttemptId.taskId)

    // remove yields None for an unknown or already-removed ID, so a repeated completion event is
    // counted only once.
    val prev = handleLock.synchronized { taskAttempts.remove(taskAttemptId) }
    if (prev.isDefined) {
      Task.LOG.info(s"DaemonTaskAttempt unregistered in $taskId: $taskAttemptId")
      numCompletedKilledAttempts += 1
    }
  }

  private def dagJoining(dagId: DAGID) {
    assert(false)
    val event = MR3Runtime.env.daemonTaskAttemptDagJoiningEvent(dagId)
    messageLock.synchronized { messagesToSend += new Message(event, ToProcessorMetaData) }
  }

  private def dagLeaving(dagId: DAGID) {
    assert(false)
    val event = MR3Runtime.env.daemonTaskAttemptDagLeavingEvent(dagId)
    messageLock.synchronized { messagesToSend += new Message(event, ToProcessorMetaData) }
  }

  /**
   * Omits the container group name, unlike name.
   */
  override def toString(): String = s"$taskId"
}
