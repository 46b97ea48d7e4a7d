package mr3.dag

/**
 * Not sealed, like VertexEventCore, so its subtypes are defined in their own source files.
 */
trait VertexEventRuntime extends VertexEvent
