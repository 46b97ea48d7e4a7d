/*
 * Carries an input name and its ordered list of initializer-to-vertex-manager events as one
 * VertexEventCore.
 */
package mr3.dag

import mr3.api.EventFromInputInitializerToVertexManager

case class VertexEventRootInputInitialized(inputName: String, events: List[EventFromInputInitializerToVertexManager]) extends VertexEventCore
