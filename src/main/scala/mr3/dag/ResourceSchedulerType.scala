package mr3.dag

import mr3.api.common.MR3Constants

/**
 * The ResourceScheduler, together with its ContainerLauncher, that serves the containers of a
 * ContainerGroup: threads inside DAGAppMaster, YARN containers, or Kubernetes Pods. Sealed, so
 * matches over the three cases are checked for exhaustiveness.
 */
sealed private[mr3] trait ResourceSchedulerType
case object ResourceSchedulerTypeLocal extends ResourceSchedulerType
case object ResourceSchedulerTypeYarn extends ResourceSchedulerType
case object ResourceSchedulerTypeKubernetes extends ResourceSchedulerType

private[mr3] object ResourceSchedulerType {
  /**
   * Decodes a value of mr3.container.resourcescheduler.type; any other value throws
   * IllegalArgumentException.
   */
  def decode(name: String): ResourceSchedulerType = name match {
    case MR3Constants.MR3_RESOURCESCHEDULER_LOCAL => ResourceSchedulerTypeLocal
    case MR3Constants.MR3_RESOURCESCHEDULER_YARN => ResourceSchedulerTypeYarn
    case MR3Constants.MR3_RESOURCESCHEDULER_KUBERNETES => ResourceSchedulerTypeKubernetes
    case _ => throw new IllegalArgumentException(s"Unknown ResourceScheduler type: $name")
  }
}
