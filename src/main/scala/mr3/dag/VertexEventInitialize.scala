/*
 * Defines a core vertex event whose only field is an integer distanceFromRoot.
 */
package mr3.dag

case class VertexEventInitialize(distanceFromRoot: Int) extends VertexEventCore
