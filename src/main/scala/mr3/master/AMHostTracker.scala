/*
 * Records which containers run on each physical host, using launch and completion events, and
 * chooses hosts to release when scaling in. hostContainerMap keeps hosts in first-launch order. A
 * host is added on its first container and removed when its last container completes, so no host
 * keeps an empty set. getContainerIdsForScaleIn takes hosts from the end of that order, which are
 * the most recently added. Map access is synchronized on the tracker, so events and scale-in
 * queries can come from different threads.
 */
package mr3.master

import mr3.api.common.{EventHandler, Logger}
import mr3.container.ContainerID
import scala.collection.mutable

private[mr3] abstract class AMHostTracker extends EventHandler[AMHostTrackerEvent] {

  override val name = "AMHostTracker"

  private[this] val hostContainerMap: mutable.Map[String, mutable.Set[ContainerID]] = mutable.LinkedHashMap.empty
  // Holds trivially on the empty map; containerCompleted keeps it by dropping a host once its set
  // empties.
  assert(hostContainerMap.forall(x => x._2.nonEmpty))

  AMHostTracker.LOG.info("AMHostTracker starts")

  //
  // override EventHandler
  //

  override def handle(event: AMHostTrackerEvent): Unit = {
    event match {
      case event: AMHostTrackerEventContainerLaunched => containerLaunched(event.containerId, event.physicalHost)
      case event: AMHostTrackerEventContainerCompleted => containerCompleted(event.containerId, event.physicalHost)
    }
  }

  def getContainerIdsForScaleIn(isTaskAttemptQueueEmpty: Boolean,
                                minHosts: Int,
                                numDecrementHosts: Int,
                                percentageToRemove: Int): (Seq[String], Set[ContainerID]) = synchronized {
    AMHostTracker.LOG.info("Checking for Scale-in: " + hostContainerMap.size + " " + isTaskAttemptQueueEmpty + " " +
                            minHosts + " " + numDecrementHosts + " " + percentageToRemove)
    // Nothing is chosen when no hosts are tracked or the count is already at or below minHosts.
    if (hostContainerMap.isEmpty || hostContainerMap.size <= minHosts) {
      (Seq.empty, Set.empty)
    } else {
      // A positive numDecrementHosts takes precedence over percentageToRemove. For example, with
      // 10 hosts, numDecrementHosts 0 and percentageToRemove 25, 10*25/100 gives 2. The percentage
      // result is raised to at least 1 and capped at the host count.
      val numHostsToRemove =
        if (numDecrementHosts > 0)
          numDecrementHosts.min(hostContainerMap.size)
        else
          (hostContainerMap.size * percentageToRemove / 100).max(1).min(hostContainerMap.size)

      assert(0 < numHostsToRemove && numHostsToRemove <= hostContainerMap.size, s"${numHostsToRemove} ${hostContainerMap}")

      val numHostsToRemoveAdjusted =
        // With 3 hosts, numDecrementHosts 5 and queued task attempts, 5 is first capped to 3 and
        // then lowered to 2.
        if (!isTaskAttemptQueueEmpty && numHostsToRemove == hostContainerMap.size)
          numHostsToRemove -1  // so that we can run at least one task attempt
        else
          numHostsToRemove

      assert(0 <= numHostsToRemoveAdjusted && numHostsToRemoveAdjusted <= hostContainerMap.size, s"${numHostsToRemoveAdjusted} ${hostContainerMap}")

      val numHostsToRemoveFinal =
        // The minHosts floor wins over the requested count. With 5 hosts, minHosts 4 and 3
        // requested, 5-3 leaves 2, which is below 4, so only 1 host is removed.
        if (hostContainerMap.size - numHostsToRemoveAdjusted < minHosts)
          hostContainerMap.size - minHosts
        else
          numHostsToRemoveAdjusted

      if (numHostsToRemoveFinal > 0) {
        assert(hostContainerMap.size - numHostsToRemoveFinal >= minHosts, s"${hostContainerMap} ${numHostsToRemoveFinal} ${minHosts}")
        assert(isTaskAttemptQueueEmpty || hostContainerMap.size - numHostsToRemoveFinal > 0, s"${hostContainerMap} ${numHostsToRemoveFinal}")
        // takeRight on the LinkedHashMap yields the most recently first-launched hosts, together
        // with all of their container IDs.
        val lastHostContainerMap = hostContainerMap.takeRight(numHostsToRemoveFinal)
        (lastHostContainerMap.keys.toSeq, lastHostContainerMap.flatMap(_._2).toSet)
      } else {
        (Seq.empty, Set.empty)
      }
    }
  }

  private def containerLaunched(containerId: ContainerID, physicalHost: String): Unit = {
    // An immutable copy is taken under the lock, so logging after the lock is released does not
    // read the shared set.
    val currentContainerIds = synchronized {
      if (!hostContainerMap.isDefinedAt(physicalHost)) {
        val containerIdSet = mutable.Set[ContainerID](containerId)
        hostContainerMap += physicalHost -> containerIdSet
        containerIdSet.toSet
      } else {
        val containerIdSet = hostContainerMap(physicalHost)
        containerIdSet += containerId
        containerIdSet.toSet  // copy to immutable set
      }
    }

    AMHostTracker.LOG.info("containerLaunched: " + containerId + ", " + physicalHost + " => " + currentContainerIds)
  }

  private def containerCompleted(containerId: ContainerID, physicalHost: String): Unit = {
    val currentContainerIds = synchronized {
      // A completion must match an earlier launch on the same host; otherwise the assertion fails.
      assert(hostContainerMap.isDefinedAt(physicalHost), s"${hostContainerMap} ${physicalHost}")
      val containerIdSet = hostContainerMap(physicalHost)
      assert(containerIdSet.contains(containerId), s"${containerIdSet} ${containerId}")
      containerIdSet -= containerId
      // Dropping the emptied host keeps the invariant and puts the host at the end of the order if
      // it is launched on again.
      if (containerIdSet.isEmpty) {
        hostContainerMap -= physicalHost  // hostContainerMap is a mutable collection
      }
      assert(hostContainerMap.forall(x => x._2.nonEmpty), s"${hostContainerMap}")
      containerIdSet.toSet  // copy to immutable set
    }

    AMHostTracker.LOG.info("containerCompleted: " + containerId + ", " + physicalHost + " => " + currentContainerIds)
  }
}

private[master] object AMHostTracker {
  val LOG: Logger = Logger(org.slf4j.LoggerFactory.getLogger(classOf[AMHostTracker].getSimpleName))
}
