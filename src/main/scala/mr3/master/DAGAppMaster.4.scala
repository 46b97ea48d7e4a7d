package mr3.master

import java.io.IOException
import java.net.URL
import java.util.concurrent.CountDownLatch

import mr3.DAGAPI.DAGProto
import mr3.api.DAGID
import mr3.api.client.{DAGState, SessionStatus}
import mr3.api.common.{MR3Constants, MR3Exception}
import mr3.common.{AsyncHandling, OptionUtils, TaskAttemptID, TaskID, VertexID}
import mr3.common.fs.Localize
import mr3.container.ResourceSchedulerEvent
import mr3.dag.{DAG, DAGClassLoader, DAGEventKillDAG, DAGEventStartDAG, DAGSummary}
import mr3.scheduler.{TaskSchedulerEvent, TaskSchedulerEventUpdateAutoScaling}
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.records.LocalResource

import scala.concurrent.duration._

  override def handle(event: DAGAppMasterEvent): Unit = {
    // Events are only dispatched after the AM has started.
    assert(getState != DAGAppMasterState.New && getState != DAGAppMasterState.Inited, s"${getState}")

    val curState = getState
    // In Killed or Error, events are dropped without logging.
    if (curState != DAGAppMasterState.Killed && curState != DAGAppMasterState.Error) {
      event match {
        case ev: DAGAppMasterEventNewDAGSubmitted =>
          if (prometheusEnabled) {
            prometheusGaugeDags.inc()   // metric
            prometheusCounterDagsTotal.inc()   // metric
          }

        case ev: DAGAppMasterEventDAGFinished =>
          val finishedDagId = ev.dagId
          val dagUserName = ev.userName
          val dagCredentials = ev.credentials
          val isTrivialDag = ev.isTrivialDag
          val creatorDagIds = ev.creatorDagIds
          assert(getState == DAGAppMasterState.Running, s"${getState}")
          val dagState = dagFinished(finishedDagId, dagUserName, dagCredentials, isTrivialDag, creatorDagIds)
          if (prometheusEnabled) {
            prometheusGaugeDags.dec()   // metric
            // Any final state other than Failed or Killed is counted as succeeded.
            if (DAGState.Failed == dagState) prometheusCounterDagsTotalFailed.inc()   // metric
            else if (DAGState.Killed == dagState) prometheusCounterDagsTotalKilled.inc()   // metric
            else prometheusCounterDagsTotalSucceeded.inc()   // metric
          }

        case DAGAppMasterEventShutdownRequest =>
          stopOpenContainerGroupAmContainer()
          triggerShutdown()

        case DAGAppMasterEventResourceSchedulerError =>
          resourceSchedulerError.set(true)
          triggerShutdown()

        case DAGAppMasterEventGracefulShutdown =>
          gracefulShutdown()
      }

      val newState = getState
      if (curState != newState) {   // State is changed after handling event
        DAGAppMaster.LOG.info("DAGAppMaster " + appAttemptId + " transitions from " +
          curState + " to " + newState + ": " + event.getClass.getSimpleName)
      } else {
        DAGAppMaster.LOG.info("DAGAppMaster " + appAttemptId + " stays in " +
          curState + ": " + event.getClass.getSimpleName)
      }
    }
  }

  private def stopOpenContainerGroupAmContainer(): Unit = {
    val finalOpenContainerGroups = stateLock.read {
      openContainerGroups
    }

    finalOpenContainerGroups.values.foreach { containerGroup =>
      DAGAppMaster.LOG.warn("Stopping open ContainerGroup: " + containerGroup.name)
      containerGroup.stopTaskEventDispatcher()   // stop taskEventDispatcher, but do not wait for termination
    }

    // ask all containers to stop
    DAGAppMaster.LOG.warn("Stopping all AMContainers")
    // amContainerMap may be null. stopAll() does not wait, unlike waitUntilAllContainersStop().
    if (amContainerMap != null) {
      amContainerMap.stopAll()
    }
    // no need to wait until AMContainers are stopped
  }

  private def dagFinished(
      dagId: DAGID,
      userName: String,
      credentials: Credentials,
      isTrivialDag: Boolean,
      creatorDagIds: Seq[DAGID]): DAGState.Value = {
    DAGAppMaster.LOG.info(s"DAG ${dagId}/${userName} finished with DAGAppMasterEventDAGFinished")

    // if trivial DAG, delete the local directories of its creator DAGs on each Node
    if (isTrivialDag) {
      creatorDagIds.foreach { creatorDagId =>
        amNodeTracker.handle(
          new AMNodeTrackerEventDeleteDAGLocalDir(creatorDagId, userName, credentials))
      }
    }

    val (finishedDag1, finishedDagSummary1) = updateRunningPendingFinishedDags(dagId)

    // checkpoint DAGSummary for the next AM
    if (shouldPrepareDagRecoveryForNextAm) {
      checkpointDagSummary(dagId.toString, finishedDag1.userName, finishedDag1.dagConf, finishedDagSummary1)
    }

    closeFileSystemForUgi(finishedDag1.dagUgi)

    // Clearing caches and choosing the next DAG happen in one write section, so the choice sees
    // runningDags after the finished DAG was removed. getPendingDagToStart() may also move the
    // state to Running (idle) or a final state here.
    val pendingDagToStart = stateLock.write {
      clearTaskAttemptIds()
      clearDagIds()
      getPendingDagToStart()
    }

    // The pending DAG is already in runningDags and is started outside stateLock. Only one pending
    // DAG is started per finished DAG, so pending DAGs run one after another in submission order.
    pendingDagToStart.foreach { case (dag, urlsToClassLoader) =>
      DAGAppMaster.LOG.info("Running DAG: " + dag.name + " " + dag.dagId + " " + urlsToClassLoader)
      dag.handle(new DAGEventStartDAG(urlsToClassLoader))
    }

    finishedDagSummary1.dagStatus.state
  }

  // called only by `dagFinished()`
  private def updateRunningPendingFinishedDags(dagId: DAGID): (DAG, DAGSummary) = {
    val ((dag, dagSummary), dagClassLoader, pathsToDelete) = stateLock.write {
      assert (runningDags.isDefinedAt(dagId), s"${runningDags} ${dagId}")

      // remove finishedDag from runningDags
      val dag = runningDags(dagId)
      dag.terminate(false)   // stop AppMasterEventDispatcher, but do not wait for termination
      val dagClassLoader = runningDagClassLoaders(dagId)
      val pathsToDelete = dagAmLocalResources(dagId)._2.mapValues(url => new Path(url.toURI))
      dagAmLocalResources -= dagId
      runningDags -= dagId
      runningDagClassLoaders -= dagId
      // This also drops the DAG from pendingDags, for a DAG that finished before it was ever
      // started.
      pendingDags = pendingDags.filter(_._1 != dagId)

      assert(checkRunningPendingDags(), s"${pendingDags} ${runningDags}")

      val dagSummary = dag.getSummary
      // finishedDags keeps shutdown waiting in waitUntilAllFinishedDagsReported() while it is
      // non-empty.
      finishedDags += (dagId -> dagSummary)

      ((dag, dagSummary), dagClassLoader, pathsToDelete)
    }

    // close DAGClassLoader outside stateLock
    DAGClassLoader.close(dagClassLoader)

    // remove DAG local resources
    val dagLocalResourceDir = Localize.dagLocalResourceDir(workingDir, dagId)
    Localize.removeDagLocalResources(conf, dagLocalResourceDir, pathsToDelete)

    dag.notifyAllFinished()

    (dag, dagSummary)
  }

  private def clearTaskAttemptIds(): Unit = {
    // clear cached IDs of DAGs no longer referenced by running DAGs or open ContainerGroups
    val dagIdsToRemoveTaskAttemptId = dagsForClearTaskAttemptIdCache -- runningDags.keys --
      openContainerGroups.values.map(_.creatorDagId) --
      runningDags.values.flatMap(_.containerGroups.values.map(_.creatorDagId))
    dagIdsToRemoveTaskAttemptId.foreach { dagId =>
      DAGAppMaster.LOG.info("DAGAppMaster.clearTaskAttemptIds() removes: " + dagId)
      TaskAttemptID.clearCacheWithDagId(dagId)
      TaskID.clearCacheWithDagId(dagId)
      VertexID.clearCacheWithDagId(dagId)
    }
    // Removing the IDs here means each DAG's caches are cleared only once.
    dagsForClearTaskAttemptIdCache --= dagIdsToRemoveTaskAttemptId
  }

  private def clearDagIds(): Unit = {
    // keep DAGIDs of reported, finished and running DAGs and of open ContainerGroups
    val dagIdsToRemoveDagId = dagsForClearDagIdCache -- finishedReportedDags -- finishedDags.keys --
      runningDags.keys --
      openContainerGroups.values.map(_.creatorDagId) --
      runningDags.values.flatMap(_.containerGroups.values.map(_.creatorDagId))
    dagIdsToRemoveDagId.foreach { dagId =>
      DAGAppMaster.LOG.info("DAGAppMaster.clearDagIds() removes: " + dagId)
      mr3.common.DAGID.clearCacheWithDagId(dagId)
    }
    dagsForClearDagIdCache --= dagIdsToRemoveDagId
  }

  private def getPendingDagToStart(): Option[(DAG, List[URL])] = {
    // Pending DAGs are always also in runningDags, so an empty runningDags means nothing is
    // pending either.
    if (runningDags.isEmpty) {
      // Session mode stays Running while idle, unless shutdown was requested.
      if (sessionMode && !shutdownCalled.get && !gracefulShutdownCalled.get) {
        transitionToIdle()
      }
      else {
        transitionToFinished()   // non-session mode or session mode after shutdown() is called
      }
      None   // no pending Dags to start
    } else {
      // After shutdown, pending DAGs are not started. shutdownDags() already sent them
      // DAGEventKillDAG, and their DAGFinished events drain runningDags until the empty branch
      // calls transitionToFinished().
      if (shutdownCalled.get) None else getOldestPendingDag()
    }
  }

  private def getOldestPendingDag(): Option[(DAG, List[URL])] = {
    val oldestPendingDag = pendingDags match {
      case hd :: tl =>
        pendingDags = tl
        Some(runningDags(hd._1), hd._2)   // returns a pair (DAG, urls) from runningDags
      case _ =>
        None   // no pending Dags to start
    }
    assert(checkRunningPendingDags(), s"${pendingDags} ${runningDags}")
    oldestPendingDag
  }

  private def closeFileSystemForUgi(ugi: UserGroupInformation): Unit = {
    // call FileSystem.closeAllForUGI() before starting a new DAG
    try {
      // A failure is only logged and does not stop the next DAG from starting.
      FileSystem.closeAllForUGI(ugi)
    } catch {
      case ex: IOException =>
        DAGAppMaster.LOG.warn("Error in FileSystem.closeAllForUGI() for " + ugi, ex)
    }
  }

  // kill all running Dags on a shutdown request
  private def triggerShutdown(): Unit = {
    // The compareAndSet makes shutdownDags() run once, even when a shutdown request and a resource
    // scheduler error both arrive.
    if (!shutdownCalled.compareAndSet(false, true)) {
      DAGAppMaster.LOG.warn("Ignoring multiple attempts to shutdown DAGAppMaster: " + appAttemptId)
    } else {
      shutdownDags()
    }
  }

  private def shutdownDags(): Unit = {
    stateLock.write {
      DAGAppMaster.LOG.info("shutdownDags() " + appAttemptId + " called")
      if (runningDags.nonEmpty) {
        // Every running or pending DAG is killed. Each then sends DAGFinished, and the last one
        // ends the AM through getPendingDagToStart().
        runningDags.foreach(_._2.handle(DAGEventKillDAG))
      } else {   // runningDags is empty
        if (sessionMode) {
          // In session mode with no DAGs, this finishes at once, as Succeeded if every finished
          // DAG succeeded.
          transitionToFinished()
        } else {
          DAGAppMaster.LOG.warn(
            "triggerShutdown() called even before DAGAppMaster finishes reading DAG in non-session mode")
          // In non-session mode with no DAG, the AM ends as Killed, or as Error after a resource
          // scheduler error.
          transitionToKilledError()
        }
      }
    }
  }

  // close AM after executing running Dags (if in session mode)
  private def gracefulShutdown(): Unit = {
    if (!gracefulShutdownCalled.compareAndSet(false, true)) {
      DAGAppMaster.LOG.warn("Ignoring multiple attempts to close DAGAppMaster: " + appAttemptId)
    } else {
      DAGAppMaster.LOG.info("gracefulShutdown() " + appAttemptId + " called")

      stateLock.read {
        // With DAGs still running, nothing happens now. The last DAGFinished sees
        // gracefulShutdownCalled and calls transitionToFinished().
        if (runningDags.isEmpty) {
          if (sessionMode) {
            transitionToFinished()
          } else {
            DAGAppMaster.LOG.warn(
              "gracefulShutdown() called even before DAGAppMaster finishes reading DAG in non-session mode")
            transitionToKilledError()
          }
        }
      }
    }
  }

  private def transitionToIdle(): Unit = {
    assert(state == DAGAppMasterState.Inited || state == DAGAppMasterState.Running, s"${state}")
    // both Inited and Running -> Running
    state = DAGAppMasterState.Running
  }

  private def transitionToFinished(): Unit = {
    DAGAppMaster.LOG.debug("transitionToFinished(): finishedDags = " + finishedDags)

    assert(!sessionMode || shutdownCalled.get || gracefulShutdownCalled.get,
      s"${sessionMode} ${shutdownCalled.get} ${gracefulShutdownCalled.get}")

    val dagFinalStates = finishedDags.values
    val newState = {
      // An empty finishedDags counts as all succeeded. Failed outranks Killed, so {Succeeded,
      // Killed, Failed} gives Failed, and {Succeeded, Killed} gives Killed, or Error if the
      // resource scheduler reported an error.
      if (dagFinalStates.forall(_.finalState == DAGState.Succeeded)) {
        DAGAppMasterState.Succeeded
      }
      else if (dagFinalStates.exists(_.finalState == DAGState.Failed)) {
        DAGAppMasterState.Failed
      }
      else {
        // This assumes Succeeded, Failed and Killed are the only final states.
        assert(dagFinalStates.exists(_.finalState == DAGState.Killed), s"${dagFinalStates}")
        if (resourceSchedulerError.get) DAGAppMasterState.Error else DAGAppMasterState.Killed
      }
    }
    state = newState

    shutdownInShutdownHandler(shutdownRightaway)
  }

  private def transitionToKilledError(): Unit = {
    state = if (resourceSchedulerError.get) DAGAppMasterState.Error else DAGAppMasterState.Killed
    // This always shuts down right away, without waiting for DAGs to be reported.
    shutdownInShutdownHandler(true)
  }

  private def waitUntilAllContainersStop(): Unit = {
    try {
      DAGAppMaster.LOG.info("Sending ContainerStopRequest to all AMContainers")
      // An interrupt ends the wait early, but shutdown still continues.
      amContainerMap.sendStopRequestToAll()   // not stopAll()
      DAGAppMaster.LOG.info("Waiting until all AMContainers transition to Completed")
      amContainerMap.waitUntilAllComplete()
    } catch {
      case ex: InterruptedException =>
        DAGAppMaster.LOG.warn("waitUntilAllContainersStop() interrupted", ex)
    }
  }

  def shutdownInShutdownHandler(rightAway: Boolean): Unit = {
    import scala.concurrent._

    DAGAppMaster.LOG.info("DAGAppMaster.ShutdownHandler " + appAttemptId + " invoked in " + state + " with rightAway " + rightAway)

    // shutdownHandled is shared with shutdownHook(), so only the first of the two performs
    // shutdown.
    if (!shutdownHandled.compareAndSet(false, true)) {
      DAGAppMaster.LOG.warn("Multiple calls to DAGAppMaster.ShutdownHandler.shutdown()/DAGAppMaster.shutdownHook()")
    } else {
      try {
        // Shutdown waits on containers and clients, so it runs on executionContext and the caller
        // returns at once. If no thread can be created, it runs inline instead.
        Future {
          executeShutdown(rightAway)
        } (executionContext)
      } catch {
        case err: OutOfMemoryError =>
          DAGAppMaster.LOG.error("Failed to create a thread for executing shutdown, trying again in the current thread", err)
          executeShutdown(rightAway)
      }
    }
  }

  private def executeShutdown(rightAway: Boolean): Unit = {
    // Order: open ContainerGroups complete, then containers stop, then finished DAGs are reported,
    // then services stop.
    waitUntilAllOpenContainerGroupsComplete()

    if (amContainerMap != null) {   // amContainerMap may be `null`
      waitUntilAllContainersStop()
    }

    if (!rightAway) {
      waitUntilAllFinishedDagsReported()
    }

    DAGAppMaster.LOG.info("ShutdownHandler.shutdown() now terminates all Services")
    try {
      stop(true, true)
      executionContext.shutdown()
    } catch {
      case ex: MR3Exception =>
        DAGAppMaster.LOG.error("Not a graceful shutdown in stop()", ex)
    } finally {
      // Exit status is 0 only for Succeeded. In local-thread mode the process is not exited.
      if (masterMode != MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD) {
        if (getState == DAGAppMasterState.Succeeded) {
          System.exit(0)
        } else {
          System.exit(1)
        }
      }
    }
  }

  private def waitUntilAllOpenContainerGroupsComplete(): Unit = {
    try {
      val finalOpenContainerGroups = stateLock.read {
        openContainerGroups
      }

      finalOpenContainerGroups.values.foreach { containerGroup =>
        // All groups are notified first and waited on afterwards, so they wind down together
        // rather than one by one.
        containerGroup.stopCrossDagReuse()
        containerGroup.notifyContainerGroupFinished()
      }

      finalOpenContainerGroups.values.foreach { containerGroup =>
        DAGAppMaster.LOG.info("Waiting until open ContainerGroup completes: " + containerGroup.name)
        containerGroup.waitUntilCompleteForDagAppMaster()
        stateLock.write {
          openContainerGroups -= containerGroup.name
        }
        DAGAppMaster.LOG.info("Open ContainerGroup completes: " + containerGroup.name)
      }
    } catch {
      case ex: InterruptedException =>
        DAGAppMaster.LOG.warn("waitUntilAllOpenContainerGroupsComplete() interrupted", ex)
    }
  }

  // wait, for at most shutdownSleepMax, while there are running or unreported finished DAGs or active RPCs
  private def waitUntilAllFinishedDagsReported(): Unit = {
    try {
      val startWaitTime = clock.getTime()
      stateLock.read {
        DAGAppMaster.LOG.info(s"waitUntilAllFinishedDagsReported() starts: " +
          s"${runningDags.keys} / ${finishedDags.keys}")
      }
      var currentWaitTime = startWaitTime

      // This waits at most shutdownSleepMax, waking every shutdownSleepWakeupInterval or on
      // notify. For example, 10s and 1s give about ten rounds at most.
      while ((currentWaitTime - startWaitTime).millis < shutdownSleepMax && shouldShutdownKeepWaiting) {
        shutdownWaitLock.synchronized {
          shutdownWaitLock.wait(shutdownSleepWakeupInterval.toMillis)
        }
        stateLock.read {
          DAGAppMaster.LOG.info(s"waitUntilAllFinishedDagsReported() in progress: " +
            s"${runningDags.keys} / ${finishedDags.keys}")
        }
        currentWaitTime = clock.getTime()
      }
      // This is still true only when the time limit was reached.
      if (shouldShutdownKeepWaiting) {
        stateLock.read {
          DAGAppMaster.LOG.warn("Shutdown without notifying: " + finishedDags.keys.toSet)
        }
      }
    } catch {
      case ex: InterruptedException =>
        DAGAppMaster.LOG.warn("waitUntilAllFinishedDagsReported() interrupted", ex)
    }
  }

  private def shouldShutdownKeepWaiting(): Boolean = {
    // Active RPCs also count, so clients can fetch the final status before services stop.
    stateLock.read { !runningDags.isEmpty  || !finishedDags.isEmpty } || dagClientServer.getNumActiveRpcs > 0
  }

  override def submitDag(
      dagProto: DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]): String = {
    require(additionalAmLocalResources != null, s"submitDag().additionalAmLocalResources must not be null")

    // amAccessLock makes the state checks and DAG creation atomic with shutdown() and
    // shutdownHook().
    val dagId = amAccessLock.synchronized {
      if (shutdownCalled.get()) {
        throw new MR3Exception("DAGAppMaster.shutdown() already called and cannot take a new DAG")
      }
      if (gracefulShutdownCalled.get) {
        throw new MR3Exception("DAGAppMaster.gracefulShutdown() already called and cannot take a new DAG")
      }
      val curState = getState
      // Idle is represented as Running with no DAGs.
      if (curState != DAGAppMasterState.Running) {
        throw new MR3Exception("Not in Idle/Running and cannot take a new DAG in " + curState)
      }

      val dagId = mr3.common.DAGID.newInstance(appAttemptId.getApplicationId, dagCounter.incrementAndGet())
      DAGAppMaster.LOG.info("submitDag() called by " + dagUserName + ": " + dagProto.getName)
      if (dagProto.hasDagInfo) {
        DAGAppMaster.LOG.info("DAG info " + dagProto.getName + ": " + dagProto.getDagInfo)
      }

      startDag(dagId, dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials)
      dagId
    }

    val dagIdStr = dagId.toString
    // The checkpoint is written only after startDag() returned without throwing.
    if (shouldPrepareDagRecoveryForNextAm) {
      // save DAGSubmitted for recovery
      checkpointDagSubmitted(dagIdStr, dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials)
    }

    dagIdStr
  }

  override def shutdown(): Unit = {
    amAccessLock.synchronized {
      DAGAppMaster.LOG.info("shutdown() called: " + appAttemptId)
      val curState = getState
      // Outside Running, shutdown() is ignored.
      if (DAGAppMasterState.Running == curState) {
        triggerShutdown()
      } else {
        DAGAppMaster.LOG.warn("DAGAppMaster.shutdown() " + appAttemptId + " ignored in " + curState)
      }
    }
  }

  def shutdownHook(): Unit = {
    amAccessLock.synchronized {
      val curState = getState
      DAGAppMaster.LOG.warn(s"shutdownHook() called in ${curState}: ${appAttemptId}")
      if (!shutdownHandled.compareAndSet(false, true)) {
        // for checking if ShutdownHandler has been invoked already
        DAGAppMaster.LOG.warn("Shutdown already started: " + appAttemptId)
      } else {
        triggerShutdownHook()
      }
    }
  }

  private def triggerShutdownHook(): Unit = {
    stateLock.write {
      runningDags.foreach(_._2.terminate(false))
      try {
        containerLauncher.stopThenDeleteAllContainerWorkers()
        val unregisterFromResourceScheduler = {
          // Only these modes unregister from the resource scheduler in the hook.
          masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD ||
          masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_PROCESS ||
          masterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES
        }
        stop(unregisterFromResourceScheduler, false)
        executionContext.shutdown()
      } catch {
        // Any exception is logged so the hook still finishes.
        case ex: Exception => DAGAppMaster.LOG.error("Not a graceful shutdownHook()", ex)
      }
    }
  }

  override def getSessionStatus: SessionStatus.Value = {
    if (!sessionMode) {
      throw new MR3Exception(s"getSessionStatus() not supported in non-session mode")
    }

    val sessionStatus = stateLock.read {
      state match {
        case DAGAppMasterState.New | DAGAppMasterState.Inited =>
          SessionStatus.Initializing
        case DAGAppMasterState.Running =>
          if (runningDags.isEmpty) SessionStatus.Ready else SessionStatus.Running
        case DAGAppMasterState.Succeeded | DAGAppMasterState.Failed |
             DAGAppMasterState.Killed | DAGAppMasterState.Error =>
          SessionStatus.Shutdown
      }
    }

    DAGAppMaster.LOG.info("sessionStatus() called: " + sessionStatus)
    sessionStatus
  }

  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = {
    // A non-positive task memory returns the node count.
    if (taskMemoryInMb <= 0) {
      amNodeTracker.getNumNodes
    } else {
      val allContainerGroups = getAllContainerGroups
      if (allContainerGroups.size == 1) {
        // For example, a 16384 MB worker and 4096 MB tasks give 4 per worker, so 10 workers give
        // 40. A task larger than the worker still counts as 1.
        val numTasksPerContainerWorker = ((allContainerGroups.head.workerResource.memoryMb / taskMemoryInMb).toInt).max(1)
        numTasksPerContainerWorker * amContainerMap.getNumContainerWorkers
      } else {
        amContainerMap.getNumContainerWorkers
      }
    }
  }

  def stopContainerWorkers(): Unit = {
    DAGAppMaster.LOG.info("stopContainerWorkers() called")
    val allContainerGroups = getAllContainerGroups
    allContainerGroups.foreach(_.stopContainerWorkersGracefully())
  }

  def closeDagAppMaster(): Unit = {
    DAGAppMaster.LOG.info("closeDagAppMaster() called")
    // Dispatched as an event so it runs with the other AM transitions.
    appContext.dispatchToDagAppMaster(DAGAppMasterEventGracefulShutdown)
  }

  def updateResourceLimit(maxMemoryGb: Int, maxCpuCores: Int): Unit = {
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_YARN =>
        DAGAppMaster.LOG.warn(s"Updating resource limit is not allowed: ${workerMode}")
      case MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        // With no Kubernetes resource scheduler, nothing is updated.
        k8sResourceScheduler.foreach(_.handle(ResourceSchedulerEvent.UpdateResourceLimit(maxMemoryGb, maxCpuCores)))
    }
  }

  def updateAutoScaling(
      autoScaleOutThresholdPercent: Int,
      autoScaleInThresholdPercent: Int,
      autoScaleInMinHosts: Int,
      autoScaleOutNumInitialContainers: Int): Unit = {
    val event = TaskSchedulerEventUpdateAutoScaling(
      autoScaleOutThresholdPercent,
      autoScaleInThresholdPercent,
      autoScaleInMinHosts,
      autoScaleOutNumInitialContainers)
    // The event goes to every ContainerGroup's task scheduler.
    getAllContainerGroups.foreach(_.taskScheduler.asInstanceOf[AsyncHandling[TaskSchedulerEvent]].handle(event))
  }

  override def getCountDownLatch: Option[CountDownLatch] = counterDownLatch

  private def startDag(
      dagId: DAGID,
      dagProto: DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]): Unit = {
    if (generateDagGraphViz && logDirs.nonEmpty) {
      OptionUtils.generateGraphViz(dagProto, logDirs(0))
    }

    // localize additional AM LocalResources
    val (newAmLocalResources1, newAmUrlsForClasspath1) =
      localizeAmLocalResources(dagId, additionalAmLocalResources, additionalAmCredentials)

    val dagClassLoader = new DAGClassLoader(dagId.toString, ClassLoader.getSystemClassLoader)
    val dag = createDag(dagId, dagProto, dagUserName, dagClassLoader)

    try {
      val urlsToClassLoader = initializeDag(dag, dagProto,
        newAmLocalResources1, newAmUrlsForClasspath1)

      // This is set even when the DAG is postponed.
      lastRunningDag = Some((dag.userName, dag.name))
      appContext.dispatchToDagAppMaster(DAGAppMasterEventNewDAGSubmitted(dag.dagId))
      // None means the DAG was queued behind a running DAG. dagFinished() starts it later.
      if (urlsToClassLoader.nonEmpty) {
        DAGAppMaster.LOG.info("Running DAG: " + dag.name + " " + dag.dagId + " " + urlsToClassLoader.get)
        dag.handle(new DAGEventStartDAG(urlsToClassLoader.get))
      } else {
        DAGAppMaster.LOG.warn("Postponing running DAG: " + dag.name)
      }
    } catch {
      case ex: Exception =>
        // A failed initializeDag() must leave no resources or class loader registered for this
        // DAG.
        assert(stateLock.read { !dagAmLocalResources.isDefinedAt(dagId) && !runningDagClassLoaders.isDefinedAt(dagId) },
          stateLock.read { s"${dagAmLocalResources} ${runningDagClassLoaders} ${dagId}" })
        dag.failWithoutStart(isFatal = false, ex.getMessage, Nil)
        DAGClassLoader.close(dag.dagClassLoader)
        throw new MR3Exception("DAGProto failure " + dag.name, ex)
      // OutOfMemoryError is not an Exception, so it needs its own case. It is treated as fatal and
      // passed the open ContainerGroups.
      case err: OutOfMemoryError =>
        val currentOpenContainerGroups = stateLock.read { openContainerGroups.toMap }
        dag.failWithoutStart(isFatal = true, err.getMessage, currentOpenContainerGroups.values.toSeq)   // fatal
        DAGClassLoader.close(dag.dagClassLoader)
        throw new MR3Exception("DAGProto failure " + dag.name, err)
    }
  }
