/*
 * Vertex event carrying a failed task's ID, final report and diagnostic messages.
 */
package mr3.dag

import mr3.api.TaskID

case class VertexEventTaskFailed(
  taskId: TaskID,
  report: TaskFinalReport,
  diagnostic: Seq[String]) extends VertexEventCore
