/*
 * Tracks running containers and their logical hosts in parallel arrays so that a hash can be
 * mapped to a host with Guava's consistent hashing. Added containers fill the lowest freed slot
 * before extending the used range, and removals leave null holes, shrinking the range only from
 * its top, so most slot positions stay put as containers come and go. All public methods
 * synchronize on the instance, and a full-state consistency check runs after each change when
 * debug logging is on.
 */
package mr3.scheduler

import com.google.common.hash.Hashing
import mr3.api.common.Logger
import mr3.container.ContainerID
import org.slf4j.LoggerFactory

private[mr3] trait ContainerLocationProvider {
  def getLocationHintFromHash(hash: Long): String
}

object ContainerViewStack {
  val LOG: Logger = Logger(LoggerFactory.getLogger(getClass.getSimpleName))
}

private[scheduler] class ContainerViewStack() extends ContainerLocationProvider {

  private[this] val initialPoolSize = 1024

  /**
   * Slot i holds a container and its host together, and both are null for a freed slot; the arrays
   * double when full and never shrink.
   */
  private[this] var containerIds: Array[ContainerID] = new Array[ContainerID](initialPoolSize)
  private[this] var logicalHosts: Array[String] = new Array[String](initialPoolSize)

  /**
   * Highest occupied slot, or -1 when empty; every slot above it is null.
   */
  private[this] var lastRunningContainerIndex: Int = -1

  /**
   * Count of non-null slots up to lastRunningContainerIndex; a value below
   * lastRunningContainerIndex + 1 means holes exist.
   */
  private[this] var numRunningContainers: Int = 0

  private def checkContainerIdsHosts: Boolean = {
    val lastRunningContainerIndexValid = -1 <= lastRunningContainerIndex && lastRunningContainerIndex < containerIds.length
    val containerIdsHostsConsistent = (0 to lastRunningContainerIndex).forall { index =>
      val containerId = containerIds(index)
      val host = logicalHosts(index)
      (containerId == null && host == null) || (containerId != null && host != null)
    }
    val lastRunningContainerIndexNonNull = lastRunningContainerIndex < 0 || (containerIds(lastRunningContainerIndex) != null)
    val numRunningContainersCorrect = containerIds.slice(0, lastRunningContainerIndex+1).count(_ != null) == numRunningContainers

    containerIds.length == logicalHosts.length &&
      lastRunningContainerIndexValid &&
      containerIdsHostsConsistent &&
      lastRunningContainerIndexNonNull &&
      numRunningContainersCorrect
  }

  private def doublePoolIfNecessary(): Unit = {
    if (lastRunningContainerIndex + 1 == containerIds.size) {
      val currentSize = containerIds.size

      val newContainerIds = new Array[ContainerID](currentSize * 2)
      val newHosts = new Array[String](currentSize * 2)
      for (index <- 0 until currentSize) {
        newContainerIds(index) = containerIds(index)
        newHosts(index) = logicalHosts(index)
      }

      containerIds = newContainerIds
      logicalHosts = newHosts
    }
  }

  def addContainerHost(containerId: ContainerID, logicalHost: String): Unit = {
    this.synchronized {
      // A hole exists below the top slot, e.g. 3 running with last index 3; the scan takes the
      // lowest null slot, which must lie below the top because the top slot is non-null.
      if (numRunningContainers < lastRunningContainerIndex + 1) {
        var index = 0
        var found = false
        while (!found) {
          if (containerIds(index) == null) {
            found = true
          } else {
            index += 1
          }
        }
        assert(found && index < lastRunningContainerIndex)
        containerIds(index) = containerId
        logicalHosts(index) = logicalHost
      } else {
        doublePoolIfNecessary()
        lastRunningContainerIndex += 1
        containerIds(lastRunningContainerIndex) = containerId
        logicalHosts(lastRunningContainerIndex) = logicalHost
      }

      numRunningContainers += 1
      ContainerViewStack.LOG.info(s"addContainerHost(): $containerId, $logicalHost, $numRunningContainers/$lastRunningContainerIndex")
      assert (!ContainerViewStack.LOG.isDebugEnabled || checkContainerIdsHosts)
    }
  }

  def removeContainer(containerId: ContainerID): Unit = {
    this.synchronized {
      var index = 0
      var found = false
      while (!found) {
        val id = containerIds(index)
        if (id == containerId) {
          found = true
        } else {
          index += 1
        }
      }
      assert(found && index <= lastRunningContainerIndex)
      containerIds(index) = null
      logicalHosts(index) = null

      numRunningContainers -= 1

      // Removing the top slot walks the index down past trailing holes, e.g. slots [a, null, c]
      // minus c leaves last index 0.
      if (index == lastRunningContainerIndex) {
        lastRunningContainerIndex -= 1

        var foundNonNull = false
        while (!foundNonNull && lastRunningContainerIndex >= 0) {
          if (containerIds(lastRunningContainerIndex) != null) {
            foundNonNull = true
          } else {
            lastRunningContainerIndex -= 1
          }
        }
      }

      ContainerViewStack.LOG.info(s"removeContainer(): $containerId, $numRunningContainers/$lastRunningContainerIndex")
      assert (!ContainerViewStack.LOG.isDebugEnabled || checkContainerIdsHosts)
    }
  }

  // return null if no running container exists
  override def getLocationHintFromHash(hash: Long): String = {
    this.synchronized {
      val numSlots = lastRunningContainerIndex + 1
      if (numSlots == 0) {
        null
      } else {
        // consistentHash picks a slot in [0, numSlots); when holes exist, probing moves forward
        // and wraps by modulo until it finds a live host, which exists because the top slot is
        // non-null. E.g. hosts [a, null, c, d] and a hash landing on 1 returns c.
        var index = Hashing.consistentHash(hash, numSlots)
        if (numRunningContainers < numSlots) {
          var found = false
          while (!found) {
            if (logicalHosts(index % numSlots) != null) {
              found = true
            } else {
              index += 1
            }
          }
          assert(found && index % numSlots <= lastRunningContainerIndex)
        }
        logicalHosts(index % numSlots)
      }
    }
  }
}
