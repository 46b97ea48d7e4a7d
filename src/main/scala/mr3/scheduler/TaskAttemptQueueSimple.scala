/*
 * Picks the next task attempt to dispatch for a dequeue request by scanning queueMap in its
 * iteration order and stopping at the first vertex queue that holds a usable attempt. Within each
 * queue the search is tiered: hints naming the request's logical host, then its physical host,
 * then any-host hints with no hosts listed, then any any-host hint. The findKeyQueueWithContext
 * callbacks share one mutable result, sourceCompleteBest, and every find stops as soon as it is
 * set. The result is either (Some(key), Some(attempt, hint)) or (None, None).
 */
package mr3.scheduler

import mr3.api.dag.TaskLocationHintHostRack
import mr3.dag.WorkerTaskAttempt

private[scheduler] class TaskAttemptQueueSimple(name: String) extends TaskAttemptQueueBasic(name) {

  override def toString = s"Simple($name)"

  override protected def findKeyQueueWithContext(request: DequeueRequest): (Option[(RunPriority, VertexQueue)], Option[(WorkerTaskAttempt, TaskLocationHintHostRack)]) = {
    // Shared result for all the nested scans below; once set, each find returns true and stops.
    var sourceCompleteBest: Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = None

    def checkHintHost(queue: Queue, host: String): Unit = {
      // queue._2 is keyed by host, so a missing host skips the linear scan; e.g. logicalHost "h1"
      // with no "h1" key costs one lookup.
      if (queue._2.isDefinedAt(host)) {
        // at least one Hint has a host component equal to host
        queue._1.find {
          case (ta, hint) =>
            assert(sourceCompleteBest.isEmpty)
            if (hint.containsHost(host) && isRequestSatisfiable(ta, request)) {
              sourceCompleteBest = Some(ta, hint)
            }
            sourceCompleteBest.isDefined
        }
      }
    }

    def checkAnyHostNoHint(queue: Queue): Unit = {
      queue._1.find {
        case (ta, hint) =>
          assert(sourceCompleteBest.isEmpty)
          // Second tier prefers attempts whose any-host hint lists no hosts at all before falling
          // back to any any-host hint.
          if (hint.anyHost && hint.hosts.isEmpty && isRequestSatisfiable(ta, request)) {
            sourceCompleteBest = Some(ta, hint)
          }
          sourceCompleteBest.isDefined
      }
    }

    def checkAnyHost(queue: Queue): Unit = {
      queue._1.find {
        case (ta, hint) =>
          assert(sourceCompleteBest.isEmpty)
          if (hint.anyHost && isRequestSatisfiable(ta, request)) {
            sourceCompleteBest = Some(ta, hint)
          }
          sourceCompleteBest.isDefined
      }
    }

    val keyQueueSourceCompleteOrFirstRerun: Option[(RunPriority, VertexQueue)] = queueMap.find {
      case (runPriority, vertexQueue) =>
        assert(sourceCompleteBest.isEmpty)
        // The logical host is tried before the physical host, so a logical-host match in a queue
        // wins over a physical-host match in that same queue.
        checkHintHost(vertexQueue._2, request.logicalHost)
        if (sourceCompleteBest.isEmpty) {
          checkHintHost(vertexQueue._2, request.physicalHost)
        }
        if (sourceCompleteBest.isEmpty) {
          checkAnyHostNoHint(vertexQueue._2)
        }
        if (sourceCompleteBest.isEmpty) {
          checkAnyHost(vertexQueue._2)
        }
        sourceCompleteBest.isDefined
    }

    // The chosen attempt must belong to the vertex queue that find returned.
    assert(!sourceCompleteBest.isDefined || keyQueueSourceCompleteOrFirstRerun.get._2._2._1.isDefinedAt(sourceCompleteBest.get._1))
    val (keyQueueFinal, taskAttemptHint) =
      if (sourceCompleteBest.isDefined) {
        (keyQueueSourceCompleteOrFirstRerun, sourceCompleteBest)
      } else {
        (None, None)
      }

    assert((!keyQueueFinal.isDefined || taskAttemptHint.isDefined) && (!keyQueueFinal.isEmpty || taskAttemptHint.isEmpty))
    (keyQueueFinal, taskAttemptHint)
  }

  /**
   * An attempt is usable only if the request's container is compatible with its task and that task
   * is not in the request's failed-task set.
   */
  private def isRequestSatisfiable(ta: WorkerTaskAttempt, request: DequeueRequest): Boolean = {
    request.isCompatibleWith(ta.task.containerContext) && !request.failedTaskIds.contains(ta.task.taskId)
  }
}
