/*
 * Wraps one TaskRunner in a case class visible only within the worker package.
 */
package mr3.worker

private[worker] case class TaskResult(taskRunner: TaskRunner)
