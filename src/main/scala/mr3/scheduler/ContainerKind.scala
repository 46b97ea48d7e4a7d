/*
 * Groups the TaskSchedulers whose ContainerGroups have identical container settings and, under the
 * fair scheme, rebalances owned containers among them. addTaskScheduler sets each group's
 * priority, registers it in taskSchedulers and usageMap, and turns on ContainerWorker restarts
 * once the kind is shared; removeTaskScheduler undoes both. updateUsage keeps a (previous, latest)
 * usage pair per group. Once enough reports arrive, owned counts are steady and some group is
 * waiting, it computes a fair split, rewrites priorities and surplus, and asks over-owning groups
 * to restart workers. The priority counter is global and shared by every ContainerKind.
 */
package mr3.scheduler

import mr3.api.common.MR3Constants
import mr3.common.Utils.MR3Resource
import mr3.container.ResourceScheduler
import mr3.dag.{ContainerGroup, ResourceSchedulerTypeLocal}
import org.apache.hadoop.yarn.api.records.LocalResource

import scala.collection.mutable

private[mr3] object ContainerKind {
  type ID = Int
  /**
   * Incremented on every addTaskScheduler across all kinds, so under FIFO each later
   * ContainerGroup gets a larger priority number than earlier ones.
   */
  private[scheduler] var containerGroupCount = 0
  /**
   * Placeholder usage until a group reports; its numOwned is 0 and its numWaiting is -2.
   */
  private[scheduler] val taskSchedulerUsageUnknown = TaskSchedulerUsage(-1, -1, -1)
  private[scheduler] val fairPriorityHigh = 0
}

private[scheduler] case class TaskSchedulerUsage(
  numContainerTickets: Int,
  numContainerViewsLaunching: Int,
  numContainerViews: Int) {
  /**
   * Launching views count as waiting, not owned: for example, (2, 1, 5) gives numWaiting 3 and
   * numOwned 4.
   */
  def numWaiting: Int = numContainerTickets + numContainerViewsLaunching
  def numOwned: Int = numContainerViews - numContainerViewsLaunching
}

private[scheduler] class ContainerKind(
  val id: ContainerKind.ID,
  val resourceScheduler: ResourceScheduler,
  runtime: String,
  containerResource: MR3Resource,
  rawJavaOpts: String,
  rawEnvironment: Map[String, String],
  localResources: Map[String, LocalResource],
  memoryUsageCheckScheme: String,
  schedulerScheme: String,
  removeEmptyKind: Boolean
) {
  val taskSchedulers = mutable.Map.empty[ContainerGroup.ID, TaskScheduler]
  /**
   * Per group, a pair of (previous, latest) usage; updateUsage shifts latest into previous on each
   * report.
   */
  val usageMap = mutable.Map.empty[ContainerGroup.ID, (TaskSchedulerUsage, TaskSchedulerUsage)]
  private[this] var numContainerGroups = 0
  /**
   * Counts reports since the last rebalance, not distinct groups, so one group reporting
   * repeatedly can also reach numContainerGroups.
   */
  private[this] var usageCount = 0

  /**
   * Only these settings are compared; schedulerScheme and removeEmptyKind are not.
   */
  def isCompatible(containerGroup: ContainerGroup): Boolean = {
    resourceScheduler.resourceSchedulerType == containerGroup.resourceSchedulerType &&
      runtime == containerGroup.containerGroupConf.getRuntime &&
      containerResource == containerGroup.containerResource &&
      rawJavaOpts == containerGroup.rawJavaOpts &&
      rawEnvironment == containerGroup.rawEnvironment && 
      localResources == containerGroup.localResources &&
      memoryUsageCheckScheme == containerGroup.containerGroupConf.getMemoryUsageCheckScheme
  }

  def addTaskScheduler(newTaskScheduler: TaskScheduler): Unit = {
    ContainerKind.containerGroupCount += 1
    if (schedulerScheme == MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FIFO)
      resourceScheduler.updateContainerGroupPriority(newTaskScheduler.containerGroup.id,
        ContainerKind.containerGroupCount)
    if (schedulerScheme == MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FAIR)
      resourceScheduler.updateContainerGroupPriority(newTaskScheduler.containerGroup.id,
        ContainerKind.fairPriorityHigh)
    // must set restartContainerWorker *before* adding newTaskScheduler to taskSchedulers
    if (shouldSetRestartContainerWorker) {
      // With removeEmptyKind, restarts start only when the kind becomes shared: the first
      // scheduler gets nothing, the second turns it on for both, and later ones only for
      // themselves.
      if (removeEmptyKind) {
        // the only existing TaskScheduler now shares this ContainerKind
        if (taskSchedulers.size == 1) {
          taskSchedulers.values.foreach(_.handle(TaskSchedulerEventUpdateRestartContainerWorker(true)))
        }
        if (taskSchedulers.nonEmpty) {
          newTaskScheduler.handle(TaskSchedulerEventUpdateRestartContainerWorker(true))
        }
      } else {
        newTaskScheduler.handle(TaskSchedulerEventUpdateRestartContainerWorker(true))
      }
    }
    taskSchedulers += (newTaskScheduler.containerGroup.id -> newTaskScheduler)
    usageMap += (newTaskScheduler.containerGroup.id ->
      (ContainerKind.taskSchedulerUsageUnknown, ContainerKind.taskSchedulerUsageUnknown))
    numContainerGroups += 1
  }

  def removeTaskScheduler(containerGroupId: ContainerGroup.ID) = {
    taskSchedulers -= containerGroupId
    usageMap -= containerGroupId
    numContainerGroups -= 1
    // When a removal leaves a single scheduler, its restarts are turned off again, mirroring
    // addTaskScheduler.
    if (shouldSetRestartContainerWorker && removeEmptyKind && taskSchedulers.size == 1) {
      taskSchedulers.values.foreach(_.handle(TaskSchedulerEventUpdateRestartContainerWorker(false)))
    }
  }

  private def shouldSetRestartContainerWorker: Boolean = {
    resourceScheduler.resourceSchedulerType != ResourceSchedulerTypeLocal &&
      (schedulerScheme == MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FIFO ||
        schedulerScheme == MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FAIR)
  }

  def updateUsage(containerGroupId: ContainerGroup.ID, newUsage: TaskSchedulerUsage): Unit = {
    assert(schedulerScheme == MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FAIR)
    // Throws if the group was never added or was already removed.
    val prevUsage = usageMap(containerGroupId)
    usageMap += (containerGroupId -> (prevUsage._2, newUsage))   // ignore prevUsage._1
    usageCount += 1
    ContainerScheduler.LOG.info(s"Updating ContainerKind ${id}: ${containerGroupId} -> ${newUsage}")
    // Rebalancing needs at least two groups, at least numContainerGroups reports, no change in
    // owned counts and some waiting demand.
    if (numContainerGroups > 1 && usageCount >= numContainerGroups && isAllUsageStable && existsWaitingContainerGroup) {
      val (containerGroupIdsToRestart, containerGroupIdsInLowerSet, totalSurplusInUpperSet) = getContainerGroupIdsToRestart
      ContainerScheduler.LOG.info(s"Requesting ContainerWorkers to restart: ${containerGroupIdsToRestart}, " +
        s"${containerGroupIdsInLowerSet}, ${totalSurplusInUpperSet}")
      // If no group has a surplus, both priorities are equal.
      val fairPriorityLow = ContainerKind.fairPriorityHigh + totalSurplusInUpperSet
      val priorityMap = taskSchedulers.map { case (schedulerId, taskScheduler) =>
        (schedulerId, if (containerGroupIdsInLowerSet.contains(schedulerId)) ContainerKind.fairPriorityHigh else fairPriorityLow)
      }.toMap
      resourceScheduler.updateContainerGroupPriorityMap(priorityMap)
      resourceScheduler.updateSurplusContainerWorkerMap(id, containerGroupIdsInLowerSet, totalSurplusInUpperSet)
      // only TaskSchedulers whose ContainerWorkers restart (shouldSetRestartContainerWorker) take a
      // restart request; local ContainerWorkers do not restart
      if (shouldSetRestartContainerWorker) containerGroupIdsToRestart.foreach { case (schedulerId, desiredNumContainerWorkersOwned) =>
        taskSchedulers(schedulerId).handle(TaskSchedulerEventRequestRestartContainerWorker(desiredNumContainerWorkersOwned))
      }
      containerGroupIdsInLowerSet.foreach { schedulerId =>
        taskSchedulers(schedulerId).handle(TaskSchedulerEventCheckSendContainerRequests)
      }
      usageCount = 0
    }
  }

  private def isAllUsageStable: Boolean = {
    // no ContainerGroup changed its number of owned containers since the previous update
    usageMap.forall { schedulerAndUsage => schedulerAndUsage._2._1.numOwned == schedulerAndUsage._2._2.numOwned }
  }

  private def existsWaitingContainerGroup: Boolean = {
    // some ContainerGroup asked for more containers
    usageMap.exists { schedulerAndUsage => schedulerAndUsage._2._2.numWaiting > 0 }
  }

  private def getContainerGroupIdsToRestart: (Seq[(ContainerGroup.ID, Int)], Seq[ContainerGroup.ID], Int) = {
    // Round-robin starts from the largest owner, so extra units go to the biggest groups first.
    val containerGroupIdsSorted = usageMap.map { p => (p._1, p._2._2.numOwned) }.toSeq.sortBy(- _._2).map(_._1).toArray   // decreasing order in numOwned
    val sumOwned = usageMap.map { _._2._2.numOwned }.sum
    val minOwned = usageMap.map { _._2._2.numOwned }.min

    val assignMap = usageMap.map { p => (p._1, minOwned) }
    // Each group starts at minOwned, and the rest is handed out one unit at a time up to numOwned
    // + numWaiting. For owned A=6, B=0 with B waiting 4, units alternate until A=3 and B=3. The
    // loop ends because every group can go back up to its own numOwned.
    var remaining = sumOwned - minOwned * containerGroupIdsSorted.length
    var index = 0
    while (remaining > 0) {
      val containerGroupId = containerGroupIdsSorted(index % numContainerGroups)
      val current = assignMap(containerGroupId)
      val usage = usageMap(containerGroupId)._2
      val limit = usage.numOwned + usage.numWaiting
      if (current + 1 <= limit) {
        assignMap += (containerGroupId -> (current + 1))
        remaining -= 1
      }
      index += 1
    }
    assert(assignMap.values.sum == sumOwned)

    // Groups assigned fewer than they own must give workers back; each is paired with its target
    // owned count.
    val containerGroupIdsToRestart = assignMap.filter { case (schedulerId, assignedOwned) =>
      usageMap(schedulerId)._2.numOwned > assignedOwned
    }.toSeq
    // Groups assigned more than they own get high priority and are asked to send container
    // requests.
    val containerGroupIdsInLowerSet = assignMap.filter { case (schedulerId, assignedOwned) =>
      usageMap(schedulerId)._2.numOwned < assignedOwned
    }.keys.toSeq
    // Total excess over all over-owning groups; in the example above it is 3.
    val totalSurplusInUpperSet = assignMap.map { case (schedulerId, assignedOwned) =>
      (usageMap(schedulerId)._2.numOwned - assignedOwned).max(0)
    }.sum
    (containerGroupIdsToRestart, containerGroupIdsInLowerSet, totalSurplusInUpperSet)
  }
}
