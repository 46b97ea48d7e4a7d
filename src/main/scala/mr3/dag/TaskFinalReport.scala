/*
 * Counts of a task's succeeded, failed and killed attempts.
 */
package mr3.dag

private[dag] case class TaskFinalReport(
  numSucceededAttempts: Int,
  numFailedAttempts: Int,
  numKilledAttempts: Int)
