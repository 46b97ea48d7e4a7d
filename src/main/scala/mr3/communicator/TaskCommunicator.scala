package mr3.communicator

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

import mr3.api.common.Logger
import mr3._
import mr3.api.{DAGID, TaskAttemptID, VertexID}
import mr3.container.{Container, ContainerID}
import mr3.dag._
import mr3.scheduler.{TaskScheduler, TaskSchedulerEventResumeAssignTaskAttempt, TaskSchedulerEventTaskAttemptFinished, TaskSchedulerEventTaskAttemptLaunched}
import mr3.worker.TaskRunnerEventTaskCompleted
import org.apache.hadoop.security.Credentials
import org.slf4j.LoggerFactory

private[communicator] object TaskCommunicator {
  val LOG = Logger(LoggerFactory.getLogger(classOf[TaskCommunicator].getSimpleName))
}

// the same interface to Container and Vertex, regardless of Local and Remote mode
// methods are mutually exclusive unless explicitly noted
private[mr3] class TaskCommunicator(name: String,
                                    taskCommunicatorServer: TaskCommunicatorServer,
                                    private[communicator] val taskScheduler: TaskScheduler,
                                    private[communicator] val appContext: AppContext) extends TaskCommunicatorForContainerWorker
  with TaskCommunicatorForAMContainer with TaskCommunicatorForAMNode with TaskCommunicatorForMaster {
  import TaskCommunicator._

  // updated by registerContainer()/unregisterContainer()
  // use ConcurrentHashMap to avoid locking when get() is called
  private[this] val registeredContainers =
    // Each ContainerID maps to at most one state, from registerContainer() until
    // unregisterContainer().
    new ConcurrentHashMap[ContainerID, ContainerState]

  def getServerAddress: InetSocketAddress = taskCommunicatorServer.getAddress

  //////////////////
  // for Container
  //////////////////

  def registerContainer(container: Container, restartContainerWorkerInitial: Boolean): Unit = {
    val containerState = new ContainerState(container, this, restartContainerWorkerInitial)
    // The state is stored before the server learns of the container, so any request the server
    // accepts finds the state here.
    val prev = registeredContainers.put(container.getId, containerState)
    assert (prev == null, container.getId) //// 1. registered only once before being unregistered

    taskCommunicatorServer.registerContainer(container.getId, this)
  }

  def unregisterContainer(containerId: ContainerID): Unit = {
    LOG.info("UnregisteringCT " + containerId)
    // The server is unregistered before the state is removed, the reverse of registerContainer(),
    // so the server never routes to a container without state.
    taskCommunicatorServer.unregisterContainer(containerId)

    val containerState = registeredContainers.remove(containerId)
    assert (containerState != null, containerId) //// 2. unregistered only if registered

    // containerId is no longer in registeredContainers
    // but containerState is still accessible from this thread
    containerState.killAllTasks()
  }

  def notifyDagLeaving(dagId: DAGID): Unit = {
    LOG.debug(name + ".notifyDagLeaving(): " + dagId)

    // The enumeration is weakly consistent, so containers registered or unregistered concurrently
    // may or may not be notified.
    val enumeration = registeredContainers.elements()
    while (enumeration.hasMoreElements) {
      val containerState = enumeration.nextElement()
      containerState.setDagDeparted(dagId)
    }
  }

  def notifyVertexFinished(vertexId: VertexID): Unit = {
    assert (false)
    LOG.info(name + ".notifyVertexFinished(): " + vertexId)

    val enumeration = registeredContainers.elements()
    while (enumeration.hasMoreElements) {
      val containerState = enumeration.nextElement()
      containerState.setVertexFinished(vertexId)
    }
  }

  def notifyNoMoreTaskAttempts(containerId: ContainerID): Unit = {
    LOG.info(name + ".notifyNoMoreTaskAttempts(): " + containerId)

    val containerState = registeredContainers.get(containerId)
    assert (containerState != null, containerId) //// 3. only between registerContainer() and unregisterContainer()
    containerState.setNoMoreTaskAttempts()
  }

  // for PullContainerWorker

   def registerTaskAttempt(containerTask: ContainerTask): Unit = {
     val containerState = registeredContainers.get(containerTask.containerId)
     assert (containerState != null, containerTask.containerId) //// 3. only between registerContainer() and unregisterContainer()
     containerState.register(containerTask)
   }

   def killTaskAttempt(containerId: ContainerID, taskAttemptId: TaskAttemptID, timeoutWithoutLaunch: Boolean): Unit = {
     LOG.info(name + ".killTaskAttempt(): " + taskAttemptId)

     val containerState = registeredContainers.get(containerId)
     assert (containerState != null, containerId) //// 3. only between registerContainer() and unregisterContainer()

     val killed = containerState.killTask(taskAttemptId, timeoutWithoutLaunch)
     // unknown TaskAttempt: let the scheduler resume assigning TaskAttempts to the container
     if (!killed) {
       LOG.error(name + ".killTaskAttempt(): unknown/unregistered " + taskAttemptId)

       // The scheduler would otherwise wait for a kill that never completes and stop assigning
       // attempts to this container.
       taskScheduler.handle(TaskSchedulerEventResumeAssignTaskAttempt(containerId))
     }
   }

  def workerVertexDestComplete(containerId: ContainerID, vertexId: VertexID): Unit = {
    val containerState = registeredContainers.get(containerId)
    assert (containerState != null, containerId) //// 3. only between registerContainer() and unregisterContainer()
    containerState.workerVertexDestComplete(vertexId)
  }

  def updateRestartContainerWorker(restart: Boolean): Unit = {
    // The flag is pushed to every container currently registered. Containers registered later get
    // it through registerContainer().
    val enumeration = registeredContainers.elements()
    while (enumeration.hasMoreElements) {
      val containerState = enumeration.nextElement()
      containerState.updateRestartContainerWorker(restart)
    }
  }

  //////////////////
  // for TaskRequestHandler
  //////////////////

  def getContainerCommand(requestContainerId: ContainerID, request: GetContainerCommand.Request): ContainerCommand = {
    val requestId = request.requestId
    val idleTimeout  = request.idleTimeout
    val needMoreTask = request.needMoreTask
    val stopNewTaskKillWaitingTask = request.stopNewTaskKillWaitingTask
    val sleepTaskMemoryMb = request.sleepTaskMemoryMb

    LOG.debug("getContainerCommand " + requestContainerId + " " + requestId + " " + idleTimeout + " " + needMoreTask + " " + stopNewTaskKillWaitingTask + " " + sleepTaskMemoryMb)

    // The heartbeat handler is pinged before the lookup, so a request from an unregistered
    // container still counts as alive until the kill command takes effect.
    appContext.containerHeartbeatHandler.ping(requestContainerId)

    val containerState = registeredContainers.get(requestContainerId)

    if (containerState != null) {
      val containerCommand = containerState.getNextContainerCommand(idleTimeout, needMoreTask, stopNewTaskKillWaitingTask, sleepTaskMemoryMb)
      containerCommand match {
        case runTask: ContainerCommandRunTask =>
          // The scheduler learns of the launch only when a run-task command is actually handed to
          // the container.
          taskScheduler.handle(TaskSchedulerEventTaskAttemptLaunched(runTask.taskAttemptId, requestContainerId))
        case _ =>
      }
      containerCommand
    } else {
      // request arrives before TaskRequestHandlerRunner.containerLaunched()
      // or after container has been unregistered
      LOG.warn(name + ".getContainerCommand(): unregistered " + requestContainerId + ", Container to be killed")
      // An unknown container is told to kill itself instead of being left polling.
      ContainerCommandKill(false, true)
    }
  }

  def notifyTaskLaunchFailed(requestContainerId: ContainerID, taskAttemptId: TaskAttemptID): Boolean = {
    LOG.info(name + ".notifyTaskLaunchFailed(): " + requestContainerId + " " + taskAttemptId)

    appContext.containerHeartbeatHandler.ping(requestContainerId)

    val containerState = registeredContainers.get(requestContainerId)

    if (containerState != null) {
      val killed = containerState.killTaskLaunchFailed(taskAttemptId)
      if (killed) true
      else {
        LOG.error(name + ".notifyTaskLaunchFailed(): unknown/unregistered " + taskAttemptId)
        // The id is invalidated so that later requests for this unknown attempt are not treated as
        // valid.
        mr3.common.TaskAttemptID.invalidate(taskAttemptId) // invalidate taskAttemptId
        false
      }
    } else {
      LOG.error(name + ".notifyTaskLaunchFailed(): unknown " + requestContainerId)
      false
    }
  }

  def canCommit(requestContainerId: ContainerID, taskAttemptId: TaskAttemptID): Boolean = {
    // The ping comes first, so a canCommit request keeps the attempt alive even if it is refused
    // below.
    appContext.taskHeartbeatHandler.ping(taskAttemptId)

    val containerState = registeredContainers.get(requestContainerId)

    val result = if (containerState != null) {
      val containerTask = containerState.getContainerTask(taskAttemptId)
      containerTask.map { ct =>
        if (!ct.taskAttempt.isDaemon) {
          // The cast holds because only daemon attempts are excluded above.
          val workerTask = ct.taskAttempt.task.asInstanceOf[WorkerTask]
          workerTask.canCommit(taskAttemptId)
        } else {
          LOG.error(name + ".canCommit() called on DaemonTask: " + taskAttemptId)
          false
        }
      }.getOrElse {
        LOG.error(name + ".canCommit(): unknown/unregistered " + taskAttemptId)
        mr3.common.TaskAttemptID.invalidate(taskAttemptId) // invalidate taskAttemptId
        false
      }
    } else {
      LOG.error(name + ".canCommit(): unknown " + requestContainerId)
      false
    }

    LOG.info(name + ".canCommit(): " + requestContainerId + " " + taskAttemptId + " " + result)
    result
  }

  def handleHeartbeat(requestContainerId: ContainerID, heartbeat: Heartbeat): HeartbeatReply = {
    LOG.debug("Heartbeat received from Container " + requestContainerId + " with " + heartbeat.finalMsg)

    val containerState = registeredContainers.get(requestContainerId)

    if (containerState != null) {
      val containerTask = containerState.getContainerTask(heartbeat.taskAttemptId._1)
      containerTask.map { ct =>
        // Daemon: either finalMsg or error msg
        // Worker: each heartbeat contains statusUpdate unless a single task has no scheduling
        if (heartbeat.statusUpdateMsg.isDefined) {
          // Only heartbeats carrying a status update count as task liveness. Daemon heartbeats
          // carry only a final or error message.
          appContext.taskHeartbeatHandler.ping(heartbeat.taskAttemptId._1)
        }

        // obtain the reply first as we need to filter out withheld events (invisible to TaskAttempt)
        val (heartbeatReply, sendEvents, resendReply) = ct.getHeartbeatReply(heartbeat)
        // Events are never dispatched alongside a terminate reply, and a resent reply never
        // dispatches events again, so a duplicate heartbeat cannot deliver its messages twice.
        assert (!sendEvents || !heartbeatReply.terminateRuntimeTask, s"${heartbeat.taskAttemptId} $sendEvents ${heartbeatReply.terminateRuntimeTask}")
        assert (!resendReply || !sendEvents, s"${heartbeat.taskAttemptId} $resendReply $sendEvents")

        // inform TaskAttempt through callbacks
        if (sendEvents) {
          sendEventsFromHeartbeat(ct, heartbeat)
        }

        // move ContainerTask from aliveRequests to pastRequests
        // limitation for Tez: final heartbeat for the fake task and TaskRunnerEventTAComplete are always different
        // limitation for MR3: batch a series of heartbeats s.t. finalMsg == heartbeatWithKilled
        val isFinalMsgSent = sendEvents && heartbeat.finalMsg.isDefined
        val taToBeKilled = heartbeatReply.terminateRuntimeTask

        // 1) finalMsg -> taToBeKilled: don't remove from aliveRequest until Runtime sends heartbeat(killed)
        assert (!isFinalMsgSent || !taToBeKilled, s"${heartbeat.taskAttemptId} $isFinalMsgSent $taToBeKilled")
        // 2) if not response to final heartbeat
        if ((!isFinalMsgSent && !taToBeKilled) || resendReply) {
          // nothing
        } else {
          LOG.debug("handleHeartbeat() removes " + heartbeat.taskAttemptId._1 + s": $isFinalMsgSent $taToBeKilled $resendReply")
          containerState.removeFromRunnings(ct, taToBeKilled)
        }

        heartbeatReply
      }.getOrElse {
        // It can happen for ExecutorService.submit() in Worker.startTask()
        // as we don't guarantee that ExecutorService.submit() has returned
        // before entering here
        // e.g., uber, umbilical fault, limitSlotsPerContainer
        // with the large duration of PingRunnable
        LOG.error(name + ".handleHeartbeat(): unknown/unregistered " + heartbeat.taskAttemptId._1)
        mr3.common.TaskAttemptID.invalidate(heartbeat.taskAttemptId._1) // invalidate taskAttemptId
        // Terminating the runtime task stops heartbeats for an attempt that this side does not
        // know.
        HeartbeatReply.terminate(heartbeat)
      }
    } else {
      // e.g., when TaskAttempt should terminate (unregisterContainer()),
      // but LocalContainerRunner has not terminated
      LOG.error(name + ".handleHeartbeat(): unknown " + requestContainerId)
      HeartbeatReply.terminate(heartbeat)
    }
  }

  private def sendEventsFromHeartbeat(containerTask: ContainerTask, heartbeat: Heartbeat): Unit = {
    val taskAttempt = containerTask.taskAttempt

    heartbeat.taskAttemptMessages.foreach { msg => taskAttempt.dispatch(msg.event) }
    // The vertex is contacted only when there are source or route messages, which avoids empty
    // dispatches on plain status heartbeats.
    if (heartbeat.srcMessages.nonEmpty || heartbeat.routeMessageGroups.nonEmpty) {
      taskAttempt.dispatchToVertex(VertexEventDispatchUserCodeEvent(heartbeat.taskAttemptId._1, heartbeat.srcMessages, heartbeat.routeMessageGroups))
    }
    heartbeat.statusUpdateMsg.foreach { statusUpdateMsg =>
      taskAttempt.dispatch(TaskAttemptEventStatusUpdate(statusUpdateMsg))
    }
    // 'duration' may be empty iff error occurs
    heartbeat.duration.foreach { duration =>
      // handle duration first before handling finalMsg
      if (heartbeat.finalMsg.isEmpty && !taskAttempt.isDaemon) {
        val workerTA = taskAttempt.asInstanceOf[WorkerTaskAttempt]
        workerTA.task.vertex.handle(VertexEventTaskProgress(taskAttempt.taskAttemptId, duration))
      }
    }
    heartbeat.finalMsg.foreach { finalMsg =>
      // scheduler was not involved if TaskAttempt fails before TaskAttempt.schedule() is called
      // e.g, TaskAttempt.terminate() because vertexReRunning() before TaskAttempt.complete()
      // so we have to call succeedWithResolvedBlacklist() or failWithUnresolvedBlacklist() only if TaskAttempt is schedulable
      // currently we check this fact by examining whether finalMsg is successful or not

      if (finalMsg.event.asInstanceOf[TaskRunnerEventTaskCompleted].isSuccess | taskAttempt.isDaemon) {
        taskScheduler.handle(TaskSchedulerEventTaskAttemptFinished(containerTask.taskAttempt, !finalMsg.event.asInstanceOf[TaskRunnerEventTaskCompleted].isSuccess))  // need to unregister task attempt from task scheduler
      }

      // A final message always carries a duration, since duration is absent only on error.
      // TACompleted needs it.
      assert (heartbeat.duration.isDefined)
      containerTask.taskAttempt.dispatch(TaskAttemptEventTACompleted(finalMsg, heartbeat.duration.get))
    }
  }

  def notifyReadyToRestart(requestContainerId: ContainerID): Boolean = {
    val containerState = registeredContainers.get(requestContainerId)

    if (containerState != null) {
      containerState.notifyReadyToRestart()
      LOG.info(name + ".notifyReadyToRestart(): " + requestContainerId)
      true
    } else {
      LOG.error(name + ".notifyReadyToRestart(): unknown " + requestContainerId)
      false
    }
  }

  //////////////////
  // for TaskLoggerUmbilical
  //////////////////

  // for TaskLogger

  def deleteDagLocalDir(containerId: ContainerID, dagIdsToDeleteLocalDir: Map[String, (String, Credentials)]): Boolean = {
    // The caller must pass at least one DAG. An empty map is rejected by the assertion.
    assert (dagIdsToDeleteLocalDir.nonEmpty)

    // there may be multiple containers
    // we should replace Option(...) with registeredContainers.get(requestContainerId), assert statement, and then containerState
    val containerState = Option(registeredContainers.get(containerId))

    if (containerState.isDefined) {
      containerState.get.deleteDagLocalDir(dagIdsToDeleteLocalDir)
      true
    } else {
      LOG.warn("deleteDagLocalDir() called on an unregistered container: " + containerId)
      false
    }
  }

  //////////////////
  // for Master
  //////////////////

  def registerNewCredentials(credentials: Credentials, index: Int) = {
    val enumeration = registeredContainers.elements()
    // Every registered container receives the new credentials with the same index.
    while (enumeration.hasMoreElements) {
      val containerState = enumeration.nextElement()
      containerState.registerNewCredentials(credentials, index)
    }
  }
}

//////////////////
// traits to put restrictions on who can access TaskCommunicator
//////////////////

// for add/removeContainer() in TaskSchedulerManager and LocalContainerFactory
private[mr3] trait TaskCommunicatorForAMContainer {
  def getServerAddress: InetSocketAddress
  def registerContainer(container: Container, restartContainerWorkerInitial: Boolean): Unit
  def unregisterContainer(containerId: ContainerID): Unit
  def registerTaskAttempt(containerTask: ContainerTask): Unit
  def killTaskAttempt(containerId: ContainerID, taskAttemptId: TaskAttemptID, timeoutWithoutLaunch: Boolean): Unit
  def notifyDagLeaving(dagId: DAGID): Unit
  def notifyVertexFinished(vertexId: VertexID): Unit
  def notifyNoMoreTaskAttempts(containerId: ContainerID): Unit
  def workerVertexDestComplete(containerId: ContainerID, vertexId: VertexID): Unit
  def updateRestartContainerWorker(restart: Boolean): Unit
}

private[mr3] trait TaskCommunicatorForAMNode {
  def deleteDagLocalDir(containerId: ContainerID, dagIdsToDeleteLocalDir: Map[String, (String, Credentials)]): Boolean
}

private[communicator] trait TaskCommunicatorForContainerWorker {
  def getContainerCommand(requestContainerId: ContainerID, request: GetContainerCommand.Request): ContainerCommand
  def notifyTaskLaunchFailed(requestContainerId: ContainerID, taskAttemptId: TaskAttemptID): Boolean
  def canCommit(requestContainerId: ContainerID, taskAttemptId: TaskAttemptID): Boolean
  def handleHeartbeat(requestContainerId: ContainerID, heartbeat: Heartbeat): HeartbeatReply
  def notifyReadyToRestart(requestContainerId: ContainerID): Boolean
}

private[mr3] trait TaskCommunicatorForMaster {
  def registerNewCredentials(credentials: Credentials, index: Int): Unit
}
