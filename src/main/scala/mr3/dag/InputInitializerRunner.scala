/*
 * Runs one root input's initializer on the vertex's input executor, then reports the events it
 * returns, or its failure, back to the vertex. Events that source tasks send to the initializer
 * are passed on at once if that task's successful attempt is already known and matches. Otherwise
 * they are buffered per source vertex and task until onTaskStateSuccess records the winning
 * attempt and sends only that attempt's messages, oldest first. One lock guards the success
 * indexes, the pending buffers and the registration set. Once isComplete is set, after the
 * initializer succeeds or fails, later messages and callbacks do nothing.
 */
package mr3.dag

import java.util.concurrent.atomic.AtomicBoolean

import coop.plausible.nx.UncheckedExceptions
import mr3.MR3Runtime
import mr3.api.common.{AMInputInitializerException, Logger, RuntimeTaskSourceMetaData}
import mr3.api.dag.{RootInput, VertexStateUpdateEvent, VertexStateUpdateListener}
import mr3.api.{EventFromInputInitializerToVertexManager, EventToInputInitializer, TaskAttemptID, VertexID}
import mr3.common.{Message, Utils}
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.util.{Failure, Success, Try}

object InputInitializerRunner {

  val LOG = Logger(LoggerFactory.getLogger(classOf[InputInitializerRunner].getSimpleName))
}

private[dag] class InputInitializerRunner(vertex: WorkerVertex, input: RootInput, dagAppContext: DAGAppContext,
                                          rootInputInitializerManager: RootInputInitializerManager)
extends VertexStateUpdateListener with TaskStateUpdateListener {

  import InputInitializerRunner.LOG

  // Precondition: only inputs that carry an initializer descriptor can be run here.
  assert(input.initializerDescriptor.isDefined)

  // The user check runs only when debug logging is on, so it costs nothing in normal runs.
  if (LOG.isDebugEnabled) {
    assert(Utils.getCurrentUser == vertex.dagUgi)
  }

  private[this] val inputInitializer = MR3Runtime.env.getInputInitializer(vertex, input, dagAppContext, rootInputInitializerManager)

  private[this] val lock = new Object()

  /**
   * For each source vertex, an array indexed by task index. It holds the attempt id that
   * succeeded, or NO_TASKATTEMPT_INDEX if no attempt has succeeded yet.
   */
  private[this] val successfulTaskAttemptIndexes = mutable.Map.empty[VertexID, Array[Int]]

  // messages are prepended to the List
  private[this] val pendingMessagesMap = mutable.Map.empty[VertexID, mutable.Map[Int, List[(List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]], Int)]]]

  /**
   * Tracks which source vertices this runner is registered with, so each one is registered for
   * task state updates at most once until setComplete clears the set.
   */
  private[this] val vertexesRegisteredForTaskStateUpdates = mutable.Set.empty[VertexID]

  private[this] val NO_TASKATTEMPT_INDEX = -1  // assume attemptId.getId() >= 0

  val isComplete = new AtomicBoolean(false)

  @UncheckedExceptions
  def runInputInitializer(amExecutionContext: ExecutionContextExecutorService)
  : Future[Try[List[EventFromInputInitializerToVertexManager]]] = {

    // start() runs on the DAG input executor. The continuation and the recovery run on the AM
    // executor. The returned Future completes with Success or Failure rather than failing itself,
    // for any Exception.
    Future {
      start()
    }(vertex.dagInputExecutionContext).map { events =>
      // Completion is marked before the vertex is notified, so any messages that arrive later are
      // dropped.
      setComplete()
      vertex.handle(VertexEventRootInputInitialized(input.name, events))
      Success(events)
    }(amExecutionContext).recover {
      case e: Exception => {
        setComplete()
        vertex.handle(VertexEventRootInputFailed(input.name,
          new AMInputInitializerException(s"${input.name}", e)))
        Failure(e)
      }
    }(amExecutionContext)
  }

  /**
    * Either sends 'msgs' right away or buffers them until the source task attempt succeeds.
    */
  def handleInputInitializerMessages(srcTaskAttemptId: TaskAttemptID, msgs: List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]])
  : Unit = {
    assert(msgs.nonEmpty, vertex.vertexId + " " + input.name)
    assert(msgs.forall(_.event.destVertexName == vertex.seedName), vertex.vertexId + " " + input.name + " " + msgs + " " + vertex.seedName)
    assert(msgs.forall(_.event.destInputName == input.name), vertex.vertexId + " " + input.name + " " + msgs + " " + input.name)

    val srcVertexId = srcTaskAttemptId.taskId.vertexId
    val taskIndex = srcTaskAttemptId.taskId.id
    val taskAttemptIndex = srcTaskAttemptId.id

    // isComplete is read without the lock. A message racing with completion may still enter the
    // block, but setComplete clears registrations.
    if (isComplete.get()) {
      // do nothing
    } else {
      // The decision to register is carried out of the synchronized block, so the notifier is
      // called only after the lock is released.
      var newVertexToRegister = false
      lock.synchronized {
        val successfulTaskAttemptIndex = getSuccessfulTaskAttemptIndex(srcVertexId, taskIndex)
        val isMessageReady = successfulTaskAttemptIndex != NO_TASKATTEMPT_INDEX
        if (isMessageReady) {
          // Messages from any other attempt are discarded. For example, if attempt 1 of task 3
          // succeeded, messages from attempt 0 of task 3 are dropped.
          val isMsgValid = taskAttemptIndex == successfulTaskAttemptIndex
          if (isMsgValid) sendInputInitializerEvent(msgs)
        } else {
          // Messages are buffered whatever their attempt; filtering by attempt happens when a
          // success is reported.
          addPendingMessages(srcVertexId, taskIndex, taskAttemptIndex, msgs)
          if (!vertexesRegisteredForTaskStateUpdates.contains(srcVertexId)) {
            vertexesRegisteredForTaskStateUpdates.add(srcVertexId)
            newVertexToRegister = true
          }
        }
      }
      if (newVertexToRegister) {
        LOG.info("registerForTaskStateUpdates(): " + vertex + "/" + input.name + ", " + srcVertexId)
        vertex.dag.stateUpdateNotifier.registerForTaskStateUpdates(srcVertexId, this)
      }
    }
  }

  @throws[AMInputInitializerException]
  private def start(): List[EventFromInputInitializerToVertexManager] = {
    val target = "Input " + input.name + ", " + vertex.seedName + ", " + vertex.dag.dagId
    LOG.info("Starting InputInitializer: " + target)

    try {
      val events = inputInitializer.initialize()
      LOG.info("InputInitializer started: " + target)
      events
    } catch {
      // Any Throwable, errors included, is wrapped so the caller sees a single exception type.
      case th: Throwable => {
        throw new AMInputInitializerException("InputInitializerRunner failed to start: " + target, th)
      }
    }
  }

  private def setComplete(): Unit = {
    // Listeners are removed before isComplete is set, and the registration set is cleared under
    // the lock.
    vertex.dag.stateUpdateNotifier.unregisterForVertexStateUpdates(vertex.vertexId, this)
    vertex.dag.stateUpdateNotifier.unregisterAllVertexesForTaskStateUpdates(this)

    lock.synchronized {
      vertexesRegisteredForTaskStateUpdates.clear()
    }

    isComplete.set(true)
  }

  private def getSuccessfulTaskAttemptIndex(srcVertexId: VertexID, taskIndex: Int): Int = {
    successfulTaskAttemptIndexes.get(srcVertexId).map { indexes =>
      // Assumes taskIndex lies within the source vertex's task count.
      indexes(taskIndex)
    }.getOrElse {
      NO_TASKATTEMPT_INDEX
    }
  }

  private def setSuccessfulTaskAttemptIndex(srcVertexId: VertexID, taskIndex: Int, taskAttemptIndex: Int): Unit = {
    // The array is created on the first success from a source vertex. With 4 tasks it starts as
    // [-1,-1,-1,-1]; after attempt 2 of task 1 succeeds it becomes [-1,2,-1,-1].
    val indexes = successfulTaskAttemptIndexes.getOrElse(srcVertexId, {
      val srcVertex = vertex.dag.getVertexWithId(srcVertexId)
      val srcNumTasks = srcVertex.getNumTasks
      val indexes = Array.fill[Int](srcNumTasks)(NO_TASKATTEMPT_INDEX)
      successfulTaskAttemptIndexes.put(srcVertexId, indexes)
      indexes
    })
    // Each source task may report success only once.
    assert(indexes(taskIndex) == NO_TASKATTEMPT_INDEX)

    indexes(taskIndex) = taskAttemptIndex
  }

  private def getAndClearPendingMessages(srcVertexId: VertexID, taskIndex: Int)
  : List[(List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]], Int)] = {
    // The task's entry is removed, so its buffered messages are returned at most once.
    val vertexIdTaskMap = pendingMessagesMap.get(srcVertexId)
    vertexIdTaskMap.map { taskMap =>
      if (taskMap.isDefinedAt(taskIndex)) {
        val pendingMessages = taskMap(taskIndex)
        taskMap -= taskIndex
        pendingMessages
      } else List.empty
    }.getOrElse(List.empty)
  }

  private def addPendingMessages(srcVertexId: VertexID, taskIndex: Int, taskAttemptIndex: Int,
                                 msgs: List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]]): Unit = {
    val taskMap = pendingMessagesMap.getOrElseUpdate(srcVertexId, mutable.Map.empty)
    if (taskMap.isDefinedAt(taskIndex)) {
      val currentPendingMessages = taskMap(taskIndex)
      // Prepending makes each list newest-first. onTaskStateSuccess walks it in reverse, oldest first.
      taskMap += (taskIndex -> ((msgs, taskAttemptIndex) :: currentPendingMessages))
    } else {
      taskMap += (taskIndex -> List((msgs, taskAttemptIndex)))
    }
  }

  /**
   * Failures are reported to the vertex as an input failure rather than thrown, so callers that
   * hold the lock carry on.
   */
  private def sendInputInitializerEvent(msgs: List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]]): Unit = {
    try {
      inputInitializer.handleInputInitializerEvent(msgs.map(_.event))
    } catch {
      case th: Throwable => {
        vertex.handle(VertexEventRootInputFailed(input.name,
          new AMInputInitializerException(s"${input.name}", th)))
      }
    }
  }

  override def onVertexStateUpdated(event: VertexStateUpdateEvent): Unit = {
    try {
      // After completion, vertex state updates are no longer passed to the initializer.
      if (!isComplete.get()) {
        inputInitializer.onVertexStateUpdated(event)
      }
    } catch {
      case th: Throwable => {
        vertex.handle(VertexEventRootInputFailed(input.name,
          new AMInputInitializerException(s"${input.name}", th)))
      }
    }
  }

  /**
    * hook method for TaskStateUpdateListener
    */
  override def onTaskStateSuccess(taskAttemptId: TaskAttemptID): Unit = {
    // Successes that arrive after completion are ignored, so no index or buffer is updated.
    if (isComplete.get()) {
      return
    }

    val srcVertexId = taskAttemptId.taskId.vertexId
    val taskIndex = taskAttemptId.taskId.id
    val taskAttemptIndex = taskAttemptId.id

    lock.synchronized {
      // The success is recorded before the buffer is flushed, under the same lock. A message
      // arriving at the same moment therefore either is already buffered or sees the index and is
      // sent directly.
      setSuccessfulTaskAttemptIndex(srcVertexId, taskIndex, taskAttemptIndex)
      val pendingMessages = getAndClearPendingMessages(srcVertexId, taskIndex)
      // The buffer is newest-first. For (m1,0), (m2,1), (m3,1) buffered in that order, a success
      // of attempt 1 sends m2 then m3 and drops m1.
      for ((messagesToSend, srcTaskAttemptIndex) <- pendingMessages.reverse) {
        if (srcTaskAttemptIndex == taskAttemptIndex) {
          sendInputInitializerEvent(messagesToSend)
        }
      }
    }
  }
}
