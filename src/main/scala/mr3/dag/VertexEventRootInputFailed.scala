/*
 * Pairs an input name with its AMUserCodeException cause as a VertexEventCore value.
 */
package mr3.dag

import mr3.api.common.AMUserCodeException

case class VertexEventRootInputFailed(inputName: String, cause: AMUserCodeException) extends VertexEventCore
