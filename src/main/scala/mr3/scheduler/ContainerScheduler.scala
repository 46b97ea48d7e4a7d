/*
 * Groups task schedulers by compatible container setup. register matches each TaskScheduler's
 * ContainerGroup to an existing ContainerKind through isCompatible, or else creates a new kind.
 * containerGroupMap and containerKinds are the shared state, and register, unregister and
 * updateUsage each hold the object's lock while they use it. Usage reports arrive as events
 * through handle, which passes them to the kind that owns the group. Event handling begins in
 * start and ends in stop.
 */
package mr3.scheduler

import mr3.api.common.{EventHandler, Logger, MR3Conf}
import mr3.common.DispatchEvent
import mr3.dag.{ContainerGroup, ResourceSchedulerTypeLocal}
import mr3.master.Service
import org.slf4j.LoggerFactory

import scala.collection.mutable

private[mr3] object ContainerScheduler {
  val LOG = Logger(LoggerFactory.getLogger(getClass.getSimpleName))
}

// events sent to ContainerScheduler
sealed private[mr3] trait ContainerSchedulerEvent extends DispatchEvent

private[scheduler] case class ContainerSchedulerEventTaskSchedulerUsage(containerGroupId: ContainerGroup.ID,
                                                                        taskSchedulerUsage: TaskSchedulerUsage) extends ContainerSchedulerEvent

private[mr3] abstract class ContainerScheduler(mr3Conf: MR3Conf, name: String)
  extends Service(name) with EventHandler[ContainerSchedulerEvent] {

  private[mr3] val schedulerScheme = mr3Conf.getContainerSchedulerScheme
  private[this] val removeEmptyKind = mr3Conf.getContainerSchedulerRemoveEmptyKind

  /**
   * Raised before each use, so the first kind gets id 1; it is never lowered, so a removed kind's
   * id is not handed out again.
   */
  private[this] var containerKindCount: Int = 0

  // invariant: containerGroupMap(_).taskSchedulers contains _
  // invariant: containerKinds contains containerGroupMap(_)
  // invariant: containerKinds(_).taskSchedulers is not empty
  //   - if removeEmptyKind == true (because containerKind is immediately removed)
  //   - may or may not be true if removeEmptyKind == false
  protected val containerGroupMap = mutable.Map.empty[ContainerGroup.ID, ContainerKind]
  protected val containerKinds = mutable.Set.empty[ContainerKind]

  /**
   * Checks the invariants listed above; it is only evaluated inside assert after register and
   * unregister.
   */
  private def checkContainerGroupKind: Boolean = {
    containerGroupMap.forall(p => containerKinds.contains(p._2)) &&
    containerGroupMap.forall(p => p._2.taskSchedulers.exists(_._1 == p._1)) &&
    (!removeEmptyKind || containerKinds.forall(_.taskSchedulers.nonEmpty))
  }

  override def initialize(): Unit = {}

  override def start(): Unit = {
    startHandler()
  }

  override def stop(): Unit = {
    stopHandler()
  }

  // for EventHandler
  override def handle(event: ContainerSchedulerEvent): Unit = {
    event match {
      case ContainerSchedulerEventTaskSchedulerUsage(containerGroupId, taskSchedulerUsage) =>
        updateUsage(containerGroupId, taskSchedulerUsage)
    }
  }

  def register(taskScheduler: TaskScheduler): ContainerKind.ID = synchronized {
    val containerGroup: ContainerGroup = taskScheduler.containerGroup
    // A group id may be registered only once until it is unregistered.
    assert(!containerGroupMap.isDefinedAt(containerGroup.id))

    // The first compatible kind in the set's iteration order is reused; a new kind is built only
    // when none matches.
    val candidateContainerKind = containerKinds.find (_.isCompatible(containerGroup))
    val containerKind =
      if (candidateContainerKind.isDefined) {
        candidateContainerKind.get
      } else {
        containerKindCount += 1
        val newContainerKind = new ContainerKind(containerKindCount,
          taskScheduler.resourceScheduler, containerGroup.containerGroupConf.getRuntime,
          containerGroup.containerResource,
          containerGroup.rawJavaOpts, containerGroup.rawEnvironment, containerGroup.localResources,
          containerGroup.containerGroupConf.getMemoryUsageCheckScheme, schedulerScheme, removeEmptyKind)

        containerKinds.add(newContainerKind)
        ContainerScheduler.LOG.info(s"Created a new ContainerKind ${newContainerKind.id}"
          + s" from ContainerGroup ${containerGroup.id}")
        newContainerKind
      }

    // Adding the scheduler to the kind before mapping the group keeps the invariant that a mapped
    // kind lists that group.
    containerKind.addTaskScheduler(taskScheduler)
    containerGroupMap.put(containerGroup.id, containerKind)
    assert(checkContainerGroupKind)
    containerKind.id
  }

  def unregister(containerGroupId: ContainerGroup.ID): Unit = synchronized {
    assert(containerGroupMap.isDefinedAt(containerGroupId))

    val containerKind = containerGroupMap(containerGroupId)

    containerGroupMap.remove(containerGroupId)
    containerKind.removeTaskScheduler(containerGroupId)
    // For example, if groups A and B share kind 1, unregistering A keeps kind 1; unregistering B
    // then empties it, and it is removed only when removeEmptyKind is set, otherwise it stays and
    // a later register can reuse it.
    if (containerKind.taskSchedulers.isEmpty) {
      if (removeEmptyKind) {
        ContainerScheduler.LOG.info(s"Removing ContainerKind ${containerKind.id}")

        // stopReserveContainers() before removing containerKind
        if (containerKind.resourceScheduler.resourceSchedulerType != ResourceSchedulerTypeLocal) {
          // A non-local resource scheduler stops reserving containers for this kind id before the
          // kind leaves the set; local schedulers skip this call.
          containerKind.resourceScheduler.stopReserveContainers(containerKind.id)
        }

        containerKinds.remove(containerKind)
      } else {
        ContainerScheduler.LOG.info(s"ContainerKind has no ContainerGroup: ${containerKind.id}")
      }
    }
    assert(checkContainerGroupKind)
  }

  // called from handle()
  private def updateUsage(containerGroupId: ContainerGroup.ID, taskSchedulerUsage: TaskSchedulerUsage): Unit = synchronized {
    // it is possible that containerGroupId is not defined in containerGroupMap

    if (containerGroupMap.isDefinedAt(containerGroupId)) {
      val containerKind = containerGroupMap(containerGroupId)
      containerKind.updateUsage(containerGroupId, taskSchedulerUsage)
    }
  }
}
