/*
 * Immutable vertex event that carries user-code messages, with their task source metadata, from
 * one task attempt of the named source vertex.
 */
package mr3.dag

import mr3.api.common._
import mr3.common.Message
import mr3.api.{TaskAttemptID, UserCodeEvent}

case class VertexEventHandleSourceUserCodeEvent(srcVertexName: String,
                                                srcTaskAttemptId: TaskAttemptID,
                                                messages: Iterable[Message[UserCodeEvent, RuntimeTaskSourceMetaData]]) extends VertexEventCore
