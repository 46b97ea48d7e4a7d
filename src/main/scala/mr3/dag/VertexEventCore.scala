package mr3.dag

/**
 * Sealed: every subtype must be declared in this file, so pattern matches on it get exhaustiveness
 * checks.
 */
sealed trait VertexEventCore extends VertexEvent
