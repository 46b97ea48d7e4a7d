/*
 * Defines the closed set of container events, each carrying the ContainerID it concerns, as
 * DispatchEvent values. The launch and completion events check their fields with assert when
 * built, so a bad combination throws at construction.
 */
package mr3.container

import mr3.common.DispatchEvent

/**
 * Being sealed, every subtype lives in this file, so the compiler can check that a match over them
 * is exhaustive.
 */
sealed private[mr3] trait AMContainerEvent extends DispatchEvent {
  val containerId: ContainerID
}

/**
 * The assert tests only null, so None counts as given: (host, None) passes, while (null, None)
 * throws.
 */
case class AMContainerEventContainerLaunched(containerId: ContainerID, nodeIdHost: String, podIp: Option[String]) extends AMContainerEvent {
  // nodeIdHost and podIp are either both given or both null
  assert(nodeIdHost != null && podIp != null || nodeIdHost == null && podIp == null)
}

case class AMContainerEventContainerLaunchFailed(containerId: ContainerID) extends AMContainerEvent

/**
 * When reservedInResourceScheduler is false, either host may be null; (id, false, null, null)
 * passes.
 */
case class AMContainerEventContainerCompleted(containerId: ContainerID,
                                              reservedInResourceScheduler: Boolean,
                                              physicalHost: String,
                                              logicalHost: String) extends AMContainerEvent {
  // a container reserved in the resource scheduler must carry both hosts
  assert(!reservedInResourceScheduler || physicalHost != null && logicalHost != null)
}

case class AMContainerEventContainerStopRequest(containerId: ContainerID) extends AMContainerEvent

case class AMContainerEventTimeout(containerId: ContainerID) extends AMContainerEvent

case class AMContainerEventNotifyNoMoreTaskAttempts(containerId: ContainerID) extends AMContainerEvent
