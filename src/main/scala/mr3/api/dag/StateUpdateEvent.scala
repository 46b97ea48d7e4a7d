/*
 * Models vertex state changes as events delivered to a listener: the parallelism-updated state
 * travels in its own event carrying new and old parallelism, and every other state uses the
 * transition event, with asserts enforcing that split.
 */
package mr3.api.dag

case class VertexStateUpdateTransitionEvent(vertexName: String, update: VertexStateUpdate) extends VertexStateUpdateEvent {
  // Building this with the parallelism-updated state throws an AssertionError.
  assert(update != VertexStateUpdateParallelismUpdated)
}

case class VertexStateUpdateParallelismUpdatedEvent(vertexName: String, update: VertexStateUpdate, parallelism: Int, oldParallelism: Int) extends VertexStateUpdateEvent {
  assert(update == VertexStateUpdateParallelismUpdated)
}

trait StateUpdateEvent
/**
 * Sealed, so matches over these two event classes are checked for exhaustiveness.
 */
sealed trait VertexStateUpdateEvent extends StateUpdateEvent {
  def vertexName: String
  def update: VertexStateUpdate
}

sealed trait VertexStateUpdate
case object VertexStateUpdateInitializing extends VertexStateUpdate
case object VertexStateUpdateConfigured extends VertexStateUpdate
case object VertexStateUpdateParallelismUpdated extends VertexStateUpdate
case object VertexStateUpdateRunning extends VertexStateUpdate
case object VertexStateUpdateSucceeded extends VertexStateUpdate
case object VertexStateUpdateFailed extends VertexStateUpdate
case object VertexStateUpdateKilled extends VertexStateUpdate
object VertexStateUpdate {
  /**
   * Hand-maintained; a new state object is absent here until added.
   */
  val values: Set[VertexStateUpdate] = Set(VertexStateUpdateInitializing, VertexStateUpdateConfigured, VertexStateUpdateParallelismUpdated,
                   VertexStateUpdateRunning, VertexStateUpdateSucceeded, VertexStateUpdateFailed, VertexStateUpdateKilled)
}

trait VertexStateUpdateListener {
  /**
   * Procedure syntax, so the result is Unit.
   */
  def onVertexStateUpdated(event: VertexStateUpdateEvent)
}
