/*
 * Runs a worker process that repeatedly asks the master, through ContainerReporter, for a command
 * and acts on it: start a task, do idle-time housekeeping, stop once running tasks finish, or stop
 * now. Tasks of one DAG share a TaskBatch holding their UGI, two thread pools and a class loader,
 * while daemon tasks share a single batch. The runner maps, batches, reserved task memory and
 * localized-resource bookkeeping are all guarded by taskLock, which also serves as the monitor
 * threads wait on for memory or for runners to leave. Completing the ContainerResult promise
 * triggers the shutdown callback from handleContainerResult. The companion's main builds
 * configuration and credentials, creates the communicator client and runs one ContainerWorker
 * instance after another while the restart flag stays set.
 */
package mr3.worker

import java.io.{File, IOException}
import java.net.{InetSocketAddress, URL}
import java.security.PrivilegedExceptionAction
import java.text.ParseException
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch}
import java.util.concurrent.atomic.AtomicBoolean

import coop.plausible.nx.UncheckedExceptions
import io.prometheus.client.{Counter, Gauge}
import io.prometheus.client.exporter.HTTPServer
import io.prometheus.client.hotspot.DefaultExports
import mr3.MR3Runtime
import mr3.api.{DAGID, TaskAttemptID}
import mr3.api.common.{Logger, MR3Conf, MR3ConfBuilder, MR3Constants, MR3Exception}
import mr3.api.worker.TaskRunnerContext
import mr3.common.{CommonUtils, TaskID, Utils, VertexID}
import mr3.common.fs.{FSUtils, LocalResourceUtils, Localize}
import mr3.common.security.TokenCache
import mr3.communicator.{ContainerCommand, ContainerCommandKill, ContainerCommandKillWhenFinished, ContainerCommandRunTask, ContainerCommandStayIdle, DeleteLocalDir, LocalResourceMetaData, TaskCommunicatorClient, TaskCommunicatorClientProtoWritable, TaskCommunicatorClientProtobuf, TaskCommunicatorClientWritable, TaskCommunicatorType, TaskCommunicatorTypeProtoWritable, TaskCommunicatorTypeWritable}
import mr3.container.ContainerID
import mr3.dag.{DAGClassLoader, ResourceSchedulerType, ResourceSchedulerTypeKubernetes, ResourceSchedulerTypeLocal, ResourceSchedulerTypeYarn}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path, PathFilter}
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.security.{Credentials, SecurityUtil, UserGroupInformation}
import org.apache.hadoop.yarn.YarnUncaughtExceptionHandler
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.LocalResource
import org.apache.hadoop.yarn.util.{Clock, MonotonicClock}
import org.apache.tez.common.counters.Limits
import org.slf4j.LoggerFactory

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.{ExecutionContextExecutorService, Future, Promise}
import scala.concurrent.duration._
import scala.util.control.NonFatal

/**
 * The two outcomes of a worker instance. completeContainerResult maps its success flag onto them,
 * and Error makes handleContainerResult set taskCancelRequested before shutting down.
 */
private[worker] object WorkerExitStatus extends Enumeration {
  val Success, Error = Value
}

/**
 * Outcome of one ContainerWorker instance, delivered through a Promise. completeContainerResult
 * fills it with both options empty; handleContainerResult joins any present message and errorMsg
 * into its log line.
 */
private[mr3] case class ContainerResult(
    exitStatus: WorkerExitStatus.Value,
    throwable: Option[Throwable],
    errorMsg: Option[String])

/**
 * Failure value of a task's result promise. The failure callback in setupTaskResult
 * pattern-matches it to get back the TaskRunner to close and the cause to report.
 */
private[worker] case class TaskResultException(
    taskRunner: TaskRunner,
    th: Throwable) extends Exception

/**
 * Execution bundle shared by the tasks of one DAG, or by all daemon tasks. It holds the UGI tasks
 * run as, a pool for task bodies, a pool for handlers and, for DAG batches only, the DAG class
 * loader. getTaskBatch creates batches. shutdownTaskBatch tears a batch down only after it has
 * left taskBatches or daemonTaskBatch.
 */
private[worker] class TaskBatch(
    val taskUgi: UserGroupInformation,
    val taskExecutionContext: ExecutionContextExecutorService,
    val handlerExecutionContext: ExecutionContextExecutorService,
    val taskClassLoader: Option[DAGClassLoader]) {

  /**
   * Read and written under taskLock. It is set when the DAG departs or a kill-when-finished
   * arrives. Once it is set and no runner of the DAG remains, getTaskBatchToShutdown or
   * setNoMoreTaskAttempts removes the batch so it can be shut down.
   */
  var noMoreTaskAttempts: Boolean = false

  /**
   * shutdownNow interrupts running threads. The isShutdown checks let cancel, shutdown() and
   * shutdownTaskBatch all call this on the same batch without a second shutdown.
   */
  def shutdownExecutionContext(): Unit = {
    if (!taskExecutionContext.isShutdown) {
      taskExecutionContext.shutdownNow()
    }
    if (!handlerExecutionContext.isShutdown) {
      handlerExecutionContext.shutdownNow()
    }
  }
}

/**
 * One worker instance, driven by a single command loop. The companion builds a fresh instance,
 * with instanceId raised by one, each time a restart is requested, while reusing the communicator
 * client and configuration.
 */
private[mr3] class ContainerWorker @throws[IOException]() (
    pid: String,
    containerIdStr: String,
    appIdStr: String,
    appAttemptNumber: Int,
    workingDir: String,
    keytabPath: String,
    credentials: Credentials,
    jobUserName: String,
    localDirs: Array[String],
    containerMemoryBytes: Long,
    containerNativeMemoryBytes: Long,
    containerEnv: java.util.Map[String, String],
    mr3Conf: MR3Conf,
    taskCommunicatorClient: TaskCommunicatorClient,
    rsType: ResourceSchedulerType,
    sessionBinaryConfLocalResources: Map[String, LocalResource],
    dagClassLoaderProducer: DAGID => DAGClassLoader,
    isInKubernetes: Boolean,
    prometheusEnabled: Boolean,
    restartContainerWorker: AtomicBoolean,
    instanceId: Int) {

  import ContainerWorker.LOG

  // The given working directory must equal PWD in containerEnv. It must also equal the process's
  // own PWD unless the master mode is local-thread.
  assert(workingDir == containerEnv.get(ApplicationConstants.Environment.PWD.name) &&
    (mr3Conf.getMasterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD ||
      workingDir == System.getenv(ApplicationConstants.Environment.PWD.name)))

  /**
   * Keep-alive time for idle threads in each DAG task pool, passed in createWorkerTaskBatch.
   */
  private[this] val taskExecutionContextKeepAliveTime: Duration = mr3Conf.getContainerThreadKeepAliveTime.millis

  /**
   * containerCancelRequested, killWhenFinished and containerKillRequested are shared with
   * ContainerReporter. taskCancelRequested and containerShutdownInitiated are shared with
   * TaskReporter, so setting them here changes what those reporters do.
   */
  private[this] val containerCancelRequested = new AtomicBoolean(false)
  private[this] val killWhenFinished = new AtomicBoolean(false)
  private[this] val taskCancelRequested = new AtomicBoolean(false)
  /**
   * Set at most once, by completeContainerResult's compareAndSet, so a container result is
   * completed at most once even when several paths race to finish it.
   */
  private[this] val isComplete = new AtomicBoolean(false)
  private[this] val containerKillRequested = new AtomicBoolean(false)
  private[this] val containerShutdownInitiated = new AtomicBoolean(false)
  /**
   * Volatile because run() replaces it with the caller's promise, and
   * removeTaskRunnerNotToBlockShutdown later reads it from a termination-check thread.
   */
  @volatile private[this] var runContainerResult: Promise[ContainerResult] = Promise[ContainerResult]()

  /**
   * Memory budget for all tasks together. For example, an 8192MB container with 1024MB native
   * memory leaves 7168MB, and waitForTotalTaskMemory admits tasks only while their summed
   * reservations fit in it.
   */
  private[this] val containerNonNativeMemoryBytes = containerMemoryBytes - containerNativeMemoryBytes
  /**
   * Lower bound on the divisor when estimating how many executors share the process. With a 7168MB
   * budget and a 100MB task, the estimate is 7168/256 = 28 rather than 71.
   */
  private[this] val minTaskMemoryMbForEstimateNumExecutors = 256
  /**
   * 256MiB. tryReconfigureContainerReporter reports that more tasks are wanted only while at least
   * this much of the budget is unreserved.
   */
  private[this] val minFreeMemoryBytesForNeedMoreTask = 256 * 1024 * 1024

  private[this] val containerReporter = new ContainerReporter(
    taskCommunicatorClient, containerIdStr, containerCancelRequested, killWhenFinished, mr3Conf, containerKillRequested)

  private val runExecutionContext = Utils.newCachedThreadPool("run", false, None)

  private[this] val clock: Clock = new MonotonicClock

  /**
   * Framework counters are turned off for the local scheduler type regardless of configuration.
   * The reporter gets containerReporter's wait condition and the shared run pool.
   */
  private[this] val taskReporter = {
    val useFrameworkCounters = rsType != ResourceSchedulerTypeLocal && mr3Conf.getContainerUseFrameworkCounters
    new TaskReporter(pid, taskCommunicatorClient, containerIdStr, taskCancelRequested,
      containerShutdownInitiated, containerReporter.waitCond, runExecutionContext, useFrameworkCounters,
      clock, mr3Conf)
  }

  /**
   * Fraction of a task's memory that may count as Java heap. The local type uses the configured
   * value. YARN and Kubernetes cap it by the real heap-to-budget ratio. For example, a 6GB max
   * heap over an 8GB budget with 0.8 configured gives min(0.75, 0.8) = 0.75.
   */
  private[this] val maxHeapFraction: Double = {
    val maxJavaHeapFraction = mr3Conf.getContainerMaxJavaHeapFraction
    rsType match {
      case ResourceSchedulerTypeLocal => maxJavaHeapFraction
      case ResourceSchedulerTypeYarn | ResourceSchedulerTypeKubernetes =>
        val maxJavaHeapMemory = Runtime.getRuntime.maxMemory
        (maxJavaHeapMemory.toDouble / containerNonNativeMemoryBytes).min(maxJavaHeapFraction)
    }
  }

  /**
   * Clamped to at least 0.1. It is multiplied by maxHeapFraction when each task's heap size is
   * computed in containerCommandRunTask.
   */
  private[this] val memoryCommitRatio = mr3Conf.getContainerElasticExecutionMemoryCommitRatio.max(0.1)

  // DaemonTasks run with the credentials of the ContainerWorker itself
  private def useAmCredentialsForDaemon: Boolean = true

  /**
   * Built only when token renewal is enabled. It runs as the process's current user and gets
   * getAllTaskUgis as a callback, so it always sees the UGIs of the batches alive at that moment.
   */
  private[this] val workerTokenRenewer: Option[WorkerTokenRenewer] =
    if (mr3Conf.getTokenRenewalEnabled) {
      LOG.info(s"Creating WorkerTokenRenewer for $containerIdStr (keytab = $keytabPath)")
      val containerUgi = UserGroupInformation.getCurrentUser
      Some(new WorkerTokenRenewer(containerUgi, appIdStr, mr3Conf, runExecutionContext,
        () => getAllTaskUgis(), keytabPath))
    } else {
      LOG.info("WorkerTokenRenewer is not created")
      None
    }

  /**
   * When enabled, every TaskRunner gets checkTermination, which each runner can call to have its
   * termination watched.
   */
  private[this] val terminationChecker: Option[(TaskRunner, Boolean) => Unit] = {
    val useTerminationChecker = mr3Conf.getContainerUseTerminationChecker
    if (useTerminationChecker) Some(checkTermination _) else None
  }
  private[this] val terminateOnFatalError = mr3Conf.getContainerTerminateOnFatalError
  private[this] val terminationCheckerTimeout: Duration = mr3Conf.getContainerTerminationCheckerTimeout.millis

  /**
   * Session-wide resources, already present in the working directory.
   * handleWorkerTaskLocalResources removes these keys so only DAG-specific resources get
   * localized.
   */
  private[this] val baseLocalResources = getInitBaseLocalResources()

  /**
   * After a task failure the worker may pause taskFailureNumSleeps times, each for
   * taskFailureSleepPeriod. A count of zero or less turns the pause off.
   */
  private[this] val taskFailureNumSleeps = mr3Conf.getContainerTaskFailureNumSleeps
  private[this] val taskFailureSleepPeriod: Duration = mr3Conf.getContainerTaskFailureSleepPeriod.seconds
  private[this] val isInTaskFailureSleep = new AtomicBoolean(false)
  /**
   * Non-zero only while a failure pause is in progress (see checkSleepAfterTaskFailure). It is
   * passed to ContainerReporter on every reconfigure.
   */
  @volatile private[this] var sleepTaskMemoryMb: Int = 0
  assert(isInTaskFailureSleep.get || sleepTaskMemoryMb == 0)

  /**
   * Retry limits for tryGetContainerCommand. One applies while the worker is reserved but not
   * registered; the other applies while the master cannot be reached.
   */
  private[this] val containerCommandNumWaitsInReserved = mr3Conf.getContainerCommandNumWaitsInReserved
  private[this] val containerCommandNumWaitsToKill = mr3Conf.getContainerCommandNumWaitsToKill
  private[this] val sleepGetContainerCommand: FiniteDuration = 1.second

  private[this] val closeFileSystemUgi = mr3Conf.getContainerCloseFileSystemUgi

  /**
   * Copied from the companion, where startPrometheusServer assigns them before any instance is
   * built. The assertion requires the label to be set whenever metrics are enabled.
   */
  private[this] val labelName = ContainerWorker.labelName
  private[this] val gaugeRunningTasks = ContainerWorker.gaugeRunningTasks
  private[this] val gaugeHeapBytesMax = ContainerWorker.gaugeHeapBytesMax
  private[this] val gaugeHeapBytesUsed = ContainerWorker.gaugeHeapBytesUsed
  assert(!prometheusEnabled || labelName != null)

  /**
   * Guards taskBatches, daemonTaskBatch, both runner maps, totalTaskMemoryBytes and the
   * local-resource bookkeeping. It is also the monitor for waiting on free memory and on runners
   * leaving; closeDaemonTaskRunner and closeWorkerTaskRunner call notifyAll on it.
   */
  private[this] val taskLock = new Object
  private[this] val taskBatches = mutable.HashMap.empty[DAGID, TaskBatch]
  private[this] var daemonTaskBatch: Option[TaskBatch] = None
  private[this] val taskRunners = mutable.HashMap.empty[TaskAttemptID, TaskRunner]
  private[this] val daemonTaskRunners = mutable.HashMap.empty[TaskAttemptID, TaskRunner]
  private[this] var totalTaskMemoryBytes: Long = 0L

  /**
   * Both sets start empty. handleWorkerTaskLocalResources adds a DAG to both at once. On
   * departure, tryRemoveDagLocalResources removes the map entry first, and closeDag then removes
   * the id from the set.
   */
  private[this] val additionalDagLocalResources: mutable.Map[DAGID, Map[String, URL]] = mutable.Map.empty
  private[this] val allDagIdsWithLocalResources: mutable.Set[DAGID] = mutable.Set.empty
  assert(additionalDagLocalResources.keySet == allDagIdsWithLocalResources)

  /**
   * Maps a vertex name to the runtime task of its running daemon task. containerCommandRunTask and
   * closeDaemonTaskRunner each assert that a put or remove finds the expected previous entry,
   * which allows one daemon task per vertex name.
   */
  private[this] val daemonRuntimeTasks = new ConcurrentHashMap[String, ProcessorEventHandler]

  /**
   * Consistency check, evaluated only when debug logging is on, through asserts written as
   * !LOG.isDebugEnabled || .... Callers hold taskLock. Each map holds only its kind of runner,
   * every regular runner has a DAG batch, a daemon batch exists only with daemon runners, a
   * finished DAG batch still has runners, and totalTaskMemoryBytes equals the sum of all runners'
   * reservations.
   */
  private def checkTaskBatchesRunners: Boolean = {
    val taskRunnersOkay = taskRunners.forall(!_._2.runTask.isDaemonTask)
    val daemonTaskRunnersOkay = daemonTaskRunners.forall(_._2.runTask.isDaemonTask)
    val taskBatchExistsForEveryTaskRunner = taskRunners.forall { p => taskBatches.isDefinedAt(p._1.dagId) }
    val noDanglingDaemonTaskBatch = daemonTaskBatch.forall { _ => daemonTaskRunners.nonEmpty }
    val noDanglingTaskBatch = taskBatches.forall { case (dagId, tb) =>
      !tb.noMoreTaskAttempts || taskRunners.exists { p => p._1.dagId == dagId }
    }
    val totalTaskMemoryEqual = totalTaskMemoryBytes ==
      taskRunners.map(_._2.runTask.taskMemoryBytes).sum + daemonTaskRunners.map(_._2.runTask.taskMemoryBytes).sum
    taskRunnersOkay && daemonTaskRunnersOkay && taskBatchExistsForEveryTaskRunner &&
      noDanglingDaemonTaskBatch && noDanglingTaskBatch && totalTaskMemoryEqual
  }

  /**
   * Callers hold taskLock.
   */
  private def hasNoTaskRunners: Boolean = taskRunners.isEmpty && daemonTaskRunners.isEmpty

  private[this] val containerWorkerEnv = MR3Runtime.env.createContainerWorkerEnv(
    mr3Conf, credentials, containerEnv, runExecutionContext, isInKubernetes, instanceId)

  /**
   * Template context whose heap size and executor estimate start at zero. containerCommandRunTask
   * copies it and fills both fields for each task.
   */
  private[this] val baseTaskRunnerContext = new TaskRunnerContext(
    mr3Conf, appAttemptNumber, jobUserName, localDirs, 0L, containerEnv, containerWorkerEnv, 0)

  LOG.info(s"BuildInfo: ${Utils.getBuildInfo}")
  Utils.checkBuildInfo()
  LOG.info(s"Created ContainerWorker $containerIdStr at $workingDir")
  // Memory sizes are logged in MB by shifting bytes right by 20.
  LOG.info(s"jobUserName $jobUserName with localDirs = ${localDirs.toSeq}: " +
    s"${containerMemoryBytes >> 20}MB ${containerNonNativeMemoryBytes >> 20}MB $maxHeapFraction $memoryCommitRatio, " +
    s"availableProcessors = ${Runtime.getRuntime.availableProcessors}")
  if (taskFailureNumSleeps <= 0) {
    LOG.info("Do not sleep and return immediately after task failure")
  } else {
    LOG.info(s"Sleep after task failure: $taskFailureNumSleeps, $taskFailureSleepPeriod")
  }
  LOG.debug(s"MR3Conf = ${mr3Conf.keyValues}, classpath = ${System.getProperty("java.class.path")}")

  /**
   * Converts the session resources to metadata and asserts that every entry converted.
   */
  private def getInitBaseLocalResources(): Map[String, LocalResourceMetaData] = {
    val (sessionBinaryConfLocalResourceMetaDatas, metaDatasOkay) =
      LocalResourceMetaData.getMetaDatas(sessionBinaryConfLocalResources)
    assert(metaDatasOkay)
    sessionBinaryConfLocalResourceMetaDatas
  }

  /**
   * Registers the shutdown path, which runs on callbackExecutionContext once the result promise
   * completes. If a cancel promise is given, tryFailure tells whether the cancel won: failing to
   * fail it means it was already completed, which is logged as a cancel. Success requires that no
   * runners remain. finalShutdown runs by name in finally, so it runs even when shutdown() throws.
   * containerId.get is read only when a cancel promise is given.
   */
  @UncheckedExceptions
  def handleContainerResult(
      containerResult: Promise[ContainerResult],
      callbackExecutionContext: ExecutionContextExecutorService,
      containerId: Option[ContainerID],
      cancel: Option[Promise[Unit]])(finalShutdown: => Unit): Unit = {
    containerResult.future.foreach { cresult =>
      cancel.foreach { cnl =>
        if (!cnl.tryFailure(new Exception)) {
          LOG.warn(s"Container completed, but cancelled: ${containerId.get}")
        } else {
          cresult.exitStatus match {
            case WorkerExitStatus.Success =>
              LOG.info(s"Container completed successfully: ${containerId.get}")
            case WorkerExitStatus.Error =>
              LOG.warn(s"Container completed unsuccessfully with ${containerId.get}" +
                List(cresult.throwable.map(_.getMessage), cresult.errorMsg).flatten.mkString(", "))
          }
        }
      }
      assert(cresult.exitStatus != WorkerExitStatus.Success ||
        taskLock.synchronized { taskRunners.isEmpty && daemonTaskRunners.isEmpty })
      // An error result first flags task cancellation so that TaskReporter stops its tasks before
      // shutdown() waits for them.
      if (cresult.exitStatus == WorkerExitStatus.Error) {
        taskCancelRequested.set(true)
      }
      try {
        shutdown()
      } catch {
        // An interrupt during the wait for runners inside shutdown() is rethrown as MR3Exception;
        // finalShutdown still runs through finally.
        case ex: InterruptedException => throw new MR3Exception("shutdown() interrupted", ex)
      } finally {
        finalShutdown
      }
    }(callbackExecutionContext)
  }

  /**
   * Starts the token renewer, wires an optional cancel future, stores the result promise,
   * publishes the heap gauge and starts the command loop. The method returns at once, because the
   * loop runs on runExecutionContext and the result arrives later through containerResult.
   */
  @throws[IOException]
  @throws[MR3Exception]
  def run(
      containerResult: Promise[ContainerResult],
      callbackExecutionContext: ExecutionContextExecutorService,
      cancel: Option[Future[Unit]]): Unit = {
    workerTokenRenewer.foreach(_.initialize())
    workerTokenRenewer.foreach(_.start())

    cancel.foreach { cnl =>
      // A successful cancel stops both reporters and interrupts every DAG task pool. The daemon
      // batch is not touched here.
      cnl.foreach { _ =>
        LOG.warn(s"ContainerWorker cancelled: $containerIdStr")
        cancelContainerTaskReporter()
        shutdownAllTaskExecutionContexts()
      }(callbackExecutionContext)
      // A failed cancel future is expected only after the result is already complete, which is
      // when handleContainerResult calls tryFailure on the matching promise.
      cnl.failed.foreach { _ =>
        assert(isComplete.get)
      }(callbackExecutionContext)
    }

    // Resets Hadoop's process-wide FileSystem statistics, so counts from an earlier instance in
    // the same JVM are not carried into this one.
    FileSystem.clearStatistics()
    runContainerResult = containerResult
    if (prometheusEnabled) {
      gaugeHeapBytesMax.labels(labelName).set(containerNonNativeMemoryBytes)
    }
    runContainerReporterTaskRunner(containerResult)
  }

  /**
   * Takes a snapshot of runner count and reserved task memory under taskLock, then sets the gauges
   * outside it. The heap-used gauge shows reserved memory, not measured heap.
   */
  private def publishRunningTasks(): Unit = {
    val (numTaskRunners, heapUsedBytes) = taskLock.synchronized {
      (taskRunners.size + daemonTaskRunners.size, totalTaskMemoryBytes)
    }
    gaugeRunningTasks.labels(labelName).set(numTaskRunners)
    gaugeHeapBytesUsed.labels(labelName).set(heapUsedBytes)
  }

  /**
   * Shuts down only DAG batches; the daemon batch and its pools stay running.
   */
  private def shutdownAllTaskExecutionContexts(): Unit = {
    taskLock.synchronized {
      taskBatches.values.foreach(_.shutdownExecutionContext())
    }
  }

  /**
   * The single command loop, running as one Future on runExecutionContext. RunTask and StayIdle
   * keep it going, KillWhenFinished keeps it going only while runners remain, and Kill ends it. An
   * interrupt while fetching a command becomes a Kill that keeps the current restart flag. Because
   * commands are handled one at a time, no two RunTask commands are processed at once.
   */
  @UncheckedExceptions
  private def runContainerReporterTaskRunner(containerResult: Promise[ContainerResult]): Unit = {
    LOG.info(s"runContainerReporterTaskRunner() starts for $containerIdStr")
    Future {
      var stop = false
      while (!stop) {
        val command: ContainerCommand = try {
          tryGetContainerCommand(0)
        } catch {
          case ie: InterruptedException =>
            LOG.error("ContainerWorker interrupted, executing ContainerCommandKill", ie)
            new ContainerCommandKill(restartContainerWorker.get, false)
        }
        val keepRunning = command match {
          case runTask: ContainerCommandRunTask =>
            containerCommandRunTask(containerResult, runTask)
            true
          case stayIdle: ContainerCommandStayIdle =>
            containerCommandStayIdle(containerResult, stayIdle)
            true
          case killWhenFinishedCommand: ContainerCommandKillWhenFinished =>
            containerCommandKillWhenFinished(containerResult, killWhenFinishedCommand.restart)
          case kill: ContainerCommandKill =>
            containerCommandKill(containerResult, kill.restart)
            false
        }
        if (!keepRunning) {
          stop = true
        }
      }
    }(runExecutionContext)
  }

  /**
   * Retries the fetch with one counter shared by both error kinds. A detached worker is bounded by
   * containerCommandNumWaitsInReserved and an unreachable master by
   * containerCommandNumWaitsToKill. The assertion holds because handleGetContainerCommandException
   * returns a Kill before the count could pass the larger limit.
   */
  @throws[InterruptedException]
  @tailrec
  private def tryGetContainerCommand(count: Int): ContainerCommand = {
    assert(count < containerCommandNumWaitsInReserved.max(containerCommandNumWaitsToKill))
    val containerCommand: Option[ContainerCommand] = try {
      Some(containerReporter.getContainerCommand())
    } catch {
      case _: ContainerWorkerDetachedException =>
        LOG.info(s"Reserved and not registered to TaskCommunicator: $containerIdStr, $count")
        handleGetContainerCommandException(count, containerCommandNumWaitsInReserved)
      case NonFatal(e) =>
        LOG.warn(s"ContainerReporter.getContainerCommand() cannot reach DAGAppMaster, " +
          s"$count/$containerCommandNumWaitsToKill", e)
        handleGetContainerCommandException(count, containerCommandNumWaitsToKill)
    }
    if (containerCommand.isDefined) containerCommand.get
    else tryGetContainerCommand(count + 1)
  }

  /**
   * Sleeps one second and asks for a retry while count + 1 < limit; otherwise it sets
   * killWhenFinished and returns a Kill with no restart. With a limit of 5, counts 0 to 3 sleep
   * and count 4 kills.
   */
  private def handleGetContainerCommandException(count: Int, limit: Int): Option[ContainerCommand] = {
    if (count + 1 < limit) {
      Thread.sleep(sleepGetContainerCommand.toMillis)
      None
    } else {
      LOG.error("Kill because DAGAppMaster cannot be reached or ContainerWorker is not registered")
      killWhenFinished.set(true)
      Some(new ContainerCommandKill(false, true))
    }
  }

  /**
   * Callers hold taskLock. The idle flag ignores daemon runners and is false while any DAG still
   * has localized resources. The task memory of an ongoing failure pause is also reported.
   */
  private def tryReconfigureContainerReporter(): Unit = {
    val needMoreTask = containerNonNativeMemoryBytes - totalTaskMemoryBytes >= minFreeMemoryBytesForNeedMoreTask
    val isIdle = taskRunners.isEmpty && allDagIdsWithLocalResources.isEmpty
    containerReporter.reconfigure(needMoreTask, isIdle, sleepTaskMemoryMb)
  }

  /**
   * Ignores the command after a kill-when-finished and for an attempt that is already registered.
   * Under taskLock it finds or creates the batch, builds the runner, waits for memory and
   * registers it. Outside the lock it registers daemon vertices, localizes DAG resources, attaches
   * result callbacks and starts the runner. Any failure reports the launch as failed and closes
   * the runner, which also releases its memory if it was registered.
   */
  private def containerCommandRunTask(
      containerResult: Promise[ContainerResult],
      runTask: ContainerCommandRunTask): Unit = {
    if (killWhenFinished.get) {
      LOG.warn("Ignoring ContainerCommandRunTask received after ContainerCommandKillWhenFinished")
    } else if (isAlreadyRunning(runTask.taskAttemptId)) {
      LOG.warn(s"Ignoring ContainerCommandRunTask: already running ${runTask.taskAttemptId}")
    } else {
      try {
        // Example: a 7168MB budget and a 2048MB task give an estimate of 3 executors.
        val containerNonNativeMemoryMb = (containerNonNativeMemoryBytes >> 20).toInt
        val estimateNumExecutorsInProcess =
          containerNonNativeMemoryMb / runTask.taskMemoryMb.max(minTaskMemoryMbForEstimateNumExecutors)
        val taskRunnerContext = baseTaskRunnerContext.copy(
          taskHeapMemoryBytes = runTask.taskHeapMemoryBytes(maxHeapFraction * memoryCommitRatio),
          estimateNumExecutorsInProcess = estimateNumExecutorsInProcess)
        val taskResult = Promise[TaskResult]()
        val taskResultCallbackStarted = new AtomicBoolean(false)

        val taskRunner = taskLock.synchronized {
          val taskBatch = getTaskBatch(runTask)
          val taskRunner = new TaskRunner(taskRunnerContext, runTask, taskReporter, taskBatch, taskResult,
            terminationChecker, clock.getTime.millis, taskResultCallbackStarted)
          // May block the command loop. taskLock.wait releases the monitor, so closing runners can
          // free memory and notify. Registration happens only after the reservation succeeds,
          // which keeps totalTaskMemoryBytes equal to the registered runners' sum.
          waitForTotalTaskMemory(runTask)
          if (runTask.isDaemonTask) {
            daemonTaskRunners += runTask.taskAttemptId -> taskRunner
          } else {
            taskRunners += runTask.taskAttemptId -> taskRunner
          }
          tryReconfigureContainerReporter()
          assert(!LOG.isDebugEnabled || checkTaskBatchesRunners)
          taskRunner
        }

        if (runTask.isDaemonTask) {
          val vertexName = runTask.taskSpec._1.vertexCommonTaskSpec.vertexName
          // Registered by vertex name so that each daemon vertex has one live runtime task; the
          // assertion rejects a second one.
          val prev = daemonRuntimeTasks.put(vertexName, taskRunner.runtimeTask)
          assert(prev == null)
          LOG.info(s"Registered DaemonTaskAttempt for $vertexName")
        }

        // Localization happens after registration, so a localization failure still finds the
        // runner in the map when the catch closes it.
        setupForTaskRunner(runTask, taskRunner.taskBatch.taskUgi, taskRunner.taskBatch.taskClassLoader)
        setupTaskResult(taskResult, containerResult, taskResultCallbackStarted)
        taskRunner.run()
        if (prometheusEnabled) {
          publishRunningTasks()
        }
        assert(!killWhenFinished.get)
      } catch {
        // NonFatal does not match InterruptedException, so interrupts reach the second case. That
        // case also cancels both reporters through runNotifyTaskLaunchFailed.
        case NonFatal(e) =>
          LOG.warn(s"ContainerCommand for ${runTask.taskAttemptId}, but failed to run TaskRunner", e)
          runNotifyTaskLaunchFailed(runTask.taskAttemptId, false)
          closeTaskRunner(runTask, containerResult)
        case e: InterruptedException =>
          LOG.warn(s"ContainerCommand for ${runTask.taskAttemptId}, but interrupted", e)
          runNotifyTaskLaunchFailed(runTask.taskAttemptId, true)
          closeTaskRunner(runTask, containerResult)
      }
    }
  }

  /**
   * Watches a terminating task on runExecutionContext. If the result callback starts within the
   * timeout, the task ended normally, and a fatal error shuts the container down when configured
   * to. Otherwise the worker detaches: it asks for a kill, starts shutdown and removes the runner
   * itself so shutdown() does not wait on it forever. The outer catch does the same when the check
   * cannot even be submitted.
   */
  private def checkTermination(taskRunner: TaskRunner, isFatal: Boolean): Unit = {
    val taskAttemptId = taskRunner.runTask.taskAttemptId
    LOG.info(s"Starting termination checking: $taskAttemptId, $isFatal")
    try {
      Future {
        try {
          val taskResultCallbackStarted = checkTaskResultCallbackStarted(taskRunner)
          if (taskResultCallbackStarted) {
            LOG.info(s"RuntimeTask is terminating normally: $taskAttemptId")
            if (isFatal && terminateOnFatalError) {
              LOG.warn("Initiating shutdown because of a fatal error")
              initiateContainerShutdown()
            }
          } else {
            // An incomplete result means the task itself never finished; a completed result
            // without the flag means its callback never ran.
            if (!taskRunner.taskResult.isCompleted) {
              LOG.warn(s"RuntimeTask has not terminated normally, detaching ContainerWorker from DAGAppMaster: $taskAttemptId")
            } else {
              LOG.error(s"Callback thread is not created, detaching ContainerWorker from DAGAppMaster: $taskAttemptId")
            }
            containerKillRequested.set(true)
            initiateContainerShutdown()
            removeTaskRunnerNotToBlockShutdown(taskRunner)
          }
        } catch {
          case _: InterruptedException =>  // interrupted while checking, nothing more to do
        }
      }(runExecutionContext)
    } catch {
      case th: Throwable =>
        LOG.error(s"Termination checking failed to start, detaching ContainerWorker from DAGAppMaster: $taskAttemptId", th)
        containerKillRequested.set(true)
        initiateContainerShutdown()
        removeTaskRunnerNotToBlockShutdown(taskRunner)
    }
  }

  /**
   * Reports the task as failed, with the third argument true, and then closes the runner as its
   * own callback would have. This releases its memory, notifies waiters and can complete a
   * kill-when-finished.
   */
  private def removeTaskRunnerNotToBlockShutdown(taskRunner: TaskRunner): Unit = {
    val taskAttemptId = taskRunner.runTask.taskAttemptId
    val th = new Throwable(s"Thread cannot be created for $taskAttemptId")
    taskRunner.taskReporter.notifyTaskFailed(taskAttemptId, th, true)
    // The real ContainerResult is passed so that closing the last runner under kill-when-finished completes it.
    closeTaskRunner(taskRunner.runTask, runContainerResult)
  }

  /**
   * Polls the flag once a second until it is set or the timeout passes. For example, with a 10
   * second timeout there are about ten checks, then the final value is returned.
   */
  @throws[InterruptedException]
  private def checkTaskResultCallbackStarted(taskRunner: TaskRunner): Boolean = {
    val initialTimeStamp: Duration = System.currentTimeMillis.millis
    while (!taskRunner.taskResultCallbackStarted.get &&
        System.currentTimeMillis.millis - initialTimeStamp < terminationCheckerTimeout) {
      LOG.info(s"Checking TaskRunner callback: ${taskRunner.runTask.taskAttemptId}")
      Thread.sleep(1.second.toMillis)
    }
    taskRunner.taskResultCallbackStarted.get
  }

  /**
   * Marks the container as cancelled and shutting down, then, under taskLock, terminates daemon
   * tasks if nothing else keeps them alive. The JVM shutdown hook calls this too.
   */
  private def initiateContainerShutdown(): Unit = {
    containerCancelRequested.set(true)
    containerShutdownInitiated.set(true)
    taskLock.synchronized {
      checkTerminateDaemonTaskWhileContainerShutdown()
    }
  }

  /**
   * Daemon runtime tasks are terminated only after shutdown has begun, no regular runner remains
   * and no DAG still holds localized resources. Callers hold taskLock.
   */
  private def checkTerminateDaemonTaskWhileContainerShutdown(): Unit = {
    if (containerShutdownInitiated.get && taskRunners.isEmpty && allDagIdsWithLocalResources.isEmpty &&
        daemonTaskRunners.nonEmpty) {
      daemonTaskRunners.foreach(_._2.terminateRuntimeTask(false))
    }
  }

  private def isAlreadyRunning(taskAttemptId: TaskAttemptID): Boolean = {
    taskLock.synchronized {
      taskRunners.isDefinedAt(taskAttemptId) || daemonTaskRunners.isDefinedAt(taskAttemptId)
    }
  }

  /**
   * Both callbacks run on runExecutionContext and set the started flag first, which is what
   * checkTermination waits for. Each reports the outcome, cleans up the runtime task and closes
   * the runner last. On failure, any pause after the failure happens before the close, so the
   * task's memory stays reserved during the pause.
   */
  private def setupTaskResult(
      taskResult: Promise[TaskResult],
      containerResult: Promise[ContainerResult],
      taskResultCallbackStarted: AtomicBoolean): Unit = {
    taskResult.future.foreach { case result: TaskResult =>
      val taskRunner = result.taskRunner
      taskResultCallbackStarted.set(true)
      val taskAttemptId = taskRunner.runTask.taskAttemptId
      LOG.info(s"TaskRunner succeeds: $taskAttemptId")
      taskRunner.taskReporter.notifyTaskSucceeded(taskAttemptId)
      taskRunner.cleanupRuntimeTask()
      closeTaskRunner(taskRunner.runTask, containerResult)
    }(runExecutionContext)

    // Only TaskResultException failures are matched, since its runner is needed to report and
    // close.
    taskResult.future.failed.foreach { case TaskResultException(taskRunner, th) =>
      taskResultCallbackStarted.set(true)
      val taskAttemptId = taskRunner.runTask.taskAttemptId
      LOG.warn(s"TaskRunner fails: $taskAttemptId")
      taskRunner.taskReporter.notifyTaskFailed(taskAttemptId, th, false)
      taskRunner.cleanupRuntimeTask()
      checkSleepAfterTaskFailure(taskRunner)
      closeTaskRunner(taskRunner.runTask, containerResult)
    }(runExecutionContext)
  }

  /**
   * compareAndSet lets only one failing task pause at a time; other failures skip the pause. The
   * failed task's memory is reported while the pause runs. The finally block clears it,
   * reconfigures again and reopens the gate, even if the pause throws.
   */
  private def checkSleepAfterTaskFailure(taskRunner: TaskRunner): Unit = {
    if (taskFailureNumSleeps > 0 && isInTaskFailureSleep.compareAndSet(false, true)) {
      try {
        assert(sleepTaskMemoryMb == 0)
        sleepTaskMemoryMb = taskRunner.runTask.taskMemoryMb
        taskLock.synchronized { tryReconfigureContainerReporter() }
        if (!containerShutdownInitiated.get) {
          sleepAfterTaskFailure()
        }
      } finally {
        sleepTaskMemoryMb = 0
        taskLock.synchronized { tryReconfigureContainerReporter() }
        isInTaskFailureSleep.set(false)
      }
    }
  }

  /**
   * Triggers a collection, then sleeps up to taskFailureNumSleeps periods, triggering again after
   * each one. It stops early once shutdown begins. An interrupt ends the loop by jumping the count
   * to its limit. Example: 3 sleeps of 10s make the pause last about 30 seconds.
   */
  private def sleepAfterTaskFailure(): Unit = {
    assert(taskFailureNumSleeps > 0)
    var count = 0
    allocateMemoryBlockToTriggerGarbageCollection()
    while (count < taskFailureNumSleeps && !containerShutdownInitiated.get) {
      try {
        Thread.sleep(taskFailureSleepPeriod.toMillis)
        allocateMemoryBlockToTriggerGarbageCollection()
        count += 1
      } catch {
        case ex: InterruptedException =>
          LOG.error("sleepAfterTaskFailure() interrupted", ex)
          count = taskFailureNumSleeps
      }
    }
  }

  /**
   * 256M four-byte ints make a 1GiB array. Summing it reads every element, and the result is
   * logged. An OutOfMemoryError from the allocation is caught and only logged.
   */
  private def allocateMemoryBlockToTriggerGarbageCollection(): Unit = {
    try {
      val x = new Array[Int](256 * 1024 * 1024)
      val sum = x.sum
      LOG.info(s"Allocating and discarding 1GB memory block succeeded: $sum")
    } catch {
      case _: OutOfMemoryError =>
        LOG.warn("Allocating and discarding 1GB memory block failed")
    }
  }

  // called while holding taskLock
  @throws[InterruptedException]
  private def waitForTotalTaskMemory(runTask: ContainerCommandRunTask): Unit = {
    // Callers hold taskLock. The loop waits until the new reservation fits, then adds it. Example:
    // with a 7168MB budget, 6144MB reserved and a 2048MB task, it waits until at least 1024MB has
    // been released by closing runners.
    while (totalTaskMemoryBytes + runTask.taskMemoryBytes > containerNonNativeMemoryBytes) {
      LOG.warn(s"waiting for memory to be freed: $containerNonNativeMemoryBytes - $totalTaskMemoryBytes")
      taskLock.wait()
    }
    totalTaskMemoryBytes += runTask.taskMemoryBytes
  }

  /**
   * Called under taskLock when a runner is removed. If the total would go negative, the message is
   * built, logged and used as the assertion message.
   */
  private def releaseTotalTaskMemory(taskRunner: TaskRunner): Unit = {
    totalTaskMemoryBytes -= taskRunner.runTask.taskMemoryBytes
    assert(totalTaskMemoryBytes >= 0L, {
      val msg = s"TaskRunner.terminateRuntimeTask() $totalTaskMemoryBytes"
      LOG.error(msg)
      msg
    })
  }

  /**
   * Reports synchronously for the local scheduler type and on runExecutionContext otherwise, so
   * the command loop does not wait for the master's reply.
   */
  private def runNotifyTaskLaunchFailed(taskAttemptId: TaskAttemptID, cancelContainerWorker: Boolean): Unit = {
    rsType match {
      case ResourceSchedulerTypeLocal =>
        callContainerReporterNotifyTaskLaunchFailed(taskAttemptId, cancelContainerWorker)
      case _ =>
        Future {
          callContainerReporterNotifyTaskLaunchFailed(taskAttemptId, cancelContainerWorker)
        }(runExecutionContext)
    }
  }

  /**
   * A false reply and an MR3Exception are both only logged. When asked, both reporters are
   * cancelled whatever the report's outcome.
   */
  private def callContainerReporterNotifyTaskLaunchFailed(
      taskAttemptId: TaskAttemptID,
      cancelContainerWorker: Boolean): Unit = {
    try {
      if (containerReporter.notifyTaskLaunchFailed(taskAttemptId)) {
        LOG.info(s"TaskCommunicator.notifyTaskLaunchFailed okay for $taskAttemptId")
      } else {
        LOG.warn(s"TaskCommunicator.notifyTaskLaunchFailed failed for $taskAttemptId")
      }
    } catch {
      case ex: MR3Exception =>
        LOG.warn(s"TaskCommunicator.notifyTaskLaunchFailed failed for $taskAttemptId", ex)
    }
    if (cancelContainerWorker) {
      cancelContainerTaskReporter()
    }
  }

  /**
   * Idle-time housekeeping. It hands new credentials to the renewer, shuts finished vertices in
   * the environment, deletes local directories of vertices whose consumers are done
   * (asynchronously, as the DAG's UGI), and retires departed DAGs concurrently. DAG-local
   * directories are deleted only after every retirement future completes, whether it succeeded or
   * failed.
   */
  private def containerCommandStayIdle(
      containerResult: Promise[ContainerResult],
      stayIdle: ContainerCommandStayIdle): Unit = {
    stayIdle.credentials.foreach { newCredentials =>
      workerTokenRenewer.foreach(_.setCredentialsFromAmTokenRenewer(newCredentials))
    }

    stayIdle.vertexIdsFinished.foreach { case (dagIdId, vertexIdId) =>
      baseTaskRunnerContext.containerWorkerEnv.shutdownVertex(dagIdId, vertexIdId)
    }

    stayIdle.vertexIdsDestComplete.foreach { case (dagIdId, vertexIdId) =>
      val ugiForDagIdId = taskLock.synchronized {
        // Commands carry the numeric DAG id, so the batch is found by comparing with dagId.id. A
        // DAG without a batch has no UGI and its vertex directories are skipped.
        taskBatches.find { case (dagId, _) => dagId.id == dagIdId }.map(_._2.taskUgi)
      }
      if (ugiForDagIdId.isEmpty) {
        LOG.warn(s"VertexIDDestComplete unknown: $dagIdId")
      } else {
        val pathsToDelete = MR3Runtime.env.getVertexLocalPathToDelete(
          localDirs, dagIdId, containerWorkerEnv.containerId, vertexIdId, mr3Conf.toHadoopConf)
        if (pathsToDelete.nonEmpty) {
          Future {
            deleteVertexLocalDir(pathsToDelete, ugiForDagIdId.get, dagIdId, vertexIdId)
          }(runExecutionContext)
        }
      }
    }

    // Future.sequence takes its builder factory and executor explicitly here, so all closers run
    // on runExecutionContext.
    val dagClosers = Future.sequence(stayIdle.dagsDeparted.map { dagId => closeDag(dagId) })(
      implicitly, runExecutionContext)
    if (stayIdle.dagsToDeleteLocalDir.nonEmpty) {
      dagClosers.onComplete { _ =>
        stayIdle.dagsToDeleteLocalDir.foreach { case dir: DeleteLocalDir =>
          deleteDagLocalDir(dir.dagIdStr, dir.userName)
        }
      }(runExecutionContext)
    }
  }

  /**
   * Retires one DAG on runExecutionContext. It kills the DAG's runners and waits for them, removes
   * localized resources, unregisters the DAG and reconfigures, then shuts its batch and
   * environment state. Id caches are kept while a daemon runner carries the same DAG id.
   */
  private def closeDag(dagId: DAGID): Future[Unit] = Future {
    LOG.info(s"ContainerWorker retiring DAG: $containerIdStr $dagId")
    killTaskRunnersWithDagId(dagId)
    val dagIdInDaemonTaskRunners = taskLock.synchronized {
      daemonTaskRunners.map(_._1.dagId).toSeq.contains(dagId)
    }
    if (!dagIdInDaemonTaskRunners) {
      clearIdCache(dagId)
    }
    tryRemoveDagLocalResources(dagId)
    taskLock.synchronized {
      allDagIdsWithLocalResources -= dagId
      tryReconfigureContainerReporter()
      checkTerminateDaemonTaskWhileContainerShutdown()
    }
    shutdownTaskBatchFromDagFinished(dagId)
    baseTaskRunnerContext.containerWorkerEnv.shutdownDag(dagId.id)
    if (!dagIdInDaemonTaskRunners) {
      if (rsType == ResourceSchedulerTypeYarn) {
        mr3.common.DAGID.clearCacheWithDagId(dagId)
      }
    }
    LOG.info(s"ContainerWorker finished retiring DAG: $containerIdStr $dagId")
  }(runExecutionContext)

  /**
   * Takes the DAG's localized paths under taskLock, then deletes them outside it. A DAG that
   * localized nothing has no entry and nothing is deleted.
   */
  private def tryRemoveDagLocalResources(dagId: DAGID): Unit = {
    val (removeDagLocalResources, pathsToDelete) = taskLock.synchronized {
      if (additionalDagLocalResources.isDefinedAt(dagId)) {
        val pathsToDelete = additionalDagLocalResources(dagId).mapValues { url => new Path(url.toURI) }
        additionalDagLocalResources -= dagId
        (true, pathsToDelete)
      } else {
        (false, Map.empty[String, Path])
      }
    }
    if (removeDagLocalResources) {
      val dagLocalResourceDir = Localize.dagLocalResourceDir(workingDir, dagId)
      Localize.removeDagLocalResources(mr3Conf.toHadoopConf, dagLocalResourceDir, pathsToDelete)
    }
  }

  /**
   * Asks every runner of the DAG to terminate, then waits on taskLock until none remains. Each
   * closeWorkerTaskRunner wakes the wait. An interrupt ends the wait early; it is logged and
   * closeDag continues.
   */
  private def killTaskRunnersWithDagId(dagId: DAGID): Unit = {
    try {
      taskLock.synchronized {
        val taskRunnersWithDagId = taskRunners.values.filter { _.runTask.taskAttemptId.dagId == dagId }
        var numTaskRunnersWithDagId = taskRunnersWithDagId.size
        if (numTaskRunnersWithDagId > 0) {
          LOG.warn(s"Killing pending TaskRunners: ${taskRunnersWithDagId.map(_.runTask.taskAttemptId)}")
          taskRunnersWithDagId.foreach(_.terminateRuntimeTask(false))
          while (numTaskRunnersWithDagId > 0) {
            taskLock.wait()
            numTaskRunnersWithDagId = taskRunners.values.count { _.runTask.taskAttemptId.dagId == dagId }
          }
        }
      }
      LOG.info(s"Killed pending TaskRunners: $dagId")
    } catch {
      case ex: InterruptedException =>
        LOG.error(s"Interrupted while killing TaskRunners: $dagId", ex)
    }
  }

  /**
   * Deletes as the DAG's UGI. Any failure, including an interrupt, is logged and not rethrown,
   * since this runs as a detached Future.
   */
  private def deleteVertexLocalDir(
      pathsToDelete: Array[Path],
      dagUgi: UserGroupInformation,
      dagIdId: Int,
      vertexIdId: Int): Unit = {
    LOG.info(s"Trying to delete Vertex-local directory: $dagIdId, $vertexIdId")
    try {
      dagUgi.doAs(new PrivilegedExceptionAction[Unit] {
        def run(): Unit = {
          val localFs = FileSystem.getLocal(mr3Conf.toHadoopConf)
          pathsToDelete.foreach { ContainerWorker.deleteLocalPath(localFs, _) }
        }
      })
    } catch {
      case NonFatal(e) =>
        LOG.warn(s"Error while deleting Vertex-local directory: $dagIdId, $vertexIdId", e)
      case e: InterruptedException =>
        LOG.warn(s"Interrupted while deleting Vertex-local directory: $dagIdId, $vertexIdId", e)
    }
  }

  /**
   * Deletes localDir/dagIdStr in every local directory, as the daemon batch's UGI if one exists
   * and otherwise as the current user. Even when deletion fails, finally removes the DAG from
   * creatorDagIds, so the exit-time cleanup in the companion skips it.
   */
  private def deleteDagLocalDir(dagIdStr: String, dagUserName: String): Unit = {
    LOG.info(s"Trying to delete DAG-local directories: $dagIdStr $dagUserName")
    try {
      val pathsToDelete = localDirs.map { localDir => new Path(localDir, dagIdStr) }
      if (pathsToDelete.nonEmpty) {
        val ugi = daemonTaskBatch.map(_.taskUgi).getOrElse(UserGroupInformation.getCurrentUser)
        try {
          ugi.doAs(new PrivilegedExceptionAction[Unit] {
            def run(): Unit = {
              val localFs = FileSystem.getLocal(mr3Conf.toHadoopConf)
              pathsToDelete.foreach { ContainerWorker.deleteLocalPath(localFs, _) }
            }
          })
        } finally {
          ContainerWorker.creatorDagIds.synchronized {
            ContainerWorker.creatorDagIds -= dagIdStr
          }
          LOG.info(s"Removed from the set of creator DAGs: $dagIdStr")
        }
      }
    } catch {
      case NonFatal(e) =>
        LOG.warn(s"Error while deleting DAG-local directories: $dagIdStr", e)
      case e: InterruptedException =>
        LOG.warn(s"Interrupted while deleting DAG-local directories: $dagIdStr", e)
    }
  }

  // accepts names of the form attempt_..., with at least 5 fields separated by '_'
  private[this] val pathFilter: PathFilter = new PathFilter {
    // Example: "attempt_a_b_c_d" splits into 5 parts and is accepted, while "attempt_a_b" gives 3
    // and is rejected.
    def accept(path: Path): Boolean = {
      val name = path.getName
      if (name.startsWith("attempt_")) {
        val splits = name.split("_")
        splits.length >= 5
      } else {
        false
      }
    }
  }

  /**
   * Lists the entries under localPath that pass pathFilter and recursively deletes each directory
   * whose parsed name equals dagIdStrSplits. A name that cannot be parsed is logged and skipped,
   * so one bad entry does not stop the rest.
   */
  @throws[IOException]
  private def checkDeleteLocalPath(
      localFs: FileSystem,
      dagIdStrSplits: (String, Int, Int),
      localPath: Path): Unit = {
    if (localFs.exists(localPath)) {
      val fileStatuses = localFs.listStatus(localPath, pathFilter)
      fileStatuses.foreach { fileStatus =>
        if (fileStatus.isDirectory) {
          val path = fileStatus.getPath
          val dirName = path.getName
          try {
            val dirNameSplits = getSplits(dirName)
            if (dirNameSplits == dagIdStrSplits) {
              localFs.delete(path, true)
              LOG.debug(s"DAG-local directory checked and deleted: $path")
            }
          } catch {
            case NonFatal(e) =>
              LOG.warn(s"Failed to check and delete DAG-local directory: $path", e)
          }
        }
      }
    } else {
      LOG.warn(s"Local directory does not exist: $localPath")
    }
  }

  /**
   * Takes fields 1 to 3 of the underscore-split name and parses the last two with the DAGID number
   * formats. A non-numeric field throws ParseException, and too few fields throws an index error;
   * the caller catches both as NonFatal.
   */
  @throws[ParseException]
  private def getSplits(idStr: String): (String, Int, Int) = {
    val splits = idStr.split("_")
    val yarnRmId = splits(1)
    val appId = mr3.common.DAGID.appIdNumberFormat.get.parse(splits(2)).intValue
    val dagIdId = mr3.common.DAGID.numberFormat.get.parse(splits(3)).intValue
    (yarnRmId, appId, dagIdId)
  }

  /**
   * closeDag calls this after killing the DAG's runners, so the assertion expects none left. The
   * batch is marked and removed under taskLock, and its pools are shut down outside it.
   */
  private def shutdownTaskBatchFromDagFinished(dagId: DAGID): Unit = {
    val taskBatchRemoved = taskLock.synchronized {
      if (taskBatches.isDefinedAt(dagId)) {
        assert(!taskRunners.exists(_._1.dagId == dagId))
        val taskBatch = taskBatches(dagId)
        taskBatch.noMoreTaskAttempts = true
        taskBatches -= dagId
        assert(!LOG.isDebugEnabled || checkTaskBatchesRunners)
        Some(taskBatch)
      } else {
        None
      }
    }
    taskBatchRemoved.foreach { taskBatch =>
      LOG.info(s"WorkerTaskBatch removed in StayIdle: $dagId")
      shutdownTaskBatch(taskBatch)
    }
  }

  /**
   * killWhenFinished is expected to be set already, since ContainerReporter shares it. With no
   * runners, it completes the result as success and returns false to end the loop. Otherwise it
   * closes each DAG batch to new attempts, shuts those with no runners now, and returns true. The
   * last runner to close then completes the result.
   */
  private def containerCommandKillWhenFinished(
      containerResult: Promise[ContainerResult],
      restart: Boolean): Boolean = {
    assert(killWhenFinished.get)
    updateRestartIfNecessary(restart)
    val isTaskRunnersEmpty = taskLock.synchronized { hasNoTaskRunners }
    if (isTaskRunnersEmpty) {
      completeContainerResult(containerResult, true)
      assert(taskLock.synchronized { hasNoTaskRunners })
      false
    } else {
      val taskBatchesRemoved = taskLock.synchronized {
        val dagIds = taskBatches.keys
        val taskBatchesRemoved = dagIds.flatMap { dagId => setNoMoreTaskAttempts(dagId) }
        assert(!LOG.isDebugEnabled || checkTaskBatchesRunners)
        taskBatchesRemoved
      }
      taskBatchesRemoved.foreach { case (dagId, taskBatch) =>
        LOG.info(s"WorkerTaskBatch removed in KillWhenFinished: $dagId")
        shutdownTaskBatch(taskBatch)
      }
      true
    }
  }

  /**
   * Returns the batch to shut down only the first time it is marked and only if no runner of that
   * DAG remains. A batch marked earlier yields None. A batch with runners is removed later by
   * getTaskBatchToShutdown.
   */
  private def setNoMoreTaskAttempts(dagId: DAGID): Option[(DAGID, TaskBatch)] = {
    assert(taskBatches.isDefinedAt(dagId))
    val taskBatch = taskBatches(dagId)
    if (!taskBatch.noMoreTaskAttempts) {
      taskBatch.noMoreTaskAttempts = true
      val noMoreTaskRunners = taskRunners.forall(_._1.dagId != dagId)
      if (noMoreTaskRunners) {
        taskBatches -= dagId
        Some((dagId, taskBatch))
      } else {
        None
      }
    } else {
      None
    }
  }

  /**
   * The result counts as success only if no runner is registered at that moment; otherwise it is
   * an error and handleContainerResult cancels tasks.
   */
  private def containerCommandKill(containerResult: Promise[ContainerResult], restart: Boolean): Unit = {
    updateRestartIfNecessary(restart)
    val isTaskRunnersEmpty = taskLock.synchronized { hasNoTaskRunners }
    completeContainerResult(containerResult, isTaskRunnersEmpty)
  }

  /**
   * compareAndSet from !restart to restart changes the flag only when it differs, so the log line
   * appears only on a real change. Either way, the flag ends equal to restart.
   */
  private def updateRestartIfNecessary(restart: Boolean): Unit = {
    if (restartContainerWorker.compareAndSet(!restart, restart)) {
      LOG.warn(s"Restart flag updated to: $restart")
    }
    assert(restartContainerWorker.get == restart)
  }

  /**
   * Daemon tasks get no class loader and carry no resources. The assertion also requires that no
   * DAG has localized resources yet. Regular tasks must come with their DAG class loader.
   */
  @throws[MR3Exception]
  private def setupForTaskRunner(
      runTask: ContainerCommandRunTask,
      taskUgi: UserGroupInformation,
      dagClassLoader: Option[DAGClassLoader]): Unit = {
    if (runTask.isDaemonTask) {
      assert(taskLock.synchronized { additionalDagLocalResources.isEmpty })
      assert(runTask.localResources.isEmpty)
      assert(dagClassLoader.isEmpty)
    } else {
      assert(dagClassLoader.isDefined)
      LOG.debug(s"setupForTaskRunner(): $containerIdStr ${runTask.taskAttemptId}")
      handleWorkerTaskLocalResources(runTask, taskUgi, dagClassLoader.get)
    }
  }

  /**
   * Localizes once per DAG. The first task of a DAG downloads resources not already in the session
   * set and registers the DAG; later tasks see the registration and skip. Reconfiguring right
   * after registration makes the worker report itself as not idle.
   */
  @throws[MR3Exception]
  private def handleWorkerTaskLocalResources(
      runTask: ContainerCommandRunTask,
      taskUgi: UserGroupInformation,
      dagClassLoader: DAGClassLoader): Unit = {
    assert(rsType != ResourceSchedulerTypeLocal || runTask.localResources.isEmpty)
    val runTaskDagId = runTask.taskAttemptId.dagId
    val isRunTaskDagIdValid = taskLock.synchronized { allDagIdsWithLocalResources.contains(runTaskDagId) }
    if (!isRunTaskDagIdValid) {
      val newLocalResources = runTask.localResources -- baseLocalResources.keys
      val localizedUrlsMap =
        if (newLocalResources.nonEmpty) {
          localizeLocalResources(runTaskDagId, newLocalResources, taskUgi, dagClassLoader)
        } else {
          Map.empty[String, URL]
        }
      assert(newLocalResources.keySet == localizedUrlsMap.keySet)
      taskLock.synchronized {
        allDagIdsWithLocalResources += runTaskDagId
        tryReconfigureContainerReporter()
        additionalDagLocalResources += runTaskDagId -> localizedUrlsMap
      }
      assert(baseLocalResources.keySet.intersect(localizedUrlsMap.keySet).isEmpty)
    }
  }

  /**
   * Downloads the resources into the DAG's resource directory as the task UGI. If configured, it
   * also copies every .py resource into the working directory, matching the name
   * case-insensitively (for example "util.Py"). It adds the directory URL, made to end with a
   * separator, and each file URL to the DAG class loader, and returns the per-name URLs.
   */
  @throws[MR3Exception]
  private def localizeLocalResources(
      dagId: DAGID,
      localResources: Map[String, LocalResourceMetaData],
      taskUgi: UserGroupInformation,
      dagClassLoader: DAGClassLoader): Map[String, URL] = {
    assert(rsType != ResourceSchedulerTypeLocal)
    val conf = mr3Conf.toHadoopConf
    val dagLocalResourceDir = Localize.dagLocalResourceDir(workingDir, dagId)
    val uris = localResources.map { case (s, lr) => (s, lr.uri) }
    val localizedUrlsMap = Localize.localizeUris(conf, taskUgi, dagLocalResourceDir, uris, false)
    if (mr3Conf.getContainerLocalizePythonResourceWorkingDirUnsafe) {
      val pythonUris = uris.filter { case (s, _) => s.toUpperCase.endsWith(".PY") }
      Localize.localizeUris(conf, taskUgi, workingDir, pythonUris, true)
    }
    val dagLocalResourceDirFixed = Utils.appendSeparatorIfNecessary(dagLocalResourceDir)
    val dagLocalResourceDirUrl = FileSystem.getLocal(conf).getUri.resolve(dagLocalResourceDirFixed).toURL
    val urlsToClassLoader = dagLocalResourceDirUrl :: localizedUrlsMap.values.toList
    dagClassLoader.addUrls(urlsToClassLoader)
    localizedUrlsMap
  }

  /**
   * Removes the runner under taskLock, then shuts any freed batch outside it. If the runner was
   * never registered, nothing is removed and nothing is shut down.
   */
  private def closeTaskRunner(runTask: ContainerCommandRunTask, containerResult: Promise[ContainerResult]): Unit = {
    val taskAttemptId = runTask.taskAttemptId
    LOG.debug(s"Closing TaskRunner: $containerIdStr $taskAttemptId")
    val taskBatchRemoved =
      if (runTask.isDaemonTask) closeDaemonTaskRunner(taskAttemptId, containerResult)
      else closeWorkerTaskRunner(taskAttemptId, containerResult)
    if (prometheusEnabled) {
      publishRunningTasks()
    }
    taskBatchRemoved.foreach { taskBatch => shutdownTaskBatch(taskBatch) }
  }

  /**
   * Under taskLock it removes the daemon runner, releases its memory and reconfigures. It
   * completes a pending kill-when-finished if this was the last runner, unregisters the vertex and
   * drops the daemon batch once empty. notifyAll wakes every thread waiting for memory or for
   * runners to leave.
   */
  private def closeDaemonTaskRunner(
      taskAttemptId: TaskAttemptID,
      containerResult: Promise[ContainerResult]): Option[TaskBatch] = {
    taskLock.synchronized {
      val taskRunnerRemoved = daemonTaskRunners.remove(taskAttemptId)
      val taskBatchRemoved = taskRunnerRemoved.flatMap { taskRunner =>
        releaseTotalTaskMemory(taskRunner)
        tryReconfigureContainerReporter()
        if (killWhenFinished.get && hasNoTaskRunners) {
          completeContainerResult(containerResult, true)
        }
        val prev = daemonRuntimeTasks.remove(taskRunner.runTask.taskSpec._1.vertexCommonTaskSpec.vertexName)
        assert(prev != null)
        getDaemonTaskBatchToShutdown()
      }
      taskBatchRemoved.foreach { _ =>
        LOG.info(s"DaemonTaskBatch removed in closeTaskRunner(): $taskAttemptId")
      }
      assert(!LOG.isDebugEnabled || checkTaskBatchesRunners)
      taskLock.notifyAll()
      taskBatchRemoved
    }
  }

  /**
   * Like the daemon case, but when no kill-when-finished completes, it checks whether daemon tasks
   * should now end because of shutdown. The DAG batch is returned for shutdown only if it is
   * closed to new attempts and now empty.
   */
  private def closeWorkerTaskRunner(
      taskAttemptId: TaskAttemptID,
      containerResult: Promise[ContainerResult]): Option[TaskBatch] = {
    taskLock.synchronized {
      val taskRunnerRemoved = taskRunners.remove(taskAttemptId)
      val taskBatchRemoved = taskRunnerRemoved.flatMap { taskRunner =>
        releaseTotalTaskMemory(taskRunner)
        tryReconfigureContainerReporter()
        if (killWhenFinished.get && hasNoTaskRunners) {
          completeContainerResult(containerResult, true)
        } else {
          checkTerminateDaemonTaskWhileContainerShutdown()
        }
        getTaskBatchToShutdown(taskRunner)
      }
      taskBatchRemoved.foreach { _ =>
        LOG.info(s"WorkerTaskBatch removed in closeTaskRunner(): $taskAttemptId")
      }
      assert(!LOG.isDebugEnabled || checkTaskBatchesRunners)
      taskLock.notifyAll()
      taskBatchRemoved
    }
  }

  /**
   * Called just after a daemon runner was removed. The batch is released only when no daemon
   * runner remains.
   */
  private def getDaemonTaskBatchToShutdown(): Option[TaskBatch] = {
    assert(daemonTaskBatch.isDefined)
    val currentDaemonTaskBatch = daemonTaskBatch.get
    val toShutdownDaemonTaskBatch = daemonTaskRunners.isEmpty
    if (toShutdownDaemonTaskBatch) {
      daemonTaskBatch = None
    }
    if (toShutdownDaemonTaskBatch) Some(currentDaemonTaskBatch) else None
  }

  /**
   * The runner has already been removed from taskRunners, so the exists check counts only the
   * runners still left in the DAG.
   */
  private def getTaskBatchToShutdown(taskRunner: TaskRunner): Option[TaskBatch] = {
    val currentDagId = taskRunner.runTask.taskAttemptId.dagId
    assert(taskBatches.isDefinedAt(currentDagId))
    val currentTaskBatch = taskBatches(currentDagId)
    val toShutdownTaskBatch = currentTaskBatch.noMoreTaskAttempts &&
      !taskRunners.exists(_._2.runTask.taskAttemptId.dagId == currentDagId)
    if (toShutdownTaskBatch) {
      taskBatches -= currentDagId
    }
    if (toShutdownTaskBatch) Some(currentTaskBatch) else None
  }

  /**
   * Stops both reporters: the container-level one and the per-task one.
   */
  private def cancelContainerTaskReporter(): Unit = {
    containerCancelRequested.set(true)
    taskCancelRequested.set(true)
  }

  private def closeFileSystemForUgiInTaskBatch(ugi: UserGroupInformation): Unit = {
    try {
      LOG.info(s"FileSystem.closeAllForUGI(): $containerIdStr ${ugi.getUserName}")
      FileSystem.closeAllForUGI(ugi)
    } catch {
      case ex: IOException =>
        LOG.warn("Error in FileSystem.closeAllForUGI()", ex)
    }
  }

  /**
   * Only the first caller completes the promise. Later calls, for example from both a closing
   * runner and a Kill command, only log a warning.
   */
  private def completeContainerResult(containerResult: Promise[ContainerResult], success: Boolean): Unit = {
    if (!isComplete.compareAndSet(false, true)) {
      LOG.warn(s"ContainerResult already completed: $containerIdStr")
    } else {
      val exitStatus = if (success) WorkerExitStatus.Success else WorkerExitStatus.Error
      containerResult.success(ContainerResult(exitStatus, None, None))
    }
  }

  // called while holding taskLock
  @throws[InterruptedException]
  @throws[IOException]
  private def getTaskBatch(runTask: ContainerCommandRunTask): TaskBatch = {
    // Callers hold taskLock. Daemon tasks share one batch running as the current user, because
    // useAmCredentialsForDaemon is true. Each DAG gets its own batch, whose UGI is built from the
    // first task's credentials and user name.
    if (runTask.isDaemonTask) {
      if (daemonTaskBatch.isDefined) {
        daemonTaskBatch.get
      } else {
        val taskUgi =
          if (useAmCredentialsForDaemon) UserGroupInformation.getCurrentUser
          else getNewTaskUgi("DaemonTaskBatch", runTask)
        val taskBatch = createDaemonTaskBatch(taskUgi)
        daemonTaskBatch = Some(taskBatch)
        taskBatch
      }
    } else {
      val runTaskDagId = runTask.taskAttemptId.dagId
      if (taskBatches.isDefinedAt(runTaskDagId)) {
        taskBatches(runTaskDagId)
      } else {
        val taskUgi = getNewTaskUgi(runTask.taskAttemptId.dagId.toString, runTask)
        val taskBatch = createWorkerTaskBatch(runTaskDagId, taskUgi)
        taskBatches += runTaskDagId -> taskBatch
        taskBatch
      }
    }
  }

  /**
   * Adds any renewable credentials from the renewer into the task's own Credentials object. It
   * then creates a user with the task's user name that carries them.
   */
  @throws[InterruptedException]
  private def getNewTaskUgi(taskBatchId: String, runTask: ContainerCommandRunTask): UserGroupInformation = {
    val newCredentials = runTask.credentials
    workerTokenRenewer.foreach { tokenRenewer =>
      tokenRenewer.tryGetNewRenewableCredentials(newCredentials, None).foreach { newCredentials.addAll(_) }
      LOG.info(s"Credentials for $taskBatchId: SecretKeys = ${newCredentials.numberOfSecretKeys}, " +
        s"Tokens = ${newCredentials.numberOfTokens}: ${newCredentials.getAllTokens.asScala.map(_.getKind)}")
    }
    val newTaskUgi = UserGroupInformation.createRemoteUser(runTask.userName)
    newTaskUgi.addCredentials(newCredentials)
    newTaskUgi
  }

  /**
   * Daemon pools carry no UGI or class loader, so daemon tasks run as the process's current user.
   */
  private def createDaemonTaskBatch(taskUgi: UserGroupInformation): TaskBatch = {
    val taskExecutionContext = Utils.newCachedThreadPool("Daemon", true, None)
    val handlerExecutionContext = Utils.newCachedThreadPool("Daemon Handler", true, None)
    LOG.info(s"DaemonTaskBatch created: $containerIdStr")
    new TaskBatch(taskUgi, taskExecutionContext, handlerExecutionContext, None)
  }

  /**
   * Each DAG gets a fresh class loader. Task threads run as the DAG's UGI with that loader and the
   * configured keep-alive; handler threads run as the same UGI.
   */
  private def createWorkerTaskBatch(runTaskDagId: DAGID, taskUgi: UserGroupInformation): TaskBatch = {
    val taskClassLoader = dagClassLoaderProducer(runTaskDagId)
    val taskExecutionContext = Utils.newCachedThreadPool(s"DAG-${runTaskDagId.id}", true, Some(taskUgi),
      taskExecutionContextKeepAliveTime.toMillis, classLoader = Some(taskClassLoader))
    val handlerExecutionContext = Utils.newCachedThreadPool(s"DAG-${runTaskDagId.id} Handler", true, Some(taskUgi))
    LOG.info(s"WorkerTaskBatch created: $runTaskDagId")
    new TaskBatch(taskUgi, taskExecutionContext, handlerExecutionContext, Some(taskClassLoader))
  }

  /**
   * Requires the batch to be unreachable from taskBatches and daemonTaskBatch. It interrupts the
   * pools, closes cached FileSystems for the batch's UGI when configured, and closes the DAG class
   * loader except under the local scheduler type.
   */
  private def shutdownTaskBatch(taskBatch: TaskBatch): Unit = {
    taskBatch.taskClassLoader match {
      case Some(taskClassLoader) =>
        LOG.info(s"Shutting down WorkerTaskBatch for ${taskClassLoader.dagIdStr}")
      case None =>
        LOG.info("Shutting down DaemonTaskBatch")
    }
    taskLock.synchronized {
      assert(taskBatches.values.forall(_ != taskBatch) && daemonTaskBatch.forall(_ != taskBatch))
      taskBatch.shutdownExecutionContext()
    }
    if (closeFileSystemUgi) {
      closeFileSystemForUgiInTaskBatch(taskBatch.taskUgi)
    }
    if (rsType != ResourceSchedulerTypeLocal) {
      taskBatch.taskClassLoader.foreach { dagClassLoader => DAGClassLoader.close(dagClassLoader) }
    }
  }

  /**
   * Asks every runner to terminate and interrupts all pools, then waits on taskLock until closing
   * callbacks remove every runner. It then clears the batches and waits for TaskReporter's
   * heartbeat loops. runExecutionContext, which runs those callbacks, is shut down only in
   * finally, after the waits.
   */
  @throws[InterruptedException]
  private def shutdown(): Unit = {
    try {
      taskLock.synchronized {
        var numTaskRunners = taskRunners.size + daemonTaskRunners.size
        LOG.info(s"ContainerWorker $containerIdStr shutting down with $numTaskRunners TaskRunner(s)")
        taskRunners.values.foreach(_.terminateRuntimeTask(false))
        daemonTaskRunners.values.foreach(_.terminateRuntimeTask(false))
        taskBatches.values.foreach(_.shutdownExecutionContext())
        daemonTaskBatch.foreach(_.shutdownExecutionContext())
        while (numTaskRunners > 0) {
          taskLock.wait()
          numTaskRunners = taskRunners.size + daemonTaskRunners.size
        }
        taskBatches.keys.foreach { dagId =>
          LOG.info(s"WorkerTaskBatch removed in shutdown(): $dagId")
        }
        daemonTaskBatch.foreach { _ =>
          LOG.info("DaemonTaskBatch removed in shutdown()")
        }
        taskBatches.clear()
        daemonTaskBatch = None
        assert(!LOG.isDebugEnabled || checkTaskBatchesRunners)
      }
      LOG.info(s"ContainerWorker $containerIdStr finished shutting down all TaskRunners")
      taskReporter.waitUntilHeartbeatLoopsEmpty()
      LOG.info(s"ContainerWorker $containerIdStr finished all HeartbeatLoops")
    } finally {
      workerTokenRenewer.foreach(_.stop())
      baseTaskRunnerContext.containerWorkerEnv.shutdown()
      runExecutionContext.shutdownNow()
    }
  }

  /**
   * Used by the token renewer. The daemon UGI is left out while daemon tasks use the process's own
   * credentials.
   */
  def getAllTaskUgis(): List[UserGroupInformation] = {
    taskLock.synchronized {
      val allTaskRunnerUgis = taskBatches.values.map(_.taskUgi).toList
      if (useAmCredentialsForDaemon) {
        allTaskRunnerUgis
      } else {
        daemonTaskBatch.map { tb => tb.taskUgi :: allTaskRunnerUgis }.getOrElse(allTaskRunnerUgis)
      }
    }
  }

  /**
   * Clears id caches only for the YARN and Kubernetes types.
   */
  private def clearIdCache(dagId: DAGID): Unit = {
    rsType match {
      case ResourceSchedulerTypeLocal =>  // no id cache to clear
      case ResourceSchedulerTypeYarn | ResourceSchedulerTypeKubernetes =>
        LOG.info(s"ContainerWorker.clearCache() for $dagId")
        mr3.common.TaskAttemptID.clearCacheWithDagId(dagId)
        TaskID.clearCacheWithDagId(dagId)
        VertexID.clearCacheWithDagId(dagId)
    }
  }
}

/**
 * Process entry point and state shared across worker instances: metrics, the current instance used
 * by the shutdown hook, and the DAGs whose local directories are cleaned at exit.
 */
private[mr3] object ContainerWorker {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[ContainerWorker].getSimpleName))

  /**
   * Both values are in MB; createYarnK8sContainerWorker shifts them left by 20 to get bytes.
   */
  val containerResourceMbEnvKey = "MR3_CONTAINER_RESOURCE_MB"
  val containerNativeMemoryMbEnvKey = "MR3_CONTAINER_NATIVE_MEMORY_MB"

  val containerUseDaemonShuffleHandler = "MR3_USE_DAEMON_SHUFFLE_HANDLER"
  val containerDaemonShuffleServiceId = "MR3_DAEMON_SHUFFLE_SERVICE_ID"
  val containerDaemonShufflePort = "MR3_DAEMON_SHUFFLE_PORT"

  /**
   * Name of the empty file created in the working directory at exit when running in Kubernetes.
   */
  val containerWorkerCompletionMarker = "CONTAINER_WORKER_COMPLETION_MARKER"

  /**
   * Set once by startPrometheusServer and read by every instance; they stay null when metrics are
   * disabled.
   */
  var labelName: String = _
  var gaugeRunningTasks: Gauge = _
  var gaugeHeapBytesMax: Gauge = _
  var gaugeHeapBytesUsed: Gauge = _

  /**
   * Guards currentContainerWorker, which runContainerWorker swaps per instance and the shutdown
   * hook reads.
   */
  val currentContainerWorkerLock = new Object
  var currentContainerWorker: ContainerWorker = null

  /**
   * Synchronized on itself. deleteDagLocalDir removes entries after deleting their directories;
   * whatever remains is cleaned by deleteCreatorDagLocalDirs at process exit.
   */
  val creatorDagIds: mutable.Set[String] = mutable.Set.empty

  /**
   * Expects six arguments. In Kubernetes it reads credentials from the pod environment and
   * configuration from the config-map file, then runs as the USER identity holding those
   * credentials. Elsewhere it loads configuration from the working directory and uses the current
   * user's credentials. Any Throwable is only logged.
   */
  def main(args: Array[String]): Unit = {
    require(args.length == 6, s"Wrong number of arguments: $args")

    try {
      val isInKubernetes = System.getenv(MR3Constants.KUBERNETES_POD_WORKER_FLAG) == true.toString
      if (isInKubernetes) {
        val user = System.getenv(ApplicationConstants.Environment.USER.name)
        LOG.info(s"Starting ContainerWorker as user $user with java.io.tmpdir=${System.getProperty("java.io.tmpdir")}")
        val credentials = getCredentialsFromPodEnv()
        val conf = FSUtils.getConfigurationFromProperties(MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE)
        val ugi = UserGroupInformation.createRemoteUser(user)
        ugi.addCredentials(credentials)
        ugi.doAs(new PrivilegedExceptionAction[Unit] {
          def run(): Unit = {
            UserGroupInformation.setConfiguration(conf)
            setupRunContainerWorker(args, conf, credentials, isInKubernetes)
          }
        })
      } else {
        val conf = new Configuration(false)
        FSUtils.addUserSpecifiedMr3Configuration(System.getenv(ApplicationConstants.Environment.PWD.name), conf)
        UserGroupInformation.setConfiguration(conf)
        val credentials = UserGroupInformation.getCurrentUser.getCredentials
        setupRunContainerWorker(args, conf, credentials, isInKubernetes)
      }
    } catch {
      case th: Throwable =>
        LOG.error("Failed to create and launch Container", th)
    }
  }

  @throws[IOException]
  private def getCredentialsFromPodEnv(): Credentials = {
    // The environment variable holds the credentials as an encoded string; it is decoded into
    // bytes and then read as Hadoop Credentials.
    val tokens = CommonUtils.decodeStringToByteBuffer(
      System.getenv(MR3Constants.KUBERNETES_POD_WORKER_CREDENTIAL_ENV_NAME))
    CommonUtils.convertByteBufferToCredentials(tokens)
  }

  /**
   * Arguments are host, port, container id, application id, attempt number and the
   * shuffle-handler-only flag. It sets up configuration, the communicator client, metrics and a
   * JVM shutdown hook, then runs instances until no restart is requested. Cleanup in finally
   * always ends with System.exit(0), including when runContainerWorker throws.
   */
  @throws[Exception]
  private def setupRunContainerWorker(
      args: Array[String],
      conf: Configuration,
      credentials: Credentials,
      isInKubernetes: Boolean): Unit = {
    val host = args(0)
    val port = args(1).toInt
    val containerIdStr = args(2)
    val appIdStr = args(3)
    val appAttemptNumber = args(4).toInt
    val runShuffleHandlerOnly = args(5).toBoolean
    // Shuffle-handler-only mode is accepted only inside Kubernetes.
    assert(isInKubernetes || !runShuffleHandlerOnly)

    if (runShuffleHandlerOnly) {
      LOG.setLogLevelWarn()
    }

    Thread.setDefaultUncaughtExceptionHandler(new YarnUncaughtExceptionHandler)
    val callbackExecutionContext = Utils.newSingleThreadExecutor("callback", false, None)

    val mr3Conf =
      if (runShuffleHandlerOnly) {
        // Shuffle-handler-only mode turns off the pause after task failure.
        new MR3ConfBuilder(false).addResource(conf).build()
          .add(List(MR3Conf.MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS -> 0.toString))
      } else {
        new MR3ConfBuilder(false).addResource(conf).build()
      }
    Limits.setConfiguration(mr3Conf.toHadoopConf)
    Utils.checkAndSetAsyncLogging(mr3Conf)
    // Limits and runtime initialization use the final configuration, so they must follow the
    // MR3Conf built above.
    MR3Runtime.initialize(mr3Conf)

    val pid = System.getenv().get("JVM_PID")
    val jobUserName = System.getenv(ApplicationConstants.Environment.USER.name)
    val workingDir = System.getenv(ApplicationConstants.Environment.PWD.name)
    val completionMarker = new Path(workingDir, containerWorkerCompletionMarker)

    val taskCommunicatorClient = createTaskCommunicatorClient(host, port, appIdStr, jobUserName,
      runShuffleHandlerOnly, credentials, mr3Conf, completionMarker)

    val prometheusEnabled = !runShuffleHandlerOnly && mr3Conf.getPrometheusWorkerEnableMetrics
    if (prometheusEnabled) {
      startPrometheusServer(containerIdStr, mr3Conf)
    }

    LOG.info(s"Credentials for $containerIdStr: SecretKeys = ${credentials.numberOfSecretKeys}, " +
      s"Tokens = ${credentials.numberOfTokens}: ${credentials.getAllTokens.asScala.map(_.getKind)}")

    // Runs on JVM shutdown and starts shutdown of whichever instance is current. The lock keeps it
    // from seeing an instance that finalShutdown is clearing.
    sys.addShutdownHook {
      LOG.warn("Shutdown hook called")
      currentContainerWorkerLock.synchronized {
        if (currentContainerWorker != null) {
          currentContainerWorker.initiateContainerShutdown()
        }
      }
    }

    try {
      runContainerWorker(pid, jobUserName, workingDir, containerIdStr, appIdStr, credentials, appAttemptNumber,
        mr3Conf, taskCommunicatorClient, isInKubernetes, prometheusEnabled, runShuffleHandlerOnly,
        callbackExecutionContext, 0)
    } finally {
      LOG.info(s"ContainerWorker is now shutting down: $containerIdStr")
      taskCommunicatorClient.stop()
      if (isInKubernetes && !runShuffleHandlerOnly) {
        LOG.info(s"Creating the completion marker: $completionMarker")
        // The marker is created as the communicator client's UGI, after the client has stopped.
        createCompletionMarker(mr3Conf.toHadoopConf, taskCommunicatorClient.ugi, completionMarker)
      }
      if (!runShuffleHandlerOnly) {
        deleteCreatorDagLocalDirs(mr3Conf)
      }
      closeFileSystemForUgi(taskCommunicatorClient.ugi)
      callbackExecutionContext.shutdownNow()
      System.exit(0)
    }
  }

  /**
   * Takes a snapshot of creatorDagIds under its lock. For each local directory and DAG it deletes
   * localDir/dagId/containerId, then deletes localDir/dagId if nothing is left in it. All errors
   * are only logged, since the process is exiting.
   */
  private def deleteCreatorDagLocalDirs(mr3Conf: MR3Conf): Unit = {
    val localDirs = CommonUtils.getTrimmedStrings(System.getenv(ApplicationConstants.Environment.LOCAL_DIRS.name))
    val creatorDagIds = this.creatorDagIds.synchronized { this.creatorDagIds.toSeq }
    val containerId = System.getenv().get(ApplicationConstants.Environment.CONTAINER_ID.name)
    LOG.info(s"Deleting all local directories of creator DAGs: $creatorDagIds")

    val ugi = UserGroupInformation.getCurrentUser
    try {
      ugi.doAs(new PrivilegedExceptionAction[Unit] {
        def run(): Unit = {
          val localFs = FileSystem.getLocal(mr3Conf.toHadoopConf)
          localDirs.foreach { localDir =>
            creatorDagIds.foreach { creatorDagId =>
              // Removes localDir/dagId/containerId, then removes the DAG directory itself when
              // listStatus finds nothing in it.
              val pathToDelete = new Path(s"$localDir/$creatorDagId/$containerId")
              LOG.info(s"Deleting $pathToDelete")
              deleteLocalPath(localFs, pathToDelete)
              val parentPathToCheck = new Path(s"$localDir/$creatorDagId")
              val dirs = localFs.listStatus(parentPathToCheck)
              if (dirs.isEmpty) {
                LOG.info(s"Deleting $parentPathToCheck")
                deleteLocalPath(localFs, parentPathToCheck)
              }
            }
          }
        }
      })
    } catch {
      case NonFatal(e) =>
        LOG.warn("Error while deleting all local directories of creator DAGs", e)
      case e: InterruptedException =>
        LOG.warn("Interrupted while deleting all local directories of creator DAGs", e)
    }
  }

  /**
   * Deletes recursively. A missing path or a failed delete is only logged; an IOException from
   * exists() reaches the caller.
   */
  @throws[IOException]
  def deleteLocalPath(localFs: FileSystem, localPath: Path): Unit = {
    if (localFs.exists(localPath)) {
      try {
        localFs.delete(localPath, true)
        LOG.info(s"Local directory deleted: $localPath")
      } catch {
        case NonFatal(e) =>
          LOG.warn(s"Failed to delete local directory: $localPath", e)
      }
    } else {
      LOG.warn(s"Local directory does not exist: $localPath")
    }
  }

  /**
   * Runs one instance to completion. It publishes the instance for the shutdown hook, hooks
   * finalShutdown to the result, starts the command loop and blocks on a latch. If run() throws,
   * it shuts down directly and turns off restart. A restart recurses in tail position with
   * instanceId + 1, reusing the client, configuration and callback pool.
   */
  @throws[Exception]
  @tailrec
  private def runContainerWorker(
      pid: String,
      jobUserName: String,
      workingDir: String,
      containerIdStr: String,
      appIdStr: String,
      credentials: Credentials,
      appAttemptNumber: Int,
      mr3Conf: MR3Conf,
      taskCommunicatorClient: TaskCommunicatorClient,
      isInKubernetes: Boolean,
      prometheusEnabled: Boolean,
      runShuffleHandlerOnly: Boolean,
      callbackExecutionContext: ExecutionContextExecutorService,
      instanceId: Int): Unit = {
    LOG.info(s"ContainerWorker instance starts: $containerIdStr, $instanceId")

    val restartContainerWorker = new AtomicBoolean(false)
    val containerWorker = createYarnK8sContainerWorker(pid, jobUserName, workingDir, containerIdStr, appIdStr,
      credentials, appAttemptNumber, mr3Conf, taskCommunicatorClient, isInKubernetes, prometheusEnabled,
      restartContainerWorker, instanceId)
    currentContainerWorkerLock.synchronized {
      currentContainerWorker = containerWorker
    }

    val latch = new CountDownLatch(1)

    // Runs once per instance, either from handleContainerResult or from the start-failure path. A
    // restart goes ahead only if the master accepts the ready-to-restart notice; otherwise the
    // flag is cleared. The current instance is cleared and the latch released in every case.
    def finalShutdown(): Unit = {
      LOG.info(s"ContainerWorker instance starts shutdown: $containerIdStr, $instanceId")
      try {
        if (restartContainerWorker.get) {
          val result = taskCommunicatorClient.notifyReadyToRestart(containerIdStr)
          if (result) {
            LOG.info("Notified - ready to restart")
          } else {
            LOG.error("Failed to notify - ready to restart")
            restartContainerWorker.set(false)
          }
        }
      } catch {
        case ex: MR3Exception =>
          LOG.error("Exception while notifying - ready to restart", ex)
          restartContainerWorker.set(false)
      } finally {
        currentContainerWorkerLock.synchronized {
          currentContainerWorker = null
        }
        latch.countDown()
      }
    }

    val containerResult = Promise[ContainerResult]()
    containerWorker.handleContainerResult(containerResult, callbackExecutionContext, None, None)(finalShutdown())
    try {
      containerWorker.run(containerResult, callbackExecutionContext, None)
    } catch {
      case th: Throwable =>
        LOG.error("ContainerWorker loop failed to start", th)
        try {
          containerWorker.shutdown()
        } catch {
          case ex: InterruptedException => throw new MR3Exception("shutdown() interrupted", ex)
        } finally {
          finalShutdown()
          // The latch is awaited later on this same thread, so clearing the flag after countDown
          // still prevents a restart.
          restartContainerWorker.set(false)
        }
    }

    latch.await()
    if (!restartContainerWorker.get) {
      LOG.info(s"runContainerWorker() returns after instance $instanceId")
    } else {
      runContainerWorker(pid, jobUserName, workingDir, containerIdStr, appIdStr, credentials, appAttemptNumber,
        mr3Conf, taskCommunicatorClient, isInKubernetes, prometheusEnabled, runShuffleHandlerOnly,
        callbackExecutionContext, instanceId + 1)
    }
  }

  /**
   * Creates an empty file with mode 644 as the given UGI; any failure is logged and not rethrown.
   */
  private def createCompletionMarker(
      conf: Configuration,
      ugi: UserGroupInformation,
      completionMarker: Path): Unit = {
    try {
      ugi.doAs(new PrivilegedExceptionAction[Unit] {
        def run(): Unit = {
          val localFs = FileSystem.getLocal(conf)
          FileSystem.create(localFs, completionMarker, new FsPermission("644"))
        }
      })
    } catch {
      case NonFatal(e) =>
        LOG.warn(s"Error while creating the completion marker: $completionMarker", e)
      case e: InterruptedException =>
        LOG.warn(s"Interrupted while creating the completion marker: $completionMarker", e)
    }
  }

  /**
   * Builds a UGI named by the application id that holds the session token bound to host:port. In
   * shuffle-handler-only mode, it parses the configured ports, for example "13562, 13563" gives
   * two and blank entries are dropped, and returns a daemon client for the shuffle-handler spec.
   * Otherwise the configured communicator type picks the client.
   */
  @throws[MR3Exception]
  private def createTaskCommunicatorClient(
      host: String,
      port: Int,
      appIdStr: String,
      jobUserName: String,
      runShuffleHandlerOnly: Boolean,
      credentials: Credentials,
      mr3Conf: MR3Conf,
      completionMarker: Path): TaskCommunicatorClient = {
    val taskCommunicatorClientUgi = UserGroupInformation.createRemoteUser(appIdStr)
    val sessionToken = TokenCache.getSessionToken(credentials)
    SecurityUtil.setTokenService(sessionToken, new InetSocketAddress(host, port))
    taskCommunicatorClientUgi.addToken(sessionToken)

    if (runShuffleHandlerOnly) {
      val ports = try {
        // A non-integer entry such as "a" throws NumberFormatException, which is logged and
        // rethrown; an empty list fails the require below.
        mr3Conf.getK8sShuffleProcessPorts.split(",").map(_.trim).filter(_.nonEmpty).map(_.toInt).toSeq
      } catch {
        case ex: NumberFormatException =>
          LOG.error(s"${MR3Conf.MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS} should contain comma-separated integers", ex)
          throw ex
      }
      require(ports.length > 0, s"${MR3Conf.MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS} should be non-empty")

      val (dagName, vertexName, className, userPayload) =
        MR3Runtime.env.getShuffleHandlerSpec(mr3Conf.toHadoopConf)
      LOG.warn(s"Use for ShuffleHandler: $dagName, $vertexName, $className, $ports")
      new DaemonTaskTaskCommunicatorClient(mr3Conf.toHadoopConf, taskCommunicatorClientUgi, credentials,
        completionMarker, appIdStr, dagName, vertexName, jobUserName, className, userPayload, ports.length)
    } else {
      val taskCommunicatorType = TaskCommunicatorType.decode(mr3Conf.getTaskCommunicatorType)
      createWorkerTaskCommunicatorClient(mr3Conf.toHadoopConf, host, port, taskCommunicatorClientUgi,
        taskCommunicatorType)
    }
  }

  @throws[MR3Exception]
  private def createWorkerTaskCommunicatorClient(
      conf: Configuration,
      host: String,
      port: Int,
      taskCommunicatorClientUgi: UserGroupInformation,
      taskCommunicatorType: TaskCommunicatorType): TaskCommunicatorClient = {
    // Writable and ProtoWritable get their own clients; any other decoded type falls back to the
    // Protobuf client.
    taskCommunicatorType match {
      case TaskCommunicatorTypeWritable =>
        new TaskCommunicatorClientWritable(taskCommunicatorClientUgi, conf, host, port)
      case TaskCommunicatorTypeProtoWritable =>
        new TaskCommunicatorClientProtoWritable(taskCommunicatorClientUgi, conf, host, port)
      case _ =>
        new TaskCommunicatorClientProtobuf(taskCommunicatorClientUgi, conf, host, port)
    }
  }

  /**
   * Starts the metrics HTTP server on the configured port and registers three gauges in the
   * default registry. Each gauge's label name is derived from the container id, and instances pass
   * that same string as the label value. JVM metrics are exported only when enabled.
   */
  private def startPrometheusServer(containerIdStr: String, mr3Conf: MR3Conf): Unit = {
    val port = mr3Conf.getPrometheusWorkerHttpServerPort
    val server = new HTTPServer(port)
    LOG.info(s"Created Prometheus HTTPServer at port ${server.getPort}")

    labelName = ContainerID.toPrometheusLabel(containerIdStr)
    gaugeRunningTasks = createGauge(labelName, "mr3_spark_running_tasks", "Number of running TaskAttempts")
    gaugeHeapBytesMax = createGauge(labelName, "mr3_spark_heap_bytes_max", "Size of the Java heap")
    gaugeHeapBytesUsed = createGauge(labelName, "mr3_spark_heap_bytes_used", "Size of the Java heap in use")

    if (mr3Conf.getPrometheusWorkerEnableJvmMetrics) {
      DefaultExports.initialize()
    }
  }

  private def createGauge(labelName: String, name: String, help: String): Gauge = {
    Gauge.build().name(name).help(help).labelNames(labelName).register()
  }

  /**
   * Registers a counter in the default registry with a single label name, in the same way as
   * createGauge.
   */
  private def createCounter(labelName: String, name: String, help: String): Counter = {
    Counter.build().name(name).help(help).labelNames(labelName).register()
  }

  /**
   * Resolves the keytab path, memory sizes from the environment (MB shifted to bytes, e.g. 4096
   * gives 4294967296), a copy of the environment updated with service-provider metadata, and
   * session resources (read from the working directory outside Kubernetes). It then initializes
   * local directories and builds the worker with the YARN scheduler type in both YARN and
   * Kubernetes.
   */
  @throws[IOException]
  private def createYarnK8sContainerWorker(
      pid: String,
      jobUserName: String,
      workingDir: String,
      containerIdStr: String,
      appIdStr: String,
      credentials: Credentials,
      appAttemptNumber: Int,
      mr3Conf: MR3Conf,
      taskCommunicatorClient: TaskCommunicatorClient,
      isInKubernetes: Boolean,
      prometheusEnabled: Boolean,
      restartContainerWorker: AtomicBoolean,
      instanceId: Int): ContainerWorker = {
    // Token renewal in Kubernetes must pass credentials through memory, since no keytab file is
    // expected there.
    assert(!isInKubernetes || !mr3Conf.getTokenRenewalEnabled || mr3Conf.getTokenRenewalPassCredentialsViaMemory)
    val keytabPath =
      if (mr3Conf.getTokenRenewalEnabled && !mr3Conf.getTokenRenewalPassCredentialsViaMemory) {
        assert(!isInKubernetes)
        val keytabPath = s"$workingDir/${MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME}"
        val keytabFile = new File(keytabPath)
        require(keytabFile.exists, {
          val msg = s"${MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME} on working directory $workingDir"
          s"Keytab file $keytabFile does not exist: check $msg"
        })
        keytabPath
      } else {
        ""
      }

    val localDirs = CommonUtils.getTrimmedStrings(System.getenv(ApplicationConstants.Environment.LOCAL_DIRS.name))
    val containerMemoryBytes = System.getenv(containerResourceMbEnvKey).toLong << 20
    val containerNativeMemoryBytes = System.getenv(containerNativeMemoryMbEnvKey).toLong << 20
    val containerEnv = new java.util.HashMap[String, String](System.getenv())
    MR3Runtime.env.updateEnvForServiceProviderMetaData(containerEnv, isInKubernetes, mr3Conf)
    val sessionBinaryConfLocalResources =
      if (isInKubernetes) {
        Map.empty[String, LocalResource]
      } else {
        LocalResourceUtils.getLocalResources(workingDir, MR3Constants.MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME).toMap
      }
    MR3Runtime.env.initializeLocalDirs(mr3Conf, localDirs)

    new ContainerWorker(pid, containerIdStr, appIdStr, appAttemptNumber, workingDir, keytabPath, credentials,
      jobUserName, localDirs, containerMemoryBytes, containerNativeMemoryBytes, containerEnv, mr3Conf,
      taskCommunicatorClient, ResourceSchedulerTypeYarn, sessionBinaryConfLocalResources,
      dagId => yarnK8sDagClassLoaderProducer(dagId), isInKubernetes, prometheusEnabled, restartContainerWorker,
      instanceId)
  }

  /**
   * Each DAG gets its own loader, named by the DAG id, with the system class loader as parent.
   */
  private def yarnK8sDagClassLoaderProducer(dagId: DAGID): DAGClassLoader = {
    new DAGClassLoader(dagId.toString, ClassLoader.getSystemClassLoader)
  }

  /**
   * Closes the cached FileSystems of the communicator's UGI at exit; an IOException is only
   * logged.
   */
  private def closeFileSystemForUgi(ugi: UserGroupInformation): Unit = {
    try {
      FileSystem.closeAllForUGI(ugi)
    } catch {
      case ex: IOException =>
        LOG.warn(s"Error in FileSystem.closeAllForUGI() $ugi", ex)
    }
  }
}
