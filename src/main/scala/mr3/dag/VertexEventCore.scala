package mr3.dag

/**
 * Not sealed: its subtypes are declared in their own files, so pattern matches on it get no
 * exhaustiveness checks.
 */
trait VertexEventCore extends VertexEvent
