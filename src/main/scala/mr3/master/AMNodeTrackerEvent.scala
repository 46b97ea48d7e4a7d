/*
 * Declares the closed set of events that node tracking consumes: node report updates, container
 * launch and completion, task attempt completion, pull and removal with a resource amount, and
 * requests and acknowledgements for deleting per-DAG local directories. Because the trait is
 * sealed, matches over these events can be checked for exhaustiveness.
 */
package mr3.master

import mr3.api.DAGID
import mr3.container.{LocalContainer, Container, YarnContainer}
import mr3.scheduler.TaskScheduler
import mr3.common.Utils
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{NodeId, NodeReport}

private[mr3] sealed trait AMNodeTrackerEvent

case class AMNodeTrackerEventNodesUpdated(nodeReports: Seq[NodeReport]) extends AMNodeTrackerEvent

case class AMNodeTrackerEventContainerLaunched(container: Container,
                                               taskScheduler: TaskScheduler,
                                               allocatedNonNativeResource: Utils.MR3Resource,
                                               physicalHost: String) extends AMNodeTrackerEvent {
  // Scala's assert throws AssertionError during construction if a local container is reported on
  // any host other than LocalContainer.host.
  assert {
    container match {
      case _: LocalContainer => physicalHost == LocalContainer.host
      case _ => true
    }
  }
  // For a YARN container, physicalHost must equal the host part of its NodeId, e.g. node
  // host1:45454 requires physicalHost host1; other container kinds pass.
  assert {
    container match {
      case yc: YarnContainer =>
        physicalHost == yc.getNodeId.getHost
      case _ => true
    }
  }
}

case class AMNodeTrackerEventContainerCompleted(container: Container,
                                                physicalHost: String,
                                                reservedInResourceScheduler: Boolean) extends AMNodeTrackerEvent

case class AMNodeTrackerEventTaskAttemptCompleted(nodeId: NodeId,
                                                  isSuccess: Boolean) extends AMNodeTrackerEvent

case class AMNodeTrackerEventDeleteDAGLocalDir(dagId: DAGID,
                                               userName: String,
                                               credentials: Credentials) extends AMNodeTrackerEvent

case class AMNodeTrackerEventLocalDirDeleted(nodeId: NodeId, dagIds: List[String]) extends AMNodeTrackerEvent

case class AMNodeTrackerEventTaskAttemptPulled(nodeId: NodeId, resource: Utils.MR3Resource) extends AMNodeTrackerEvent

case class AMNodeTrackerEventTaskAttemptRemoved(nodeId: NodeId, resource: Utils.MR3Resource) extends AMNodeTrackerEvent
