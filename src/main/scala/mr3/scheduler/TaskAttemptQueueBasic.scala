/*
 * Keeps task attempts waiting to launch, grouped by run priority, and leaves the choice of which
 * attempt to hand out to a subclass through findKeyQueueWithContext. Each priority key holds the
 * set of vertices that enqueued under it, the attempts with their host/rack hints in insertion
 * order, and a per-host count of the queued hints naming that host. Enqueue, rerun, dequeue, kill
 * and remove paths all keep three things in step: that map, the running resource total and the
 * queued-attempt count. After each change, checkQueueMap re-verifies them, but only while debug
 * logging is on.
 */
package mr3.scheduler

import mr3.api.{DAGID, TaskID, VertexID}
import mr3.api.dag.TaskLocationHintHostRack
import mr3.common.Utils
import mr3.dag._
import mr3.scheduler.TaskAttemptQueue.LOG

import scala.collection.Seq
import scala.collection.immutable.SortedMap
import scala.collection.mutable

/**
 * Subclasses supply only the selection step; this class owns every mutation of queueMap and the
 * counters.
 */
private[scheduler] abstract class TaskAttemptQueueBasic(name: String) extends TaskAttemptQueue {

  override def toString(): String = s"Basic(${name})"

  /**
   * Maps a host to the number of queued attempts whose hint lists it; every stored count stays
   * above zero.
   */
  type HintStats = mutable.Map[String, Int]
  type Queue = (mutable.Map[WorkerTaskAttempt, TaskLocationHintHostRack], HintStats)
  type VertexQueue = (mutable.Set[VertexID], Queue)

  /**
   * The map itself is immutable and is replaced on each key add or remove, but the collections
   * inside its values are mutable and are updated in place.
   */
  protected var queueMap: Map[RunPriority, VertexQueue] = SortedMap.empty(RunPriority.queueKeyOrdering)

  // XXX needed for VertexEventLaunchedAllTasks which is sent only when a vertex is launched for the first time
  private[this] val numLaunchedTasksMap = new mutable.HashMap[VertexID, Int]()    // launched at least once

  /**
   * Returns false if any key has no attempts, if an attempt's vertex is missing from its key's
   * vertex set, if a host count is not positive or differs from the number of hints containing
   * that host, or if either global counter disagrees with a recount.
   */
  private def checkQueueMap: Boolean = {
    val queueMapInvariantsOkay = queueMap.forall { case (key, (vs2, q2)) =>
      // hintMapTA.nonEmpty
      // XXX vs may be empty when killed by killVertex
      if (q2._1.isEmpty) {
        false
      } else {
        // every TaskAttempt in mapTAHint belongs to a vertex in vs2
        if (!q2._1.keys.forall(k => vs2.contains(k.taskAttemptId.vertexId))) {
          false
        } else {
          // hintMap.values.forall(_ > 0)
          if (!q2._2.values.forall(_ > 0)) {
            false
          } else {
            // hintMap(host) == mapTAHint.count(p => p._2.containsHost(host))
            if (!q2._2.forall(p => q2._1.count(_._2.containsHost(p._1)) == p._2)) {
              false
            } else {
              true
            }
          }
        }
      }
    }

    // Recomputes the total from each queued attempt's own taskResource, so enqueue's per-vertex
    // multiplication must produce the same sum.
    val resourceForQueuedTaskAttemptsOkay = resourceForQueuedTaskAttempts == queueMap.values.map { p => allTaskResource(p._2) }.fold(Utils.emptyMr3Resource)(_ + _)
    // sumTA == sum(each vertexQueue._1.size)
    val numQueuedTaskAttemptsOkay = numQueuedTaskAttempts == queueMap.values.map(p => p._2._1.size).sum

    queueMapInvariantsOkay && resourceForQueuedTaskAttemptsOkay && numQueuedTaskAttemptsOkay
  }

  private def allTaskResource(queue: Queue): Utils.MR3Resource = {
    queue._1.keys.toSeq.map(_.taskResource).fold(Utils.emptyMr3Resource)(_ + _)
  }

  /**
   * Checks only the queue under the request's own priority, so an attempt queued under a different
   * priority is not found.
   */
  override def containsRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Boolean = {
    queueMap.isDefinedAt(rerunRequest.priority) && queueMap(rerunRequest.priority)._2._1.isDefinedAt(rerunRequest.taskAttempt)
  }

  override def isEmpty: Boolean = numQueuedTaskAttempts == 0

  override def nonEmpty: Boolean = numQueuedTaskAttempts != 0

  /**
   * Walks keys in queueKeyOrdering and, within a key, in insertion order, because each attempt map
   * is a LinkedHashMap.
   */
  override def getTaskAttempts: Seq[WorkerTaskAttempt] = {
    queueMap.values.flatMap(_._2._1.keys).toSeq
  }

  /**
   * All requests must belong to one vertex, since the priority key and the resource total are
   * taken from the first request's vertex.
   */
  override def enqueue(launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]): Unit = {
    assert(launchRequests.nonEmpty)

    val workerVertex = launchRequests.head.taskAttempt.task.vertex
    val dagId = workerVertex.dag.dagId

    assert(launchRequests.forall(_.taskLocationHint.isInstanceOf[TaskLocationHintHostRack]))

    // can enqueue TaskAttempts belonging to only one Vertex
    assert(launchRequests.forall(_.taskAttempt.taskAttemptId.vertexId == workerVertex.vertexId))

    val priority = new RunPriority(workerVertex.dag.priority, workerVertex.priority, false)
    val queue = queueMapGetOrElseUpdate(workerVertex, priority)

    launchRequests.foreach { lr =>
      LOG.info(s"ScheduledTA ${lr.taskAttempt} ${lr.taskLocationHint} ${priority.taskAttemptPriority}")
    }

    // enqueue
    val taskAttemptsToQueue = launchRequests.map { p =>
      p.taskAttempt -> p.taskLocationHint
    }
    // An attempt already queued under this key would make the map overwrite its hint while the
    // host counts and totals still grew, so duplicates are rejected.
    assert(taskAttemptsToQueue.forall(p => !queue._1.isDefinedAt(p._1)))
    queue._1 ++= taskAttemptsToQueue

    // update queue._2
    val hostCountMap: Map[String, Int] = launchRequests.flatMap(_.taskLocationHint.hosts).groupBy(identity).map(p => (p._1, p._2.length))
    hostCountMap.foreach { case (host, count) =>
      if (queue._2.isDefinedAt(host)) {
        queue._2 += host -> (queue._2(host) + count)
      } else {
        queue._2 += host -> count
      }
    }

    val numLaunchRequests = launchRequests.size
    // Two requests from a vertex whose taskResource is r add 2 * r here.
    resourceForQueuedTaskAttempts = resourceForQueuedTaskAttempts + workerVertex.taskResource * numLaunchRequests
    adjustNumQueuedTaskAttempts(dagId, numLaunchRequests)

    // XXX VertexEventLaunchedAllTasks is sent when a TaskAttempt is dequeued
    numLaunchedTasksMap.getOrElseUpdate(workerVertex.vertexId, 0)

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  /**
   * Reuses the priority carried by the request instead of rebuilding one from the DAG and vertex
   * priorities.
   */
  override def enqueueRerun(rerunRequest: TaskAttemptRerunRequest[TaskLocationHintHostRack]): Unit = {
    // put back this TaskAttempt
    val queue = queueMapGetOrElseUpdate(rerunRequest.taskAttempt.task.vertex, rerunRequest.priority)

    LOG.info(s"ScheduledTA ${rerunRequest.taskAttempt} ${rerunRequest.taskLocationHint} ${rerunRequest.priority}")

    queue._1 += (rerunRequest.taskAttempt -> rerunRequest.taskLocationHint)
    rerunRequest.taskLocationHint.hosts.foreach { host =>
      if (queue._2.isDefinedAt(host)) {
        queue._2 += host -> (queue._2(host) + 1)
      } else {
        queue._2 += host -> 1
      }
    }

    resourceForQueuedTaskAttempts = resourceForQueuedTaskAttempts + rerunRequest.taskAttempt.taskResource
    adjustNumQueuedTaskAttempts(rerunRequest.taskAttempt.taskAttemptId.dagId, 1)

    // A rerun is expected only for a vertex already seen by enqueue, which created its
    // launched-task entry.
    assert(numLaunchedTasksMap.isDefinedAt(rerunRequest.taskAttempt.taskAttemptId.vertexId))

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  /**
   * Returns the inner queue by reference, so callers that mutate it change the entry stored in
   * queueMap; a new key starts with empty collections.
   */
  private def queueMapGetOrElseUpdate(workerVertex: WorkerVertex, priority: RunPriority): Queue = {
    val vertexQueue: VertexQueue = queueMap.getOrElse(priority, {
      val newQueue: VertexQueue = (mutable.Set.empty[VertexID], (mutable.LinkedHashMap.empty[WorkerTaskAttempt, TaskLocationHintHostRack], mutable.HashMap.empty[String, Int]))
      queueMap += priority -> newQueue
      newQueue
    })
    // Records the vertex under this key even when the key already existed, so killVertex can skip
    // keys that never held it.
    vertexQueue._1 += workerVertex.vertexId
    vertexQueue._2
  }

  /*
   * dequeue
   */

  override def dequeueWithContext(request: DequeueRequest): Option[(WorkerTaskAttempt, Option[TaskLocationHintHostRack])] = {
    // Both results are None when the subclass finds nothing; the attempt result is expected to be
    // present whenever a key is returned.
    val (keyQueues, taskAttemptHintStatus) = findKeyQueueWithContext(request)

    // consume the key queue
    consumeKeyQueue(keyQueues, taskAttemptHintStatus)

    // dequeued
    taskAttemptHintStatus.foreach { taskAttempt =>
      // Counted only after the attempt has left the queue, so the vertex event is raised after the
      // counters are already lowered.
      updateNumLaunchedTasksMap(taskAttempt._1)
    }

    taskAttemptHintStatus map { case (ta, hint) => (ta, Some(hint)) }
  }

  /**
   * Removing the attempt before tryRemoveFromQueueMap lets an emptied priority key be dropped in
   * the same step.
   */
  private def consumeKeyQueue(keyQueue: Option[(RunPriority, VertexQueue)], taskAttemptHintStatus: Option[(WorkerTaskAttempt, TaskLocationHintHostRack)]): Unit = {
    keyQueue.foreach { case (key, vertexQueue) =>
      val taskAttempt = taskAttemptHintStatus.get._1
      removeTaskAttempt(vertexQueue._2, taskAttempt)
      tryRemoveFromQueueMap(key, vertexQueue)
      subtractResourceNumQueuedTaskAttempts(taskAttempt)
    }

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  protected def findKeyQueueWithContext(request: DequeueRequest): (Option[(RunPriority, VertexQueue)], Option[(WorkerTaskAttempt, TaskLocationHintHostRack)])

  /**
   * Only first runs count, so reruns never push a vertex toward the event twice; with 3 tasks, the
   * third first-run dequeue sends VertexEventLaunchedAllTasks(3).
   */
  private def updateNumLaunchedTasksMap(taskAttempt: WorkerTaskAttempt): Unit = {
    if (taskAttempt.isFirstRun) {
      val workerVertex = taskAttempt.task.vertex
      val vertexId = workerVertex.vertexId
      val totalNumTasks = workerVertex.getNumTasks
      val numLaunchedTasks = numLaunchedTasksMap(vertexId)
      val newNumLaunchedTasks = numLaunchedTasks + 1
      numLaunchedTasksMap += (vertexId -> newNumLaunchedTasks)
      if (newNumLaunchedTasks == totalNumTasks) {
        workerVertex.handle(new VertexEventLaunchedAllTasks(newNumLaunchedTasks))
      }
    }
  }

  /**
   * Each kill lowers the resource total and the count one attempt at a time, so both end at their
   * empty values once every attempt is gone.
   */
  override def killAll(): Unit = {
    queueMap.foreach { case (key, vertexQueue) =>
      vertexQueue._2._1.keys.foreach { taskAttempt =>
        killTaskAttempt(taskAttempt, sendTaskAttemptEvent = true)
      }
    }

    queueMap = SortedMap.empty(RunPriority.queueKeyOrdering)
    numLaunchedTasksMap.clear()

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  /**
   * Kills every queued attempt of the vertex under every priority key and drops the vertex's
   * launched-task entry.
   */
  override def killVertex(vertexId: VertexID): Unit = {
    // side effect: update vertexQueue
    def killInVertexQueue(vertexQueue: VertexQueue): Unit = {
      val (vertexIds, queue) = vertexQueue
      if (vertexIds.contains(vertexId)) {
        queue._1.keys.foreach { taskAttempt =>
          if (taskAttempt.taskAttemptId.vertexId == vertexId) {
            LOG.warn(s"TaskAttemptQueue.killVertex() kills ${taskAttempt}")
            killTaskAttempt(taskAttempt, sendTaskAttemptEvent = true)
            removeTaskAttempt(queue, taskAttempt)
          }
        }
        // The vertex leaves this key's set even if attempts of other vertices keep the key alive.
        vertexIds -= vertexId
      }
    }

    // The loop walks the map value read at its start, so tryRemoveFromQueueMap can reassign
    // queueMap during it.
    queueMap.foreach { case (key, vertexQueue) =>
      killInVertexQueue(vertexQueue)
      tryRemoveFromQueueMap(key, vertexQueue)
    }

    val numLaunchedTasks = numLaunchedTasksMap(vertexId)    // NoSuchElementException if vertexId was never enqueued
    LOG.info(s"TaskAttemptQueue.killVertex() ${vertexId} ${numLaunchedTasks}")

    numLaunchedTasksMap -= vertexId

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  /**
   * Returns true only if the attempt was found and removed; counters are lowered whether or not
   * the kill event is sent.
   */
  override def tryRemoveTaskAttempt(taskAttempt: WorkerTaskAttempt, sendTaskAttemptEvent: Boolean): Boolean = {
    var inVertexQueue = false
    // find stops at the first key holding the attempt, so inVertexQueue holds the result for that
    // key.
    val queueWithTaskAttempt = queueMap.find { case (key, vertexQueue) =>
      inVertexQueue = vertexQueue._2._1.isDefinedAt(taskAttempt)
      inVertexQueue
    }
    assert(!(queueMap.isEmpty && inVertexQueue))

    queueWithTaskAttempt.foreach { case (key, vertexQueue) =>
      assert(inVertexQueue)
      killTaskAttempt(taskAttempt, sendTaskAttemptEvent)
      removeTaskAttempt(vertexQueue._2, taskAttempt)
      tryRemoveFromQueueMap(key, vertexQueue)
    }

    assert(!LOG.isDebugEnabled || checkQueueMap)
    (queueWithTaskAttempt.isDefined)
  }

  /**
   * Each host in the removed hint loses one from its count, and a host reaching zero is deleted so
   * that all stored counts stay positive.
   */
  private def removeTaskAttempt(queue: Queue, taskAttempt: WorkerTaskAttempt): Unit = {
    assert(queue._1.isDefinedAt(taskAttempt))

    val hintHostRack = queue._1(taskAttempt)
    queue._1 -= taskAttempt
    hintHostRack.hosts.foreach { host =>
      assert(queue._2.isDefinedAt(host))
      val count = queue._2(host) - 1
      if (count == 0) {
        queue._2 -= host
      } else {
        queue._2 += host -> count
      }
    }
  }

  /**
   * Shared by the kill paths; the event is optional, but the counters are always lowered.
   */
  private def killTaskAttempt(taskAttempt: WorkerTaskAttempt, sendTaskAttemptEvent: Boolean): Unit = {
    LOG.info(s"TaskAttemptQueue.killTaskAttempt ${taskAttempt} ${sendTaskAttemptEvent}")

    if (sendTaskAttemptEvent)
      taskAttempt.dispatch(TaskAttemptEventTAKilledByTaskScheduler)
    subtractResourceNumQueuedTaskAttempts(taskAttempt)
  }

  private def subtractResourceNumQueuedTaskAttempts(taskAttempt: WorkerTaskAttempt): Unit = {
    resourceForQueuedTaskAttempts = resourceForQueuedTaskAttempts - taskAttempt.taskResource
    adjustNumQueuedTaskAttempts(taskAttempt.taskAttemptId.dagId, -1)
  }

  /**
   * Together these must equal the sums over all queued attempts, as checkQueueMap verifies.
   */
  var resourceForQueuedTaskAttempts: Utils.MR3Resource = Utils.emptyMr3Resource
  var numQueuedTaskAttempts: Int = 0

  /**
   * A negative increment lowers the count; the DAG id does not affect the result.
   */
  private def adjustNumQueuedTaskAttempts(dagId: DAGID, numIncrement: Int): Unit = {
    this.numQueuedTaskAttempts = this.numQueuedTaskAttempts + numIncrement
  }

  /**
   * Drops the key once it has no attempts, even if its vertex set is not empty.
   */
  private def tryRemoveFromQueueMap(key: RunPriority, vertexQueue: VertexQueue): Unit = {
    // remove key if empty
    if (vertexQueue._2._1.isEmpty)
      queueMap -= key
  }

  /**
   * Source completion does not change this queue.
   */
  override def notifyVertexSourceComplete(vertexId: VertexID): Unit = {
  }

  /**
   * Scans every attempt under every key and matches on the task's id, so any attempt of that task
   * counts.
   */
  override def existsTaskAttemptWithTaskId(taskId: TaskID): Boolean = {
    queueMap.exists(p => p._2._2._1.exists(pp => pp._1.task.taskId == taskId))
  }
}
