package mr3.dag

import java.util.concurrent.atomic.AtomicInteger

import mr3.{AppContext, DAGAPI}
import mr3.api.DAGID
import mr3.api.common.{Logger, MR3Conf, MR3Constants}
import mr3.common.{AsyncHandling, EnvironmentUtils, Utils}
import mr3.communicator.{TaskCommunicator, TaskCommunicatorServer}
import mr3.scheduler._
import mr3.worker.ContainerWorker
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.LocalResource
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * When an idle ContainerWorker under intra-DAG reuse is stopped: KillPolicyWaitWorkerVertex keeps
 * it while some DAG is still in scheduling, KillPolicyNoWait stops it as soon as it runs nothing.
 */
sealed private[mr3] trait ContainerKillPolicy
case object KillPolicyWaitWorkerVertex extends ContainerKillPolicy
case object KillPolicyNoWait extends ContainerKillPolicy

private[mr3] object ContainerKillPolicy {
  /**
   * Decodes a value of mr3.container.kill.policy; any other value throws IllegalArgumentException.
   */
  def decode(name: String): ContainerKillPolicy = name match {
    case MR3Constants.MR3_CONTAINER_KILL_WAIT_WORKERVERTEX => KillPolicyWaitWorkerVertex
    case MR3Constants.MR3_CONTAINER_KILL_NOWAIT => KillPolicyNoWait
    case _ => throw new IllegalArgumentException(s"Unknown container kill policy: $name")
  }
}

private[mr3] object ContainerGroup {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[ContainerGroup].getSimpleName))

  type ID = Int

  // ids start at 1 and are never reused, even across DAGs
  private[this] val containerGroupCount = new AtomicInteger(0)

  /**
   * A ContainerGroup in openContainerGroups with the name of the proto is reused; otherwise dag
   * creates a new one, whose daemon vertex seeds take indexes from daemonVertexSeedStartIndex. The
   * Boolean is true if the group should not stay open for reuse across DAGs once dag has joined it:
   * outside session mode, for a group that is not open for reuse, and when the settings of dag
   * (mr3.container.stop.cross.dag.reuse) ask for it.
   */
  def getOrCreateContainerGroup(dag: DAG,
                                daemonVertexSeedStartIndex: Int,
                                openContainerGroups: mutable.Map[String, ContainerGroup],
                                containerGroupProto: DAGAPI.ContainerGroupProto,
                                sessionMode: Boolean,
                                appContext: AppContext): (ContainerGroup, Boolean) = {
    val name = Utils.intern(containerGroupProto.getName)
    val containerGroupConf =
      if (containerGroupProto.hasContainerGroupConf) dag.dagConf.add(containerGroupProto.getContainerGroupConf) else dag.dagConf

    val containerGroup = openContainerGroups.get(name) match {
      case Some(openContainerGroup) =>
        LOG.info(s"DAG ${dag.dagId} reuses ContainerGroup $name/${openContainerGroup.id} created by ${openContainerGroup.creatorDagId}")
        openContainerGroup
      case None =>
        val reuseConfig = getReuseConfig(containerGroupConf, sessionMode)
        val newContainerGroup = new ContainerGroup(containerGroupCount.incrementAndGet(), name, containerGroupProto,
          containerGroupConf, reuseConfig, dag.dagId, dag.dagUgi, dag.userName, dag.localResources,
          daemonVertexSeedStartIndex, appContext)
        LOG.info(s"DAG ${dag.dagId} creates ContainerGroup $name/${newContainerGroup.id}: " +
          s"${newContainerGroup.resourceSchedulerType} ${newContainerGroup.containerResource} $reuseConfig")
        newContainerGroup
    }

    val stopCrossDagReuse = !sessionMode || !containerGroup.isOpenForCrossDagReuse || containerGroupConf.getContainerStopCrossDagReuse
    (containerGroup, stopCrossDagReuse)
  }

  /**
   * Without mr3.container.reuse, every ContainerWorker runs a single TaskAttempt. With it,
   * ContainerWorkers are reused across DAGs only in session mode, and TaskAttempts of different
   * DAGs may run together only under cross-DAG reuse.
   */
  private def getReuseConfig(containerGroupConf: MR3Conf, sessionMode: Boolean): ContainerReuseConfig = {
    if (!containerGroupConf.getContainerReuse) {
      ContainerReuseConfig(NoContainerReuse, mixTaskAttempts = false)
    } else if (sessionMode && !containerGroupConf.getContainerStopCrossDagReuse) {
      ContainerReuseConfig(CrossDAGContainerReuse, containerGroupConf.getContainerMixTaskAttempts)
    } else {
      ContainerReuseConfig(IntraDAGContainerReuse, mixTaskAttempts = false)
    }
  }
}

/**
 * The containers in which the vertices of a group run, all of the same resource and launch
 * settings, with one TaskScheduler and one TaskCommunicator. A ContainerGroup is created by a DAG
 * (creatorDagId) and may be shared by later DAGs of the session while it is open for reuse across
 * DAGs. It finishes once it is no longer open and no DAG is in it; it completes when its
 * TaskScheduler has stopped, after all its containers have completed.
 */
private[mr3] class ContainerGroup private (val id: ContainerGroup.ID,
                                           val name: String,
                                           containerGroupProto: DAGAPI.ContainerGroupProto,
                                           val containerGroupConf: MR3Conf,
                                           reuseConfig: ContainerReuseConfig,
                                           val creatorDagId: DAGID,
                                           creatorDagUgi: org.apache.hadoop.security.UserGroupInformation,
                                           creatorDagUserName: String,
                                           val localResources: Map[String, LocalResource],
                                           daemonVertexSeedStartIndex: Int,
                                           val appContext: AppContext) {

  import ContainerGroup.LOG

  val containerResource: Utils.MR3Resource = Utils.toMr3Resource(containerGroupProto.getResource)

  /**
   * Memory of each container outside the Java heap, e.g. for direct buffers. TaskAttempts use only
   * what is left of containerResource.
   */
  val containerNativeMemoryMb: Long = containerGroupProto.getNativeMemoryMb
  require(0L <= containerNativeMemoryMb && containerNativeMemoryMb < containerResource.memoryMb,
    s"Native memory of ContainerGroup $name out of range: $containerNativeMemoryMb, $containerResource")

  val priority: Int = containerGroupProto.getPriority

  val resourceSchedulerType: ResourceSchedulerType =
    ResourceSchedulerType.decode(containerGroupConf.getContainerResourceSchedulerType)

  val combineTaskAttempts: Boolean = containerGroupConf.getContainerCombineTaskAttempts

  val containerKillPolicy: ContainerKillPolicy = ContainerKillPolicy.decode(containerGroupConf.getContainerKillPolicy)

  // as given in mr3.container.launch.cmd-opts and mr3.container.launch.env
  val rawJavaOpts: String = Option(containerGroupConf.getContainerLaunchCmdOpts).getOrElse("")

  val rawEnvironment: Map[String, String] = {
    val env = mutable.Map.empty[String, String]
    EnvironmentUtils.addFromEnvStringIfAbsent(env, containerGroupConf.getContainerLaunchEnv)
    env.toMap
  }

  /**
   * The environment of a ContainerWorker: the worker classpath, then rawEnvironment, whether a
   * daemon ShuffleHandler is used (mr3.use.daemon.shufflehandler), the working directory appended
   * to LD_LIBRARY_PATH, and the native memory that ContainerWorker reads.
   */
  val defaultContainerContext: ContainerContext = {
    val env = mutable.Map.empty[String, String]
    val classpath = EnvironmentUtils.getWorkerFrameworkClasspath(containerGroupConf, appContext.usingSingleArchiveInLibUris)
    EnvironmentUtils.appendToEnv(env, ApplicationConstants.Environment.CLASSPATH.name, classpath)
    for ((key, value) <- rawEnvironment; if !env.isDefinedAt(key)) {
      env += (key -> value)
    }
    env.getOrElseUpdate(ContainerWorker.containerUseDaemonShuffleHandler,
      containerGroupConf.getInt(MR3Conf.MR3_USE_DAEMON_SHUFFLEHANDLER, MR3Conf.MR3_USE_DAEMON_SHUFFLEHANDLER_DEFAULT).toString)
    EnvironmentUtils.appendToEnv(env, ApplicationConstants.Environment.LD_LIBRARY_PATH.name, ApplicationConstants.Environment.PWD.$)
    env += (ContainerWorker.containerNativeMemoryMbEnvKey -> containerNativeMemoryMb.toString)
    val environment = env.map(entry => Utils.intern(entry._1) -> Utils.intern(entry._2)).toMap

    ContainerContext(reuseConfig, ContainerOptionEnv(rawJavaOpts, environment),
      creatorDagId, creatorDagUgi, creatorDagUserName)
  }

  ////  daemon vertices, created once from the proto of the creator DAG and shared by every DAG

  private[dag] val daemonVertexSeeds: Seq[DaemonVertexSeed] =
    containerGroupProto.getDaemonVerticesList.asScala.toList.zipWithIndex.map { protoIndex =>
      DaemonVertexSeed.createDaemonVertexSeed(protoIndex, creatorDagId, daemonVertexSeedStartIndex)
    }

  val daemonVertexResource: Utils.MR3Resource =
    daemonVertexSeeds.map(_.taskResource).fold(Utils.emptyMr3Resource)(_ + _)

  // what each container has left for WorkerTaskAttempts
  val workerResource: Utils.MR3Resource =
    containerResource - Utils.MR3Resource(containerNativeMemoryMb, 0L, 1) - daemonVertexResource
  require(workerResource.memoryMb > 0L,
    s"ContainerGroup $name has no memory left for WorkerVertexes: $containerResource, $containerNativeMemoryMb, $daemonVertexResource")

  private[this] val daemonVertexProxies: Map[String, DaemonVertexProxy] =
    daemonVertexSeeds.map(_.createDaemonVertexProxy).toMap

  private[this] val daemonTasks: Seq[(String, DaemonTask)] = daemonVertexSeeds.map { daemonVertexSeed =>
    daemonVertexSeed.createDaemonTask(daemonVertexProxies(daemonVertexSeed.vertexName), this)
  }

  private[this] val daemonTaskMap: Map[String, DaemonTask] = daemonTasks.toMap

  ////  TaskScheduler, TaskCommunicator, dispatcher of task events
  // created last, because TaskScheduler reads the members above when it is created

  val taskEventDispatcher: TaskEventDispatcher =
    new TaskEventDispatcher(name, appContext) with AsyncHandling[TaskEventDispatcherEvent[_ <: TaskTaskAttemptEvent]]

  val taskScheduler: TaskScheduler =
    new TaskScheduler(this, appContext, containerGroupConf) with AsyncHandling[TaskSchedulerEvent]

  val taskCommunicator: TaskCommunicator = {
    val taskCommunicatorServer: TaskCommunicatorServer =
      if (resourceSchedulerType == ResourceSchedulerTypeLocal) appContext.localTaskCommunicatorServer
      else appContext.taskCommunicatorServer
    new TaskCommunicator(name, taskCommunicatorServer, taskScheduler, appContext)
  }

  ////  state, guarded by stateLock

  private[this] val stateLock = new Object

  private[this] val joinedDagIds = mutable.Set.empty[DAGID]
  private[this] var openForCrossDagReuse = reuseConfig.reuseType == CrossDAGContainerReuse
  private[this] var started = false
  private[this] var finished = false
  private[this] var completed = false

  def isOpenForCrossDagReuse: Boolean = stateLock.synchronized { openForCrossDagReuse }

  /**
   * Starts the dispatcher and the TaskScheduler once; a group reused by a later DAG is already
   * started.
   */
  def tryStartHandler(): Unit = {
    val shouldStart = stateLock.synchronized {
      val notStarted = !started
      started = true
      notStarted
    }
    if (shouldStart) {
      taskEventDispatcher.startHandler()
      taskScheduler.start(taskCommunicator)
      LOG.info(s"ContainerGroup $name/$id started")
    }
  }

  def getDaemonTask(vertexName: String): DaemonTask = daemonTaskMap(vertexName)

  /**
   * The daemon vertices of dag for this group, with vertex ids from startIndex in the order of
   * daemonVertexSeeds.
   */
  def createDaemonVertices(appContext: AppContext, dag: DAG, startIndex: Int): Seq[DaemonVertex] = {
    daemonVertexSeeds.zipWithIndex.map { case (daemonVertexSeed, index) =>
      val vertexId = mr3.common.VertexID.newInstance(dag.dagId, startIndex + index)
      DaemonVertex(vertexId, daemonVertexSeed, appContext, dag, this)
    }
  }

  // one new DaemonTaskAttempt of every daemon task, for a new container
  def createDaemonTaskAttempts(): Seq[DaemonTaskAttempt] = daemonTasks.map(_._2.createDaemonTaskAttempt())

  def notifyDagJoining(dagId: DAGID, dagPriority: Int, daemonVertexMap: Map[String, DaemonVertex]): Unit = {
    stateLock.synchronized {
      joinedDagIds += dagId
    }
    daemonVertexProxies.values.foreach(_.notifyDagJoining(daemonVertexMap))
    taskScheduler.handle(TaskSchedulerEventDAGStarted(dagId, dagPriority))
    LOG.info(s"DAG $dagId joins ContainerGroup $name/$id")
  }

  /**
   * The group finishes when the last DAG leaves it and it is not open for reuse across DAGs.
   */
  def notifyDagLeaving(dagId: DAGID, dagPriority: Int): Unit = {
    taskScheduler.handle(TaskSchedulerEventDAGLeaving(dagId, dagPriority))
    daemonVertexProxies.values.foreach(_.notifyDagLeaving(dagId))
    val shouldFinish = stateLock.synchronized {
      joinedDagIds -= dagId
      joinedDagIds.isEmpty && !openForCrossDagReuse
    }
    LOG.info(s"DAG $dagId leaves ContainerGroup $name/$id")
    if (shouldFinish) {
      notifyContainerGroupFinished()
    }
  }

  /**
   * After this, the group is no longer open for reuse across DAGs and its ContainerWorkers are
   * reused only within a DAG.
   */
  def stopCrossDagReuse(): Unit = {
    val wasOpen = stateLock.synchronized {
      val open = openForCrossDagReuse
      openForCrossDagReuse = false
      open
    }
    if (wasOpen) {
      LOG.info(s"ContainerGroup $name/$id stops reuse across DAGs")
      taskScheduler.handle(TaskSchedulerEventStopCrossDAGReuse)
    }
  }

  def notifyContainerGroupFinished(): Unit = {
    val shouldFinish = stateLock.synchronized {
      val notFinished = !finished
      finished = true
      notFinished
    }
    if (shouldFinish) {
      LOG.info(s"ContainerGroup $name/$id finished")
      taskScheduler.handle(TaskSchedulerEventContainerGroupFinished)
    }
  }

  def stopContainerWorkersGracefully(): Unit = {
    taskScheduler.handle(TaskSchedulerEventStopContainerWorkersGracefully(stopAll = true, containerId = None))
  }

  /**
   * Called when the TaskScheduler stops, and on a shutdown request. Either way the group counts as
   * complete, so every thread waiting for it returns.
   */
  def stopTaskEventDispatcher(): Unit = {
    val shouldStop = stateLock.synchronized {
      val notCompleted = !completed
      completed = true
      stateLock.notifyAll()
      notCompleted
    }
    if (shouldStop) {
      taskEventDispatcher.stopHandler()
      LOG.info(s"ContainerGroup $name/$id completed")
    }
  }

  /**
   * Returns once the group is done with dagId, which has left it already: at once if the group is
   * still in use, or else after the group has completed.
   */
  @throws[InterruptedException]
  def waitUntilCompleteForDag(dagId: DAGID): Unit = stateLock.synchronized {
    while (finished && !completed) {
      stateLock.wait()
    }
  }

  @throws[InterruptedException]
  def waitUntilCompleteForDagAppMaster(): Unit = stateLock.synchronized {
    while (!completed) {
      stateLock.wait()
    }
  }

  /**
   * Stops the TaskScheduler at once without waiting for containers, which completes the group.
   */
  def forceTerminate(): Unit = {
    LOG.warn(s"Terminating ContainerGroup $name/$id")
    stateLock.synchronized {
      openForCrossDagReuse = false
      finished = true
    }
    taskScheduler.stop()
  }

  override def toString: String = s"ContainerGroup($name/$id)"
}
