/*
 * Declares a framework input built over component LogicalInputs, each reported ready individually.
 */
package mr3.api.worker

trait MergedLogicalInput extends FrameworkLogicalInput {
  def setComponentLogicalInputReady(logicalInput: LogicalInput): Unit

  def close(): Unit
}
