package mr3.dag

import mr3.api.TaskAttemptID

/** Asks the vertex to invalidate the output that the given task attempt read through input `inputName`. */
case class VertexEventInvalidateTaskAttemptOutput(
  inputName: String,
  destTaskAttemptId: TaskAttemptID,
  destInputIndex: Int,
  version: Int) extends VertexEventCore
