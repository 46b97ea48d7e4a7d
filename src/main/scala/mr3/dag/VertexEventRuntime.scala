package mr3.dag

/**
 * Sealed like VertexEventCore, so all its subtypes must be defined in this same source file.
 */
sealed trait VertexEventRuntime extends VertexEvent
