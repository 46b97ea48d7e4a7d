/*
 * Vertex event that pairs a TaskID with a previous TaskFinalReport.
 */
package mr3.dag

import mr3.api.TaskID

case class VertexEventUndoTaskSucceeded(taskId: TaskID, prevReport: TaskFinalReport) extends VertexEventCore
