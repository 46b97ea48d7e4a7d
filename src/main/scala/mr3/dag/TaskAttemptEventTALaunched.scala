/*
 * A TaskAttemptEvent whose only field is the Container named remoteContainer.
 */
package mr3.dag

import mr3.container.Container

case class TaskAttemptEventTALaunched(remoteContainer: Container) extends TaskAttemptEvent
