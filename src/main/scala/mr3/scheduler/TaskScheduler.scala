/*
 * Schedules TaskAttempts for one ContainerGroup: each TaskSchedulerEvent goes through handle(),
 * which updates the TaskAttemptQueue and the ContainerViewGroup and then decides whether to send
 * or cancel ContainerRequests to the ResourceScheduler. Without autoscaling, request counts follow
 * queue demand and the available resource. With autoscaling, a Stable/ScaleOut/ScaleIn state
 * machine, driven by periodic memory-usage samples, decides when to add Containers or retire
 * hosts. Every ContainerRequest carries a globally unique ticket, and pending tickets are tracked
 * until allocation or cancellation. start() must run before events arrive, and stop() runs once
 * the group has finished and no ContainerView is left. Prometheus gauges and counters are shared
 * by all schedulers and told apart by the ContainerGroup label; HostContainerViewMap groups
 * ContainerViews by physical host.
 */
package mr3.scheduler

import java.util.concurrent.{ScheduledExecutorService, TimeUnit}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}

import io.prometheus.client.{Counter, Gauge}
import mr3.AppContext
import mr3.api.{DAGID, VertexID}
import mr3.api.common.{EventHandler, Logger, MR3Conf, MR3Constants, MR3Exception}
import mr3.api.dag.{TaskLocationHint, TaskLocationHintHostRack, TaskLocationHintTask}
import mr3.common.Utils
import mr3.communicator.TaskCommunicator
import mr3.container._
import mr3.dag._
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.concurrent.duration._

/**
 * Holds state shared by every TaskScheduler instance: the logger, the process-wide ticket counter
 * and one metrics object whose series are separated per ContainerGroup label.
 */
private[mr3] object TaskScheduler {
  private[scheduler] val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[TaskScheduler].getSimpleName))

  /**
   * Starts at 0 and is read with incrementAndGet, so the first ticket handed out is 1; the atomic
   * increment keeps tickets distinct even when several schedulers create requests concurrently.
   */
  private[this] val nextContainerTicket = new AtomicLong(0L)

  private[scheduler] def newContainerTicket(): Long = nextContainerTicket.incrementAndGet()

  /**
   * Its gauges and counters stay null until initialize() runs, so any publish or remove call
   * before that throws NullPointerException.
   */
  val prometheusMetrics = new PrometheusTaskSchedulerMetrics
}

/**
 * Each metric is registered once with a single label, and each ContainerGroup id becomes one label
 * value, i.e. one child series per metric.
 */
private[scheduler] class PrometheusTaskSchedulerMetrics {
  private[this] val labelName = "ContainerGroup"

  private[this] var gaugeContainers: Gauge = _
  private[this] var gaugeQueuedTasks: Gauge = _
  private[this] var gaugeRunningTasks: Gauge = _
  private[this] var gaugeNodes: Gauge = _
  private[this] var gaugeHeapBytesMax: Gauge = _
  private[this] var gaugeHeapBytesUsed: Gauge = _
  private[this] var gaugeHeapWindowBytesMax: Gauge = _
  private[this] var gaugeHeapWindowBytesUsed: Gauge = _
  private[this] var gaugeHeapWindowUsagePercent: Gauge = _
  private[this] var gaugeAutoScaleOutThresholdPercent: Gauge = _
  private[this] var gaugeAutoScaleInThresholdPercent: Gauge = _
  private[this] var counterContainersTotal: Counter = _
  private[this] var counterCompletedTasksTotal: Counter = _
  private[this] var counterSucceededTasksTotal: Counter = _
  private[this] var counterFailedTasksTotal: Counter = _
  private[this] var counterKilledTasksTotal: Counter = _

  /**
   * Registers every metric with the Prometheus default registry; registering the same metric name
   * twice there throws, so this must run once per process.
   */
  def initialize(): Unit = {
    // Gauge
    gaugeContainers = createGauge("mr3_spark_containers", "Number of ContainerWorkers")
    gaugeQueuedTasks = createGauge("mr3_spark_queued_tasks", "Number of TaskAttempts in queue")
    gaugeRunningTasks = createGauge("mr3_spark_running_tasks", "Number of running TaskAttempts")
    gaugeNodes = createGauge("mr3_spark_nodes", "Number of nodes.")
    gaugeHeapBytesMax = createGauge("mr3_spark_heap_bytes_max", "Aggregate size of the Java heap")
    gaugeHeapBytesUsed = createGauge("mr3_spark_heap_bytes_used", "Aggregate size of the Java heap in use")
    gaugeHeapWindowBytesMax = createGauge("mr3_spark_heap_window_bytes_max", "Average aggregate size of the Java heap")
    gaugeHeapWindowBytesUsed = createGauge("mr3_spark_heap_window_bytes_used", "Average aggregate size of the Java heap in use")
    gaugeHeapWindowUsagePercent = createGauge("mr3_spark_heap_window_usage_percent", "Average Java heap usage in percentage")
    gaugeAutoScaleOutThresholdPercent = createGauge("mr3_spark_auto_scale_out_threshold_percent", "Auto scale-out threshold in percentage")
    gaugeAutoScaleInThresholdPercent = createGauge("mr3_spark_auto_scale_in_threshold_percent", "Auto scale-in threshold in percentage")

    // Counter
    counterContainersTotal = createCounter("mr3_spark_containers_total", "Total number of ContainerWorkers")
    counterCompletedTasksTotal = createCounter("mr3_spark_completed_tasks_total", "Total number of completed TaskAttempts")
    counterSucceededTasksTotal = createCounter("mr3_spark_succeeded_tasks_total", "Total number of TaskAttempts that succeeded")
    counterFailedTasksTotal = createCounter("mr3_spark_failed_tasks_total", "Total number of TaskAttempts that failed")
    counterKilledTasksTotal = createCounter("mr3_spark_killed_tasks_total", "Total number of TaskAttempts killed")
  }

  /**
   * The builder declares only the label name; child series for actual label values are created
   * lazily by labels(label) in the publish methods.
   */
  private def createGauge(name: String, help: String): Gauge = Gauge.build().name(name).help(help).labelNames(labelName).register

  private def createCounter(name: String, help: String): Counter = Counter.build().name(name).help(help).labelNames(labelName).register

  /**
   * Sets absolute values, so each call overwrites what the previous call published for the same
   * label.
   */
  def publishContainersTasksHosts(label: String,
                                  mr3Containers: Int, mr3QueuedTasks: Int, mr3RunningTasks: Int, mr3Nodes: Int): Unit = {
    gaugeContainers.labels(label).set(mr3Containers)
    gaugeQueuedTasks.labels(label).set(mr3QueuedTasks)
    gaugeRunningTasks.labels(label).set(mr3RunningTasks)
    gaugeNodes.labels(label).set(mr3Nodes)
  }

  /**
   * Each tuple is (used, max) in MB, and the left shift by 20 converts MB to bytes, e.g. 4096 MB
   * << 20 = 4294967296 bytes; the percentage is published unchanged.
   */
  def publishMemoryUsage(label: String,
                         currentMemoryUsage: (Long, Long),
                         cumulativeMemoryUsage: (Long, Long),
                         cumulativeMemoryUsagePercent: Int): Unit = {
    gaugeHeapBytesMax.labels(label).set(currentMemoryUsage._2 << 20)
    gaugeHeapBytesUsed.labels(label).set(currentMemoryUsage._1 << 20)
    gaugeHeapWindowBytesMax.labels(label).set(cumulativeMemoryUsage._2 << 20)
    gaugeHeapWindowBytesUsed.labels(label).set(cumulativeMemoryUsage._1 << 20)
    gaugeHeapWindowUsagePercent.labels(label).set(cumulativeMemoryUsagePercent)
  }

  def publishAutoScaling(label: String,
                         scaleOutThresholdPercent: Int, scaleInThresholdPercent: Int): Unit = {
    gaugeAutoScaleOutThresholdPercent.labels(label).set(scaleOutThresholdPercent)
    gaugeAutoScaleInThresholdPercent.labels(label).set(scaleInThresholdPercent)
  }

  /**
   * Counters only increase, so callers pass deltas since the previous publish; the Prometheus
   * client rejects negative increments with an exception, so every delta must be non-negative.
   */
  def incrementContainersTasks(label: String,
                               mr3ContainersDelta: Long, mr3CompletedTasksDelta: Long, mr3SucceededTasksDelta: Long,
                               mr3FailedTasksDelta: Long, mr3KilledTaskDelta: Long): Unit = {
    counterContainersTotal.labels(label).inc(mr3ContainersDelta)
    counterCompletedTasksTotal.labels(label).inc(mr3CompletedTasksDelta)
    counterSucceededTasksTotal.labels(label).inc(mr3SucceededTasksDelta)
    counterFailedTasksTotal.labels(label).inc(mr3FailedTasksDelta)
    counterKilledTasksTotal.labels(label).inc(mr3KilledTaskDelta)
  }

  /**
   * Drops the child series of this label from every gauge and counter; a later labels(label) call
   * on any of them would create a fresh series starting from zero.
   */
  def removeGaugeCounter(label: String): Unit = {
    // Gauge
    gaugeContainers.remove(label)
    gaugeQueuedTasks.remove(label)
    gaugeRunningTasks.remove(label)
    gaugeNodes.remove(label)
    gaugeHeapBytesMax.remove(label)
    gaugeHeapBytesUsed.remove(label)
    gaugeHeapWindowBytesMax.remove(label)
    gaugeHeapWindowBytesUsed.remove(label)
    gaugeHeapWindowUsagePercent.remove(label)
    gaugeAutoScaleOutThresholdPercent.remove(label)
    gaugeAutoScaleInThresholdPercent.remove(label)

    // Counter
    counterContainersTotal.remove(label)
    counterCompletedTasksTotal.remove(label)
    counterSucceededTasksTotal.remove(label)
    counterFailedTasksTotal.remove(label)
    counterKilledTasksTotal.remove(label)
  }
}


/**
 * Three-valued per-host state with Unknown declared first, so its id is 0 and it orders before
 * Free and Full.
 */
private[scheduler] object HostFreeState extends Enumeration {
  type HostFreeState = Value

  val Unknown, Free, Full = Value
}


/**
 * Maps each physical host to the ContainerViews placed on it; the same instance is handed to
 * ContainerViewGroup, and its key count is published as the node gauge.
 */
private[scheduler] class HostContainerViewMap {

  // physicalHost -> all ContainerViews on the same physicalHost
  private[this] val hostMap = collection.mutable.HashMap.empty[String, Seq[ContainerView]]

  /**
   * Invariant checked by assertions: no host maps to an empty sequence, and every view under a key
   * reports that key as its non-null physicalHost.
   */
  def hostMapOkay: Boolean = {
    hostMap.values.forall(x => x.nonEmpty) &&
      hostMap.forall { case (host, cvs) => cvs.forall(cv => cv.physicalHost != null && cv.physicalHost == host) }
  }

  /**
   * Returns an immutable copy, so callers can neither change the map nor see later updates through
   * it.
   */
  def getHostMap: Map[String, Seq[ContainerView]] = hostMap.toMap

  ////

  def addHostMap(containerView: ContainerView, physicalHost: String): Unit = {
    // Callers must pass a non-null host; views without a physical host are never inserted, which
    // is why tryRemoveHostMap skips them.
    assert(physicalHost != null)
    // No duplicate check is made, so adding the same view twice lists it twice, and each
    // tryRemoveHostMap call removes only one occurrence.
    if (hostMap.isDefinedAt(physicalHost)) {
      val currentContainerViews: Seq[ContainerView] = hostMap(physicalHost)
      hostMap += (physicalHost -> (containerView +: currentContainerViews))
    } else {
      hostMap += (physicalHost -> List(containerView))
    }
  }

  /**
   * Removes the view from its host's list and deletes the key when the list becomes empty, which
   * keeps the non-empty invariant that the final assertion rechecks.
   */
  def tryRemoveHostMap(containerView: ContainerView): Unit = {
    if (containerView.physicalHost != null) {  // not added if physicalHost == null
      assert(hostMap.isDefinedAt(containerView.physicalHost))
      // diff removes one element equal to containerView, so other views on the same host keep
      // their relative order.
      val newContainerViews = hostMap(containerView.physicalHost).diff(List(containerView))
      if (newContainerViews.isEmpty)
        hostMap -= containerView.physicalHost
      else
        hostMap += (containerView.physicalHost -> newContainerViews)

      assert(hostMapOkay)
    }
  }
}


/**
 * Pair of host names for a Container, passed along with allocations so ContainerViewGroup can
 * place the view by host.
 */
private[mr3] case class ContainerHost(physicalHost: String, logicalHost: String)


/**
 * One instance per ContainerGroup; it owns the queue, the ContainerViewGroup, the ticket
 * bookkeeping and the autoscaling state of that group.
 */
private[mr3] abstract class TaskScheduler(val containerGroup: ContainerGroup, appContext: AppContext, containerGroupConf: MR3Conf)
  extends EventHandler[TaskSchedulerEvent] {

  import TaskScheduler.LOG

  protected def asyncExecutionContext = appContext.executionContext

  val name = containerGroup.name

  /**
   * Every ContainerRequest created here carries this same YARN Priority, built from the group's
   * priority.
   */
  private[this] val initPriority = org.apache.hadoop.yarn.api.records.Priority.newInstance(containerGroup.priority)

  // host -> all ContainerViews on the same host
  private[this] val hostContainerViewMap = new HostContainerViewMap

  /**
   * Queued and rerun TaskAttempts wait here until ContainerViewGroup launches them; its emptiness
   * drives every send or cancel decision below.
   */
  private[scheduler] val taskAttemptQueue: TaskAttemptQueue = TaskAttemptQueue.createGeneralTaskAttemptQueue(name, containerGroupConf)

  /**
   * When true, start() sets the queue's check flag, and handle() runs the periodic
   * delay-scheduling pass after each event.
   */
  private[this] val useQueueOpt: Boolean = containerGroupConf.getTaskAttemptQueueScheme == MR3Constants.MR3_TASKATTEMPT_QUEUE_SCHEME_OPT

  /**
   * ContainerViewGroup receives this scheduler so it can call the notify* callbacks below, and it
   * shares hostContainerViewMap with the Prometheus node count.
   */
  val containerViewGroup = new ContainerViewGroup(this, appContext, hostContainerViewMap, useQueueOpt)

  /**
   * Both are chosen by AppContext from the group's resource scheduler type and fixed for the
   * scheduler's lifetime.
   */
  val (resourceScheduler: ResourceScheduler, containerLauncher: ContainerLauncher) =
  appContext.getResourceSchedulerContainerLauncher(containerGroup.resourceSchedulerType)

  /**
   * Null until start(); the DAG-leaving and restart events use it, so they must not arrive before
   * start().
   */
  var taskCommunicator: TaskCommunicator = _  // initialized by .start()

  // containerTicket is assigned to ContainerRequest and returned with allocated Container
  // currentContainerTickets contains containerTickets for which ContainerRequests were sent to ResourceScheduler,
  // but Containers are not allocated yet
  private[this] val currentContainerTickets = mutable.Set.empty[Long]

  /**
   * These four counters are only logged in dagLeaving() for diagnostics; they do not take part in
   * scheduling decisions.
   */
  private[this] var numContainerRequests: Long = 0L
  private[this] var numContainersAllocated: Long = 0L
  private[this] var numContainersCompleted: Long = 0L
  private[this] var numContainersReleased: Long = 0L

  /**
   * Maintained only through the notify* callbacks; counted as already owned capacity when
   * computing how many new ContainerRequests to send.
   */
  private[this] var numInitialContainerViews = 0  // # ContainerViews before Container is launched
  private[this] var numFreeContainerViews = 0     // # ContainerViews with Container but with 0 TaskAttempt

  /**
   * Set once by containerGroupFinished(); together with having no ContainerView left, it triggers
   * stop() through checkStop().
   */
  private[this] var isContainerGroupFinished = false
  /**
   * compareAndSet on this flag lets the body of stop() run at most once, even if stop() is reached
   * from several paths or threads.
   */
  private[this] val stopped = new AtomicBoolean(false)

  // set by start() with a value returned by ContainerScheduler
  @volatile var containerKindId: ContainerKind.ID = _

  // set by start(), read by stop()
  @volatile private[this] var registeredToResourceScheduler = false

  /**
   * Switched to the intra-DAG configuration by stopCrossDagReuse();
   * stopContainerWorkersGracefully() acts only while it is cross-DAG.
   */
  private[scheduler] var reuseConfig = containerGroup.defaultContainerContext.initialReuseConfig

  // no need to use concurrent data structure, always accessed by handle()
  private[scheduler] val dagsInScheduling = mutable.Set.empty[DAGID]

  ////

  private def containerResource = containerGroup.containerResource

  private def workerResource = containerGroup.workerResource

  ////  for ContainerView and ContainerWorker

  private[this] val maxNumContainerViews = containerGroupConf.getContainerMaxNumWorkers
  // A failing require throws IllegalArgumentException, so a bad configuration aborts construction
  // of the scheduler.
  require(maxNumContainerViews > 0, s"${MR3Conf.MR3_CONTAINER_MAX_NUM_WORKERS} should be greater than 0: " + maxNumContainerViews)

  ////  for autoscaling

  private[this] val autoScalingEnabled: Boolean = containerGroupConf.getEnableAutoScaling && containerGroup.resourceSchedulerType != ResourceSchedulerTypeLocal

  /**
   * The three vars here may be replaced at runtime by updateAutoScaling(); the increment and
   * decrement counts below stay fixed.
   */
  private[this] var autoScaleOutThresholdPercent: Int = containerGroupConf.getAutoScaleOutThresholdPercent
  private[this] var autoScaleInThresholdPercent: Int = containerGroupConf.getAutoScaleInThresholdPercent
  private[this] var autoScaleOutNumInitialContainers: Int = containerGroupConf.getAutoScaleOutNumInitialContainers
  private[this] val autoScaleOutNumIncrementContainers: Int = containerGroupConf.getAutoScaleOutNumIncrementContainers
  private[this] val autoScaleInNumDecrementHosts: Int = containerGroupConf.getAutoScaleInNumDecrementHosts

  // Allowed ranges are out in (0, 100], in in [0, 100) and out > in; e.g. 80/20 passes, while
  // 50/50 fails the last check.
  require(0 < autoScaleOutThresholdPercent && autoScaleOutThresholdPercent <= 100,
    s"${MR3Conf.MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT} out of range: $autoScaleOutThresholdPercent")
  require(0 <= autoScaleInThresholdPercent && autoScaleInThresholdPercent < 100,
    s"${MR3Conf.MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT} out of range: $autoScaleInThresholdPercent")
  require(autoScaleOutThresholdPercent > autoScaleInThresholdPercent,
    s"${MR3Conf.MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT} should be greater than " +
      s"${MR3Conf.MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT}: $autoScaleOutThresholdPercent <= $autoScaleInThresholdPercent")

  /**
   * Configured in seconds and kept as Durations so they compare directly with elapsed clock time
   * converted from milliseconds.
   */
  private[this] val autoScaleOutGracePeriod: Duration = containerGroupConf.getAutoScaleOutGracePeriod.seconds
  private[this] val autoScaleInDelayAfterScaleOut: Duration = containerGroupConf.getAutoScaleInDelayAfterScaleOut.seconds
  private[this] val autoScaleInGracePeriod: Duration = containerGroupConf.getAutoScaleInGracePeriod.seconds

  /**
   * Read from the configuration on every call rather than cached.
   */
  private[scheduler] def autoScaleInWaitDagFinished: Boolean = containerGroupConf.getAutoScaleInWaitDagFinished

  private[this] var autoScaleInMinHosts: Int = containerGroupConf.getAutoScaleInMinHosts

  /**
   * Stable moves to ScaleOut in autoScaleOut() and to ScaleIn in autoScaleIn(); both return to
   * Stable through resetToAutoScalingStateStable().
   */
  private[this] object AutoScalingState extends Enumeration {

    type AutoScalingState = Value

    val Stable, ScaleOut, ScaleIn = Value
  }

  import AutoScalingState.AutoScalingState

  private[this] var autoScalingState: AutoScalingState = AutoScalingState.Stable

  /**
   * Written only when leaving Stable and read only in ScaleOut or ScaleIn, so its default of 0 is
   * never read before the first transition.
   */
  private[this] var lastStableTime: Long = _   // end of Stable (either ScaleOut or ScaleIn)
  /**
   * Backdated by the full delay so that, right after construction, elapsed time equals the delay
   * and the first scale-in check is not postponed.
   */
  private[this] var lastScaleOutTime: Long = appContext.clock.getTime - autoScaleInDelayAfterScaleOut.toMillis  // end of ScaleOut

  /**
   * Tickets requested by the current scale-out; an allocated ticket moves its Container into
   * launchingContainersInScaleOut, which is emptied by launch, failure, stop or completion.
   */
  private[this] val pendingContainerTicketsInScaleOut = mutable.Set.empty[Long]
  private[this] val launchingContainersInScaleOut = mutable.Set.empty[ContainerID]

  assert(autoScalingState != AutoScalingState.ScaleOut || !isScaleOutFinished)

  /**
   * Scale-out is over only when no requested ticket is still unallocated and no allocated
   * Container is still launching.
   */
  private def isScaleOutFinished: Boolean = pendingContainerTicketsInScaleOut.isEmpty && launchingContainersInScaleOut.isEmpty

  ////

  private[this] val prometheusEnabled = appContext.prometheusEnabled

  /**
   * Memory sampling settings: the scheme selects average or maximum over the window, and the
   * interval sets how often a sample is taken.
   */
  private[this] val memoryUsageCheckScheme = containerGroupConf.getMemoryUsageCheckScheme
  private[this] val memoryUsageCheckWindowLength: Duration = containerGroupConf.getMemoryUsageCheckWindowLength.seconds
  private[this] val checkMemoryUsageEventInterval: Duration = containerGroupConf.getCheckMemoryUsageEventInterval.seconds

  require(MR3Constants.MEMORY_USAGE_CHECK_SCHEMES.contains(memoryUsageCheckScheme),
    s"Unknown memory check scheme in ${MR3Conf.MR3_MEMORY_USAGE_CHECK_SCHEME}: $memoryUsageCheckScheme")
  require(!autoScalingEnabled || memoryUsageCheckScheme != MR3Constants.MEMORY_USAGE_CHECK_SCHEME_NONE,
    s"Memory check scheme should be specified for autoscaling by ${MR3Conf.MR3_MEMORY_USAGE_CHECK_SCHEME}: $memoryUsageCheckScheme")
  require(!prometheusEnabled || memoryUsageCheckScheme != MR3Constants.MEMORY_USAGE_CHECK_SCHEME_NONE,
    s"Memory check scheme should be specified for Prometheus by ${MR3Conf.MR3_MEMORY_USAGE_CHECK_SCHEME}: $memoryUsageCheckScheme")
  // Together these requires guarantee at least one history slot, since the interval is positive
  // and no longer than the window.
  require(checkMemoryUsageEventInterval <= memoryUsageCheckWindowLength,
    s"${MR3Conf.MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS} should be no greater than " +
      s"${MR3Conf.MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS}: $checkMemoryUsageEventInterval > $memoryUsageCheckWindowLength")
  require(checkMemoryUsageEventInterval > 0.second,
    s"${MR3Conf.MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS} should be greater than zero: $checkMemoryUsageEventInterval")

  // memoryUsageCheckWindowLength and checkMemoryUsageEventInterval should not be too small (~1sec)
  private[this] val memoryUsageHistorySize = (memoryUsageCheckWindowLength.toSeconds / checkMemoryUsageEventInterval.toSeconds).toInt
  /**
   * Ring buffer of (running MB, total MB) samples, zero-filled at start; e.g. a 600 s window with
   * a 10 s interval gives 60 slots, and whole-second truncation gives a 25 s window with 10 s
   * interval only 2.
   */
  private[this] val memoryUsageHistory = Array.fill[(Long, Long)](memoryUsageHistorySize)((0L, 0L))
  /**
   * Slot written by the next sample; because writes go round the ring, it also points at the
   * oldest sample.
   */
  private[this] var memoryUsageIndex: Int = 0

  /**
   * The fair scheme makes handle() report usage to the ContainerScheduler on every memory-check
   * tick.
   */
  private[this] val schedulerScheme = appContext.containerScheduler.schedulerScheme

  // It is turned on if 1) memoryUsageCheckScheme is not 'none' or 2) the scheduler scheme is "fair"
  private[this] val memoryUsageCheckSignaler: Option[MemoryUsageCheckSignaler] =
  // The periodic signaler is needed when memory checks are configured or when the fair scheme
  // needs usage reports; otherwise no timer thread is created.
  if (memoryUsageCheckScheme == MR3Constants.MEMORY_USAGE_CHECK_SCHEME_NONE
    && schedulerScheme != MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FAIR)
    None
  else
    Some(new MemoryUsageCheckSignaler(this, checkMemoryUsageEventInterval))

  ////

  private[this] val taskMaxFailedAttempts = containerGroupConf.getTaskMaxFailedAttempts

  /**
   * Flipped by TaskSchedulerEventUpdateRestartContainerWorker, which asserts each update actually
   * changes the value.
   */
  private[scheduler] var restartContainerWorker = false

  // if not positive, delay scheduling is not used
  private[this] var lastTimeCheckAnyHostNoMatchHint: Duration = System.currentTimeMillis().millis
  private[this] val delaySchedulingInterval: Duration = containerGroupConf.getSparkDelaySchedulingInterval.millis

  private def useDelayScheduling: Boolean = delaySchedulingInterval > 0.millis

  ////

  LOG.info(s"TaskScheduler created: $taskAttemptQueue ${containerGroup.name} ${containerGroup.id} " +
    s"${containerGroupConf.getTaskAttemptQueueScheme}")

  /**
   * Stores the communicator before the handler starts, registers with the ResourceScheduler and
   * then the ContainerScheduler, and only then marks the scheduler as registered so that stop()
   * unregisters only after both registrations are done.
   */
  def start(taskCommunicator: TaskCommunicator): Unit = {
    this.taskCommunicator = taskCommunicator
    this.startHandler()
    resourceScheduler.registerTaskScheduler(this)
    containerKindId = appContext.containerScheduler.register(this)
    registeredToResourceScheduler = true
    if (useQueueOpt) {
      // With delay scheduling the queue uses the default check flag, and unmatched hints are
      // served by the periodic pass in handle(); without it, the queue checks all candidates.
      if (useDelayScheduling) taskAttemptQueue.setCheckFlag(TaskAttemptQueue.BIT_check_DEFAULT)
      else taskAttemptQueue.setCheckFlag(TaskAttemptQueue.BIT_check_ALL)
    }
    // The timer starts last, so the first memory-check event arrives after registration and the
    // check flags are already set.
    memoryUsageCheckSignaler.foreach(s => s.start())
    LOG.info(s"TaskScheduler started: ${containerGroup.name} ${containerGroup.id}")
  }

  /**
   * Stops the timer first so no further memory-check events are produced, then stops the handler
   * and unregisters only if start() got far enough to register.
   */
  def stop(): Unit = {
    if (stopped.compareAndSet(false, true)) {
      memoryUsageCheckSignaler.foreach(s => s.stop())
      this.stopHandler()
      if (registeredToResourceScheduler) {
        appContext.containerScheduler.unregister(containerGroup.id)
        resourceScheduler.unregisterTaskScheduler(containerGroup)
      }
      containerGroup.stopTaskEventDispatcher()
      LOG.info(s"TaskScheduler stopped: ${containerGroup.name} ${containerGroup.id}, ${taskAttemptQueue.numQueuedTaskAttempts} TaskAttempts")
    }
  }

  /**
   * Dispatches one event, then runs three steps common to all events: the throttled
   * delay-scheduling pass, the ScaleIn exit check and consistency assertions on tickets and free
   * views.
   */
  def handle(event: TaskSchedulerEvent): Unit = {
    event match {
      case TaskSchedulerEventTaskAttemptLaunchRequest(launchRequests) =>
        taskAttemptLaunchRequest(launchRequests)
        // New work may need Containers, so requests are reconsidered immediately after enqueuing
        // and any launch attempt.
        checkSendContainerRequests()
        // A finished group with no ContainerView must not receive new work; the assertion reports
        // the finished flag if it does.
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventWorkerVertexFinished(vertexId, isFinal) =>
        workerVertexFinished(vertexId, isFinal)
        // Killing a final vertex may empty the queue, in which case outstanding tickets are
        // cancelled.
        checkCancelContainerRequests()
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventWorkerVertexJoining(vertexIds) =>
        workerVertexJoining(vertexIds)
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventWorkerVertexFinishedScheduling(vertexId) =>
        workerVertexFinishedScheduling(vertexId)
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventWorkerVertexSourceComplete(vertexId) =>
        workerVertexSourceComplete(vertexId)
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventWorkerVertexDestComplete(vertexId) =>
        workerVertexDestComplete(vertexId)

      // The rerun is queued first; the deadlock check then verifies that the attempt is still
      // queued before preempting or killing anything.
      case TaskSchedulerEventTaskAttemptRerunRequest(rerunRequest, taskAttemptToBeFinishedLater, checkDeadlock) =>
        taskAttemptRerunRequest(rerunRequest)
        checkSendContainerRequests()
        if (checkDeadlock) {
          checkDeadlockRerunRequest(rerunRequest, taskAttemptToBeFinishedLater)
        }
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")
        // A rerun usually follows a failure, so this may clear failed TaskIDs that would otherwise
        // keep the queue stuck.
        checkTaskAttemptStuckFromFailedTaskIds()

      case TaskSchedulerEventTaskAttemptKillRequest(taskAttempt, timeoutWithoutLaunch) =>
        taskAttemptKillRequest(taskAttempt, timeoutWithoutLaunch)
        checkCancelContainerRequests()
        // A kill can remove the last ContainerView's work after the group finished, so the stop
        // condition is rechecked.
        checkStop()

      case TaskSchedulerEventTaskAttemptLaunched(taskAttemptId, containerId) =>
        containerViewGroup.taskAttemptLaunched(taskAttemptId, containerId)
        checkStop()

      case TaskSchedulerEventTaskAttemptFinished(taskAttempt, isCompletedWithFailure) =>
        containerViewGroup.taskAttemptFinished(taskAttempt, isCompletedWithFailure)
        checkCancelContainerRequests()
        checkStop()

      case TaskSchedulerEventResumeAssignTaskAttempt(containerId) =>
        containerViewGroup.resumeAssignTaskAttempt(containerId)
        checkCancelContainerRequests()

      case TaskSchedulerEventUpdateSleepTaskMemory(containerId, sleepTaskMemoryMb) =>
        containerViewGroup.updateSleepTaskMemory(containerId, sleepTaskMemoryMb)
        checkCancelContainerRequests()

      // Each ticket is matched first, then autoscaling bookkeeping runs over the whole batch, so
      // unknown tickets are already released before scale-out tracking sees them.
      case TaskSchedulerEventContainerAllocated(containerTickets, reservedInResourceScheduler, containerHost) =>
        containerTickets.foreach { c =>
          containerAllocated(c._1, c._2, reservedInResourceScheduler, containerHost)
        }

        if (autoScalingEnabled) {
          containerAllocatedInAutoScaling(containerTickets)
        }

        checkSendCancelContainerRequests()
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventContainerCompleted(containerIds, reservedInResourceScheduler) =>
        // Counted before containerCompleted() runs, so the lookup sees the allocated views as they
        // were when the event arrived; ids without an allocated view are not counted.
        containerIds.foreach { containerId =>
          containerViewGroup.getAllocatedContainerView(containerId).foreach { _ =>
            numContainersCompleted += 1
          }
        }

        containerIds.foreach(containerId => containerViewGroup.containerCompleted(containerId, reservedInResourceScheduler))

        if (autoScalingEnabled) {
          // Each completed Container is removed from scale-out tracking, which may end a scale-out
          // early.
          containerIds.foreach(containerId => containerLaunchFailedOrStopRequestedOrCompletedInAutoScaling(containerId))
        }

        checkSendCancelContainerRequests()
        checkStop()
        checkTaskAttemptStuckFromFailedTaskIds()

      case TaskSchedulerEventContainerLaunched(containerId, physicalHost, logicalHost) =>
        containerViewGroup.containerLaunched(containerId, physicalHost, logicalHost)

        if (autoScalingEnabled) {
          containerLaunchedInAutoScaling(containerId)
        }

        // A launched Container may end a scale-out or change demand, and with autoscaling and no
        // allocated views this can start a scale-out from zero.
        checkSendCancelContainerRequests()
        checkStop()

      case TaskSchedulerEventContainerLaunchFailed(containerId) =>
        containerViewGroup.containerLaunchFailed(containerId)

        if (autoScalingEnabled) {
          containerLaunchFailedOrStopRequestedOrCompletedInAutoScaling(containerId)
        }

        checkSendCancelContainerRequests()
        checkStop()
        // Launch failures reduce capacity, which is the case the stuck-queue check looks for.
        checkTaskAttemptStuckFromFailedTaskIds()

      case TaskSchedulerEventContainerStopRequested(containerId) =>
        containerViewGroup.containerStopRequested(containerId)

        if (autoScalingEnabled) {
          containerLaunchFailedOrStopRequestedOrCompletedInAutoScaling(containerId)
        }

        checkSendCancelContainerRequests()
        checkStop()

      case TaskSchedulerEventDAGStarted(dagId, sparkJobPriority) =>
        // Records the DAG and passes its Spark job priority to the queue.
        dagStarted(dagId, sparkJobPriority)

      case TaskSchedulerEventDAGLeaving(dagId, sparkJobPriority) =>
        dagLeaving(dagId, sparkJobPriority)

      case TaskSchedulerEventStopCrossDAGReuse =>
        stopCrossDagReuse()

      case TaskSchedulerEventStopContainerWorkersGracefully(stopAll, containerId) =>
        stopContainerWorkersGracefully(stopAll, containerId)

      case TaskSchedulerEventContainerGroupFinished =>
        containerGroupFinished()
        checkStop()

      case TaskSchedulerEventContainerTimeout(containerId) =>
        containerViewGroup.containerTimeout(containerId)

      case TaskSchedulerEventStopNewTask(containerId) =>
        containerViewGroup.stopNewTask(containerId)

      // Memory is sampled only when a check scheme is configured; the fair-scheme usage report
      // below runs regardless.
      case TaskSchedulerEventCheckMemoryUsage =>
        if (memoryUsageCheckScheme != MR3Constants.MEMORY_USAGE_CHECK_SCHEME_NONE) {
          val (currentMemoryUsage, cumulativeMemoryUsage, memoryUsagePercent) = calculateMemoryUsagePercent()

          if (autoScalingEnabled) {
            checkAutoScaling(memoryUsagePercent)
          }
          // After the group finishes, its series have been removed, and publishing again would
          // recreate them through labels().
          if (prometheusEnabled && !isContainerGroupFinished) {
            updatePrometheus(currentMemoryUsage, cumulativeMemoryUsage, memoryUsagePercent)
          }
        }

        // report the usage of this TaskScheduler to ContainerScheduler for the fair scheme
        if (schedulerScheme == MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FAIR) {
          // Reports pending tickets, ContainerViews still waiting for a Container, and allocated
          // ContainerViews.
          val taskSchedulerUsage = TaskSchedulerUsage(
            currentContainerTickets.size,
            numInitialContainerViews,
            containerViewGroup.numAllocatedContainerViews)
          appContext.dispatchToContainerScheduler(ContainerSchedulerEventTaskSchedulerUsage(containerGroup.id, taskSchedulerUsage))
        }

      case TaskSchedulerEventUpdateRestartContainerWorker(restart) =>
        assert(restartContainerWorker != restart)
        restartContainerWorker = restart
        taskCommunicator.updateRestartContainerWorker(restart)
        LOG.info(s"Updated restartContainerWorker: ${containerGroup.name} ${containerGroup.id} $restart")

      // Only valid while restart is enabled; ContainerViewGroup decides which ContainerWorkers to
      // restart given the desired count.
      case TaskSchedulerEventRequestRestartContainerWorker(desiredNumContainerWorkersOwned) =>
        assert(restartContainerWorker)
        LOG.info(s"Restarting ContainerWorker: ${containerGroup.name} ${containerGroup.id} $desiredNumContainerWorkersOwned")
        containerViewGroup.requestRestart(desiredNumContainerWorkersOwned)

      case TaskSchedulerEventCheckSendContainerRequests =>
        checkSendContainerRequests()

      case TaskSchedulerEventUpdateAutoScaling(autoScaleOutThresholdPercent, autoScaleInThresholdPercent, autoScaleInMinHosts, autoScaleOutNumInitialContainers) =>
        // Invalid values are logged and dropped inside updateAutoScaling(), so this event never
        // throws on bad input.
        updateAutoScaling(autoScaleOutThresholdPercent, autoScaleInThresholdPercent, autoScaleInMinHosts, autoScaleOutNumInitialContainers)
    }

    // Runs at most once per interval: with a 3000 ms interval, events within 3000 ms of the last
    // pass skip it, and the first event more than 3000 ms later triggers it.
    if (useQueueOpt && useDelayScheduling) {
      val currentTime = System.currentTimeMillis().millis
      if (currentTime - lastTimeCheckAnyHostNoMatchHint > delaySchedulingInterval) {
        lastTimeCheckAnyHostNoMatchHint = currentTime

        // Only worth trying when something is queued and some running ContainerView has idle
        // resource to accept an attempt whose hint matches no host.
        if (taskAttemptQueue.nonEmpty && containerViewGroup.existsRunningContainerViewWithFreeResource) {
          LOG.info(s"Trying to launch TaskAttempts with no matching host: " +
            s"${containerViewGroup.getContainerViewIdleResource}")
          containerViewGroup.tryLaunchUpToAnyHostNoMatchHint()
        }
      }
    }

    ///////////////////////////////////////////////////////////////////////////

    if (autoScalingEnabled) {
      // ScaleIn also ends here as soon as no allocated ContainerView remains, without waiting for
      // the grace period checked in checkAutoScaling().
      autoScalingState match {
        case AutoScalingState.ScaleIn =>
          if (containerViewGroup.numAllocatedContainerViews == 0) {
            // all retired ContainerWorkers have completed
            resetToAutoScalingStateStable()
          }
        case _ =>
      }
    }

    // Without autoscaling, under the Local or YARN resource scheduler, a non-empty queue must
    // always be backed by at least one pending ticket or initial ContainerView.
    assert(autoScalingEnabled || taskAttemptQueue.isEmpty ||
      (containerGroup.resourceSchedulerType != ResourceSchedulerTypeLocal && containerGroup.resourceSchedulerType != ResourceSchedulerTypeYarn) ||
      currentContainerTickets.size + numInitialContainerViews > 0,
      s"$currentContainerTickets $numInitialContainerViews")

    // Under the Local scheduler with the NoWait kill policy and no autoscaling, no ContainerView
    // may sit free while attempts are queued.
    assert(autoScalingEnabled || containerGroup.resourceSchedulerType != ResourceSchedulerTypeLocal ||
      taskAttemptQueue.isEmpty ||
      containerGroup.containerKillPolicy != KillPolicyNoWait ||
      numFreeContainerViews == 0,
      s"$numFreeContainerViews")
  }

  /**
   * When few ContainerViews exist, queued attempts may be refused because of TaskIDs that failed
   * on them; clearing those entries and retrying a launch can unblock the queue.
   */
  private def checkTaskAttemptStuckFromFailedTaskIds(): Unit = {
    if (canExistTaskAttemptStuckAfterFailure) {
      LOG.warn("TaskAttemptQueue non-empty with only " + s"${containerViewGroup.numAllocatedContainerViews} ContainerView(s)")
      LOG.debug(s"TaskAttempts in TaskAttemptQueue: ${taskAttemptQueue.getTaskAttempts}")

      // clear failed TaskIDs that may block the TaskAttempts in TaskAttemptQueue
      val failedTaskIdsCleared = containerViewGroup.tryClearFailedTaskIds(taskAttemptQueue.existsTaskAttemptWithTaskId)
      if (failedTaskIdsCleared) {
        LOG.info("failedTaskIds cleared, retrying to launch TaskAttempts")
        containerViewGroup.tryLaunchNewTaskAttempts(isNormalLaunchRequest = false)
      }
    }
  }

  /**
   * E.g. with a maximum of 4 failed attempts, 2 allocated ContainerViews and a non-empty queue,
   * this is true and the clearing step runs.
   */
  private def canExistTaskAttemptStuckAfterFailure: Boolean =
    containerViewGroup.numAllocatedContainerViews < taskMaxFailedAttempts && taskAttemptQueue.nonEmpty

  /**
   * All requests must belong to this group; their location hints are converted to host/rack form
   * before enqueueing, because the queue only stores host/rack hints.
   */
  private def taskAttemptLaunchRequest(launchRequests: Seq[TaskAttemptLaunchRequest[_]]): Unit = {
    assert(launchRequests.nonEmpty)
    assert(launchRequests.forall(_.taskAttempt.task.containerGroupId == launchRequests.head.taskAttempt.task.containerGroupId))
    assert(launchRequests.head.taskAttempt.task.containerGroupId == containerGroup.id)

    val adjustedLaunchRequests = launchRequests.map(r => adjustLaunchTaskLocationHint(r))

    taskAttemptQueue.enqueue(adjustedLaunchRequests)
    containerViewGroup.tryLaunchNewTaskAttempts(isNormalLaunchRequest = true)
  }

  /**
   * Only a final finish kills the vertex's queued attempts; a non-final finish leaves the queue
   * unchanged.
   */
  private def workerVertexFinished(vertexId: VertexID, isFinal: Boolean): Unit = {
    if (isFinal) {
      taskAttemptQueue.killVertex(vertexId)
    }
  }

  private def workerVertexJoining(vertexIds: Set[VertexID]): Unit = {
    LOG.info(s"workerVertexJoining() $name $vertexIds")
  }

  private def workerVertexFinishedScheduling(vertexId: VertexID): Unit = {
    LOG.info(s"workerVertexFinishedScheduling() $name $vertexId")
  }

  /**
   * Forwarded to the queue, which may change which of the vertex's queued attempts become
   * eligible.
   */
  private def workerVertexSourceComplete(vertexId: VertexID): Unit = {
    taskAttemptQueue.notifyVertexSourceComplete(vertexId)
  }

  private def workerVertexDestComplete(vertexId: VertexID): Unit = {
    assert(false)
    LOG.info(s"workerVertexDestComplete() $name $vertexId")
    containerViewGroup.workerVertexDestComplete(vertexId)
  }

  /**
   * Reruns go through the queue's rerun path with an adjusted hint, and the launch attempt is
   * marked as not a normal launch request.
   */
  private def taskAttemptRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Unit = {
    assert(rerunRequest.taskAttempt.task.containerGroupId == containerGroup.id)

    taskAttemptQueue.enqueueRerun(adjustRerunTaskLocationHint(rerunRequest))
    containerViewGroup.tryLaunchNewTaskAttempts(isNormalLaunchRequest = false)
  }

  /**
   * A rerun attempt may be unable to run because descendant attempts occupy the ContainerWorkers;
   * this tries, in order, to preempt a descendant of the lowest priority, to finish the pending
   * attempt now, and finally to kill all running descendants.
   */
  private def checkDeadlockRerunRequest(rerunRequest: TaskAttemptRerunRequest[_],
                                        taskAttemptToBeFinishedLater: Option[(WorkerTaskAttempt, Boolean)]): Unit = {

    // taskAttempt may have finished or may have been killed, so we should check if taskAttempt is still in TaskAttemptQueue
    val taskAttemptStillExists = taskAttemptQueue.containsRerunRequest(rerunRequest)

    if (taskAttemptStillExists) {
      // preempt the first ContainerWorker that successfully reassigns its currently running TaskAttempt
      //   (that belongs to a Vertex in runningDescedentVertexIdsWithLowestPriority) to rerunRequest
      val (runningDescendentVertexIds, runningDescendentVertexIdsWithLowestPriority) = getRunningDescendentVertexIdsWithLowestPriority(rerunRequest)
      if (runningDescendentVertexIdsWithLowestPriority.isEmpty) {
        LOG.info(s"No descendent TaskAttempts running, so skip checking deadlock: ${rerunRequest.taskAttempt}")
      } else {
        LOG.info(s"Descendent TaskAttempts running, so check deadlock: ${rerunRequest.taskAttempt}, $runningDescendentVertexIdsWithLowestPriority")
        var preemptedTaskAttempts: Seq[WorkerTaskAttempt] = Seq.empty
        // find stops at the first vertex whose preemption succeeds, so preemptedTaskAttempts holds
        // that vertex's result, or the empty result of the last try.
        runningDescendentVertexIdsWithLowestPriority.find { case descendentVertexId =>
          preemptedTaskAttempts = containerViewGroup.preemptThenRegisterRerunRequest(descendentVertexId, rerunRequest)
          preemptedTaskAttempts.nonEmpty
        }
        if (preemptedTaskAttempts.nonEmpty) {
          LOG.info(s"Preempted descendent TaskAttempts: $preemptedTaskAttempts")
          taskAttemptQueue.removeRerunRequest(rerunRequest)  // argument should be rerunRequest, not taskAttempt
        }
        else if (taskAttemptToBeFinishedLater.isDefined) {
          LOG.info(s"No descendent TaskAttempts to preempt, so finish now: ${taskAttemptToBeFinishedLater.get}")
          // If a ContainerView accepts the early finish, the rerun is handed over to it and leaves
          // the queue; otherwise descendants are killed.
          val containerViewOpt = containerViewGroup.finishNowThenRegisterRerunRequest(taskAttemptToBeFinishedLater.get, rerunRequest)
          if (containerViewOpt.isDefined) {
            taskAttemptQueue.removeRerunRequest(rerunRequest)
          } else {
            // TaskAttempt not running either, so kill all descendant TaskAttempts
            LOG.warn(s"TaskAttempt not running, so kill all descendent TaskAttempts: $runningDescendentVertexIds")
            containerViewGroup.killTaskAttemptsWithVertexIds(runningDescendentVertexIds)
          }
        } else {
          LOG.warn(s"Kill all descendent TaskAttempts: $runningDescendentVertexIds")
          containerViewGroup.killTaskAttemptsWithVertexIds(runningDescendentVertexIds)
        }
      }
    }
  }

  // returns (descendantVertexIds, descendantVertexIdsWithLowestPriority)
  private def getRunningDescendentVertexIdsWithLowestPriority(rerunRequest: TaskAttemptRerunRequest[_]): (Seq[VertexID], Seq[VertexID]) = {
    // Lowest priority is the largest numeric priority value: for running descendants with
    // priorities 2, 5 and 5, the result keeps the two vertices with 5.
    val allDescedentVertexIds = rerunRequest.taskAttempt.task.vertex.allDescendentVertexIds
    // Only descendants that currently have running attempts are considered; with none, both
    // returned sequences are empty.
    val runningDescedentVertexIds = containerViewGroup.collectDescendentVertexIds(allDescedentVertexIds).toSeq
    if (runningDescedentVertexIds.nonEmpty) {
      val dag = rerunRequest.taskAttempt.task.vertex.dag
      val lowestPriority = runningDescedentVertexIds.map(id => dag.getVertexWithId(id).priority).max
      val runningDescedentVertexIdsWithLowestPriority = runningDescedentVertexIds.filter(id => dag.getVertexWithId(id).priority == lowestPriority)
      (runningDescedentVertexIds, runningDescedentVertexIdsWithLowestPriority)
    } else {
      (Nil, Nil)
    }
  }

  /**
   * Running attempts are killed through ContainerViewGroup first; only when nothing was killed
   * there is the queue searched, and daemon attempts are never queued here.
   */
  private def taskAttemptKillRequest(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Unit = {
    val taskAttemptsKilled = containerViewGroup.taskAttemptKillRequest(taskAttempt, timeoutWithoutLaunch)
    if (taskAttemptsKilled.isEmpty) {
      taskAttempt match {
        case workerTaskAttempt: WorkerTaskAttempt =>
          if (taskAttemptQueue.tryKillTaskAttempt(workerTaskAttempt))
            LOG.info(s"taskAttemptKillRequest() removes a queued $workerTaskAttempt")
          else
            LOG.warn(s"taskAttemptKillRequest(): unknown $workerTaskAttempt")
        case _ =>
          LOG.warn(s"taskAttemptKillRequest(): unknown DaemonTaskAttempt $taskAttempt")
      }
    }
  }

  /**
   * Every allocation is counted, but only a ticket still pending is turned into a ContainerView; a
   * ticket already cancelled, for example by cancelAllContainerRequests() or a scale-out timeout,
   * has its Container released.
   */
  private def containerAllocated(containerTicket: Long, container: Container, reservedInResourceScheduler: Boolean, containerHost: Option[ContainerHost]): Unit = {
    numContainersAllocated += 1

    if (currentContainerTickets.contains(containerTicket)) {
      currentContainerTickets -= containerTicket
      containerViewGroup.containerAllocated(containerTicket, container, reservedInResourceScheduler, containerHost)
    } else {
      LOG.warn(s"Container ticket already cancelled: $containerTicket")
      releaseUnusedContainer(container)
    }
  }

  private def dagStarted(dagId: DAGID, sparkJobPriority: Int): Unit = {
    LOG.info(s"$name dagStarted(): $dagId")

    // The DAG is recorded here and removed in dagLeaving(), which asserts it is still present.
    dagsInScheduling += dagId

    taskAttemptQueue.dagStarted(dagId, sparkJobPriority)
  }

  /**
   * Tears down in order: the scheduling set, the queue, the ContainerViews, then the communicator.
   */
  private def dagLeaving(dagId: DAGID, sparkJobPriority: Int): Unit = {
    assert(dagsInScheduling.contains(dagId), s"$dagsInScheduling $dagId")

    LOG.info(s"$name dagLeaving() called: $dagId $numContainerRequests $numContainersAllocated $numContainersCompleted $numContainersReleased")

    dagsInScheduling -= dagId

    taskAttemptQueue.dagLeaving(dagId, sparkJobPriority)

    containerViewGroup.dagLeaving(dagId)

    taskCommunicator.notifyDagLeaving(dagId)
  }

  /**
   * Switches future reuse to intra-DAG and asks ContainerViewGroup to stop all ContainerWorkers;
   * repeated calls do nothing once reuse is no longer cross-DAG.
   */
  private def stopCrossDagReuse(): Unit = {
    assert(!isContainerGroupFinished)
    LOG.info(s"$name stopCrossDagReuse() in ${reuseConfig.reuseType}")

    if (reuseConfig.reuseType == CrossDAGContainerReuse) {
      reuseConfig = ContainerView.intraDagReuseConfig
      containerViewGroup.stopCrossDagReuse(stopAll = true, containerId = None)   // stop those ContainerWorkers that are currently idle
    }
  }

  /**
   * Outside cross-DAG reuse the request is ignored.
   */
  private def stopContainerWorkersGracefully(stopAll: Boolean, containerId: Option[ContainerID]): Unit = {
    if (reuseConfig.reuseType == CrossDAGContainerReuse) {
      containerViewGroup.stopCrossDagReuse(stopAll, containerId)
    }
  }

  /**
   * Idempotent: the second call only logs. The first kills every queued attempt, finishes all
   * ContainerViews and removes this group's metric series.
   */
  private def containerGroupFinished(): Unit = {
    assert(!containerGroup.isOpenForCrossDagReuse)
    LOG.info(s"$name containerGroupFinished() $isContainerGroupFinished")
    if (!isContainerGroupFinished) {
      taskAttemptQueue.killAll()
      containerViewGroup.containerGroupFinished()

      if (prometheusEnabled) {
        // This group's metric series are removed once it finishes, and not published again.
        TaskScheduler.prometheusMetrics.removeGaugeCounter(containerGroup.id.toString)
      }

      // stop() is called by checkStop() after all Containers have completed
      isContainerGroupFinished = true
    }
  }

  /**
   * Host/rack hints pass through unchanged by a cast; task hints are replaced with the hosts of
   * the Container that ran the referenced task.
   */
  private def adjustLaunchTaskLocationHint(launchRequest: TaskAttemptLaunchRequest[_]): TaskAttemptLaunchRequest[TaskLocationHintHostRack] = {
    launchRequest.taskLocationHint match {
      case _: TaskLocationHintHostRack =>
        launchRequest.asInstanceOf[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]
      case TaskLocationHintTask(vertexName, taskIndex) =>
        val hintHostRack = convertTaskLocationHintTask(launchRequest.taskAttempt, vertexName, taskIndex)
        TaskAttemptLaunchRequest(launchRequest.taskAttempt, hintHostRack)
    }
  }

  /**
   * Same conversion as for launch requests, keeping the rerun's high-priority flag.
   */
  private def adjustRerunTaskLocationHint(rerunRequest: TaskAttemptRerunRequest[_]): TaskAttemptRerunRequest[TaskLocationHintHostRack] = {
    rerunRequest.taskLocationHint match {
      case _: TaskLocationHintHostRack =>
        rerunRequest.asInstanceOf[TaskAttemptRerunRequest[TaskLocationHintHostRack]]
      case TaskLocationHintTask(vertexName, taskIndex) =>
        val hintHostRack = convertTaskLocationHintTask(rerunRequest.taskAttempt, vertexName, taskIndex)
        TaskAttemptRerunRequest(rerunRequest.taskAttempt, hintHostRack, rerunRequest.useHighPriority)
    }
  }

  // use the hosts of the Container that ran the given Task as the location hint
  private def convertTaskLocationHintTask(taskAttempt: WorkerTaskAttempt, vertexName: String, taskIndex: Int): TaskLocationHintHostRack = {
    // If that task's Container still has an allocated ContainerView, the hint lists its logical
    // host and then its physical host; if the view is gone, the host list is empty; with no
    // Container recorded, the hint is unknown.
    val taskContainerId = taskAttempt.getTaskContainerId(vertexName, taskIndex)
    taskContainerId match {
      case Some(containerId) =>
        val containerView = containerViewGroup.getAllocatedContainerView(containerId)
        assert(!containerView.isDefined || containerView.get.physicalHost != null)
        val hintHosts: Seq[String] = containerView.map(cv => List(cv.logicalHost, cv.physicalHost)).getOrElse(Nil)
        TaskLocationHintHostRack(hintHosts, Nil, true)
      case None =>
        TaskLocationHint.unknown
    }
  }

  /**
   * Unlike checkSendContainerRequests(), this also cancels all outstanding tickets once the queue
   * is empty.
   */
  private def checkSendCancelContainerRequests(): Unit = {
    if (!autoScalingEnabled) {
      if (taskAttemptQueue.nonEmpty) {
        sendContainerRequest()
      } else if (currentContainerTickets.nonEmpty) {
        cancelAllContainerRequests()
      }
    } else {
      if (autoScalingState == AutoScalingState.Stable && containerViewGroup.numAllocatedContainerViews == 0) {
        // Passing 100 always meets the scale-out threshold (at most 100) and never the scale-in
        // threshold (below 100), so this can only start a scale-out from zero, and only if
        // attempts are queued.
        checkAutoScaling(100)
      }
    }
  }

  private def checkSendContainerRequests(): Unit = {
    if (!autoScalingEnabled) {
      if (taskAttemptQueue.nonEmpty) {
        sendContainerRequest()
      }
    } else {
      // in autoscaling, ContainerRequests are sent in checkAutoScaling()
      if (autoScalingState == AutoScalingState.Stable && containerViewGroup.numAllocatedContainerViews == 0) {
        checkAutoScaling(100)
      }
    }
  }

  ////

  private def updateAutoScaling(newAutoScaleOutThresholdPercent: Int,
                                newAutoScaleInThresholdPercent: Int,
                                newAutoScaleInMinHosts: Int,
                                newAutoScaleOutNumInitialContainers: Int): Unit = {
    // Applies the same range rules as the constructor, plus non-negative minimum hosts and initial
    // Containers; if any check fails, none of the four values is changed.
    val isValidUpdate = (0 < newAutoScaleOutThresholdPercent && newAutoScaleOutThresholdPercent <= 100
      && 0 <= newAutoScaleInThresholdPercent && newAutoScaleInThresholdPercent < 100
      && newAutoScaleOutThresholdPercent > newAutoScaleInThresholdPercent
      && newAutoScaleInMinHosts >= 0
      && newAutoScaleOutNumInitialContainers >= 0)
    if (isValidUpdate) {
      autoScaleOutThresholdPercent = newAutoScaleOutThresholdPercent
      autoScaleInThresholdPercent = newAutoScaleInThresholdPercent
      autoScaleInMinHosts = newAutoScaleInMinHosts
      autoScaleOutNumInitialContainers = newAutoScaleOutNumInitialContainers
      LOG.info(s"Update autoscaling configuration: $autoScaleOutThresholdPercent $autoScaleInThresholdPercent $autoScaleInMinHosts $autoScaleOutNumInitialContainers")
    } else {
      // The logged values are the current ones, because a rejected update leaves them unchanged.
      LOG.warn(s"Ignore autoscaling configuration: $autoScaleOutThresholdPercent $autoScaleInThresholdPercent $autoScaleInMinHosts $autoScaleOutNumInitialContainers")
    }
  }

  /**
   * With autoscaling, pending tickets are cancelled only when a scale-out times out.
   */
  private def checkCancelContainerRequests(): Unit = {
    if (!autoScalingEnabled) {
      if (taskAttemptQueue.isEmpty && currentContainerTickets.nonEmpty) {
        cancelAllContainerRequests()
      }
    }
  }

  ////

  private def sendContainerRequest(): Unit = {
    // Callers guarantee no autoscaling and a non-empty queue.
    assert(!autoScalingEnabled && taskAttemptQueue.nonEmpty, s"$autoScalingEnabled ${taskAttemptQueue.nonEmpty}")

    // Allocated views plus pending tickets count against the maximum, so no requests are sent once
    // the group is full.
    if (containerViewGroup.numAllocatedContainerViews + currentContainerTickets.size < maxNumContainerViews) {
      val rawTotalResource = resourceScheduler.currentAvailableResourceForContainer(containerGroup.containerResource,
        schedulerScheme, containerKindId, containerGroup.id)
      val totalResource = {
        if (MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FIFO == schedulerScheme) {
          // rawTotalResource is the total capacity allocated to this TaskScheduler
          // We subtract the resource currently used by running ContainerWorker
          // For simplicity, our computation ignores the amount of sleep memory in TaskAttempts
          // (so it may slighly differ from the exact amount of resource being used)
          val t = rawTotalResource - containerResource * containerViewGroup.numRunningContainerViews
          t.maxAtLeast(containerResource)  // return containerResource if (t <= 0)
        } else {
          rawTotalResource
        }
      }

      // E.g. with a maximum of 10, 6 allocated views and 2 pending tickets, at most 2 new requests
      // are sent whatever the resource allows.
      val numNewContainerRequests = Math.min(getNumNewContainerRequests(totalResource),
        maxNumContainerViews - (containerViewGroup.numAllocatedContainerViews + currentContainerTickets.size))
      if (numNewContainerRequests > 0) {
        LOG.info(s"$name sendContainerRequest(): $totalResource $numNewContainerRequests")
        enqueueContainerRequests(numNewContainerRequests)
      } else {
        // Sending nothing while owning nothing is only expected under Kubernetes, where resource
        // can be temporarily insufficient.
        if (currentContainerTickets.size + containerViewGroup.numAllocatedContainerViews == 0) {
          assert(containerGroup.resourceSchedulerType == ResourceSchedulerTypeKubernetes)
          LOG.warn(s"Cannot send ContainerRequests - insufficient resource: $totalResource")
        }
      }
    }
  }

  /**
   * Fresh tickets are created, submitted as one batch, then recorded as pending; the tickets are
   * returned so scale-out can track them.
   */
  private def enqueueContainerRequests(numNewContainerRequests: Int): Iterable[Long] = {
    val newContainerRequests = Array.tabulate[TaskSchedulerContainerRequest](numNewContainerRequests)(_ => createContainerRequest())
    resourceScheduler.enqueueContainerRequests(containerGroup.id, newContainerRequests)
    newContainerRequests.foreach(containerRequest => currentContainerTickets += containerRequest.containerTicket)
    numContainerRequests += newContainerRequests.size
    newContainerRequests.map(_.containerTicket)
  }

  private def getNumNewContainerRequests(totalResource: Utils.MR3Resource): Int = {
    import scala.math.{min, max}

    // NOTE: m, k, and p are all expressed in terms of Container, not ContainerWorker
    // m: TaskAttempts to run vs. p: Containers owned
    val m: Int = getNumContainersForQueuedTaskAttempts
    // p counts capacity already on its way: pending tickets and ContainerViews still waiting for a
    // Container.
    val p: Int = currentContainerTickets.size + numInitialContainerViews

    // k: total amount of resources vs. p: resources already owned
    val k: Int = totalResource / containerResource

    // E.g. m = 5, p = 2, k = 4 gives min(3, 2) = 2; when p already covers demand or resource, the
    // result is 0.
    min(max(m - p, 0), max(k - p, 0))   // # new ContainerRequests to be sent
  }

  private def getNumContainersForQueuedTaskAttempts: Int = {
    // Rounds up: 10000 MB of queued demand with a 4096 MB worker gives (10000 + 4095) / 4096 = 3
    // Containers.
    if (containerGroup.combineTaskAttempts) {   // ceiling((TaskAttempt resource vs. worker resource)
      ((taskAttemptQueue.resourceForQueuedTaskAttempts.memoryMb + workerResource.memoryMb - 1) / workerResource.memoryMb).toInt
    } else {
      taskAttemptQueue.numQueuedTaskAttempts    // # TaskAttempts = # Containers
    }
  }

  /**
   * Empty host and rack lists make the request carry no locality.
   */
  private def createContainerRequest(): TaskSchedulerContainerRequest = {
    val containerTicket = TaskScheduler.newContainerTicket()
    new TaskSchedulerContainerRequest(containerGroup.containerResource, Nil, Nil, initPriority, containerTicket, this)
  }

  /**
   * Tells the ResourceScheduler to cancel every pending ticket and forgets them, so any Container
   * that still arrives is released in containerAllocated().
   */
  private def cancelAllContainerRequests(): Unit = {
    resourceScheduler.cancelContainerRequests(containerGroup.id, currentContainerTickets.toSeq)
    currentContainerTickets.clear()
  }

  /**
   * Removes only the listed tickets from the pending set; other pending tickets stay active.
   */
  private def cancelContainerRequests(containerTickets: Seq[Long]): Unit = {
    // the caller of this method should handle pendingContainerTickets
    resourceScheduler.cancelContainerRequests(containerGroup.id, containerTickets)
    currentContainerTickets --= containerTickets
  }

  /**
   * Sends one stop request per Container to the AM container handler.
   */
  private def sendStopLaunchingContainers(containerIds: Seq[ContainerID]): Unit = {
    containerIds.foreach(containerId => appContext.dispatchToAmContainer(AMContainerEventContainerStopRequest(containerId)))
  }

  ////

  // stop() is called only after all Containers are stopped (where containerViewGroup has no ContainerView)
  private def checkStop(): Unit =
    // Runs stop() once the group has finished and no ContainerView remains; stop() itself ignores
    // repeat calls.
    if (stopTaskScheduler)
      stop()

  private def stopTaskScheduler: Boolean =
    isContainerGroupFinished && !containerViewGroup.hasContainerView

  ////  callbacks for ContainerView

  private[scheduler] def notifyInitialContainerView(): Unit = {
    numInitialContainerViews += 1
  }

  private[scheduler] def notifyNoLongerInitialContainerView(): Unit = {
    numInitialContainerViews -= 1
    assert(numInitialContainerViews >= 0)
  }

  // we allow free ContainerViews to exist even if TaskAttemptQueue is not empty

  private[scheduler] def notifyFreeContainerView(): Unit = {
    numFreeContainerViews += 1
  }

  /**
   * The assertion catches a release without a matching notifyFreeContainerView().
   */
  private[scheduler] def notifyNoLongerFreeContainerView(): Unit = {
    numFreeContainerViews -= 1
    assert(numFreeContainerViews >= 0)
  }

  ////

  private[scheduler] def releaseUnusedContainer(container: Container): Unit = {
    resourceScheduler.releaseUnusedContainer(container)
    numContainersReleased += 1L
  }

  //// memory usage related methods

  private def calculateMemoryUsagePercent(): ((Long, Long), (Long, Long), Int) = {
    val currentMemoryUsage: (Long, Long) = containerViewGroup.calculateMemoryUsage
    logMemoryUsage("current", currentMemoryUsage)

    updateMemoryUsageHistory(currentMemoryUsage)

    // Only the average and maximum schemes are matched; the caller never invokes this under the
    // none scheme.
    val cumulativeMemoryUsage: (Long, Long) = memoryUsageCheckScheme match {
      case MR3Constants.MEMORY_USAGE_CHECK_SCHEME_AVERAGE => calculateAverageMemoryUsageSkipZeroHead
      case MR3Constants.MEMORY_USAGE_CHECK_SCHEME_MAXIMUM => calculateMaximumMemoryUsage
    }
    logMemoryUsage(memoryUsageCheckScheme, cumulativeMemoryUsage)

    // avoid dividing by zero by returning 100 instead of 0
    val cumulativeMemoryUsagePercent: Int =
      // E.g. a window usage of (3000, 8000) gives 3000 * 100 / 8000 = 37. A zero total returns
      // 100, which can trigger scale-out but never scale-in.
      if (currentMemoryUsage._2 != 0 && cumulativeMemoryUsage._2 != 0)
        (cumulativeMemoryUsage._1 * 100 / cumulativeMemoryUsage._2).toInt
      else
        100

    (currentMemoryUsage, cumulativeMemoryUsage, cumulativeMemoryUsagePercent)
  }

  /**
   * Gauges are set to current values, then counters are increased by the deltas accumulated in
   * ContainerViewGroup, which are reset afterwards so the next call publishes only new increments.
   */
  private def updatePrometheus(currentMemoryUsage: (Long, Long), cumulativeMemoryUsage: (Long, Long), memoryUsagePercent: Int): Unit = {
    val label = containerGroup.id.toString
    TaskScheduler.prometheusMetrics.publishContainersTasksHosts(label,
      containerViewGroup.numRunningContainerViews, taskAttemptQueue.numQueuedTaskAttempts,
      containerViewGroup.numLaunchedTaskAttempts, hostContainerViewMap.getHostMap.size)
    TaskScheduler.prometheusMetrics.publishMemoryUsage(label, currentMemoryUsage, cumulativeMemoryUsage, memoryUsagePercent)
    if (autoScalingEnabled) {
      TaskScheduler.prometheusMetrics.publishAutoScaling(label, autoScaleOutThresholdPercent, autoScaleInThresholdPercent)
    }
    TaskScheduler.prometheusMetrics.incrementContainersTasks(label,
      containerViewGroup.deltaNumAllocatedContainerViews, containerViewGroup.deltaNumCompletedTasks,
      containerViewGroup.deltaNumSucceededTasks, containerViewGroup.deltaNumFailedTasks,
      containerViewGroup.deltaNumKilledTasks)
    containerViewGroup.resetDelta()
  }

  //// AutoScalingState related methods

  private def containerAllocatedInAutoScaling(containerTickets: Seq[(Long, Container)]): Unit = {
    autoScalingState match {
      case AutoScalingState.ScaleOut =>
        containerTickets.foreach { case (containerTicket, container) =>
          if (pendingContainerTicketsInScaleOut.contains(containerTicket)) {
            pendingContainerTicketsInScaleOut -= containerTicket
            launchingContainersInScaleOut += container.getId
          } else {
            LOG.warn(s"$name Container allocated in $autoScalingState, but not recognized: $containerTicket")
          }
        }
        assert(!isScaleOutFinished)
      case AutoScalingState.Stable | AutoScalingState.ScaleIn =>
        LOG.warn(s"$name Container allocated in $autoScalingState: $containerTickets")
    }
  }

  /**
   * When the last tracked Container launches, lastScaleOutTime becomes now, so the next scale-in
   * waits the full delay after this scale-out.
   */
  private def containerLaunchedInAutoScaling(containerId: ContainerID): Unit = {
    autoScalingState match {
      case AutoScalingState.ScaleOut =>
        launchingContainersInScaleOut -= containerId
        if (!isScaleOutFinished) {
          // no need to update lastScaleOutTime
        } else {
          lastScaleOutTime = appContext.clock.getTime
          resetToAutoScalingStateStable()
        }
      case AutoScalingState.Stable | AutoScalingState.ScaleIn =>
        LOG.warn(s"$name Container launched in $autoScalingState: $containerId")
    }
  }

  /**
   * A scale-out that ends through failures backdates lastScaleOutTime by the delay, so scale-in is
   * not postponed as it is after a successful launch.
   */
  private def containerLaunchFailedOrStopRequestedOrCompletedInAutoScaling(containerId: ContainerID): Unit = {
    // NOTE: this method can be called multiple times for the same Container in autoscaling
    autoScalingState match {
      case AutoScalingState.ScaleOut =>
        launchingContainersInScaleOut -= containerId
        if (!isScaleOutFinished) {
          // no need to update lastScaleOutTime
        } else {
          lastScaleOutTime = appContext.clock.getTime - autoScaleInDelayAfterScaleOut.toMillis
          resetToAutoScalingStateStable()
        }
      case AutoScalingState.Stable | AutoScalingState.ScaleIn =>
        LOG.warn(s"$name Container removed without running in $autoScalingState: $containerId")
    }
  }

  /**
   * Called with the window usage percentage: Stable decides whether to scale out or in, while
   * ScaleOut and ScaleIn only check whether their grace period has expired.
   */
  private def checkAutoScaling(memoryUsagePercent: Int): Unit = {
    autoScalingState match {
      case AutoScalingState.Stable =>
        // 1. check scale-out
        // 2. check scale-in
        assert(currentContainerTickets.isEmpty, s"$currentContainerTickets")

        // Since the out threshold is above the in threshold, at most one of the two checks below
        // can succeed for any percentage.
        if (memoryUsagePercent >= autoScaleOutThresholdPercent && taskAttemptQueue.nonEmpty) {
          if (containerViewGroup.numAllocatedContainerViews < maxNumContainerViews) {
            autoScaleOut(memoryUsagePercent)
          } else {
            LOG.info(s"$maxNumContainerViews Containers reached, holding Scale-out")
          }
        }
        if (memoryUsagePercent <= autoScaleInThresholdPercent) {
          // E.g. a 300 s delay and a scale-out that ended 200 s ago postpone scale-in for another
          // 100 s.
          val duration = (appContext.clock.getTime - lastScaleOutTime).millis
          if (duration >= autoScaleInDelayAfterScaleOut) {
            autoScaleIn(memoryUsagePercent)
          } else {
            LOG.info(s"$name postpone Scale-in: duration $duration < $autoScaleInDelayAfterScaleOut")
          }
        }

      case AutoScalingState.ScaleOut =>
        // 1. check scale-out
        assert(!isScaleOutFinished)
        // After the grace period, unallocated tickets are cancelled and still-launching Containers
        // are stopped before returning to Stable, with lastScaleOutTime backdated so scale-in is
        // not delayed.
        val duration = (appContext.clock.getTime - lastStableTime).millis
        if (duration >= autoScaleOutGracePeriod) {
          pendingContainerTicketsInScaleOut.foreach(containerTicket => {
            LOG.warn(s"$name leaves ${AutoScalingState.ScaleOut} with ContainerRequest $containerTicket")
          })
          cancelContainerRequests(pendingContainerTicketsInScaleOut.toSeq)
          pendingContainerTicketsInScaleOut.clear()

          launchingContainersInScaleOut.foreach(containerId => {
            LOG.warn(s"$name leaves ${AutoScalingState.ScaleOut} with launching Container $containerId")
          })
          sendStopLaunchingContainers(launchingContainersInScaleOut.toSeq)
          launchingContainersInScaleOut.clear()

          lastScaleOutTime = appContext.clock.getTime - autoScaleInDelayAfterScaleOut.toMillis
          resetToAutoScalingStateStable()
        }

      case AutoScalingState.ScaleIn =>
        // 1. check scale-in
        assert(containerViewGroup.numAllocatedContainerViews > 0)  // should exist the ContainerView being retired

        // Retired ContainerWorkers may still be draining; after the grace period the state returns
        // to Stable even if some remain.
        val duration = (appContext.clock.getTime - lastStableTime).millis
        if (duration >= autoScaleInGracePeriod) {
          // NOTE: we do not update lastScaleOutTime
          resetToAutoScalingStateStable()
        }
    }
  }

  private def resetToAutoScalingStateStable(): Unit = {
    autoScalingState = AutoScalingState.Stable
    LOG.info(s"$name Auto-Scaling: in $autoScalingState with ${containerViewGroup.numRunningContainerViews} running ContainerWorker(s)")
  }

  /**
   * Picks how many Containers to add: the initial count when scaling from zero, else the fixed
   * increment, else a share of current views proportional to how far usage exceeds the threshold.
   */
  private def autoScaleOut(memoryUsagePercent: Int): Unit = {
    assert(isScaleOutFinished)

    val numNewContainersForScaleOut =
      if (containerViewGroup.numAllocatedContainerViews == 0 && autoScaleOutNumInitialContainers > 0) {
        // autoScaleOutNumInitialContainers is used only in the scale-out from 0
        autoScaleOutNumInitialContainers
      } else if (autoScaleOutNumIncrementContainers > 0) {
        autoScaleOutNumIncrementContainers
      } else {
        // E.g. threshold 80 and usage 90 give 10 * 100 / 80 = 12 percent; 20 views add 2, while 5
        // views add 0, raised to 1.
        val percentageToAdd = (memoryUsagePercent - autoScaleOutThresholdPercent) * 100 / autoScaleOutThresholdPercent
        Math.max(containerViewGroup.numAllocatedContainerViews * percentageToAdd / 100, 1)
      }

    // Capped by the remaining room; the caller only calls this below the maximum, so the cap stays
    // positive.
    val finalNumNewContainerRequests = Math.min(numNewContainersForScaleOut, maxNumContainerViews - containerViewGroup.numAllocatedContainerViews)

    val newContainerTickets = enqueueContainerRequests(finalNumNewContainerRequests)
    LOG.info(s"$name Scale-out: trying to add $finalNumNewContainerRequests ContainerWorker(s): $newContainerTickets")

    lastStableTime = appContext.clock.getTime
    pendingContainerTicketsInScaleOut ++= newContainerTickets
    autoScalingState = AutoScalingState.ScaleOut
  }

  /**
   * E.g. a 30 percent in-threshold and 10 percent usage give 20 percent to remove; the host
   * tracker chooses hosts and Containers, also given whether the queue is empty.
   */
  private def autoScaleIn(memoryUsagePercent: Int): Unit = {
    val percentageToRemove = autoScaleInThresholdPercent - memoryUsagePercent

    if (containerViewGroup.numAllocatedContainerViews > 0) {
      val (hostsToRemove, containerIds) = appContext.amHostTracker.getContainerIdsForScaleIn(
        taskAttemptQueue.isEmpty, autoScaleInMinHosts, autoScaleInNumDecrementHosts, percentageToRemove)
      // State changes to ScaleIn only if some Container was chosen; otherwise it stays Stable and
      // is re-evaluated on the next check.
      if (containerIds.nonEmpty) {
        LOG.info(s"$name Scale-in: remove hosts $hostsToRemove, containers $containerIds")
        containerIds.foreach(containerId => containerViewGroup.retireContainer(containerId))

        lastStableTime = appContext.clock.getTime
        autoScalingState = AutoScalingState.ScaleIn
      }
    }
  }

  /**
   * E.g. with 6 slots, writing at index 5 moves the index back to 0, overwriting the oldest sample
   * next time.
   */
  private def updateMemoryUsageHistory(currentMemoryUsage: (Long, Long)): Unit = {
    memoryUsageHistory(memoryUsageIndex) = currentMemoryUsage
    memoryUsageIndex = (memoryUsageIndex + 1) % memoryUsageHistorySize
  }

  /**
   * A zero total must come with zero running memory; that case is logged without a percentage to
   * avoid dividing by zero.
   */
  private def logMemoryUsage(prefix: String, memoryUsage: (Long, Long)): Unit = {
    // (runningMemory, totalMemory): unit of measurement is MB
    val (runningMemory, totalMemory) = memoryUsage
    if (totalMemory > 0) {
      val memoryUsagePercentage = runningMemory.toDouble / totalMemory.toDouble * 100.0
      LOG.info(f"$name $prefix memory usage = $memoryUsagePercentage%.1f%% ($runningMemory%sMB / $totalMemory%sMB)")
    } else {
      assert(runningMemory == 0L)
      LOG.info(s"$name $prefix memory usage = (0GB / 0GB)")
    }
  }

  /**
   * Averages every slot, including zero-filled ones, over the full history size.
   */
  private def calculateAverageMemoryUsage: (Long, Long) = {
    val runningMemoryAverage = memoryUsageHistory.foldLeft(0L)(_ + _._1) / memoryUsageHistorySize
    val totalMemoryAverage = memoryUsageHistory.foldLeft(0L)(_ + _._2) / memoryUsageHistorySize
    (runningMemoryAverage, totalMemoryAverage)
  }

  // (0, 0), ..., (0, 0), (a1, b1), ..., (aK, bK) where ai > 0 and bi > 0
  // compute average of (a1, b1), ..., (aK, bK)
  private def calculateAverageMemoryUsageSkipZeroHead: (Long, Long) = {
    // the most ancient information is at memoryUsageIndex % memoryUsageHistorySize
    val first: Int = memoryUsageIndex
    // E.g. N = 4 with samples, oldest first, (0,0), (0,8000), (2000,8000), (4000,8000): the two
    // leading entries with zero running memory are skipped, giving (3000, 8000).
    val N: Int = memoryUsageHistorySize

    // search for the first non-zero entry
    var count = 0
    // Only the leading run is skipped, and it is judged by running memory alone; zero samples
    // after the first non-zero one stay in the average.
    while (count < N && memoryUsageHistory((first + count) % N)._1 == 0) {
      count += 1
    }
    assert(count == N || memoryUsageHistory((first + count) % N)._1 > 0)

    val nonZeroHistorySize: Int = N - count
    // When no sample has running memory, the result is zero running memory and the total averaged
    // over all slots.
    if (nonZeroHistorySize == 0) {
      assert(memoryUsageHistory.foldLeft(0L)(_ + _._1) == 0)
      val totalMemoryAverage = memoryUsageHistory.foldLeft(0L)(_ + _._2) / memoryUsageHistorySize
      (0L, totalMemoryAverage)
    } else {
      var runningMemorySum = 0L
      var totalMemorySum = 0L
      while (count < N) {
        val index = (first + count) % N
        runningMemorySum += memoryUsageHistory(index)._1
        totalMemorySum += memoryUsageHistory(index)._2
        count += 1
      }
      (runningMemorySum / nonZeroHistorySize, totalMemorySum / nonZeroHistorySize)
    }
  }

  /**
   * Returns the sample with the highest usage ratio, scaled by 10000 to keep integer precision:
   * (1000, 2000) scores 5000 and beats (3000, 8000) at 3750; samples with zero total are left out.
   */
  private def calculateMaximumMemoryUsage: (Long, Long) = {
    if (memoryUsageHistory.forall(p => p == (0L, 0L))) {
      (0L, 0L)
    } else {
      memoryUsageHistory.filter(p => p._2 > 0).maxBy(p => p._1 * 10000 / p._2)
    }
  }

  // periodically calls handle() with TaskSchedulerEventCheckMemoryUsage
  private class MemoryUsageCheckSignaler(taskScheduler: TaskScheduler, eventInterval: Duration) {

    private[this] var signalerFuture: java.util.concurrent.Future[_] = _
    private[this] val scheduledExecutorService: ScheduledExecutorService =
      Utils.newScheduledThreadPool(1, "TaskSchedulerMemoryUsageCheckSignaler", rethrow = false, ugi = None, isDaemon = false)

    private val signalerRunnable: Runnable = new Runnable {
      // handle() executes on the timer thread, not through the scheduler's event handler.
      override def run(): Unit = taskScheduler.handle(TaskSchedulerEventCheckMemoryUsage)
    }

    def start(): Unit = {
      assert(signalerFuture == null)
      // Initial delay and period are both the interval in whole seconds, so the first check comes
      // one interval after start().
      signalerFuture = scheduledExecutorService.scheduleAtFixedRate(
        signalerRunnable, eventInterval.toSeconds, eventInterval.toSeconds, TimeUnit.SECONDS)
    }

    /**
     * Cancels the task with interruption, then shuts the pool down with a 30-second grace period;
     * an MR3Exception from shutdown is logged and not rethrown.
     */
    def stop(): Unit = {
      if (signalerFuture != null) {
        signalerFuture.cancel(true)
        signalerFuture = null
      }
      try {
        Utils.shutdownScheduledThreadPool(scheduledExecutorService, shutdownGracePeriod = 30.seconds)
      } catch {
        case ex: MR3Exception => LOG.error(s"Failed to shut down MemoryUsageCheckSignaler", ex)
      }
    }
  }
}
