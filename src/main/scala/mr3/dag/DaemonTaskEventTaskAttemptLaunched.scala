/*
 * Daemon task event holding a whole DaemonTaskAttempt object rather than an ID.
 */
package mr3.dag

case class DaemonTaskEventTaskAttemptLaunched(taskAttempt: DaemonTaskAttempt) extends DaemonTaskEvent
