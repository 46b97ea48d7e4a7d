/*
 * Presents every per-DAG queue held by the DAGScheduler as a single TaskAttemptQueue. Totals,
 * emptiness checks and attempt listings fold over allQueues. Dequeues walk sortedQueueSeq and take
 * the first hit. Operations on a single DAG are routed to dagScheduler.getQueue by the dagId
 * carried in the given id or attempt. The last check flag is stored here so that the queue of a
 * DAG started later gets the same flag.
 */
package mr3.scheduler

import mr3.api.dag.TaskLocationHintHostRack
import mr3.api.{DAGID, TaskID, VertexID}
import mr3.common.Utils.MR3Resource
import mr3.common.Utils.emptyMr3Resource
import mr3.dag.WorkerTaskAttempt

private[scheduler] class TaskAttemptQueueDAGScheduler(dagScheduler: DAGScheduler, name: String)
  extends TaskAttemptQueue {

  override def toString(): String = s"DAGScheduler($name)"

  /**
   * Sums over all per-DAG queues starting from emptyMr3Resource, so with no DAG queues the result
   * is the empty resource rather than an exception.
   */
  override def resourceForQueuedTaskAttempts: MR3Resource =
    dagScheduler.allQueues.map(_.resourceForQueuedTaskAttempts)
      .fold(emptyMr3Resource)((x: MR3Resource, y: MR3Resource) => x + y)

  override def numQueuedTaskAttempts: Int =
    dagScheduler.allQueues.map(_.numQueuedTaskAttempts)
      .fold(0)((x: Int, y: Int) => x + y)

  override def containsRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Boolean =
    dagScheduler.allQueues.exists(_.containsRerunRequest(rerunRequest))

  // the flag of the last setCheckFlag(), which the queue of a DAG that starts later takes too
  private[this] var checkFlag: Int = TaskAttemptQueue.BIT_check_DEFAULT

  /**
   * Pushes the flag only to queues that exist now; queues created afterwards receive the stored
   * value in dagStarted.
   */
  override def setCheckFlag(checkFlag: Int): Unit = {
    this.checkFlag = checkFlag
    dagScheduler.allQueues.foreach(_.setCheckFlag(checkFlag))
  }

  /**
   * Queues are tried in sortedQueueSeq order, and find stops at the first queue that yields an
   * attempt, so lower-ranked queues are not touched. Only that fetched attempt is reported through
   * notifyTaskFetch.
   */
  override def dequeueWithContext(request: DequeueRequest)
    : Option[(WorkerTaskAttempt, Option[TaskLocationHintHostRack])] = {
    var result: Option[(WorkerTaskAttempt, Option[TaskLocationHintHostRack])] = None
    dagScheduler.sortedQueueSeq.find(queue => {
      result = queue.dequeueWithContext(request)
      result.nonEmpty
    })
    result.foreach(x => dagScheduler.notifyTaskFetch(x._1))
    result
  }

  /**
   * With no DAG queues, isEmpty is true and nonEmpty is false.
   */
  override def isEmpty: Boolean = dagScheduler.allQueues.forall(_.isEmpty)

  override def nonEmpty: Boolean = dagScheduler.allQueues.exists(_.nonEmpty)

  /**
   * head throws on an empty Seq, and every request in the batch goes to the queue of the first
   * request's DAG.
   */
  override def enqueue(launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]): Unit = {
    val dagId: DAGID = launchRequests.head.taskAttempt.taskAttemptId.dagId
    dagScheduler.enqueue(launchRequests, dagId)
  }

  /**
   * Like the single-DAG methods below, this takes the DAG from the id and delegates to that DAG's
   * queue alone.
   */
  override def enqueueRerun(rerunRequest: TaskAttemptRerunRequest[TaskLocationHintHostRack]): Unit = {
    val dagId: DAGID = rerunRequest.taskAttempt.taskAttemptId.dagId
    dagScheduler.getQueue(dagId).enqueueRerun(rerunRequest)
  }

  /**
   * Nothing is killed queue by queue; the whole DAGScheduler is reinitialized instead.
   */
  override def killAll(): Unit = dagScheduler.reinitialize()

  override def killVertex(vertexId: VertexID): Unit = {
    val dagId = vertexId.dagId
    dagScheduler.getQueue(dagId).killVertex(vertexId)
  }

  override def tryRemoveTaskAttempt(taskAttempt: WorkerTaskAttempt,
                                    sendTaskAttemptEvent: Boolean): Boolean = {
    val dagId = taskAttempt.taskAttemptId.dagId
    dagScheduler.getQueue(dagId).tryRemoveTaskAttempt(taskAttempt, sendTaskAttemptEvent)
  }

  override def notifyVertexSourceComplete(vertexId: VertexID): Unit = {
    val dagId = vertexId.dagId
    dagScheduler.getQueue(dagId).notifyVertexSourceComplete(vertexId)
  }

  /**
   * The flag is applied after dagScheduler.dagStarted has run, so the queue that getQueue returns
   * for this DAG also carries the current flag.
   */
  override def dagStarted(dagId: DAGID, sparkJobPriority: Int): Unit = {
    dagScheduler.dagStarted(dagId, sparkJobPriority)
    dagScheduler.getQueue(dagId).setCheckFlag(checkFlag)
  }

  override def dagLeaving(dagId: DAGID, sparkJobPriority: Int): Unit =
    dagScheduler.dagLeaving(dagId, sparkJobPriority)

  override def existsTaskAttemptWithTaskId(taskId: TaskID): Boolean = {
    val dagId = taskId.dagId
    dagScheduler.getQueue(dagId).existsTaskAttemptWithTaskId(taskId)
  }

  /**
   * Attempts are concatenated in allQueues order.
   */
  override def getTaskAttempts: Seq[WorkerTaskAttempt] = dagScheduler.allQueues.flatMap(_.getTaskAttempts)

  override def notifyTaskCompletion(workerTaskAttempt: WorkerTaskAttempt): Unit =
    dagScheduler.notifyTaskCompletion(workerTaskAttempt)
}
