/*
 * Defines two dispatchable events that each pair a container ID with the physical host it launched
 * or completed on.
 */
package mr3.master

import mr3.common.DispatchEvent
import mr3.container.ContainerID

/**
 * Sealed, so matches on these events can be checked against exactly the two cases in this file.
 */
sealed private[mr3] trait AMHostTrackerEvent extends DispatchEvent

case class AMHostTrackerEventContainerLaunched(containerId: ContainerID, physicalHost: String) extends AMHostTrackerEvent

case class AMHostTrackerEventContainerCompleted(containerId: ContainerID, physicalHost: String) extends AMHostTrackerEvent
