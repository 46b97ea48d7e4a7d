/*
 * Memberless marker supertype for vertex events, extending no other trait.
 */
package mr3.dag

private[mr3] trait VertexEvent
