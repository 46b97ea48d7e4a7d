/*
 * Vertex event with a killed task's ID, final report and diagnostic lines.
 */
package mr3.dag

import mr3.api.TaskID

case class VertexEventTaskKilled(taskId: TaskID, report: TaskFinalReport, diagnostic: Seq[String]) extends VertexEventCore
