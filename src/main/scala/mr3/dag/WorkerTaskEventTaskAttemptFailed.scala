/*
 * Reports a failed task attempt, with host hints, diagnostic text and a fatal flag.
 */
package mr3.dag

case class WorkerTaskEventTaskAttemptFailed(
  taskAttempt: WorkerTaskAttempt,
  hintHosts: Seq[String],
  diagnostic: String,
  isFatal: Boolean
) extends WorkerTaskEvent
