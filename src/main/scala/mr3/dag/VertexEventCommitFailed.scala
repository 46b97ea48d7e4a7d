/*
 * Immutable VertexEventCore case class holding the Throwable given as the commit failure's cause.
 */
package mr3.dag

case class VertexEventCommitFailed(cause: Throwable) extends VertexEventCore
