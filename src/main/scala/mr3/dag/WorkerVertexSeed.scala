/*
 * Declares the placement hints, root inputs, leaf outputs and priority that a worker vertex seed
 * supplies.
 */
package mr3.dag

import mr3.api.dag._

private[dag] trait WorkerVertexSeed extends VertexSeed {
  def taskLocationHints: Array[TaskLocationHintHostRack]
  def rootInputDescriptors: Map[String, RootInput]
  def leafOutputDescriptors: Map[String, LeafOutput]
  def priority: Int
}
