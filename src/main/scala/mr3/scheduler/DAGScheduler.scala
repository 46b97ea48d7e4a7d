/*
 * Schedules task attempts across DAGs by Spark job priority, giving each priority one
 * TaskAttemptQueue that all DAGs with that priority share. dagStarted creates or reuses a
 * priority's queue, enqueue feeds launch requests into it, and notifyTaskFetch and
 * notifyTaskCompletion track how much memory each queue's running tasks hold. sortedQueueSeq lists
 * the queues that have received requests in ascending order of that memory, so the least-loaded
 * queue comes first. dagLeaving marks priorities with no remaining DAG as idle and removes their
 * queues after enough later departures.
 */
package mr3.scheduler

import mr3.api.common.{Logger, MR3Conf, MR3Constants}
import mr3.api.dag.TaskLocationHintHostRack
import mr3.api.DAGID
import mr3.dag.WorkerTaskAttempt
import org.slf4j.LoggerFactory

import scala.collection.mutable.{Map => MMap, Set => MSet}

private[scheduler] trait DAGScheduler {
  def reinitialize(): Unit
  def dagStarted(dagId: DAGID, sparkJobPriority: Int): Unit
  def dagLeaving(dagId: DAGID, sparkJobPriority: Int): Unit
  def enqueue(launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]], dagId: DAGID): Unit
  def notifyTaskFetch(ta: WorkerTaskAttempt)
  def notifyTaskCompletion(workerTaskAttempt: WorkerTaskAttempt)
  def getQueue(dagId: DAGID): TaskAttemptQueue
  def allQueues: Seq[TaskAttemptQueue]
  def sortedQueueSeq: Seq[TaskAttemptQueue]
}

private[scheduler] object DAGScheduler {
  val LOG = Logger(LoggerFactory.getLogger(TaskAttemptQueue.getClass.getSimpleName))

  /**
   * Only the individual scheme is accepted: the assert rejects any other value, and the match has
   * that single case.
   */
  def createDagScheduler(containerGroupName: String, dagQueueScheme: String, mr3Conf: MR3Conf): DAGScheduler = {
    assert(dagQueueScheme == MR3Constants.MR3_DAG_QUEUE_SCHEME_INDIVIDUAL)
    dagQueueScheme match {
      case MR3Constants.MR3_DAG_QUEUE_SCHEME_INDIVIDUAL =>
        new DAGSchedulerPerSparkJob(containerGroupName, mr3Conf)
    }
  }
}

// NOTE:
// At any point of time, queueMap.keys() = prioritiesWithoutEnqueue + statsMap.keys()

private[scheduler] class DAGSchedulerPerSparkJob(containerGroupName: String, mr3Conf: MR3Conf)
  extends DAGScheduler {
  /**
   * Maps each started, not-yet-left DAG to its priority; several DAGs may share one priority and
   * therefore one queue.
   */
  private[this] val jobPriorityMap = MMap.empty[DAGID, Int]
  private[this] val queueMap = MMap.empty[Int, TaskAttemptQueue]
  /**
   * Each priority in queueMap sits in exactly one of these two: here until its first enqueue, then
   * in statsMap.
   */
  private[this] val prioritiesWithoutEnqueue = MSet.empty[Int]
  /**
   * Memory in MB of tasks fetched but not yet completed, summed per priority.
   */
  private[this] val statsMap = MMap.empty[Int, Long]

  // These run once at construction, when every collection is empty; they record the relations the
  // methods maintain.
  assert(jobPriorityMap.values.forall { queueMap.isDefinedAt(_) }) // values(jobPriorityMap) \subset keys(queueMap)
  assert((prioritiesWithoutEnqueue ++ statsMap.keys).toSet == queueMap.keys.toSet) // union(prioritiesWithoutEnqueue, keys(statsMap)) = keys(queueMap)

  /**
   * Priorities with no DAG left, mapped to the number of dagLeaving calls since they became idle.
   */
  private[this] val idleQueueCountMap = MMap.empty[Int, Int]

  assert(idleQueueCountMap.keys.forall { priority => jobPriorityMap.values.forall { priority != _ } }) // disjoint(keys(idleQueueCountMap), values(jobPriorityMap))
  assert(idleQueueCountMap.keys.forall { queueMap.isDefinedAt(_) })

  /**
   * Holds only queues present in statsMap, ordered by ascending statsMap value.
   */
  var sortedQueueSeq: Seq[TaskAttemptQueue] = Nil

  assert(statsMap.size == sortedQueueSeq.size)

  final override def reinitialize(): Unit = {
    jobPriorityMap.clear()
    queueMap.clear()
    prioritiesWithoutEnqueue.clear()
    statsMap.clear()
    idleQueueCountMap.clear()
    sortedQueueSeq  = Nil
  }

  /**
   * A new DAG on an idle priority reuses its queue and cancels the pending removal.
   */
  final override def dagStarted(dagId: DAGID, sparkJobPriority: Int): Unit = {
    jobPriorityMap += (dagId -> sparkJobPriority)
    if (!queueMap.isDefinedAt(sparkJobPriority)) {
      DAGScheduler.LOG.info(s"Creating TaskAttemptQueue for Spark job priority $sparkJobPriority")
      queueMap += (sparkJobPriority -> TaskAttemptQueue.createCommonTaskAttemptQueue(mr3Conf, sparkJobPriority.toString))
      prioritiesWithoutEnqueue += sparkJobPriority
    } else {
      if (idleQueueCountMap.isDefinedAt(sparkJobPriority)) {
        DAGScheduler.LOG.info(s"Resetting TaskAttemptQueue for Spark job priority $sparkJobPriority, ${idleQueueCountMap(sparkJobPriority)}")
        idleQueueCountMap -= sparkJobPriority
      }
    }
  }

  final override def dagLeaving(dagId: DAGID, sparkJobPriority: Int): Unit = {
    assert(jobPriorityMap(dagId) == sparkJobPriority)
    assert(queueMap.isDefinedAt(sparkJobPriority))
    assert(!idleQueueCountMap.isDefinedAt(sparkJobPriority))

    jobPriorityMap -= dagId

    // The priority becomes idle only once no other running DAG maps to it.
    val isQueueIdle: Boolean = jobPriorityMap.values.forall { priority => priority != sparkJobPriority }
    if (isQueueIdle)
      idleQueueCountMap += (sparkJobPriority -> 0)

    // Every idle count grows on each departure of any DAG, not only its own.
    idleQueueCountMap.foreach { p => idleQueueCountMap += (p._1 -> (p._2+1)) }

    // If queue is idle for more than idleQueueFlushThreshold, 
    // remove TaskAttemptQueue and remove entry from idleQueueCountMap.
    val idleQueueFlushThreshold = statsMap.size // dynamically computed!
    // Example: with two entries in statsMap, a priority that just became idle reaches count 3
    // after two more departures and is removed. With an empty statsMap, the threshold is 0, so the
    // queue is removed on the same call.
    idleQueueCountMap.foreach { case (priority, count) => 
      if (count > idleQueueFlushThreshold) {
        DAGScheduler.LOG.info(s"Removing TaskAttemptQueue for Spark job priority $priority")
        removeQueue(priority)
        idleQueueCountMap -= priority
      }
    }
  }

  /**
   * A queue that has received requests may be dropped only when its tracked memory has returned to
   * 0.
   */
  private def removeQueue(sparkJobPriority: Int): Unit = {
    assert(queueMap.isDefinedAt(sparkJobPriority))
    queueMap -= sparkJobPriority

    if (statsMap.isDefinedAt(sparkJobPriority)) {
      assert(!prioritiesWithoutEnqueue.contains(sparkJobPriority))
      val stats: Long = statsMap(sparkJobPriority)
      assert(stats == 0L, sparkJobPriority)
      statsMap -= sparkJobPriority
      updateCandidateQueueSeq()
    } else {
      assert(prioritiesWithoutEnqueue.contains(sparkJobPriority))
      prioritiesWithoutEnqueue -= sparkJobPriority
    }
  }

  final override def enqueue(launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]], dagId: DAGID): Unit = {
    val sparkJobPriority = jobPriorityMap(dagId)
    val taskAttemptQueue = queueMap(sparkJobPriority)
    taskAttemptQueue.enqueue(launchRequests)
    if (!statsMap.isDefinedAt(sparkJobPriority)) {
      assert(prioritiesWithoutEnqueue.contains(sparkJobPriority))

      prioritiesWithoutEnqueue -= sparkJobPriority
      statsMap += (sparkJobPriority -> 0L)
      // A new queue has 0 memory in use, so it is placed at the front without a full re-sort.
      sortedQueueSeq = taskAttemptQueue +: sortedQueueSeq
      DAGScheduler.LOG.info(s"DAGSchedulerPerSparkJob starts DAG $dagId/$sparkJobPriority")
    }
  }

  final override def notifyTaskFetch(workerTaskAttempt: WorkerTaskAttempt): Unit = {
    val dagId = workerTaskAttempt.taskAttemptId.dagId
    val sparkJobPriority = jobPriorityMap(dagId)
    val stats = statsMap(sparkJobPriority)
    val newStats = stats + workerTaskAttempt.taskResource.memoryMb
    // A re-sort is needed only if another queue's value lies in [old, new). Example: old 100, new
    // 300, another at 200 means the order changes. Another at 300 ties and leaves the order as it
    // is.
    val reorder: Boolean = statsMap.exists { p => stats <= p._2 && p._2 < newStats && sparkJobPriority != p._1 }
    statsMap += (sparkJobPriority -> newStats)
    // the order between priorityQueue and dag changed because stats has been updated
    if (reorder) { updateCandidateQueueSeq() }
  }

  final override def notifyTaskCompletion(workerTaskAttempt: WorkerTaskAttempt): Unit = {
    val dagId = workerTaskAttempt.taskAttemptId.dagId
    val sparkJobPriority = jobPriorityMap(dagId)
    val stats = statsMap(sparkJobPriority)
    val newStats = stats - workerTaskAttempt.taskResource.memoryMb
    // This mirrors the fetch case. Example: old 300, new 100, another at 200 lies in (new, old]
    // and forces a re-sort.
    val reorder = statsMap.exists { p => newStats < p._2 && p._2 <= stats && sparkJobPriority != p._1 }
    statsMap += (sparkJobPriority -> newStats)
    if (reorder) { updateCandidateQueueSeq() }
  }

  private def updateCandidateQueueSeq(): Unit =
    sortedQueueSeq = statsMap.toSeq.sortBy(_._2).map { p => queueMap(p._1) }

  final override def getQueue(dagId: DAGID): TaskAttemptQueue = {
    val sparkJobPriority = jobPriorityMap(dagId)
    queueMap(sparkJobPriority)
  }

  /**
   * Unlike sortedQueueSeq, this also includes queues that have not received any requests yet.
   */
  final override def allQueues: Seq[TaskAttemptQueue] = queueMap.values.toSeq
}
