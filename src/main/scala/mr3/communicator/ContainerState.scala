/*
 * Tracks the task attempts one container's worker has queued and running, and picks the command
 * the worker gets each time it polls through getNextContainerCommand. Registered tasks wait in a
 * FIFO queue until a poll that needs more work moves the head to the running list, reports it to
 * the node tracker and dispatches a launched event; kills remove tasks and dispatch killed events.
 * Notices about departed DAGs, finished vertices, local dirs to delete and new credentials pile up
 * through setters and are flushed together in one StayIdle command. State is guarded by the
 * instance monitor, but getNextContainerCommand and notifyReadyToRestart make some scheduler calls
 * and log outside it.
 */
package mr3.communicator

import mr3.api.{DAGID, TaskAttemptID, VertexID}
import mr3.container.Container
import mr3.dag.TaskAttemptEventTAKilledByTaskCommunicator
import mr3.dag.TaskAttemptEventTALaunched
import mr3.master.AMNodeTrackerEventLocalDirDeleted
import mr3.master.AMNodeTrackerEventTaskAttemptPulled
import mr3.master.AMNodeTrackerEventTaskAttemptRemoved
import mr3.scheduler.TaskSchedulerEventContainerTimeout
import mr3.scheduler.TaskSchedulerEventResumeAssignTaskAttempt
import mr3.scheduler.TaskSchedulerEventStopNewTask
import mr3.scheduler.TaskSchedulerEventUpdateSleepTaskMemory

import org.apache.hadoop.security.Credentials

import scala.collection.immutable.Queue
import scala.collection.mutable

private[communicator] object ContainerState {
  /**
   * Empty lists and no credentials mean nothing to report; getNextContainerCommand compares its
   * result against this value with == to tell that the worker got no work and no notices.
   */
  val defaultContainerCommandStayIdle = ContainerCommandStayIdle(List.empty, List.empty, List.empty, List.empty, None)
}

private[communicator] class ContainerState(container: Container, taskCommunicator: TaskCommunicator,
                                           restartContainerWorkerInitial: Boolean) {
  // All accesses to ContainerState are protected by synchronized (except parts of getNextContainerCommand and notifyReadyToRestart)

  private[this] var waitings: Queue[ContainerTask] = Queue.empty  // not sent to ContainerWorker yet
  /**
   * New entries are prepended, so the newest pulled task comes first; removal uses diff.
   */
  private[this] var runnings: List[ContainerTask] = List.empty    // sent to ContainerWorker (and not completed yet)

  // message to container worker via ContainerCommandStayIdle
  private[this] var dagsDeparted: List[DAGID] = List.empty
  /**
   * Only this list is deduplicated on insert; dagsDeparted and verticesDestComplete may carry
   * repeats.
   */
  private[this] var verticesFinished: List[VertexID] = List.empty
  // if true, no more TaskAttempts may be registered, and the ContainerWorker is told to terminate
  // once no TaskAttempt is running
  private[this] var noMoreTaskAttempts: Boolean = false

  // message to container worker via ContainerCommandStayIdle
  private[this] var verticesDestComplete: List[VertexID] = List.empty
  /**
   * Never reset here, so TaskSchedulerEventStopNewTask goes out at most once per ContainerState.
   */
  private[this] var sentStopNewTask: Boolean = false

  /**
   * Makes KillWhenFinished go out once; later polls while tasks still run get StayIdle instead.
   */
  private[this] var sentContainerCommandKillWhenFinished: Boolean = false

  // keep TA's killed because their launch failed
  private[this] val launchFailedTasks: mutable.Set[TaskAttemptID] = mutable.Set.empty

  // message to container worker via ContainerCommandStayIdle
  private[this] val currentDagIdsToDeleteLocalDir: mutable.Map[String, (String, Credentials)] = mutable.Map.empty // dagIdStr -> (userName, credentials)
  /**
   * Keys sent in the last StayIdle; the next poll reports them to the node tracker and drops them
   * from currentDagIdsToDeleteLocalDir.
   */
  private[this] var dagIdsSentToDeleteLocalDir: List[String] = List.empty

  // message to container worker via ContainerCommandStayIdle
  private[this] var newCredentials: Option[(Credentials, Int)] = None    // (latest credential, its credentialsIndex)
  /**
   * Cleared by the next getNewCredentialsToSend call, which also drops newCredentials if no newer
   * index was registered meanwhile.
   */
  private[this] var credentialsSentIndex: Option[Int] = None

  /**
   * Set by a running-task kill, or a waiting-task kill on launch timeout; the first later poll
   * that wants work and gets the default StayIdle clears it and sends ResumeAssignTaskAttempt.
   */
  private[this] var waitForAcknowledgeAfterKillRunningTask = false

  /**
   * Zero means no sleep memory is reported to the scheduler; a positive value is what was last
   * reported.
   */
  private[this] var currentSleepTaskMemoryMb: Int = 0

  // passed to ContainerCommandKill and ContainerCommandKillWhenFinished
  private[this] var restartContainerWorker: Boolean = restartContainerWorkerInitial

  /**
   * Never cleared here, so once set every later poll gets the default StayIdle.
   */
  private[this] var readyToRestart: Boolean = false

  // should call synchronized
  private def findContainerTask(taskAttemptId: TaskAttemptID): Option[ContainerTask] = {
    // Searches running tasks first, then waiting ones; both are linear scans by attempt id.
    runnings.find(_.taskAttempt.taskAttemptId == taskAttemptId) match {
      case Some(containerTask) => Some(containerTask)
      case None => waitings.find(_.taskAttempt.taskAttemptId == taskAttemptId)
    }
  }

  // should call synchronized
  private def findRunningContainerTask(taskAttemptId: TaskAttemptID): Option[ContainerTask] = {
    runnings.find(_.taskAttempt.taskAttemptId == taskAttemptId)
  }

  def getContainerTask(taskAttemptId: TaskAttemptID): Option[ContainerTask] = synchronized {
    findContainerTask(taskAttemptId)
  }

  def register(containerTask: ContainerTask) = synchronized {
    // Registering after setNoMoreTaskAttempts throws AssertionError carrying the container id.
    assert(noMoreTaskAttempts == false, container.getId)
    waitings = waitings.enqueue(containerTask)
  }

  /**
   * Only running tasks get a node tracker removal, matching the pulled event they got when
   * dispatched; waiting tasks were never reported.
   */
  def killAllTasks() = synchronized {
    waitings.foreach(killWaitingTask)
    waitings = Queue.empty
    runnings.foreach(killRunningTask)
    runnings.foreach(x => notifyNodeTrackerRemoved(x))
    runnings = List.empty
  }

  // return true if killed
  def killTask(taskAttemptId: TaskAttemptID, timeoutWithoutLaunch: Boolean): Boolean = synchronized {
    val containerTask: Option[ContainerTask] = findContainerTask(taskAttemptId)
    // Returns false when the id is in neither list.
    val killed: Boolean = containerTask.map(this.killSingleTask(_, timeoutWithoutLaunch)).getOrElse(false)
    killed
  }

  // return true if killed
  def killTaskLaunchFailed(taskAttemptId: TaskAttemptID): Boolean = synchronized {
    val containerTask: Option[ContainerTask] = findRunningContainerTask(taskAttemptId)
    // When the task is no longer running, a repeat call for an attempt already killed this way
    // still returns true because its id stays in launchFailedTasks.
    val killed: Boolean = containerTask.map(this.killSingleTaskLaunchFailed).getOrElse {
      launchFailedTasks.contains(taskAttemptId)
    }
    killed
  }

  def setDagDeparted(dagId: DAGID) = synchronized {
    dagsDeparted ::= dagId
    // Drops that DAG's ids so launchFailedTasks does not keep growing across DAGs.
    launchFailedTasks.retain(_.dagId != dagId)
  }

  def setVertexFinished(vertexId: VertexID) = synchronized {
    if (!verticesFinished.contains(vertexId))
      verticesFinished ::= vertexId
  }

  def setNoMoreTaskAttempts() = synchronized {
    // After this, polls that run no task return Kill or KillWhenFinished instead of StayIdle.
    noMoreTaskAttempts = true
  }

  def workerVertexDestComplete(vertexId: VertexID) = synchronized {
    verticesDestComplete ::= vertexId
  }

  // if needMoreTask == false,
  //   stopNewTaskKillWaitingTask == true => return waiting tasks to TaskScheduler
  //   stopNewTaskKillWaitingTask == false => keep waiting tasks
  def getNextContainerCommand(idleTimeout: Boolean, needMoreTask: Boolean,
                                     stopNewTaskKillWaitingTask: Boolean,
                                     sleepTaskMemoryMb: Int): ContainerCommand = {
    // Asking for more work and stopping new tasks in the same poll is rejected.
    assert(needMoreTask == false || stopNewTaskKillWaitingTask == false, container.getId + " " + needMoreTask + " " + stopNewTaskKillWaitingTask)

    // Command and restart mode are settled under the lock; logging and the resume request happen
    // after it.
    val (containerCommand, connectFromNextInstance) = synchronized {
      if (readyToRestart)
        // after notifyReadyToRestart(), next instance is connected from ContainerWorker
        (ContainerState.defaultContainerCommandStayIdle, true)
      else {
        // DeleteLocalDir went out on the previous poll, so this poll reports those DAGs as
        // deleted.
        if (!dagIdsSentToDeleteLocalDir.isEmpty) {
          acknowledgeDagLocalDirDeleted()
        }

        if (stopNewTaskKillWaitingTask && !sentStopNewTask) {
          taskCommunicator.taskScheduler.handle(TaskSchedulerEventStopNewTask(container.getId))
          sentStopNewTask = true
        }

        // A poll passing 0 after a positive value was reported resets the scheduler's sleep memory
        // for this container to 0.
        if (currentSleepTaskMemoryMb > 0 && sleepTaskMemoryMb == 0) {
          taskCommunicator.taskScheduler.handle(TaskSchedulerEventUpdateSleepTaskMemory(container.getId, 0))
          currentSleepTaskMemoryMb = 0
        }

        val containerWorkerMessage: ContainerCommand =
          // Pending notices take priority: the poll returns StayIdle with them and runs no task
          // even if needMoreTask is true; queued tasks wait for a later poll.
          if (dagsDeparted.isEmpty && currentDagIdsToDeleteLocalDir.isEmpty && verticesFinished.isEmpty && verticesDestComplete.isEmpty) {
            if (needMoreTask)
              tryGetNextContainerCommand(idleTimeout)
            else {
              // should returnWaitingTasksToTaskScheduler() before calling getContainerCommandNotRunTask()
              if (stopNewTaskKillWaitingTask)
                // Waiting tasks are dispatched killed with false and the queue emptied; running
                // tasks are left alone.
                returnWaitingTasksToTaskScheduler()
              getContainerCommandNotRunTask(idleTimeout)
            }
          }
          else {
            val newCredentialsToSend = getNewCredentialsToSend()
            // Only dag id string and user name reach the worker; the stored credentials are not
            // part of DeleteLocalDir.
            val stayIdle = ContainerCommandStayIdle(dagsDeparted, currentDagIdsToDeleteLocalDir.map(p => DeleteLocalDir(p._1, p._2._1)).toList,
                                                    verticesFinished.map(x => (x.dagId.id, x.id)),
                                                    verticesDestComplete.map(x => (x.dagId.id, x.id)),
                                                    newCredentialsToSend)

            // Each notice is sent once; local-dir entries stay in the map until the next poll
            // acknowledges them.
            dagsDeparted = List.empty
            dagIdsSentToDeleteLocalDir = currentDagIdsToDeleteLocalDir.keys.toList // keep sending DeleteLocalDir
            verticesFinished = List.empty
            verticesDestComplete = List.empty

            stayIdle
          }
        (containerWorkerMessage, false)
      }
    }

    if (connectFromNextInstance) {
      TaskCommunicator.LOG.warn("ContainerCommandStayIdle: " + container.getId + ", readyToRestart == true")
    }
    else {
      containerCommand match {
        case ContainerCommandRunTask(taskSpec, taskAttemptId, localResources, credentialsBinary, memoryMb, isDaemon, dagUserName) =>
          TaskCommunicator.LOG.info("PulledTA " + taskAttemptId + " " + container.getId)

        case ContainerCommandKill(restart, _) => TaskCommunicator.LOG.info("ContainerCommandKill(" + restart + "): " + container.getId + " has no ContainerTask/TaskAttempts")
        case ContainerCommandKillWhenFinished(restart) => TaskCommunicator.LOG.info("ContainerCommandKillWhenFinished(" + restart + "): " + container.getId + " has no more TaskAttempts")

        case ContainerCommandStayIdle(dagsDeparted, dagsToDeleteLocalDir, _, _, credentials) =>
          if (!dagsDeparted.isEmpty)
            TaskCommunicator.LOG.debug("ContainerCommandStayIdle: " + container.getId + " " + dagsDeparted)
          if (!dagsToDeleteLocalDir.isEmpty)
            TaskCommunicator.LOG.info("DeleteLocalDir: " + container.getId + " " + dagsToDeleteLocalDir.map(_.dagIdStr))
          if (!credentials.isEmpty)
            TaskCommunicator.LOG.info("ContainerCommandStayIdle sends credentials: " + container.getId)
      }

      if (idleTimeout == false && needMoreTask == true && containerCommand == ContainerState.defaultContainerCommandStayIdle) {
        // reset before requesting TaskScheduler to resume assigning TaskAttempts to prevent getNextContainerCommand() from being called from another thread
        // otherwise, the new thread may get ContainerCommandStayIdle too, incurring another request
        val notifyContainerView = synchronized {
          // Read and cleared under the lock, so only one polling thread sends the resume request.
          if (waitForAcknowledgeAfterKillRunningTask) {
            waitForAcknowledgeAfterKillRunningTask = false
            true
          } else
            false
        }

        if (notifyContainerView) {
          TaskCommunicator.LOG.info("Requesting ContainerView to resume assigning Tasks: " + container.getId)
          taskCommunicator.taskScheduler.handle(TaskSchedulerEventResumeAssignTaskAttempt(container.getId))
        }
      }

      // The sleep memory is reported only when tasks are queued and none is reported yet. Example:
      // sleepTaskMemoryMb 512, two waiting, current 0 sends 512; a later poll with 512 sends
      // nothing; a poll with 0 resets it.
      if (idleTimeout == false && needMoreTask == false && containerCommand == ContainerState.defaultContainerCommandStayIdle && sleepTaskMemoryMb > 0) {
        val setCurrentSleepTaskMemoryMb = synchronized {
          if (waitings.nonEmpty && currentSleepTaskMemoryMb == 0) {
            // if currentSleepTaskMemoryMb > 0, this thread does not need to set currentSleepTaskMemoryMb
            taskCommunicator.taskScheduler.handle(TaskSchedulerEventUpdateSleepTaskMemory(container.getId, sleepTaskMemoryMb))
            currentSleepTaskMemoryMb = sleepTaskMemoryMb
            true
          } else
            false
        }

        if (setCurrentSleepTaskMemoryMb)
          TaskCommunicator.LOG.info("Set sleepTaskMemoryMb: " + container.getId + " " + sleepTaskMemoryMb)
      }
    }

    containerCommand
  }

  /**
   * May run only once per instance because of the assert; reserving the container happens outside
   * the lock.
   */
  def notifyReadyToRestart() = {
    synchronized {
      assert(readyToRestart == false)
      readyToRestart = true
    }

    val taskScheduler = taskCommunicator.taskScheduler
    taskScheduler.resourceScheduler.setReserveContainer(taskScheduler, container)
  }

  // should call synchronized
  private def returnWaitingTasksToTaskScheduler() = {
    // No node tracker event is needed since these tasks were never pulled.
    waitings.foreach(killWaitingTask)
    waitings = Queue.empty
  }

  /**
   * Runs inside the caller's lock; builds the command from the queue head, moves it to runnings,
   * reports it pulled and dispatches launched. An empty queue falls back to
   * getContainerCommandNotRunTask.
   */
  private def tryGetNextContainerCommand(idleTimeout: Boolean): ContainerCommand = {
    waitings.dequeueOption.map { case (containerTask, newWaitings) =>
      val containerCommandRunTask = getContainerCommandRunTask(containerTask)
      waitings = newWaitings
      runnings ::= containerTask
      notifyNodeTrackerPulled(containerTask)
      containerTask.taskAttempt.dispatch(new TaskAttemptEventTALaunched(container))
      containerCommandRunTask
    }.getOrElse(getContainerCommandNotRunTask(idleTimeout))
  }

  private def getContainerCommandNotRunTask(idleTimeout: Boolean): ContainerCommand = {
    // Example: with no more attempts allowed and one task running, the first poll gets
    // KillWhenFinished, later ones StayIdle, and once runnings is empty Kill.
    if (noMoreTaskAttempts) {
      if (runnings.isEmpty)
        ContainerCommandKill(restartContainerWorker, false)
      else {
        if (sentContainerCommandKillWhenFinished == false) {
          sentContainerCommandKillWhenFinished = true
          ContainerCommandKillWhenFinished(restartContainerWorker)
        }
        else
          getDefaultContainerCommandStayIdle()
      }
    }
    else {
      if (idleTimeout)
        // Idle timeout is reported to the scheduler only while attempts may still be registered.
        taskCommunicator.taskScheduler.handle(TaskSchedulerEventContainerTimeout(container.getId))

      getDefaultContainerCommandStayIdle()
    }
  }

  private def getDefaultContainerCommandStayIdle(): ContainerCommandStayIdle = {
    val newCredentials = getNewCredentialsToSend()
    if (newCredentials.nonEmpty)
      // The shared default is reused unless credentials are pending, in which case a copy carries
      // them.
      ContainerState.defaultContainerCommandStayIdle.copy(credentials = newCredentials)
    else
      ContainerState.defaultContainerCommandStayIdle
  }

  private def acknowledgeDagLocalDirDeleted() = {
    taskCommunicator.appContext.dispatchToAmNodeTracker(AMNodeTrackerEventLocalDirDeleted(container.getNodeId, dagIdsSentToDeleteLocalDir))
    currentDagIdsToDeleteLocalDir --= dagIdsSentToDeleteLocalDir
    dagIdsSentToDeleteLocalDir = List.empty
  }

  /**
   * Example: registerNewCredentials(c, 3); first call returns c and records 3; next call sees 3 ==
   * 3, clears both and returns None. If index 4 arrives between calls, 3 != 4, so the new
   * credentials are kept and sent.
   */
  private def getNewCredentialsToSend(): Option[Credentials] = {
    if (credentialsSentIndex.nonEmpty) {
      // A recorded sent index implies credentials were registered.
      assert(newCredentials.nonEmpty, container.getId)
      if (credentialsSentIndex.get == newCredentials.get._2)
        newCredentials = None
      credentialsSentIndex = None
    }

    if (newCredentials.nonEmpty) {
      credentialsSentIndex = Some(newCredentials.get._2)
      Some(newCredentials.get._1)
    }
    else
      None
  }

  private def getContainerCommandRunTask(containerTask: ContainerTask): ContainerCommandRunTask = {
    val taskAttempt = containerTask.taskAttempt
    val containerContext = taskAttempt.task.containerContext

    ContainerCommandRunTask(taskAttempt.task.getTaskSpec, taskAttempt.taskAttemptId,
                            containerTask.newLocalResources, containerContext.dagCredentials,
                            taskAttempt.taskResource.memoryMb.toInt, taskAttempt.isDaemon, containerContext.dagUserName)
  }

  // should call synchronized
  private def killSingleTask(containerTask: ContainerTask, timeoutWithoutLaunch: Boolean): Boolean = {
    // A waiting-task kill asks the scheduler to resume at once, unless a launch timeout caused it,
    // which defers that to the next poll; nothing is sent if a resume is already deferred.
    if (waitings.contains(containerTask)) {
      killWaitingTask(containerTask)
      waitings = waitings.diff(Seq(containerTask))

      if (waitForAcknowledgeAfterKillRunningTask == false) {
        if (timeoutWithoutLaunch) {
          waitForAcknowledgeAfterKillRunningTask = true
        }
        else
          taskCommunicator.taskScheduler.handle(TaskSchedulerEventResumeAssignTaskAttempt(container.getId))
      }

      true
    }
    else if (runnings.contains(containerTask)) {
      // Running-task kills always defer the resume request to a later poll via the flag.
      killRunningTask(containerTask)
      notifyNodeTrackerRemoved(containerTask)
      runnings = runnings.diff(Seq(containerTask))
      waitForAcknowledgeAfterKillRunningTask = true

      true
    }
    else
      false
  }

  // should call synchronized
  private def killSingleTaskLaunchFailed(containerTask: ContainerTask): Boolean = {
    if (runnings.contains(containerTask)) {
      // Recorded so a later killTaskLaunchFailed for the same attempt still reports true.
      launchFailedTasks += containerTask.taskAttempt.taskAttemptId
      killRunningTask(containerTask)
      notifyNodeTrackerRemoved(containerTask)
      runnings = runnings.diff(Seq(containerTask))

      true
    }
    else
      false
  }

  private def killWaitingTask(containerTask: ContainerTask) = {
    // false marks a task that was never sent to the worker; true marks one that was.
    containerTask.taskAttempt.dispatch(new TaskAttemptEventTAKilledByTaskCommunicator(false))
  }

  private def killRunningTask(containerTask: ContainerTask) = {
    containerTask.taskAttempt.dispatch(new TaskAttemptEventTAKilledByTaskCommunicator(true))
  }

  // return true if containerTask exists in runnings
  def removeFromRunnings(containerTask: ContainerTask, taToBeKilled: Boolean): Boolean = synchronized {
    // Unlike killSingleTask, this never sets waitForAcknowledgeAfterKillRunningTask; the node
    // tracker removal happens whether or not a kill is dispatched.
    if (runnings.contains(containerTask)) {
      if (taToBeKilled)
        containerTask.taskAttempt.dispatch(new TaskAttemptEventTAKilledByTaskCommunicator(true))

      notifyNodeTrackerRemoved(containerTask)
      runnings = runnings.diff(Seq(containerTask))
      true
    }
    else
      false
  }

  def deleteDagLocalDir(dagIdsToDeleteLocalDir: Map[String, (String, Credentials)]): Unit = synchronized {
    // Replaces the whole map, so DAGs missing from the new one stop being sent; removing keys
    // already sent but now absent from the map does nothing.
    this.currentDagIdsToDeleteLocalDir.clear()
    this.currentDagIdsToDeleteLocalDir ++= dagIdsToDeleteLocalDir
  }

  def registerNewCredentials(credentials: Credentials, index: Int) = synchronized {
    // Only the latest credentials are kept; the index tells getNewCredentialsToSend whether what
    // it sent is still current.
    newCredentials = Some((credentials, index))
  }

  private def notifyNodeTrackerPulled(containerTask: ContainerTask) = {
    // Pairs with notifyNodeTrackerRemoved: each pulled task should later get exactly one removal.
    taskCommunicator.appContext.dispatchToAmNodeTracker(
      AMNodeTrackerEventTaskAttemptPulled(container.getNodeId, containerTask.taskAttempt.taskResource))
  }

  private def notifyNodeTrackerRemoved(containerTask: ContainerTask) = {
    taskCommunicator.appContext.dispatchToAmNodeTracker(
      AMNodeTrackerEventTaskAttemptRemoved(container.getNodeId, containerTask.taskAttempt.taskResource))
  }

  def updateRestartContainerWorker(restart: Boolean) = synchronized {
    // Affects only Kill or KillWhenFinished commands built after this call.
    restartContainerWorker = restart
  }
}
