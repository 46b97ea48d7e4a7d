/*
 * Chooses which vertex queue and which task attempt answer a dequeue request by data locality.
 * Vertex queues are tried in queueMap order. For each one, the checks enabled by bits in checkFlag
 * run in a fixed order, from the logical host, through the physical host, to any-host hints. The
 * first satisfiable attempt ends the whole search. The result pairs the queue with the attempt and
 * its hint, and both parts are either defined or None.
 */
package mr3.scheduler

import mr3.api.dag.TaskLocationHintHostRack
import mr3.dag.WorkerTaskAttempt

private[scheduler] class TaskAttemptQueueOpt(name: String)
  extends TaskAttemptQueueBasic(name) {
  import TaskAttemptQueue.containsBit

  // bit flags selecting which checks findKeyQueueWithContext runs
  private[this] var checkFlag: Int = TaskAttemptQueue.BIT_check_DEFAULT

  override def toString(): String = s"Opt($name)"

  override def setCheckFlag(checkFlag: Int): Unit = {
    this.checkFlag = checkFlag
  }

  override protected def findKeyQueueWithContext(request: DequeueRequest)
    : (Option[(RunPriority, VertexQueue)], Option[(WorkerTaskAttempt, TaskLocationHintHostRack)]) = {

    // This slot is shared by all the check helpers. Every scan and queueMap.find stop as soon as
    // it is set, which is why each step can assert that it is still empty.
    var sourceCompleteBest: Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = None

    // The lookup in queue._2 skips the linear scan of queue._1 when the queue holds no entry for
    // the host. Otherwise it keeps the first attempt, in queue order, whose hint contains the
    // host.
    def checkHintContainsHost(queue: Queue, host: String): Unit =
      if (queue._2.isDefinedAt(host)) {
        queue._1.find { case (ta, hint) =>
          assert(sourceCompleteBest.isEmpty)
          if (hint.containsHost(host) && isRequestSatisfiable(ta, request)) {
            sourceCompleteBest = Some((ta, hint))
          }
          sourceCompleteBest.isDefined
        }
      }

    // The hint must name exactly one host. For example, hosts {h1} matches the request for h1, but
    // {h1, h2} does not.
    def checkOnlyHintContainsHost(queue: Queue, host: String): Unit =
      if (queue._2.isDefinedAt(host)) {
        queue._1.find { case (ta, hint) =>
          assert(sourceCompleteBest.isEmpty)
          if (hint.hosts.size == 1 && hint.containsHost(host) && isRequestSatisfiable(ta, request)) {
            sourceCompleteBest = Some((ta, hint))
          }
          sourceCompleteBest.isDefined
        }
      }

    // Takes only attempts that may run anywhere and list no preferred hosts, so there is no host
    // to look up in queue._2.
    def checkAnyHostNoHint(queue: Queue): Unit =
      queue._1.find { case (ta, hint) =>
        assert(sourceCompleteBest.isEmpty)
        if (hint.anyHost && hint.hosts.isEmpty && isRequestSatisfiable(ta, request)) {
          sourceCompleteBest = Some((ta, hint))
        }
        sourceCompleteBest.isDefined
      }

    // Takes attempts that may run anywhere but prefer other hosts, so the whole of queue._1 is
    // scanned.
    def checkAnyHostNoMatchHint(queue: Queue, host: String): Unit =
      queue._1.find { case (ta, hint) =>
        assert(sourceCompleteBest.isEmpty)
        // Attempts with an anyHost hint that lists the requested physical host are skipped here.
        if (hint.anyHost && hint.hosts.nonEmpty && !hint.hosts.contains(host) && isRequestSatisfiable(ta, request)) {
          sourceCompleteBest = Some((ta, hint))
        }
        sourceCompleteBest.isDefined  // stop if isDefined
      }

    // first vertex queue in which one of the enabled checks finds a satisfiable task attempt
    val keyQueueSourceCompleteOrFirstRerun: Option[(RunPriority, VertexQueue)] =
      // All enabled checks run on one vertex queue before the next is tried. An earlier queue with
      // only an any-host match therefore wins over a later queue with an exact host match.
      queueMap.find { case (runPriority, vertexQueue) =>
        assert(sourceCompleteBest.isEmpty)

        if (containsBit(checkFlag, TaskAttemptQueue.BIT_checkHintContainsLogicalHost)) {
          checkHintContainsHost(vertexQueue._2, request.logicalHost)  // O(# tasks in Q)
        }
        if (sourceCompleteBest.isEmpty && containsBit(checkFlag, TaskAttemptQueue.BIT_checkOnlyOneHintContainsPhysicalHost)) {
          checkOnlyHintContainsHost(vertexQueue._2, request.physicalHost)  // O(# tasks in Q)
        }
        if (sourceCompleteBest.isEmpty && containsBit(checkFlag, TaskAttemptQueue.BIT_checkHintContainsPhysicalHost)) {
          checkHintContainsHost(vertexQueue._2, request.physicalHost)  // O(# tasks in Q)
        }
        if (sourceCompleteBest.isEmpty && containsBit(checkFlag, TaskAttemptQueue.BIT_checkAnyHostNoHint)) {
          checkAnyHostNoHint(vertexQueue._2)  // O(# tasks in Q)
        }
        if (sourceCompleteBest.isEmpty && containsBit(checkFlag, TaskAttemptQueue.BIT_checkAnyHostNoMatchHint)) {
          checkAnyHostNoMatchHint(vertexQueue._2, request.physicalHost)  // O(# tasks in Q)
        }

        sourceCompleteBest.isDefined
      }

    // The chosen attempt must belong to the queue that was returned.
    assert(sourceCompleteBest.isEmpty ||
      keyQueueSourceCompleteOrFirstRerun.get._2._2._1.isDefinedAt(sourceCompleteBest.get._1))

    // When nothing matched, queueMap.find has already returned None, so both branches give the
    // same value.
    val keyQueueFinal = if (sourceCompleteBest.isDefined) keyQueueSourceCompleteOrFirstRerun
    else None

    val taskAttemptHint = sourceCompleteBest
    assert((!keyQueueFinal.isDefined || taskAttemptHint.isDefined) && (!keyQueueFinal.isEmpty || taskAttemptHint.isEmpty))

    (keyQueueFinal, taskAttemptHint)
  }

  // ------- Helper methods

  private def isRequestSatisfiable(ta: WorkerTaskAttempt, request: DequeueRequest): Boolean =
    // The request must fit the attempt's container context, and the task must not be listed among
    // the request's failed task ids.
    request.isCompatibleWith(ta.task.containerContext) &&
      !request.failedTaskIds.contains(ta.task.taskId)
}
