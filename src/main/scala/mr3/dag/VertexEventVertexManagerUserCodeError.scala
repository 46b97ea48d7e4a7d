/*
 * Defines a runtime vertex event whose only field is an Exception given as its cause.
 */
package mr3.dag

case class VertexEventVertexManagerUserCodeError(cause: Exception) extends VertexEventRuntime
