/*
 * Immutable vertex event that carries one task attempt's user-code messages together with the
 * route events they produce, grouped per destination vertex.
 */
package mr3.dag

import mr3.api.common._
import mr3.common.Message
import mr3.api.RuntimeEnv.RouteEvent
import mr3.api.{TaskAttemptID, UserCodeEvent}

/**
 * Each routeMessageGroups entry pairs a destination vertex name with its route events and their
 * logical input metadata.
 */
case class VertexEventDispatchUserCodeEvent(srcTaskAttemptId: TaskAttemptID,
                                            srcMessages: Iterable[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
                                            routeMessageGroups: Iterable[(String /* dest Vertex Name */, Iterable[(RouteEvent, RouteLogicalInputMetaData)])]) extends VertexEventCore
