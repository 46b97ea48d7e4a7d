/*
 * Vertex event carrying route events, each paired with its logical input metadata, from one source
 * task attempt.
 */
package mr3.dag

import mr3.api.RuntimeEnv.RouteEvent
import mr3.api.TaskAttemptID
import mr3.api.common.RouteLogicalInputMetaData

case class VertexEventHandleRouteUserCodeEvent(
  srcTaskAttemptId: TaskAttemptID,
  messages: Iterable[(RouteEvent, RouteLogicalInputMetaData)]) extends VertexEventCore
