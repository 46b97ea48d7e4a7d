/*
 * Builds and runs a vertex that owns a single daemon task taken from its container group. A seed
 * decoded from a DAG proto supplies the descriptors, the proxy and that one task. DaemonVertexImpl
 * then goes from New through Inited and Ready to Running in one call to initializeThenStart, and a
 * later startVertexManager creates the plugin VertexManager. VertexManager events that arrive
 * while the vertex is New are buffered and replayed when the manager starts; later events go
 * straight to it. Reaching Failed or Killed notifies the DAG, records a history event and stops
 * the VertexManager.
 */
package mr3.dag

import mr3.{AppContext, DAGAPI, MR3Runtime}
import mr3.api.{DAGID, DaemonVertexRuntime, EventToProcessor, EventToVertexManager, TaskAttemptID, UserCodeEvent, VertexID}
import mr3.api.client.VertexState
import mr3.api.client.VertexState.VertexState
import mr3.api.common.{AMVertexManagerException, MR3Exception, RuntimeTaskSourceMetaData, ToProcessorMetaData}
import mr3.api.dag.{DaemonVertexManagerEvent, VertexManager, VertexManagerEventUserCodeEventReceived, VertexManagerPluginDescriptor}
import mr3.api.worker.ProcessorDescriptor
import mr3.common.{AsyncHandling, Message, Utils}

import scala.collection.mutable

private[dag] object DaemonVertexSeed {
  /**
   * The vertex index is the proto's position plus startIndex; for example, position 2 with
   * startIndex 5 gives index 7, which createDaemonTask combines with creatorDagId to form the
   * VertexID.
   */
  def createDaemonVertexSeed(protoIndex: (DAGAPI.DaemonVertexProto, Int), creatorDagId: DAGID, startIndex: Int): DaemonVertexSeed = {
    val vertexSeed = new DaemonVertexSeed(
      protoIndex._1.getName,
      ProcessorDescriptor.decode(protoIndex._1.getProcessor),
      VertexManagerPluginDescriptor.decode(protoIndex._1.getVertexManagerPlugin),
      Utils.toMr3Resource(protoIndex._1.getResource),
      creatorDagId,
      protoIndex._2 + startIndex)
    vertexSeed
  }
}

private[dag] class DaemonVertexSeed(val vertexName: String,
                                    val processorDescriptor: ProcessorDescriptor,
                                    val vertexManagerPluginDescriptor: VertexManagerPluginDescriptor,
                                    val taskResource: Utils.MR3Resource,
                                    creatorDagId: DAGID,
                                    vertexIndexInContainerGroup: Int)
  extends VertexSeed {

  /**
   * A daemon vertex declares no fixed task count, so it reports Vertex.unknownNumTasks.
   */
  def numTasks: Int = Vertex.unknownNumTasks

  def createDaemonVertexProxy: (String, DaemonVertexProxy) = {
    (vertexName, new DaemonVertexProxy(vertexName))
  }

  /**
   * The task index is always 0, which matches getTask, the only accessor and one that accepts only
   * index 0. The VertexID comes from the creating DAG's id, not from the DAG that later runs the
   * vertex.
   */
  def createDaemonTask(daemonVertexProxy: DaemonVertexProxy, containerGroup: ContainerGroup): (String, DaemonTask) = {
    val vertexId = mr3.common.VertexID.newInstance(creatorDagId, vertexIndexInContainerGroup)
    val daemonTaskId = mr3.common.TaskID.newInstance(vertexId, 0)
    val daemonTask = DaemonTask(this, daemonVertexProxy, daemonTaskId, containerGroup)
    (vertexName, daemonTask)
  }
}

private[mr3] trait DaemonVertex extends Vertex with DaemonVertexRuntime {
  def initializeThenStart(): Unit
  def startVertexManager(): Unit
}

private[dag] object DaemonVertex {
  def apply(vertexId: VertexID,
            daemonVertexSeed: DaemonVertexSeed,
            appContext: AppContext,
            dag: DAG,
            containerGroup: ContainerGroup): DaemonVertex = {
    new DaemonVertexImpl(vertexId, daemonVertexSeed, appContext, dag,
      containerGroup) with AsyncHandling[VertexEvent]
  }
}

/**
 * Daemon vertices pass commitVertexOutputs = false and no group input specs, so BaseVertex has no
 * outputs to commit and no grouped inputs to wire.
 */
private[dag] abstract class DaemonVertexImpl(vertexId: VertexID,
                                             daemonVertexSeed: DaemonVertexSeed,
                                             appContext: AppContext,
                                             dag: DAG,
                                             containerGroup: ContainerGroup)
  extends BaseVertex[DaemonVertexManagerEvent](
    vertexId, daemonVertexSeed, appContext, dag, containerGroup,
    commitVertexOutputs = false, groupInputSpecs = List.empty) with DaemonVertex {

  /**
   * The task is looked up by vertex name when the vertex is constructed, not created here.
   */
  private[this] val daemonTask: DaemonTask = containerGroup.getDaemonTask(daemonVertexSeed.vertexName)

  override protected def getTasks: Iterable[DaemonTask] = Iterable(daemonTask)

  override def getTask(taskIndex: Int): DaemonTask = {
    assert(taskIndex == 0)
    daemonTask
  }

  // events received before VertexManager is started; set to null once it is started
  private[this] var pendingEventsToVertexManager = new mutable.ListBuffer[(Iterable[EventToVertexManager], Option[(String, TaskAttemptID)])]

  ////////////////////////////////////////////////////////////////////////////////
  // event handler

  override def handle(event: VertexEvent): Unit = {
    val curState = getState
    // Once the vertex is Killed, every later event is dropped without being handled.
    if (curState != VertexState.Killed) {
      // Initialization and start go through initializeThenStart, not through events, and daemon
      // tasks do not report success or failure as events, so these event types are asserted never
      // to arrive.
      assert(!event.isInstanceOf[VertexEventInitialize] && !event.isInstanceOf[VertexEventScheduleTasks] &&
        !event.isInstanceOf[VertexEventTaskSucceeded] && !event.isInstanceOf[VertexEventTaskFailed])

      event match {
        case e: VertexEventHandleSourceUserCodeEvent => handleSourceUserCodeEventFromSrcVertex(curState, e.srcVertexName, e.srcTaskAttemptId, e.messages)
        case e: VertexEventHandleEventToVertexManager => handleEventToVertexManager(curState, e.userCodeEvents, None)
        case e: VertexEventResetEventFromVertexManagerToProcessor => resetEventFromVertexManagerToProcessor(e.events)
        case VertexEventKillRequest => killRequest()
        case _: VertexEventTaskKilled => assert(false)
        case _: VertexEventHandleRouteUserCodeEvent => assert(false)
        // Any other event falls through to the BaseVertex handler.
        case _ => super.handle(event)
      }

      // The state read before dispatch is compared with the state after it, so a transition made
      // by any branch, including the BaseVertex one, runs the terminal handling.
      postProcessStateTransition(curState, getState)
    }
  }

  private def killRequest(): Unit = {
    // A kill is accepted from Running or Failed. Failed to Killed is still a state change, so
    // finished(Killed) also runs in that case.
    assert(List(VertexState.Running, VertexState.Failed).contains(getState), s"$vertexId " + getState)
    val newState = VertexState.Killed
    setState(newState)
  }

  private def handleSourceUserCodeEventFromSrcVertex(curState: VertexState,
                                                     srcVertexName: String,
                                                     srcTaskAttemptId: TaskAttemptID,
                                                     messages: Iterable[Message[UserCodeEvent, RuntimeTaskSourceMetaData]]): Unit = {
    assert(VertexState.values.contains(curState))

    // Every message from a source vertex must carry an EventToVertexManager; an empty batch is
    // ignored.
    assert(messages.forall(_.event.isInstanceOf[EventToVertexManager]))
    val vmUserCodeEvents = messages.map(_.event.asInstanceOf[EventToVertexManager])

    if (vmUserCodeEvents.nonEmpty) {
      handleEventToVertexManager(curState, vmUserCodeEvents, Some((srcVertexName, srcTaskAttemptId)))
    }
  }

  private def handleEventToVertexManager(curState: VertexState,
                                         userCodeEvents: Iterable[EventToVertexManager],
                                         srcTaskAttemptId: Option[(String, TaskAttemptID)]): Unit = {
    // While the vertex is New the VertexManager does not exist yet, so events are queued with
    // their source attempt and replayed in order by startVertexManager.
    if (curState == VertexState.New) {
      Vertex.LOG.info(s"Adding $userCodeEvents/$srcTaskAttemptId to pendingEventsToVertexManager")
      pendingEventsToVertexManager += Tuple2(userCodeEvents, srcTaskAttemptId)
    } else {
      Vertex.LOG.debug(s"Sending $userCodeEvents/$srcTaskAttemptId to VertexManager in ${curState}")
      vertexManager.handle(new VertexManagerEventUserCodeEventReceived(userCodeEvents, srcTaskAttemptId))
    }
  }

  override protected def transitionToTerminating(): VertexState = {
    // Termination is only valid from Running and goes straight to Failed.
    assert(List(VertexState.Running).contains(getState), s"$vertexId " + getState)
    val newState = VertexState.Failed
    newState
  }

  private def postProcessStateTransition(oldState: VertexState, newState: VertexState): Unit = {
    if (oldState != newState) {
      // Only Failed and Killed count as terminal here. For example, Running to Failed calls
      // finished(Failed) and then sends a history event stamped with startTime.
      if (newState == VertexState.Failed || newState == VertexState.Killed) {
        finished(newState)

        // historyEvents
        sendDagHistoryEvent(newState, System.currentTimeMillis(), Some(startTime))
      }

      Vertex.LOG.info(s"Vertex ${seedName} transitions from $oldState to $newState, numTasks = $numTasks")
    } else {
      Vertex.LOG.debug(s"Vertex ${seedName} stays in $newState, numTasks = $numTasks")
    }
  }

  private def finished(finalState: VertexState): Unit = {
    // The match covers only Failed and Killed, the only states postProcessStateTransition passes
    // in. Only the Killed path calls updateFinished before notifying the DAG.
    finalState match {
      case VertexState.Failed =>
        dag.handle(DAGEventDaemonVertexFailed(vertexId))
      case VertexState.Killed =>
        updateFinished(finalState)
        dag.handle(DAGEventDaemonVertexKilled(vertexId))
    }
    // The VertexManager is stopped after the DAG is notified, whichever of the two states was
    // reached.
    tryStopVertexManager()
  }

  ////////////////////////////////////////////////////////////////////////////////
  // create and start tasks

  def initializeThenStart(): Unit = {
    // The two counters together with this state check make a second call fail its assertion.
    assert(List(VertexState.New).contains(getState), s"$vertexId " + getState)
    numInitEvents += 1
    assert(numInitEvents == 1)
    // A daemon vertex is treated as a root, so its distance from the root is 0.
    distanceFromRoot = 0

    setState(VertexState.Initializing)
    setState(VertexState.Inited)
    // historyEvents
    sendDagHistoryEvent(VertexState.Inited, System.currentTimeMillis(), None)

    numStartEvents += 1
    assert(numStartEvents == 1)

    setState(VertexState.Ready)
    // historyEvents
    sendDagHistoryEvent(VertexState.Ready, System.currentTimeMillis(), None)

    // This only counts the task as scheduled, under the handle write lock; nothing is launched
    // here.
    createLaunchDaemonTask()

    setState(VertexState.Running)
    startTime = System.currentTimeMillis()
    // New is passed explicitly, so the log records the whole New to Running move as one
    // transition.
    postProcessStateTransition(VertexState.New, VertexState.Running)
  }

  private def createLaunchDaemonTask(): Unit = handleLock.write {
    numScheduledTasks += 1
  }

  ////////////////////////////////////////////////////////////////////////////////
  // VertexManager handling

  def startVertexManager(): Unit = {
    assert(List(VertexState.Running).contains(getState), s"$vertexId " + getState)
    // The user check runs only when debug logging is on, and then requires the caller to be
    // running as the DAG's user.
    assert(!Vertex.LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)

    // A creation or initialization failure caught as MR3Exception turns the vertex Failed instead
    // of propagating.
    val newState = try {
      vertexManager = createInitializeDaemonVertexManager()
      vertexManager.startHandler()

      // Buffered events are replayed in arrival order after the handler starts, before any later
      // event can reach the manager.
      if (pendingEventsToVertexManager.nonEmpty) {
        Vertex.LOG.info(s"pendingEventsToVertexManager ${seedName}: ${pendingEventsToVertexManager}")
        pendingEventsToVertexManager.foreach { pair =>
          val (vmUserCodeEvents, srcTaskAttemptId) = pair
          vertexManager.handle(new VertexManagerEventUserCodeEventReceived(vmUserCodeEvents, srcTaskAttemptId))
        }
      }

      VertexState.Running
    } catch {
      case ex: MR3Exception =>
        Vertex.LOG.error(s"Failed to create VertexManager for ${seedName}", ex)
        VertexState.Failed
    }
    setState(VertexState.Running, newState)
    // pending events are no longer kept
    pendingEventsToVertexManager = null
    // If creation failed, Running to Failed is a real transition and triggers finished(Failed).
    postProcessStateTransition(VertexState.Running, newState)
  }

  @throws[AMVertexManagerException]
  private def createInitializeDaemonVertexManager(): VertexManager[DaemonVertexManagerEvent] = {
    try {
      val pluginDescriptor = daemonVertexSeed.vertexManagerPluginDescriptor
      Vertex.LOG.info(s"Creating DaemonVertexManager using ${pluginDescriptor.className} on ${logIdentifier}")

      val dagAppContext = dag.dagAppContext
      val vertexManager = MR3Runtime.env.getDaemonVertexManager(this, dagAppContext, pluginDescriptor)
      Vertex.LOG.info(s"Created DaemonVertexManager on ${logIdentifier}")

      vertexManager.initialize()
      Vertex.LOG.info(s"Initialized DaemonVertexManager on ${logIdentifier}")

      vertexManager
    } catch {
      case th: Throwable =>
        // Any throwable from the plugin lookup or from initialize is wrapped, so callers see a
        // single exception type.
        throw new AMVertexManagerException(s"DaemonVertex.createInitializeWorkerVertexManager() " + seedName, th)
    }
  }

  /**
   * Resets go through handle so that they follow the normal event path and are dropped once the
   * vertex is Killed.
   */
  def sendEventFromVertexManagerToProcessorReset(events: Iterable[EventToProcessor]): Unit = {
    handle(new VertexEventResetEventFromVertexManagerToProcessor(events))
  }

  private def resetEventFromVertexManagerToProcessor(events: Iterable[EventToProcessor]): Unit = {
    // Each event is wrapped with ToProcessorMetaData, and the whole batch replaces what the daemon
    // task holds through resetEventToProcessor.
    val messages = events.map { event => new Message(event, ToProcessorMetaData) }

    daemonTask.resetEventToProcessor(messages)
  }
}
