/*
 * Tracks one physical host for the master: whether YARN reports it unusable, a bounded record of
 * task-attempt successes and failures that drives blacklisting, and how much non-native resource
 * its containers hold against how much running task attempts use. isSafeToAssignTaskAttempt
 * combines these, so a blacklisted host can still take work while its usage stays below a
 * threshold that shrinks with its success rate. Containers register through containerLaunched and
 * containerCompleted, and their task schedulers get timeout events when the host turns unusable.
 * Requests to delete DAG-local directories stay pending until a container's task communicator
 * accepts them and localDirDeleted reports them done.
 */
package mr3.master

import mr3.api.DAGID
import mr3.common.Utils.MR3Resource
import mr3.common.Utils
import mr3.container.ContainerID
import mr3.scheduler.{TaskScheduler, TaskSchedulerEventContainerTimeout}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.NodeState

import scala.collection.mutable

private[master] class AMNode(physicalHost: String,
                             blacklistingEnabled: Boolean,
                             maxTaskFailurePercent: Int,
                             maxSafePercent: Int,
                             minSafePercent: Int) {

  /**
   * Success rate, in percent, below which the host is blacklisted; maxTaskFailurePercent 20 gives
   * 80. The assert limits maxTaskFailurePercent to 1..99, which also keeps the divisor in
   * resourceAllocatePercentWhenBlacklisted nonzero once attempts exist.
   */
  private val blacklistingTriggerPercent = (100 - maxTaskFailurePercent)
  assert(0 < blacklistingTriggerPercent && blacklistingTriggerPercent < 100)

  /**
   * Statistics stay between 250 and 1000 attempts: counters start at 250 successes, so a fresh
   * host begins with a perfect rate that a few early failures cannot sink, and once the count
   * passes 1000 it is scaled back to 250.
   */
  private val windowLength = 1000L
  private val numTaskAttemptsFromPreviousWindow = 250L

  private[this] var isUnusable: Boolean = false

  private[this] var numSuccessfulTaskAttempts: Long = numTaskAttemptsFromPreviousWindow
  private[this] var numFailedTaskAttempts: Long = 0
  assert(numSuccessfulTaskAttempts + numFailedTaskAttempts >= numTaskAttemptsFromPreviousWindow)
  assert(numSuccessfulTaskAttempts + numFailedTaskAttempts <= windowLength)

  /**
   * Only updated while blacklistingEnabled, so it stays false otherwise.
   */
  private[this] var isBlacklisted: Boolean = false
  assert(isBlacklisted == isSuccessRateBelowBlacklistingTriggerPercent)

  private[this] var totalNonNativeResource: MR3Resource = Utils.emptyMr3Resource
  private[this] var currentNonNativeResourceInUse: MR3Resource = Utils.emptyMr3Resource

  /**
   * Each container keeps the scheduler that owns it and the resource it was allocated, which
   * containerCompleted subtracts back from the total.
   */
  private[this] val containerIds: mutable.Map[ContainerID, (TaskScheduler, MR3Resource)] = mutable.Map.empty  // # elements <= # Containers

  /**
   * Keyed by DAG id string so localDirDeleted can remove the ids reported back; user name and
   * credentials travel with each request.
   */
  private[this] val dagIdsToDeleteLocalDir: mutable.Map[String, (String, Credentials)] = mutable.Map.empty

  AMNodeTracker.LOG.info(s"AMNode created: $physicalHost")

  /**
   * A blacklisted host admits attempts only while usage is below the threshold: success rate 60
   * percent, trigger 80, min 10, max 50 gives 600*40*100/(1000*80)+10 = 40 percent. A host with no
   * registered resource counts as 100 percent used and admits none.
   */
  def isSafeToAssignTaskAttempt: Boolean = synchronized {
    !isUnusable && (
      !blacklistingEnabled || !isBlacklisted ||
        resourceInUsePercent < resourceAllocatePercentWhenBlacklisted)
  }

  private def isSuccessRateBelowBlacklistingTriggerPercent: Boolean = {
    val numTaskAttempts = numSuccessfulTaskAttempts + numFailedTaskAttempts
    // Integer comparison avoids division: 790 successes of 1000 with trigger 80 gives 79000 <
    // 80000, so blacklisted.
    numSuccessfulTaskAttempts * 100 < numTaskAttempts * blacklistingTriggerPercent
  }

  private def resourceInUsePercent: Int = {
    if (totalNonNativeResource.isNonZero) {
      currentNonNativeResourceInUse * 100 / totalNonNativeResource
    } else {
      100
    }
  }

  // scales linearly between minSafePercent and maxSafePercent with the success rate
  private def resourceAllocatePercentWhenBlacklisted: Int = {
    (numSuccessfulTaskAttempts * (maxSafePercent - minSafePercent) * 100
      / ((numSuccessfulTaskAttempts + numFailedTaskAttempts) * blacklistingTriggerPercent)).toInt + minSafePercent
  }

  /**
   * Acts only when usability actually changes.
   */
  def stateUpdated(nodeState: NodeState): Unit = synchronized {
    if (this.isUnusable != nodeState.isUnusable()) {
      this.isUnusable = nodeState.isUnusable()
      // Turning unusable times out every container on the host through its own scheduler.
      if (this.isUnusable) {
        // isSafeToAssignTaskAttempt == false
        containerIds.foreach { case (containerId, (taskScheduler, _)) =>
          taskScheduler.handle(TaskSchedulerEventContainerTimeout(containerId))
        }
      } else {
        // Becoming usable again discards the old record and restarts from the fresh-host baseline,
        // lifting any blacklist.
        numSuccessfulTaskAttempts = numTaskAttemptsFromPreviousWindow
        numFailedTaskAttempts = 0
        if (blacklistingEnabled) {
          isBlacklisted = false
          assert(isBlacklisted == isSuccessRateBelowBlacklistingTriggerPercent, s"$isBlacklisted $isSuccessRateBelowBlacklistingTriggerPercent")
        }
      }
      AMNodeTracker.LOG.info(s"AMNode state updated: $physicalHost, isUnusable = " + this.isUnusable)
    }
  }

  def containerLaunched(containerId: ContainerID, taskScheduler: TaskScheduler, allocatedNonNativeResource: MR3Resource): Unit = {
    containerIds += (containerId -> (taskScheduler, allocatedNonNativeResource))
    val newResource = this.synchronized {
      this.totalNonNativeResource += allocatedNonNativeResource
      this.totalNonNativeResource
    }
    AMNodeTracker.LOG.info(s"AMNode container launched: $physicalHost, $containerId, totalNonNativeResource = $newResource")
    // A new container gives pending deletions another chance, since earlier attempts may have
    // found no container that accepted them.
    checkDeletingDagLocalDir() match {
      case Some(containerIdDeleting) =>
        AMNodeTracker.LOG.info(s"AMNode deleting DAG-local directories: $containerIdDeleting " + dagIdsToDeleteLocalDir.keys)
      case None =>
    }
  }

  /**
   * The assert fails on an unknown container id.
   */
  def containerCompleted(containerId: ContainerID): Boolean = {  // return true if there is no more container
    assert(containerIds.contains(containerId), s"$containerIds $containerId")
    val newResource = this.synchronized {
      this.totalNonNativeResource -= containerIds(containerId)._2
      this.totalNonNativeResource
    }
    AMNodeTracker.LOG.info(s"AMNode resource removed: $physicalHost, $containerId, totalNonNativeResource = $newResource")
    containerIds -= containerId
    containerIds.isEmpty
  }

  /**
   * Pulled and removed calls must carry the same resource so usage returns to its prior value.
   */
  def taskAttemptPulled(resource: MR3Resource): Unit = synchronized {
    currentNonNativeResourceInUse += resource
  }

  def taskAttemptRemoved(resource: MR3Resource): Unit = synchronized {
    currentNonNativeResourceInUse -= resource
  }

  def taskAttemptCompleted(isSuccess: Boolean): Unit = synchronized {
    assert(numSuccessfulTaskAttempts + numFailedTaskAttempts <= windowLength, s"$numSuccessfulTaskAttempts $numFailedTaskAttempts $windowLength")
    if (isSuccess) {
      numSuccessfulTaskAttempts += 1
    } else {
      numFailedTaskAttempts += 1
    }
    val currentNum = numSuccessfulTaskAttempts + numFailedTaskAttempts
    // Example: 900 successes and 101 failures make 1001, so successes become 900*250/1001 = 224
    // and failures 26; rounding down successes can only lower the rate slightly.
    if (currentNum > windowLength) {
      // scale the statistics down to numTaskAttemptsFromPreviousWindow, keeping the success rate
      val newNumSuccessful = numSuccessfulTaskAttempts * numTaskAttemptsFromPreviousWindow / currentNum
      val newNumFailed = numTaskAttemptsFromPreviousWindow - newNumSuccessful
      assert(newNumSuccessful + newNumFailed == numTaskAttemptsFromPreviousWindow,
        s"$newNumSuccessful $newNumFailed $numTaskAttemptsFromPreviousWindow")
      AMNodeTracker.LOG.info(s"AMNode statistics reset: $physicalHost, ($numSuccessfulTaskAttempts, $numFailedTaskAttempts) -> ($newNumSuccessful, $newNumFailed)")
      numSuccessfulTaskAttempts = newNumSuccessful
      numFailedTaskAttempts = newNumFailed
    }
    if (blacklistingEnabled) {
      val oldIsBlacklisted = isBlacklisted
      // Re-evaluated after every attempt, so the host leaves the blacklist as soon as its rate
      // reaches the trigger again.
      isBlacklisted = isSuccessRateBelowBlacklistingTriggerPercent
      if (oldIsBlacklisted != isBlacklisted) {
        if (isBlacklisted == true) {
          AMNodeTracker.LOG.warn(s"AMNode blacklisted: " + currentNodeStatistics)
        } else {
          AMNodeTracker.LOG.info(s"AMNode unblacklisted: " + currentNodeStatistics)
        }
      }
      if (isBlacklisted == true) {
        AMNodeTracker.LOG.warn(s"AMNode currently blacklisted: " + currentNodeStatistics)
      }
    }
    assert(numSuccessfulTaskAttempts + numFailedTaskAttempts >= numTaskAttemptsFromPreviousWindow,
      s"$numSuccessfulTaskAttempts $numFailedTaskAttempts $numTaskAttemptsFromPreviousWindow")
    assert(numSuccessfulTaskAttempts + numFailedTaskAttempts <= windowLength,
      s"$numSuccessfulTaskAttempts $numFailedTaskAttempts $windowLength")
  }

  /**
   * Offers every pending deletion, not just this one; the returned id is None when no container
   * accepts, and the request then waits for the next launch or localDirDeleted call.
   */
  def deleteDagLocalDir(dagId: DAGID, userName: String, credentials: Credentials): Unit = {
    dagIdsToDeleteLocalDir += (dagId.toString -> (userName, credentials))
    val containerId = startDeletingDagLocalDir()  // return the ContainerId that accepted the request
    AMNodeTracker.LOG.info(s"deleteDagLocalDir(): $physicalHost $dagId $containerId")
  }

  /**
   * Removes the finished ids and resends whatever is still pending.
   */
  def localDirDeleted(dagIds: List[String]): Unit = {
    dagIdsToDeleteLocalDir --= dagIds
    val containerId = checkDeletingDagLocalDir()
    AMNodeTracker.LOG.info(s"localDirDeleted(): $physicalHost $dagIds $containerId")
  }

  private def checkDeletingDagLocalDir(): Option[ContainerID] = {
    if (dagIdsToDeleteLocalDir.nonEmpty) startDeletingDagLocalDir() else None
  }

  private def startDeletingDagLocalDir(): Option[ContainerID] = {
    assert(dagIdsToDeleteLocalDir.nonEmpty)
    // find stops at the first container whose communicator returns true, so at most one container
    // receives each batch.
    val containerForDeletingDagLocalDir = containerIds.find {
      case (containerId, (taskScheduler, _)) =>
        taskScheduler.taskCommunicator.deleteDagLocalDir(containerId, dagIdsToDeleteLocalDir.toMap)
    }
    containerForDeletingDagLocalDir.map(_._1)
  }

  /**
   * Callers hold the lock: toString takes it, and taskAttemptCompleted already runs under it.
   */
  private def currentNodeStatistics: String = {
    s"$physicalHost, $isUnusable, (success = $numSuccessfulTaskAttempts, failure = $numFailedTaskAttempts), ($currentNonNativeResourceInUse / $totalNonNativeResource) = $resourceInUsePercent, threshold = $resourceAllocatePercentWhenBlacklisted"
  }

  override def toString(): String = synchronized {
    currentNodeStatistics
  }
}
