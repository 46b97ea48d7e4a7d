/*
 * Describes a named root input and a named leaf output, each with a logical descriptor and an
 * optional initializer or committer descriptor; RootInput also caches one InputSpec per
 * physical-input count.
 */
package mr3.api.dag

import mr3.api.worker.{InputSpec, LogicalInputDescriptor, LogicalOutputDescriptor}

import scala.collection.mutable

case class RootInput(
    name: String,
    inputDescriptor: LogicalInputDescriptor,
    initializerDescriptor: Option[InputInitializerDescriptor]) {
  /**
   * Declared in the body rather than the constructor, so case-class equality and copy ignore this
   * cache.
   */
  private[this] val inputSpecMap = mutable.Map.empty[Int, InputSpec]

  def getInputSpec(numPhysicalInputs: Int): InputSpec = {
    // Builds a spec only on the first request for a count; later calls with that count return the
    // same instance.
    inputSpecMap.getOrElseUpdate(
      numPhysicalInputs,
      new InputSpec(name, inputDescriptor, numPhysicalInputs)
    )
  }
}

case class LeafOutput(
    name: String,
    outputDescriptor: LogicalOutputDescriptor,
    committerDescriptor: Option[OutputCommitterDescriptor])
