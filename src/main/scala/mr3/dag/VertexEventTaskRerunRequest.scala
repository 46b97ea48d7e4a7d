/*
 * Vertex event holding a task index and its taskAttemptIdIdToKill value.
 */
package mr3.dag

case class VertexEventTaskRerunRequest(taskIndex: Int, taskAttemptIdIdToKill: Int) extends VertexEventCore
