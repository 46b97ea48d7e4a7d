package mr3.dag

import mr3.MR3Runtime
import mr3.api.{EventFromInputInitializerToVertexManager, EventFromVertexManagerToLogicalInput, EventToInputInitializer, EventToProcessor, EventToVertexManager, RuntimeEnv, TaskAttemptID, TaskID, UserCodeEvent, VertexID}
import mr3.api.client.VertexState
import mr3.api.client.VertexState._
import mr3.api.common.{LogicalOutputCompositeMetaData, RootInputMetaData, RouteLogicalInputMetaData, RuntimeTaskSourceMetaData}
import mr3.api.dag.{VertexManagerEventRootInputInitialized, VertexManagerEventSourceTaskCompleted, VertexManagerEventUserCodeEventReceived, VertexStateUpdateFailed, VertexStateUpdateKilled, VertexStateUpdateTransitionEvent, WorkerVertexManagerEvent}
import mr3.common.{Message, Utils}
import mr3.scheduler.{TaskSchedulerEventWorkerVertexDestComplete, TaskSchedulerEventWorkerVertexFinished, TaskSchedulerEventWorkerVertexFinishedScheduling, TaskSchedulerEventWorkerVertexSourceComplete}

import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._

abstract private[dag] class WorkerVertexImpl extends BaseVertex[WorkerVertexManagerEvent] with WorkerVertex {

  private def registerEventFromVertexManagerToLogicalInput(curState: VertexState.VertexState, messages: Iterable[Message[EventFromVertexManagerToLogicalInput,RootInputMetaData]]): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(Seq(Initializing, Inited, Ready, Running, Terminating, Stopping, Failed, Succeeded).contains(getState),
      vertexId + " " + getState)

    // Before tasks exist, the messages are buffered. Afterwards they are delivered only in Running
    // and are dropped in every other state.
    if (!tasksInitialized) {
      Vertex.LOG.debug("Vertex " + seedName + ": VertexEventRegisterEventFromVertexManagerToLogicalInput in " + curState)
      pendingVertexManagerToLogicalInputMessages ++= messages
    } else if (curState == Running) {
      registerToTaskEventFromVertexManagerToLogicalInput(messages)
    }

    val newState = curState
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.noStateChange(Initializing, Inited, Ready, Running, Terminating, Stopping, Failed, Succeeded)))
    newState
  }

  private def registerEventToProcessor(curState: VertexState.VertexState, events: Iterable[EventToProcessor], taskIndex: Int): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(Seq(Initializing, Inited, Ready, Running, Terminating, Stopping, Failed, Succeeded).contains(getState),
      vertexId + " " + getState)

    // Before tasks exist, the events are buffered with their task index. Afterwards they are
    // delivered in every allowed state except Terminating and Stopping.
    if (!tasksInitialized) {
      pendingEventsToProcessor += Tuple2(events, taskIndex)
    } else {
      if (curState != Terminating && curState != Stopping) {
        registerToTaskEventToProcessor(events, taskIndex)
      }
    }

    val newState = curState
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.noStateChange(Initializing, Inited, Ready, Running, Terminating, Stopping, Failed, Succeeded)))
    newState
  }

  private def handleSourceUserCodeEventFromSrcVertex(curState: VertexState.VertexState, srcVertexName: String, srcTaskAttemptId: TaskAttemptID, messages: Iterable[Message[UserCodeEvent,RuntimeTaskSourceMetaData]]): Unit = {
    assert(VertexState.values.contains(getState))

    // sort UserCodeEvents: EventToInputInitializer, EventToVertexManager
    val (inputInitializerMsgs, vmUserCodeEvents) = sortUserCodeEvents(messages)

    if (inputInitializerMsgs.nonEmpty) {
      consumeInputInitializerEvent(curState, srcTaskAttemptId, inputInitializerMsgs)
    }

    if (vmUserCodeEvents.nonEmpty) {
      handleEventToVertexManager(curState, vmUserCodeEvents, Some((srcVertexName, srcTaskAttemptId)))
    }
  }

  private def handleRouteUserCodeEventFromSrcVertex(curState: VertexState.VertexState, srcTaskAttemptId: TaskAttemptID, messages: Iterable[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)]): Unit = {
    assert(VertexState.values.contains(getState))
    assert(messages.nonEmpty)
    consumeEventToLogicalInput(srcTaskAttemptId, messages)
  }

  private def sourceTaskSucceeded(curState: VertexState.VertexState, srcVertexName: String, srcTaskAttemptId: TaskAttemptID): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(VertexState.values.contains(getState))

    // Completions that arrive before Ready are kept for later. In Ready and Running they go
    // straight to the VertexManager. In all other states they are dropped.
    curState match {
      case New | Initializing | Inited =>
        completedSourceTasks += ((srcVertexName, srcTaskAttemptId))
      case Ready | Running =>
        vertexManager.handle(VertexManagerEventSourceTaskCompleted(srcVertexName, srcTaskAttemptId))
      case _ =>
        // ignores the notification
    }

    val newState = curState
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.noStateChange(curState)))
    newState
  }

  private def commitSucceeded(): VertexState.VertexState = {
    assert(List(Committing).contains(getState), vertexId + " " + getState)

    Vertex.LOG.info("Commit succeeded on Vertex " + logIdentifier)

    val newState = Succeeded
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(Committing -> List(Succeeded))))
    newState
  }

  private def commitFailed(cause: Throwable): VertexState.VertexState = {
    assert(List(Committing).contains(getState), vertexId + " " + getState)

    val message = "Commit failed on Vertex " + seedName
    Vertex.LOG.error(message, cause)

    // abort output only if commit is not shared
    val unsharedOutputCommitters = getUnsharedOutputCommitters
    // Only unshared committers are aborted here. Committers shared with other vertices are left
    // alone.
    assert(unsharedOutputCommitters.nonEmpty, vertexId)

    // sanity check
    assert(!Vertex.LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)

    unsharedOutputCommitters.foreach {
      case (logName, outputCommitter) =>
        // Each abort failure is logged and swallowed. The remaining committers are still aborted,
        // and the vertex still ends in Failed.
        try {
          outputCommitter.abortOutput()
        } catch {
          case throwable: Throwable =>
            Vertex.LOG.error("OutputCommitter.abortOutput() failed for output " + logName, throwable)
        }
    }

    val newState = Failed
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(Committing -> List(Failed))))
    newState
  }

  private def launchedAllTasks(curState: VertexState.VertexState, numLaunchedTasks: Int): Unit = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(List(Running, Terminating, Failed, Stopping).contains(getState), vertexId + " " + getState)

    // Stable notifications go to dependents only while Running.
    if (curState == Running) {
      sendVertexEventStableToDependentInCurrentContainerGroup()
      sendVertexEventStableToDependentInDifferentContainerGroup()
    } /* other states are ignored */
  }

  private def killRequest(curState: VertexState.VertexState): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(VertexState.values.contains(getState))

    // A vertex that never started goes straight to Killed. A Running vertex must first kill its
    // Tasks and wait in Stopping.
    val newState = curState match {
      case New | Inited | Ready | Initializing =>
        // vertex is not started
        Killed
      case Running =>
        Vertex.LOG.info("KillRequest: sending KillRequest to all Tasks in Vertex " + logIdentifier)
        sendKillRequestToTasks()
        Stopping
      case Terminating =>
        // A Terminating vertex that could already finish should have done so, so the kill only
        // moves it to Stopping.
        assert(!canFinishRunningTerminating(curState), vertexId + " " + curState)
        Stopping
      case _ => curState
    }

    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(New -> List(Killed)),
      Vertex.stateTransition.stateRuleToSeq(Inited -> List(Killed)),
      Vertex.stateTransition.stateRuleToSeq(Initializing -> List(Killed)),
      Vertex.stateTransition.stateRuleToSeq(Ready -> List(Killed)),
      Vertex.stateTransition.stateRuleToSeq(Running -> List(Stopping)),
      Vertex.stateTransition.stateRuleToSeq(Terminating -> List(Stopping)),
      Vertex.stateTransition.noStateChange(Committing, Succeeded, Failed, Stopping)))
    newState
  }

  private def eventOutputVertexClosing(curState: VertexState.VertexState, outputVertexId: VertexID): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(VertexState.values.contains(getState))

    Vertex.LOG.info("Output Vertex closing: " + outputVertexId)

    val newState = curState match {
      case Running | Terminating =>
        // Another vertex that closes its output may be the last thing blocking this vertex from
        // finishing.
        if (canFinishRunningTerminating(curState)) transitionToCommittingSucceededFailed() else curState
      case _ => curState
    }

    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(Running -> List(Running, Committing, Succeeded)),
      Vertex.stateTransition.stateRuleToSeq(Terminating -> List(Terminating, Failed)),
      Vertex.stateTransition.noStateChange(New, Inited, Initializing, Ready, Succeeded, Failed, Stopping)))
    newState
  }

  // if New, add to pendingEventsToVertexManager
  // else, execute 'vertexManager.handle(VertexManagerEventUserCodeEventReceived)'
  private def handleEventToVertexManager(curState: VertexState.VertexState, userCodeEvents: Iterable[EventToVertexManager], srcTaskAttemptId: Option[(String,TaskAttemptID)]): Unit = {
    // In New the VertexManager cannot take events yet, so they are queued with their source
    // attempt.
    if (curState == New) {
      Vertex.LOG.debug("Adding " + userCodeEvents.toString() + "/" + srcTaskAttemptId + " to pendingEventsToVertexManager")
      pendingEventsToVertexManager += ((userCodeEvents, srcTaskAttemptId))
    } else {
      Vertex.LOG.debug("Sending " + userCodeEvents.toString() + "/" + srcTaskAttemptId.toString + " to VertexManager in " + curState)
      vertexManager.handle(VertexManagerEventUserCodeEventReceived(userCodeEvents, srcTaskAttemptId))
    }
  }

  private def invalidateTaskAttemptOutput(curState: VertexState.VertexState, inputName: String, destTaskAttemptId: TaskAttemptID, destInputIndex: Int, version: Int): Unit = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(List(Running, Terminating, Failed, Stopping, Succeeded).contains(getState), vertexId + " " + getState)

    val destTaskIndex = destTaskAttemptId.taskId.id

    if (curState == Running) {
      try {
        val srcVertex = dag.getVertex(inputName)
        val edge = inputVertices(srcVertex)
        val srcTaskIndex = edge.getSrcTaskIndex(destTaskIndex, destInputIndex)
        // The tag includes the version, so output from a rerun source attempt starts again from a
        // count of 0.
        val srcTag = (inputName, srcTaskIndex, version)
        val currentCount: Int = invalidatedTaskAttemptOutputs.getOrElse(srcTag, 0)

        val newCount = currentCount + 1
        invalidatedTaskAttemptOutputs += (srcTag -> newCount)
        // The max(1) makes a configured 0 or a negative value act as 1, so the first request
        // triggers invalidation.
        val thresholdCount = dagConf.getTaskRerunInvalidateThresholdCount.max(1)

        val statusMsg = inputName + ", srcTask = " + srcTaskIndex + ", version = " + version +
          ", destInput = " + destInputIndex + ", destTask = " + destTaskIndex

        // Example with a threshold of 2. The first request gives a count of 1 and only waits. The
        // second gives 2, so the output is invalidated and the source Task is rerun. A third or
        // later request for the same tag only logs. Each step runs once per tag, however many
        // requests arrive.
        if (newCount > thresholdCount) {
          Vertex.LOG.debug("Already invalidated: " + statusMsg + ", count = " + newCount)
        } else if (newCount == thresholdCount) {
          // Every Task drops the invalidated source output while holding the tasks read lock.
          tasksLock.read {
            tasks.foreach { task => task.invalidateTaskAttemptOutput(edge, inputName, srcTaskIndex, version) }
          }

          // let receiving Vertex know
          sendInputFailedEvent(version, srcTaskIndex, edge)

          Vertex.LOG.info("Invalidated output, now requesting to rerun source Task: " + statusMsg + ", count = " + newCount)
          srcVertex.handle(VertexEventTaskRerunRequest(srcTaskIndex, version))
        } else {
          Vertex.LOG.info("Waiting for more requests to invalidate output: " + statusMsg + ", count = " + newCount + " < " + thresholdCount)
        }
      } catch {
        // Any exception while looking up the source vertex, the edge or the source Task index ends
        // here. In that case the destination Task is killed and nothing is invalidated.
        case ex: Exception =>
          Vertex.LOG.error("Cannot find source Task index: " + inputName + ", " + destTaskIndex + ", " + destInputIndex, ex)

          // kill destTask
          val destTask = getTask(destTaskIndex)
          taskEventDispatcher.handle(TaskEventDispatcherEvent(destTask, WorkerTaskEventKillRequest))
      }
    } else {
      Vertex.LOG.debug("Skip invalidating TaskAttempt output: " + curState)
    }
  }

  private def sendInputFailedEvent(version: Int, srcTaskIndex: Int, edge: Edge): Unit = {
    val inputFailedEvent = MR3Runtime.env.getInputFailedEvent(version)
    val outputSpec = edge.getOutputSpecsForSrcVertex(List(srcTaskIndex))(srcTaskIndex)
    // The route metadata uses index 0 and covers all of the source Task's physical outputs.
    val routeMetaData = new LogicalOutputCompositeMetaData(seedName, 0, outputSpec.numSrcTaskPhysicalOutputs)
    tasksLock.read {
      edge.sendEventToLogicalInput(srcTaskIndex, (inputFailedEvent, routeMetaData) :: Nil)
    }
  }

  private def taskRerunRequest(curState: VertexState.VertexState, taskIndex: Int, taskAttemptIdIdToKill: Int): Unit = {
    assert(List(Running, Terminating, Failed, Stopping).contains(getState), vertexId + " " + getState)

    // Reruns are dispatched only while Running. In any other state the request is only logged.
    if (curState == Running) {
      val srcTask = getTask(taskIndex)
      val srcTaskEvent = WorkerTaskEventRerunRequest(taskAttemptIdIdToKill)
      taskEventDispatcher.dispatch(srcTask, srcTaskEvent)
    } else {
      Vertex.LOG.warn("TaskRerunRequest ignored in state " + curState + ": " + taskIndex + " " + taskAttemptIdIdToKill)
    }
  }

  private def undoTaskSucceeded(curState: VertexState.VertexState, taskId: TaskID, prevReport: TaskFinalReport): Unit = {
    assert(List(Running, Terminating, Failed, Stopping).contains(getState), vertexId + " " + getState)

    // The counters are changed and read back inside one write lock, so the logged values are
    // consistent with each other.
    val (curNumFinishedTasks, curNumSucceededTasks) = handleLock.write {
      numFinishedTasks -= 1
      numSucceededTasks -= 1
      undoWithTaskFinalReport(prevReport)
      (numFinishedTasks, numSucceededTasks)
    }

    Vertex.LOG.info("Vertex undo numTasks/Finished/Succeeded " + seedName + ": " + numTasks +
      ", " + curNumFinishedTasks + ", " + curNumSucceededTasks)

    // Clearing succeededTime lets the next Succeeded transition send history again and measure a
    // new duration.
    if (succeededTime.isDefined) {
      succeededTime = None
    }
  }

  private def sourceVertexSucceeded(curState: VertexState.VertexState, srcVertexId: VertexID): Unit = {
    assert(!succeededSourceVertices.contains(srcVertexId), vertexId + " " + succeededSourceVertices + " " + srcVertexId)
    succeededSourceVertices += srcVertexId
    // Duplicates are rejected by the assertion above, so this equality holds exactly once, when
    // the last source succeeds. The scheduler is therefore notified only once.
    if (succeededSourceVertices.size == inputVertices.size) {
      Vertex.LOG.info("All source Vertexes have succeeded: " + curState)
      notifyTaskSchedulerSourceComplete()      // notify TaskScheduler only once
    }
  }

  private def destVertexSucceeded(curState: VertexState.VertexState, destVertexId: VertexID): Unit = {
    assert(!succeededDestVertices.contains(destVertexId), vertexId + " " + succeededDestVertices + " " + destVertexId)
    succeededDestVertices += destVertexId
    if (succeededDestVertices.size == outputVertices.size) {
      Vertex.LOG.info("All destination Vertexes have succeeded: " + curState)
    }
  }

  // requests a concurrent run of a Task that runs much longer than the average duration
  private def taskProgress(taskAttemptId: TaskAttemptID, duration: Duration): Unit = {
    val taskIndex: Int = taskAttemptId.taskId.id

    // Stragglers are only judged once enough succeeded durations exist for the average to be
    // meaningful.
    val isPotentiallyStraggler = numSucceededDurations >= numDurationsThresholdForConcurrentRun

    if (isPotentiallyStraggler) {
      // The number of concurrent runs per Task is capped at dag.maxFailedTaskAttempts.
      if (taskConcurrentRunsExecuted(taskIndex) < dag.maxFailedTaskAttempts) {
        // After k concurrent runs the threshold is avg × multiplier × k. For example, with an
        // average of 10s and a multiplier of 2, it is 20s for k = 1 and 40s for k = 2. Each
        // request raises the bar for the next one.
        val nextDurationThreshold: Duration = (avgDurationWithinThreshold * dag.taskConcurrentRunMultiplier) * taskConcurrentRunsExecuted(taskIndex)
        if (duration > nextDurationThreshold) {
          getTask(taskIndex).handle(WorkerTaskEventConcurrentRunRequest)
          taskConcurrentRunsExecuted(taskIndex) += 1
          Vertex.LOG.info(logIdentifier + " requests a concurrent run: " +
            taskIndex + ", " + taskConcurrentRunsExecuted(taskIndex) + ", " + duration)
        }
      }
    }
  }

  private def notifyTaskSchedulerSourceComplete(): Unit = {
    containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexSourceComplete(vertexId))
  }

  private def notifyTaskSchedulerDestComplete(): Unit = {
    containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexDestComplete(vertexId))
  }

  private def postProcessStateTransition(oldState: VertexState.VertexState, newState: VertexState.VertexState): Unit = {
    if (oldState != newState) {
      val currentTime = System.currentTimeMillis

      // Every state at or past Committing notifies the input vertices. This lets each of them
      // re-check in eventOutputVertexClosing whether it can finish.
      newState match {
        case Inited =>
          sendDagHistoryEvent(Inited, currentTime, None)

        case Ready =>
          // startTime is set on entering Ready, so vertex durations are measured from Ready.
          startTime = System.currentTimeMillis
          sendDagHistoryEvent(Ready, currentTime, None)

        case Running =>

        case Succeeded =>
          // If success was already recorded, for example while still Running or before a rerun,
          // the duration runs to that first success time and not to the re-entry time.
          val duration: Duration = (succeededTime.getOrElse(currentTime) - startTime).millis
          finished(newState, duration)
          // The Succeeded history event is sent only once. On re-entry, succeededTime is already
          // set, unless undoTaskSucceeded cleared it.
          if (succeededTime.isEmpty) {
            // if vertex reenters Succeeded, succeededTime is not None
            sendDagHistoryEvent(Succeeded, currentTime, Some(startTime))
            succeededTime = Some(currentTime)
          }
          inputVertices.keys.foreach { inputVertex =>
            inputVertex.handle(VertexEventOutputVertexClosing(vertexId))
          }

        case Failed | Killed =>
          val duration: Duration = (currentTime - startTime).millis
          finished(newState, duration)
          sendDagHistoryEvent(newState, currentTime, Some(startTime))
          inputVertices.keys.foreach { inputVertex =>
            inputVertex.handle(VertexEventOutputVertexClosing(vertexId))
          }

        case Committing | Terminating | Stopping =>
          inputVertices.keys.foreach { inputVertex =>
            inputVertex.handle(VertexEventOutputVertexClosing(vertexId))
          }

        case _ =>
      }

      Vertex.LOG.info("Vertex " + seedName + " transitions from " + oldState + " to " + newState + ", numTasks = " + numTasks)
    } else {
      // oldState == newState

      if (newState == Running && handleLock.read { numFinishedTasks == numTasks } && succeededTime.isEmpty) {
        val currentTime = System.currentTimeMillis
        sendDagHistoryEvent(Succeeded, currentTime, Some(startTime))
        succeededTime = Some(currentTime)
      }

      Vertex.LOG.debug("Vertex " + seedName + " stays in " + newState + ", numTasks = " + numTasks)
    }
  }

  private def finished(finalState: VertexState.VertexState, duration: Duration): Unit = {
    updateFinished(finalState)

    // This is idempotent because of the flag in notifyFinishedScheduling. The scheduler hears
    // about finished scheduling once, even if finished runs again.
    notifyFinishedScheduling()
    val finalNumScheduledTasks = handleLock.read {
      numScheduledTasks
    }

    // The final scheduler event is sent only if the vertex scheduled at least one Task.
    if (finalNumScheduledTasks > 0) {
      containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexFinished(vertexId, isFinal = true))
    }

    // There is no default case. finalState must be Succeeded, Failed or Killed, otherwise a
    // MatchError is thrown.
    finalState match {
      case Succeeded =>
        dag.handle(DAGEventVertexSucceeded(vertexId, numTasks, duration))
      case Failed =>
        shutdownRootInputInitializerManager()
        dag.stateUpdateNotifier.handle(VertexStateUpdateTransitionEvent(seedName, VertexStateUpdateFailed))
        dag.handle(DAGEventVertexFailed(vertexId, diagnostic, numTasks, duration))
      case Killed =>
        // received a kill request
        shutdownRootInputInitializerManager()
        dag.stateUpdateNotifier.handle(VertexStateUpdateTransitionEvent(seedName, VertexStateUpdateKilled))
        dag.handle(DAGEventVertexKilled(vertexId))
    }

    tryStopVertexManager()
  }

  private def notifyFinishedScheduling(): Unit = {
    if (notifiedFinishedScheduling == false) {
      containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexFinishedScheduling(vertexId))
      notifiedFinishedScheduling = true
    }
  }

  private def initialize(newDistanceFromRoot: Int): Unit = {
    assert(List(New).contains(getState), vertexId + " " + getState)

    numInitEvents += 1
    // Each input vertex sends at most one init event. A vertex with no inputs is not bounded.
    assert(inputVertices.isEmpty || (numInitEvents <= inputVertices.size), vertexId + " " + numInitEvents + " " + inputVertices)

    // With several paths from the root, the longest distance wins.
    if (distanceFromRoot < newDistanceFromRoot) {
      distanceFromRoot = newDistanceFromRoot
    }
    trySendDefinedToRequisite()
  }

  private def rootInputInitialized(curState: VertexState.VertexState, inputName: String, events: List[EventFromInputInitializerToVertexManager]): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    // A result that arrives after the vertex has Failed is accepted but ignored.
    assert(List(Initializing, Failed).contains(getState), vertexId + " " + getState)
    assert(rootInputDescriptors.isDefinedAt(inputName), vertexId + " " + rootInputDescriptors + " " + inputName)

    if (curState == Initializing) {
      vertexManager.handle(VertexManagerEventRootInputInitialized(inputName,
        rootInputDescriptors(inputName).inputDescriptor, events))
      rootInputEventsReceived = inputName :: rootInputEventsReceived

      // The manager is null once it has been shut down, for example after all initializers were
      // acknowledged.
      if (rootInputInitializerManager != null) {
        val noMoreRunningInputInitializers: Boolean = rootInputInitializerManager.acknowledgeRootInputInitialized(inputName)
        // The manager is shut down as soon as the last running initializer reports.
        if (noMoreRunningInputInitializers) {
          shutdownRootInputInitializerManager()
        }
      }
    }

    val newState = curState
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.noStateChange(Initializing, Failed)))
    newState
  }

  private def taskSucceeded(taskId: TaskID, taskAttemptId: TaskAttemptID): Unit = {
    assert(List(Running, Terminating, Stopping, Failed).contains(getState), vertexId + " " + getState)

    val (curNumFinishedTasks, curNumSucceededTasks) = handleLock.write {
      numFinishedTasks += 1
      numSucceededTasks += 1
      (numFinishedTasks, numSucceededTasks)
    }

    Vertex.LOG.debug("Vertex numTasks/Finished/Succeeded " + seedName + ": " + numTasks + ", " + curNumFinishedTasks + ", " + curNumSucceededTasks)

    // Every output vertex learns about the succeeded attempt, including its attempt id.
    outputVertices.keys.foreach { outputVertex =>
      outputVertex.handle(VertexEventSourceTaskSucceeded(seedName, taskAttemptId))
    }
  }

  private def taskFailed(taskId: TaskID): Unit = {
    assert(List(Running, Terminating, Stopping, Failed).contains(getState), vertexId + " " + getState)

    val (curNumFinishedTasks, curNumFailedTasks) = handleLock.write {
      numFinishedTasks += 1
      numFailedTasks += 1
      (numFinishedTasks, numFailedTasks)
    }

    Vertex.LOG.info("Vertex " + seedName + " numTasks/Finished/Failed: " + numTasks + ", " + curNumFinishedTasks + ", " + curNumFailedTasks)
  }

  private def taskKilled(taskId: TaskID): Unit = {
    assert(List(Running, Terminating, Stopping, Failed).contains(getState), vertexId + " " + getState)

    val (curNumFinishedTasks, curNumKilledTasks) = handleLock.write {
      numFinishedTasks += 1
      numKilledTasks += 1
      (numFinishedTasks, numKilledTasks)
    }

    Vertex.LOG.info("Vertex " + seedName + " numTasks/Finished/Killed: " + numTasks + ", " + curNumFinishedTasks + ", " + curNumKilledTasks)
  }

  // split UserCodeEvents into two classes: messages with EventToInputInitializer and EventToVertexManager
  private def sortUserCodeEvents(messages: Iterable[Message[UserCodeEvent,RuntimeTaskSourceMetaData]])
  : (List[Message[EventToInputInitializer,RuntimeTaskSourceMetaData]], List[EventToVertexManager]) = {
    val inputInitializerMsgsBuf = ListBuffer[Message[EventToInputInitializer,RuntimeTaskSourceMetaData]]()
    val vertexManagerEventsBuf = ListBuffer[EventToVertexManager]()

    // The match is not exhaustive, so a UserCodeEvent of any other type throws a MatchError. Order
    // is kept within each list.
    messages.foreach { msg =>
      msg.event match {
        case e: EventToInputInitializer => inputInitializerMsgsBuf += new Message(e, msg.info)
        case e: EventToVertexManager => vertexManagerEventsBuf += e
      }
    }
    (inputInitializerMsgsBuf.toList, vertexManagerEventsBuf.toList)
  }

  private def consumeInputInitializerEvent(curState: VertexState.VertexState, srcTaskAttemptId: TaskAttemptID, inputInitializerMsgs: List[Message[EventToInputInitializer,RuntimeTaskSourceMetaData]]): Unit = {
    assert(inputInitializerMsgs.nonEmpty, vertexId)
    assert(inputInitializerMsgs.forall(_.event.destVertexName == seedName), vertexId + " " + inputInitializerMsgs + " " + seedName)

    // Events are queued in New, forwarded in Initializing if a manager exists, and dropped
    // otherwise.
    if (curState == New) {
      Vertex.LOG.info("Adding " + inputInitializerMsgs.toString() + " to pendingInputInitializerMessages on " + logIdentifier)
      pendingInputInitializerMessages += ((srcTaskAttemptId, inputInitializerMsgs))
    } else if (curState == Initializing) {
      if (rootInputInitializerManager != null) {
        Vertex.LOG.info("Sending " + inputInitializerMsgs.toString() + " to RootInputInitializerManager on " + logIdentifier)
        rootInputInitializerManager.handleInputInitializerMessages(srcTaskAttemptId, inputInitializerMsgs)
      } else {
        Vertex.LOG.warn("Dropping " + inputInitializerMsgs.toString() + " on " + logIdentifier + " with no RootInputInitializerManager")
      }
    } else {
      Vertex.LOG.warn("Dropping " + inputInitializerMsgs.toString() + " on " + logIdentifier + " with " + curState)
    }
  }
}
