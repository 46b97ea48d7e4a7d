/*
 * Describes task attempts waiting to run, orders them by priority and defines the queue contract
 * that container schedulers use to hand attempts to containers. Launch and rerun requests pair an
 * attempt with a location hint, and a rerun derives its RunPriority from its DAG and vertex.
 * DequeueRequest carries a container's hosts, resources and reuse settings, and checks whether a
 * container context fits them. Callers enqueue before dequeuing, and removal or killing may follow
 * a dequeue. The companion object picks the queue implementation from configuration and defines
 * bit flags for host-matching checks.
 */
package mr3.scheduler

import mr3.api.common.{Logger, MR3Conf, MR3Constants}
import mr3.api.dag.{TaskLocationHint, TaskLocationHintHostRack}
import mr3.api.{DAGID, TaskID, VertexID}
import mr3.common.Utils
import mr3.dag._
import org.slf4j.LoggerFactory

/**
 * Covariant in the hint type, so a request holding a TaskLocationHintHostRack can be passed where
 * a general TaskLocationHint request is expected.
 */
private[mr3] case class TaskAttemptLaunchRequest[+T <: TaskLocationHint](
  taskAttempt: WorkerTaskAttempt,
  taskLocationHint: T
)

private[mr3] case class TaskAttemptRerunRequest[+T <: TaskLocationHint](
  taskAttempt: WorkerTaskAttempt,
  taskLocationHint: T,
  useHighPriority: Boolean  // true if the rerun should use high priority
) {
  /**
   * Builds the rerun priority from the DAG's priority, the owning vertex's priority and the
   * high-priority flag, which fills the rerun field.
   */
  def priority: RunPriority = {
    val workerVertex: WorkerVertex = taskAttempt.task.vertex
    RunPriority(workerVertex.dag.priority, workerVertex.priority, useHighPriority)
  }
}

private[mr3] object RunPriority {
  val dagPriorityNormal = 0
  // reruns come before non-reruns of the same priorities
  val queueKeyOrdering = Ordering.Tuple3[Int,Int,Boolean].on { p: RunPriority => (p.dagPriority, p.taskAttemptPriority, !p.rerun) }
}

// makes ordered collections possible
// - smaller values have high priorities
private[mr3] case class RunPriority(dagPriority: Int, taskAttemptPriority: Int, rerun: Boolean)

private[scheduler] object SeedID {
  val invalidId: Long = -1L
  var currentId: Long = 0L
  /**
   * Increments before returning, so the first call yields 1 and later calls count up, never
   * reaching invalidId.
   */
  def getNewId(): Long = {
    currentId = currentId + 1L
    currentId
  }
}

private[scheduler] case class DequeueRequest(
  val logicalHost: String,
  val physicalHost: String,
  val resource: Utils.MR3Resource,
  val reuseConfig: ContainerReuseConfig,
  val currentDagIds: List[DAGID],
  val failedTaskIds: List[TaskID]) {
  // ContainerReuseConfig(CrossDAGContainerReuse, false) can have either currentDagIds.isEmpty == true or currentDagIds == List(dagId)
  assert(reuseConfig.reuseType != CrossDAGContainerReuse || reuseConfig.mixTaskAttempts || currentDagIds.size <= 1)

  def isCompatibleWith(that: ContainerContext): Boolean = {
    reuseConfig.reuseType match {
      case NoContainerReuse =>
        true
      case IntraDAGContainerReuse =>
        true
      case CrossDAGContainerReuse =>
        assert(that.initialReuseConfig.reuseType == CrossDAGContainerReuse)
        // With mixing off, a request holding List(d1) rejects a context whose dagId is d2, while
        // an empty list accepts any DAG.
        reuseConfig.mixTaskAttempts || currentDagIds.isEmpty || currentDagIds.contains(that.dagId)
    }
  }
}

private[scheduler] trait TaskAttemptQueue {
  def resourceForQueuedTaskAttempts: Utils.MR3Resource
  def numQueuedTaskAttempts: Int

  def containsRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Boolean
  /**
   * Removes without sending a task attempt event, then asserts that removal succeeded and the
   * request is gone.
   */
  final def removeRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Unit = {
    // should call containsRerunRequest() to check if it exists
    assert(containsRerunRequest(rerunRequest))
    val result = tryRemoveTaskAttempt(rerunRequest.taskAttempt, false)
    assert(result && !containsRerunRequest(rerunRequest))
  }

  // should remove the dequeued TaskAttempt
  // return None if not available
  def dequeueWithContext(request: DequeueRequest): Option[(WorkerTaskAttempt,Option[TaskLocationHintHostRack])]

  /**
   * The default ignores the flag.
   */
  def setCheckFlag(checkFlag: Int): Unit = {}

  def isEmpty: Boolean
  def nonEmpty: Boolean

  // enqueue() is called before calling dequeueWithContext()
  def enqueue(launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]): Unit

  // rerunning a previously executed task
  def enqueueRerun(rerunRequest: TaskAttemptRerunRequest[TaskLocationHintHostRack]): Unit

  def killAll(): Unit
  def killVertex(vertexId: VertexID): Unit

  // can be called after dequeueWithContext()
  // return true if successfully killed
  def tryRemoveTaskAttempt(taskAttempt: WorkerTaskAttempt, sendTaskAttemptEvent: Boolean): Boolean
  /**
   * Unlike removeRerunRequest, this passes true so that removal also sends a task attempt event.
   */
  final def tryKillTaskAttempt(taskAttempt: WorkerTaskAttempt): Boolean = {
    tryRemoveTaskAttempt(taskAttempt, true)
  }

  // already-completed vertices should be regarded as source complete
  // after a vertex gets source complete, dequeue() does not return TaskAttempts for that vertex
  def notifyVertexSourceComplete(vertexId: VertexID): Unit

  // optionally defined for TaskAttemptQueueDAGScheduler
  def dagStarted(dagId: DAGID, sparkJobPriority: Int): Unit = {}

  // optionally defined for TaskAttemptQueueDAGScheduler
  def dagLeaving(dagId: DAGID, sparkJobPriority: Int): Unit = {}

  def existsTaskAttemptWithTaskId(taskId: TaskID): Boolean

  def getTaskAttempts: Seq[WorkerTaskAttempt]

  // optionally defined for TaskAttemptQueueDAGScheduler
  def notifyTaskCompletion(workerTaskAttempt: WorkerTaskAttempt): Unit = {}
}

object TaskAttemptQueue {

  val LOG = Logger(LoggerFactory.getLogger(getClass.getSimpleName))

  /**
   * The individual DAG queue scheme gets a DAGScheduler-backed queue, and every other scheme falls
   * back to a common queue named after the scheme.
   */
  def createGeneralTaskAttemptQueue(containerGroupName: String, mr3Conf: MR3Conf): TaskAttemptQueue = {
    val dagQueueScheme = mr3Conf.getDagQueueScheme
    LOG.info(s"DAG queue scheme for $containerGroupName: $dagQueueScheme")

    dagQueueScheme match {
      case MR3Constants.MR3_DAG_QUEUE_SCHEME_INDIVIDUAL =>
        val dagScheduler = DAGScheduler.createDagScheduler(containerGroupName, dagQueueScheme, mr3Conf)
        new TaskAttemptQueueDAGScheduler(dagScheduler, dagQueueScheme)
      case _ =>
        createCommonTaskAttemptQueue(mr3Conf, dagQueueScheme)
    }
  }

  def createCommonTaskAttemptQueue(mr3Conf: MR3Conf, name: String): TaskAttemptQueue = {
    val taskAttemptQueueScheme = mr3Conf.getTaskAttemptQueueScheme
    // Only the opt scheme selects TaskAttemptQueueOpt, and any other value, unknown ones included,
    // yields TaskAttemptQueueSimple.
    taskAttemptQueueScheme match {
      case MR3Constants.MR3_TASKATTEMPT_QUEUE_SCHEME_OPT =>
        new TaskAttemptQueueOpt(name)
      case _ =>
        new TaskAttemptQueueSimple(name)
    }
  }

  /**
   * Each flag is a distinct power of two, so flags combine with bitwise OR and are tested with
   * containsBit.
   */
  val BIT_checkHintContainsLogicalHost = 0x01
  val BIT_checkOnlyOneHintContainsPhysicalHost = 0x02
  val BIT_checkHintContainsPhysicalHost = 0x04
  val BIT_checkAnyHostNoHint = 0x08
  val BIT_checkAnyHostNoMatchHint = 0x10

  /**
   * Sets all five bits, giving 0x1F.
   */
  val BIT_check_ALL = BIT_checkHintContainsLogicalHost | BIT_checkOnlyOneHintContainsPhysicalHost |
    BIT_checkHintContainsPhysicalHost | BIT_checkAnyHostNoHint | BIT_checkAnyHostNoMatchHint
  /**
   * Sets the first four bits, giving 0x0F, and leaves out BIT_checkAnyHostNoMatchHint.
   */
  val BIT_check_DEFAULT = BIT_checkHintContainsLogicalHost | BIT_checkOnlyOneHintContainsPhysicalHost |
    BIT_checkHintContainsPhysicalHost | BIT_checkAnyHostNoHint

  /**
   * Tests one bit of the mask, so containsBit(BIT_check_DEFAULT, BIT_checkAnyHostNoMatchHint) is
   * false because 0x0F & 0x10 is 0.
   */
  def containsBit(flag: Int, bit: Int): Boolean = {
    (flag & bit) != 0
  }
}
