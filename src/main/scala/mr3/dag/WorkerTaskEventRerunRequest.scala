/*
 * Worker task event holding one Int, taskAttemptIdIdToKill; instances compare by value.
 */
package mr3.dag

case class WorkerTaskEventRerunRequest(taskAttemptIdIdToKill: Int) extends WorkerTaskEvent
