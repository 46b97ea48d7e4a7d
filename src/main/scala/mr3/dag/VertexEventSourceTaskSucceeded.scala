/*
 * Identifies a source vertex by name, together with a TaskAttemptID, as a VertexEventCore.
 */
package mr3.dag

import mr3.api.TaskAttemptID

case class VertexEventSourceTaskSucceeded(srcVertexName: String, srcTaskAttemptId: TaskAttemptID) extends VertexEventCore
