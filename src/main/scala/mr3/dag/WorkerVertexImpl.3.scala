package mr3.dag

import coop.plausible.nx.UncheckedExceptions
import mr3.api.{EventFromVertexManagerToLogicalInput, EventToProcessor, RuntimeEnv, TaskAttemptID}
import mr3.api.TaskSpecAPI.VertexCommonTaskSpecProto
import mr3.api.client.VertexState
import mr3.api.common.{AMEdgeManagerException, MR3Exception, RootInputMetaData, RouteLogicalInputMetaData}
import mr3.api.dag.{EdgeManagerPluginDescriptor, EdgeMovementOneToOne, EdgeProperty, InputSpecUpdate, OutputCommitter, TaskLocationHint, TaskWithLocationHint, VertexLocationHint, VertexStateUpdate, VertexStateUpdateConfigured, VertexStateUpdateListener, VertexStateUpdateParallelismUpdated, VertexStateUpdateParallelismUpdatedEvent, VertexStateUpdateTransitionEvent, WorkerVertexManagerEvent}
import mr3.api.worker.{InputSpec, OutputSpec, TaskSpec, VertexCommonTaskSpec}
import mr3.common.{Message, Utils}
import mr3.scheduler.{TaskAttemptLaunchRequest, TaskSchedulerEventTaskAttemptLaunchRequest}
import org.apache.tez.common.counters.TezCounters

import scala.concurrent.Future

import Vertex.stateTransition.stateRuleToSeq

abstract private[dag] class WorkerVertexImpl extends BaseVertex[WorkerVertexManagerEvent] with WorkerVertex {

  private def consumeEventToLogicalInput(srcTaskAttemptId: TaskAttemptID,
                                         logicalInputMsgs: Iterable[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)]): Unit = {
    // Messages that arrive before the tasks exist are buffered with their source attempt.
    // Afterwards they are routed through the input edge from the source vertex.
    if (!tasksInitialized) {
      pendingLogicalInputMessages += ((srcTaskAttemptId, logicalInputMsgs))
    } else {
      val srcVertex = super.dag.getVertexWithId(srcTaskAttemptId.taskId.vertexId)
      val edge = inputVertices(srcVertex)
      tasksLock.read {
        edge.sendEventToLogicalInput(srcTaskAttemptId.taskId.id, logicalInputMsgs)
      }
    }
  }

  private def commitOutput(): VertexState.VertexState = {
    val newState =
      if (commitVertexOutputs) {
        Vertex.LOG.info(s"commitOutput() in $logIdentifier with sharedOutputs = $sharedOutputs")
        val unsharedOutputCommitters = getUnsharedOutputCommitters
        // With no unshared outputs, the vertex goes straight to Succeeded and never enters
        // Committing.
        if (unsharedOutputCommitters.isEmpty) {
          VertexState.Succeeded
        } else {
          implicit val executionContext = appContext.executionContext
          try {
            // Future.sequence succeeds only after every committer succeeds and fails as soon as
            // any one fails. So exactly one of VertexEventCommitSucceeded or
            // VertexEventCommitFailed is raised, and it arrives later through handle().
            val committers = Future.sequence(unsharedOutputCommitters.map {
              case (logName, outputCommitter) => startOutputCommitter(logName, outputCommitter)
            })
            committers.foreach { _ =>
              handle(VertexEventCommitSucceeded)
            }
            committers.failed.foreach { th =>
              handle(VertexEventCommitFailed(th))
            }
          } catch {
            // Only OutOfMemoryError thrown while the futures are being set up is caught here.
            // Other exceptions propagate to the caller, and committer failures arrive through
            // committers.failed.
            case err: OutOfMemoryError => {
              Vertex.LOG.error("WorkerVertex.commitOutput() failed: " + seedName, err)
              handle(VertexEventCommitFailed(err))
            }
          }
          // Committing is returned right away. The final state comes from the commit events raised
          // above, not from this method.
          VertexState.Committing
        }
      } else {
        VertexState.Succeeded
    }

    // The only allowed moves here are from Running to Committing or Succeeded.
    assert(Vertex.stateTransition.transition(getState, newState, VertexState.Running -> List(VertexState.Committing, VertexState.Succeeded)))
    newState
  }

  @UncheckedExceptions
  private def startOutputCommitter(logName: String, outputCommitter: OutputCommitter): Future[Unit] = {
    // The commit runs on dagExecutionContext, while the callbacks in commitOutput() run on
    // appContext.executionContext.
    Future {
      Vertex.LOG.info(s"Invoking OutputCommitter for output $logName on $logIdentifier")
      try {
        outputCommitter.commitOutput()
      } catch {
        // Every Throwable is wrapped, so the Future fails and the failure is reported through
        // committers.failed in commitOutput().
        case th: Throwable => {
          Vertex.LOG.error(s"OutputCommitter failed to finish for output $logName on $logIdentifier")
          throw new MR3Exception("Vertex.startOutputCommitter()", th)
        }
      }
      Vertex.LOG.info(s"OutputCommitter finished for Output $logName on $logIdentifier")
    }(dagExecutionContext)
  }

  private def sendKillRequestToTasks(): Unit = {
    // Only tasks that report canKill get a kill request, and the others are left alone.
    getTasks.filter(_.canKill).foreach { task =>
      taskEventDispatcher.handle(TaskEventDispatcherEvent(task, WorkerTaskEventKillRequest))
    }
  }

  private def shutdownRootInputInitializerManager(): Unit = {
    // The field is nulled after shutdown, so a repeated call does nothing.
    if (rootInputInitializerManager != null) {
      rootInputInitializerManager.shutdown()
      rootInputInitializerManager = null
    }
  }

  override def startHandlers(): Unit = {
    super.startHandlers()
    // The task event dispatcher starts after the base handlers and stops after the base has
    // terminated.
    taskEventDispatcher.startHandler()
  }

  override def terminate(): Unit = {
    super.terminate()
    taskEventDispatcher.stopHandler()
  }

  // returns the OutputCommitters of the shared outputs in outputNames
  def getSharedOutputCommitters(groupName: String, outputNames: List[String]): List[(String, OutputCommitter)] = handleLock.read {
    // Shared outputs can be committed only after this vertex has Succeeded, and every name must be
    // a shared output.
    assert(getState == VertexState.Succeeded, super.vertexId + " " + getState)
    assert(outputNames.forall(sharedOutputs.contains), super.vertexId + " " + outputNames + " " + sharedOutputs)
    outputNames.map { outputName =>
      (outputName + " [shared, Group " + groupName + "]", outputCommitters(outputName))
    }
  }

  // return all unshared OutputComitters
  def getUnsharedOutputCommitters: List[(String, OutputCommitter)] = handleLock.read {
    // Shared outputs are left out here. They are committed per group through
    // getSharedOutputCommitters().
    outputCommitters.filterKeys(outputName => !sharedOutputs.contains(outputName)).map {
      case (outputName, outputCommmiter) => (outputName + "[unshared, Vertex " + seedName + "]", outputCommmiter)
    }.toList
  }

  def registerForVertexStateUpdates(vertexName: String,
                                    updates: Set[VertexStateUpdate],
                                    listener: VertexStateUpdateListener): Unit = {
    super.dag.stateUpdateNotifier.handle(StateUpdateEventNewVertexListener(vertexName, updates, listener))
  }

  def reconfigureVertexWithSourceEdgePropertyInputSpecUpdate(parallelism: Int,
                                                             vertexLocationHint: Option[VertexLocationHint],
                                                             sourceEdgeProperties: Map[String, EdgeProperty],
                                                             newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit = {
    val curState = getState
    Vertex.LOG.info(s"Vertex $seedName called reconfigureVertexWithSourceEdgePropertyInputSpecUpdate() in $curState: " +
      s"parallelism $parallelism, " + s"sourceEdgeProperties $sourceEdgeProperties, newInputSpecUpdates $newInputSpecUpdates")
    Vertex.LOG.debug("vertexLocationHint " + vertexLocationHint)

    // The caller's identity is checked only when debug logging is on.
    assert(!Vertex.LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)

    stateCheckReconfigureVertex(parallelism, vertexLocationHint)

    reconfigureVertex(curState, parallelism, vertexLocationHint,
      Some(sourceEdgeProperties), Some(newInputSpecUpdates), None)
  }

  def reconfigureVertexWithSourceEdgeProperty(parallelism: Int,
                                              vertexLocationHint: Option[VertexLocationHint],
                                              sourceEdgeProperties: Map[String, EdgeProperty]): Unit = {
    val curState = getState
    Vertex.LOG.info(s"Vertex $seedName called reconfigureVertexWithSourceEdgeProperty() in $curState: " +
      s"parallelism $parallelism, sourceEdgeProperties $sourceEdgeProperties")
    Vertex.LOG.debug("vertexLocationHint " + vertexLocationHint)

    assert(!Vertex.LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)

    stateCheckReconfigureVertex(parallelism, vertexLocationHint)

    reconfigureVertex(curState, parallelism, vertexLocationHint, Some(sourceEdgeProperties), None, None)
  }

  def reconfigureVertexWithInputSpecUpdate(parallelism: Int,
                                           vertexLocationHint: Option[VertexLocationHint],
                                           newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit = {
    val curState = getState
    Vertex.LOG.info(s"Vertex $seedName called reconfigureVertexWithInputSpecUpdate() in $curState: " +
      s"parallelism $parallelism, newInputSpecUpdates $newInputSpecUpdates")
    Vertex.LOG.debug("vertexLocationHint " + vertexLocationHint)

    stateCheckReconfigureVertex(parallelism, vertexLocationHint)

    reconfigureVertex(curState, parallelism, vertexLocationHint, None, Some(newInputSpecUpdates), None)
  }

  def reconfigureVertexWithSourceEdgeManagerPluginDescriptor(parallelism: Int,
                                                             vertexLocationHint: Option[VertexLocationHint],
                                                             sourceEdgeManagers: Map[String, EdgeManagerPluginDescriptor],
                                                             newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit = {
    val curState = getState
    Vertex.LOG.info(s"Vertex $seedName called reconfigureVertexWithSourceEdgeManagerPluginDescriptor() in $curState: " +
      s"parallelism $parallelism, " + s"sourceEdgeManagers $sourceEdgeManagers, newInputSpecUpdates $newInputSpecUpdates")
    Vertex.LOG.debug("vertexLocationHint " + vertexLocationHint)

    stateCheckReconfigureVertex(parallelism, vertexLocationHint)

    reconfigureVertex(curState, parallelism, vertexLocationHint, None, Some(newInputSpecUpdates), Some(sourceEdgeManagers))
  }

  def scheduleTasksWithLocationHints(taskWithLocationHints: List[TaskWithLocationHint]): Unit = {
    val curState = getState
    Vertex.LOG.info(s"Vertex $seedName called scheduleTasksWithLocationHints(${taskWithLocationHints.size} Tasks) in $curState")
    require(List(VertexState.Ready, VertexState.Running, VertexState.Terminating, VertexState.Failed,
      VertexState.Stopping, VertexState.Killed).contains(curState),
      s"Vertex $seedName in wrong state $curState")

    // VertexStateUpdateConfigured is sent at most once per vertex.
    // trySendVertexEventScheduleTasks() sets the same flag.
    if (!sentVertexStateUpdateConfigured) {
      Vertex.LOG.info("Sending VertexStateUpdateConfigured from " + logIdentifier)
      super.dag.stateUpdateNotifier.handle(VertexStateUpdateTransitionEvent(seedName, VertexStateUpdateConfigured))
      sentVertexStateUpdateConfigured = true
    }

    // Tasks can be scheduled from Ready only after numTasks is defined, and every index must lie
    // in [0, numTasks).
    if (curState == VertexState.Ready) {
      require(isNumTasksDefined, s"VertexManager for $seedName should define numTasks: $numTasks")
      require(taskWithLocationHints.forall(p => 0 <= p.taskIndex && p.taskIndex < numTasks),
        s"TaskWithLocationHints for $seedName use wrong Task index(es): " + taskWithLocationHints.map(_.taskIndex).mkString(","))

      // scheduleTasksCalled is written under the lock that setNewNumTasks() and updateNumTasks()
      // hold while changing numTasks.
      if (!scheduleTasksCalled) {
        writeNumTasksScheduleTasksCalledLock.synchronized {
          scheduleTasksCalled = true
        }
      }
      handle(VertexEventScheduleTasks(taskWithLocationHints))
    } else if (curState == VertexState.Running) {
      require(taskWithLocationHints.forall(p => 0 <= p.taskIndex && p.taskIndex < numTasks),
        s"TaskWithLocationHints for $seedName use wrong Task index(es): " + taskWithLocationHints.map(_.taskIndex).mkString(","))

      // Reaching Running means scheduleTasks has already been called from Ready.
      assert(scheduleTasksCalled, super.vertexId)
      handle(VertexEventScheduleTasks(taskWithLocationHints))
    } else {
      // VertexState.Terminating, VertexState.Failed, VertexState.Stopping, VertexState.Killed
      Vertex.LOG.warn(s"Ignoring scheduleTasksWithLocationHints() to Vertex $seedName in $curState")
    }
  }

  def setVertexLocationHint(vertexLocationHint: VertexLocationHint): Unit = {
    assert(List(VertexState.Initializing, VertexState.Inited, VertexState.Ready,
      VertexState.Failed, VertexState.Killed).contains(getState), super.vertexId + " " + getState)
    handleLock.write {
      setTaskLocationHints(vertexLocationHint)
    }
  }

  def sendEventFromVertexManagerToLogicalInput(events: Iterable[EventFromVertexManagerToLogicalInput],
                                               inputName: String): Unit = {
    val metaData = new RootInputMetaData(inputName)
    val messages = events.map(e => new Message[EventFromVertexManagerToLogicalInput, RootInputMetaData](e, metaData))
    handle(VertexEventRegisterEventFromVertexManagerToLogicalInput(messages))
  }

  def sendEventToProcessor(events: Iterable[EventToProcessor], taskIndex: Int): Unit = {
    handle(VertexEventRegisterEventToProcessor(events, taskIndex))
  }

  def addCounters(tezCounters: TezCounters): Unit = {
    extraCounters.incrAllCounters(tezCounters)
  }

  // a Vertex cannot reduce parallelism
  // if there is a downstream Vertex connected by a 1-1 Edge that cannot reduce parallelism along with it
  def canReduceParallelism: Boolean = {
    // Edges that are not one-to-one never block a reduction. For a one-to-one child, the child
    // must have exactly one such input and be able to reduce in turn, checked recursively down the
    // chain.
    outputVertices.forall { case (child, edge) =>
        edge.getEdgeProperty.dataMovementType != EdgeMovementOneToOne ||
          (child.hasUniqueOneToOneInputEdge && child.canReduceParallelism)
    }
  }

  private[dag] def hasUniqueOneToOneInputEdge: Boolean = {
    val numOneToOneInputEdges = inputVertices.count {
      case (v, edge) => edge.getEdgeProperty.dataMovementType == EdgeMovementOneToOne
    }
    numOneToOneInputEdges == 1
  }

  def hasOneToOneOutputEdge: Boolean = {
    outputVertices.exists {
      case (v, edge) => edge.getEdgeProperty.dataMovementType == EdgeMovementOneToOne
    }
  }

  private def stateCheckReconfigureVertex(parallelism: Int,
                                          vertexLocationHint: Option[VertexLocationHint]): Unit = {
    // Reconfiguration is allowed only before scheduleTasks. If location hints are given, there
    // must be one per task. For example, parallelism 4 with 3 hints fails, while parallelism 4
    // with no hints passes.
    require(!scheduleTasksCalled && parallelism >= 0 &&
      (vertexLocationHint.isEmpty || vertexLocationHint.get.taskLocationHints.isEmpty || vertexLocationHint.get.taskLocationHints.size == parallelism),
      s"State check failed for $seedName: " +
      s"scheduleTasksCalled = $scheduleTasksCalled, parallelism = $parallelism")

    assert(List(VertexState.Initializing, VertexState.Inited, VertexState.Ready,
      VertexState.Failed, VertexState.Killed).contains(getState), super.vertexId + " " + getState)
  }

  @throws[AMEdgeManagerException]
  private def reconfigureVertex(curState: VertexState.VertexState,
                                parallelism: Int,
                                vertexLocationHint: Option[VertexLocationHint],
                                sourceEdgeProperties: Option[Map[String, EdgeProperty]],
                                newInputSpecUpdates: Option[Map[String, InputSpecUpdate]],
                                sourceEdgeManagers: Option[Map[String, EdgeManagerPluginDescriptor]]): Unit = {
    // A single reconfiguration may replace edge properties or edge managers, but not both.
    assert(!sourceEdgeProperties.isDefined || !sourceEdgeManagers.isDefined, super.vertexId + " " + sourceEdgeProperties + " " + sourceEdgeManagers)

    // This is captured before setNumTasks() so the parallelism update below can report both the
    // old and the new count.
    val oldNumTasks = numTasks

    assert(!tasksInitialized, super.vertexId)

    // change the parallelism of the current Vertex
    val updatedNumTaskStateToDefined = setNumTasks(parallelism, vertexLocationHint)

    // change the EdgeProperties or EdgeManagers of the Edges from the given source Vertices
    sourceEdgeProperties.foreach(setSrcVertexEdgeProperty)
    sourceEdgeManagers.foreach(setSrcVertexEdgeManager)

    // Requisites are told only when numTasks first becomes defined or when edge properties change.
    // A change of count on an already defined vertex does not trigger it.
    if (updatedNumTaskStateToDefined || sourceEdgeProperties.isDefined) {
      trySendDefinedToRequisite()
    }

    // update the InputSpecs of root inputs
    assert(newInputSpecUpdates.forall(m => m.values.forall(_.isValidParallelism(parallelism))), super.vertexId)
    newInputSpecUpdates.foreach(setNewInputSpecUpdates)

    super.dag.stateUpdateNotifier.handle(VertexStateUpdateParallelismUpdatedEvent(seedName, VertexStateUpdateParallelismUpdated, numTasks, oldNumTasks))
  }

  private def setNumTasks(parallelism: Int, vertexLocationHint: Option[VertexLocationHint]): Boolean = {
    val updatedNumTaskStateToDefined =
      // Going from unknownNumTasks to a value is the first definition and returns true. Any later
      // call is an update and returns false.
      if (numTasks == Vertex.unknownNumTasks) {
        setNewNumTasks(parallelism, vertexLocationHint)
        true
      } else {
        updateNumTasks(parallelism, vertexLocationHint)
        false
      }

    // After any change, the location hints are either empty or hold exactly one entry per task.
    assert(tasksLock.read(taskLocationHints.isEmpty || taskLocationHints.size == numTasks), super.vertexId)

    updatedNumTaskStateToDefined
  }

  private def setNewNumTasks(parallelism: Int, vertexLocationHint: Option[VertexLocationHint]): Unit = {
    assert(!isNumTasksDefined, super.vertexId + " " + numTasks)
    assert(!scheduleTasksCalled, super.vertexId)

    writeNumTasksScheduleTasksCalledLock.synchronized {
      writeToNumTasks(parallelism)

      // A vertex with zero tasks in Ready can never get a valid task index from
      // scheduleTasksWithLocationHints(), so it is scheduled here. This happens under the same
      // lock that guards numTasks and scheduleTasksCalled.
      if (parallelism == 0 && getState == VertexState.Ready) {
        trySendVertexEventScheduleTasks()

        assert(List(VertexState.Ready, VertexState.Running, VertexState.Succeeded).contains(getState), super.vertexId + " " + getState)
      }
    }
    // This is written only on the first definition, so it keeps the initial parallelism even after
    // later updates.
    initialNumTasksInDefined = parallelism

    tasksLock.write {
      vertexLocationHint.foreach { vertexLocationHint =>
        setTaskLocationHints(vertexLocationHint)
      }
    }
  }

  private def updateNumTasks(parallelism: Int, vertexLocationHint: Option[VertexLocationHint]): Unit = {
    tasksLock.write {
      assert(isNumTasksDefined, super.vertexId)
      // With an unchanged count, only the hints are replaced, and only when some are given.
      if (numTasks == parallelism) {
        vertexLocationHint.foreach { vertexLocationHint =>
          setTaskLocationHints(vertexLocationHint)
        }
      } else {
        require(!scheduleTasksCalled, "Cannot update numTasks if scheduleTasks() was called before")

        writeNumTasksScheduleTasksCalledLock.synchronized {
          writeToNumTasks(parallelism)

          if (parallelism == 0 && getState == VertexState.Ready) {
            trySendVertexEventScheduleTasks()

            assert(List(VertexState.Ready, VertexState.Running, VertexState.Succeeded).contains(getState), super.vertexId + " " + getState)
          }
        }
        // When the count changes, old hints no longer match the task count, so they are cleared
        // unless new ones are supplied.
        if (vertexLocationHint.isEmpty) {
          taskLocationHints = Array.empty[TaskLocationHint]
        } else {
          vertexLocationHint.foreach { vertexLocationHint =>
            setTaskLocationHints(vertexLocationHint)
          }
        }
      }
    }
  }

  private def writeToNumTasks(parallelism: Int): Unit = {
    numTasks = parallelism
  }

  // a Vertex with 0 Task is scheduled right away
  private def trySendVertexEventScheduleTasks(): Unit = {
    // This guard makes a second call a no-op. It also marks scheduleTasks as called, so later
    // reconfiguration is rejected.
    if (!scheduleTasksCalled) {
      sendVertexEventStableToDependentInCurrentContainerGroup()
      sendVertexEventStableToDependentInDifferentContainerGroup()
      Vertex.LOG.info("Sending VertexStateUpdateConfigured with 0 task from " + logIdentifier)
      super.dag.stateUpdateNotifier.handle(VertexStateUpdateTransitionEvent(seedName, VertexStateUpdateConfigured))
      sentVertexStateUpdateConfigured = true
      scheduleTasksCalled = true
      handle(VertexEventScheduleTasks(List.empty))
    }
  }

  private def setTaskLocationHints(vertexLocationHint: VertexLocationHint): Unit = {
    taskLocationHints = vertexLocationHint.taskLocationHints
  }

  @throws[AMEdgeManagerException]
  private def setSrcVertexEdgeProperty(sourceEdgeProperties: Map[String, EdgeProperty]): Unit = {
    sourceEdgeProperties.foreach { case (vname, newEdgeProperty) =>
      val srcVertex = super.dag.getVertex(vname)
      val edge = inputVertices(srcVertex)
      edge.setEdgeProperty(newEdgeProperty)
    }
  }

  @throws[AMEdgeManagerException]
  private def setSrcVertexEdgeManager(sourceEdgeManagers: Map[String, EdgeManagerPluginDescriptor]): Unit = {
    sourceEdgeManagers.foreach { case (vname, newEdgeManager) =>
      val srcVertex = super.dag.getVertex(vname)
      val edge = inputVertices(srcVertex)
      edge.setEdgeManager(newEdgeManager)
    }
  }

  private def setNewInputSpecUpdates(newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit = handleLock.write {
    inputSpecUpdates ++= newInputSpecUpdates
  }

  private def inputSpecsFromRootInputDescriptors(taskIndex: Int): List[InputSpec] = {
    rootInputDescriptors.values.map { rootInput =>
      // Every root input must have an entry in inputSpecUpdates. Otherwise Map.apply throws
      // NoSuchElementException.
      val numPhysicalInputs = inputSpecUpdates(rootInput.name).getNumPhysicalInputsForTask(taskIndex)
      rootInput.getInputSpec(numPhysicalInputs)
    }.toList
  }

  private def launchTasks(taskWithLocationHints: List[TaskWithLocationHint]): Unit = {
    assert(List(VertexState.Ready, VertexState.Running).contains(getState), super.vertexId + " " + getState)

    updateTaskLocationHints(taskWithLocationHints)
    val taskSpecMap: List[(Int, (TaskSpec, RuntimeEnv.TaskSpec))] = createTaskSpecMap(taskWithLocationHints)

    val taskAttemptLaunchRequests: List[TaskAttemptLaunchRequest[TaskLocationHint]] = tasksLock.read {
      taskSpecMap.flatMap { case (taskIndex, taskSpecWithProto) =>
        assert(0 <= taskIndex && taskIndex < numTasks)
        val task = tasks(taskIndex)
        // A task may produce no launch request, so the number of requests can be smaller than the
        // number of tasks asked for.
        task.tryLaunchTask(taskSpecWithProto, taskLocationHints(taskIndex))
      }
    }

    val numNewTasksToSchedule = taskAttemptLaunchRequests.size
    Vertex.LOG.info(s"WorkerVertex.launchTasks(): ${super.vertexId}, numNewTasksToSchedule = $numNewTasksToSchedule")

    // Only actual launch requests are counted. For example, with numTasks = 10, a call that
    // launches 6 and then a call that launches 4 reach 10, and only the second call notifies.
    if (numNewTasksToSchedule > 0) {
      val scheduledAllTasks = handleLock.write {
        numScheduledTasks += numNewTasksToSchedule
        assert(numScheduledTasks <= numTasks, super.vertexId + " " + numScheduledTasks + " " + numTasks)

        // to ensure that notifyFinishedScheduling() is called only once
        numScheduledTasks == numTasks
      }
      // The launch requests are sent to the scheduler outside handleLock.
      super.containerGroup.taskScheduler.handle(
        TaskSchedulerEventTaskAttemptLaunchRequest(taskAttemptLaunchRequests))
      if (scheduledAllTasks) {
        assert(!notifiedFinishedScheduling, super.vertexId)
        notifyFinishedScheduling()
      }
    }
  }

  private def updateTaskLocationHints(taskWithLocationHints: List[TaskWithLocationHint]): Unit = {
    tasksLock.write {
      // initialize to TaskLocationHint.unknown if no task location hints are set yet
      if (taskLocationHints.isEmpty) {
        // Missing hints are filled with TaskLocationHint.unknown, sized to numTasks, so the
        // indexing below stays in bounds. An entry without a hint keeps its earlier value.
        taskLocationHints = Array.fill[TaskLocationHint](numTasks)(TaskLocationHint.unknown)
      }
      taskWithLocationHints.foreach { taskInfo =>
        taskInfo.taskLocationHint.foreach { hint =>
          taskLocationHints(taskInfo.taskIndex) = hint
        }
      }
    }
  }

  private def createTaskSpecMap(taskWithLocationHints: List[TaskWithLocationHint]): List[(Int, (TaskSpec, RuntimeEnv.TaskSpec))] = {
    val taskIndexes: List[Int] = taskWithLocationHints.map(_.taskIndex)
    val inputSpecsMap: Map[Int, List[InputSpec]] = getInputSpecsMap(taskIndexes)
    val outputSpecsMap: Map[Int, List[OutputSpec]] = getOutputSpecsMap(taskIndexes)

    val vertexCommonTaskSpec = VertexCommonTaskSpec(super.dag.name, seedName, numTasks, processorDescriptor, groupInputSpecs)
    // In localWorkerMode, nothing is encoded. Both the common proto and each task's proto are
    // null.
    val vertexCommonTaskSpecProto: VertexCommonTaskSpecProto = if (localWorkerMode) null else VertexCommonTaskSpec.encode(vertexCommonTaskSpec)

    taskWithLocationHints.map { taskWithLocationHint =>
      val taskIndex = taskWithLocationHint.taskIndex
      val inputSpecs = inputSpecsMap(taskIndex)
      val outputSpecs = outputSpecsMap(taskIndex)
      val taskSpec = TaskSpec(vertexCommonTaskSpec, inputSpecs, outputSpecs, taskWithLocationHint.payload)
      if (localWorkerMode) {
        (taskIndex, (taskSpec, null))
      } else {
        val taskSpecProto = TaskSpec.encode(vertexCommonTaskSpecProto, inputSpecs, outputSpecs, taskWithLocationHint.payload)
        (taskIndex, (taskSpec, taskSpecProto))
      }
    }
  }

  private def getInputSpecsMap(taskIndexes: List[Int]): Map[Int, List[InputSpec]] = {
    val inputSpecMaps: List[Map[Int, InputSpec]] =
      inputVertices.keys.toList.map(getInputSpecMap(_, taskIndexes))

    val inputSpecsMap: Map[Int, List[InputSpec]] =
      // Entries are grouped by task index across all edges. The default of Nil gives tasks without
      // edge inputs an empty list instead of a lookup failure.
      inputSpecMaps.flatten.groupBy(_._1).mapValues(_.map(_._2)).withDefaultValue(Nil)

    assert(!inputVertices.isEmpty || inputSpecsMap.isEmpty)

    handleLock.read {
      taskIndexes.map { taskIndex =>
        (taskIndex, inputSpecsFromRootInputDescriptors(taskIndex) ::: inputSpecsMap(taskIndex))
      }.toMap
    }
  }

  private def getOutputSpecsMap(taskIndexes: List[Int]): Map[Int, List[OutputSpec]] = {
    val outputSpecMaps: List[Map[Int, OutputSpec]] =
      outputVertices.keys.toList.map(getOutputSpecMap(_, taskIndexes))

    val outputSpecsMap: Map[Int, List[OutputSpec]] =
      outputSpecMaps.flatten.groupBy(_._1).mapValues(_.map(_._2)).withDefaultValue(Nil)

    assert(!outputVertices.isEmpty || outputSpecsMap.isEmpty)

    taskIndexes.map { taskIndex =>
      (taskIndex, leafOutputSpecs ::: outputSpecsMap(taskIndex))
    }.toMap
  }

  private def getInputSpecMap(inputVertex: WorkerVertex, destTaskIndexes: List[Int]): Map[Int, InputSpec] = {
    val edge = inputVertices(inputVertex)
    edge.getInputSpecsForDestVertex(destTaskIndexes)
  }

  private def getOutputSpecMap(outputVertex: WorkerVertex, srcTaskIndexes: List[Int]): Map[Int, OutputSpec] = {
    val edge = outputVertices(outputVertex)
    edge.getOutputSpecsForSrcVertex(srcTaskIndexes)
  }
}
