/*
 * Defines the events sent to a single task attempt. Of these, only the input-read error also mixes
 * in UserCodeEvent, through TaskAttemptUserCodeEvent.
 */
package mr3.dag

import mr3.api.UserCodeEvent

trait TaskAttemptEvent extends TaskTaskAttemptEvent

trait TaskAttemptUserCodeEvent extends TaskAttemptEvent with UserCodeEvent

case object TaskAttemptEventTAKilledByTaskScheduler extends TaskAttemptEvent

case class TaskAttemptEventTAKilledByTaskCommunicator(killedWhileRunningInContainerWorker: Boolean) extends TaskAttemptEvent

case object TaskAttemptEventTimeout extends TaskAttemptEvent

case object TaskAttemptEventRegisterToHeartbeatHandler extends TaskAttemptEvent

// below are TaskAttemptUserCodeEvents

case class TaskAttemptEventInputReadError(inputName: String, destInputIndex: Int, version: Int, diagnostics: String) extends TaskAttemptUserCodeEvent
