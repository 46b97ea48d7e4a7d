/*
 * A case object with no fields, so every use is one shared singleton VertexEventCore.
 */
package mr3.dag

case object VertexEventCommitSucceeded extends VertexEventCore
