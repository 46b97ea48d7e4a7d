/*
 * Immutable vertex event holding numLaunchedTasks, a count of launched tasks.
 */
package mr3.dag

case class VertexEventLaunchedAllTasks(numLaunchedTasks: Int) extends VertexEventCore
