/*
 * A TaskAttemptEvent whose only data is a free-text cause string.
 */
package mr3.dag

case class TaskAttemptEventKillRequest(cause: String) extends TaskAttemptEvent
