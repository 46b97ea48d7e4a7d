/*
 * Defines the closed set of messages a container launcher handles: a launch request with its
 * launch context, a stop request, and a container-completed notice.
 */
package mr3.container

import org.apache.hadoop.yarn.api.records.ContainerLaunchContext

/**
 * Being sealed, every subtype lives in this file, so matches over these events can be checked for
 * exhaustiveness.
 */
private[mr3] sealed trait ContainerLauncherEvent

case class ContainerLauncherEventLaunchRequest(container: Container, containerLaunchContext: ContainerLaunchContext, reservedInResourceScheduler: Boolean)
  extends ContainerLauncherEvent

case class ContainerLauncherEventStopRequest(container: Container, isFromAmContainer: Boolean) extends ContainerLauncherEvent

case class ContainerLauncherEventContainerCompleted(container: Container, reservedInResourceScheduler: Boolean) extends ContainerLauncherEvent
