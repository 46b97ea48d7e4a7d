package mr3.api.dag

/** This trait provides methods to manage the [[Edge]].
  * It routes the output events of the source [[Vertex]] tasks to the destination
  * [[Vertex]] tasks.
  */
abstract trait EdgeManagerPlugin {
  /**
   * Declared to throw, so Java implementations can raise checked exceptions during setup.
   */
  @throws[Exception]
  def initialize(): Unit

  // basic info methods

  def getNumDestTaskPhysicalInputs(destTaskIndex: Int): Int

  def getNumSrcTaskPhysicalOutputs(srcTaskIndex: Int): Int

  // event routing methods

  def getRoutingTableForEventToLogicalInput(srcTaskIndex: Int,
      srcOutputIndex: Int): Iterable[(Int, Iterable[Int])]

  /** This returns true if this [[EdgeManagerPlugin]] supports on demand event routing via the call [[getRouteMetaDataForEventToLogicalInput()]]
    */
  def supportOnDemand: Boolean

  /**
   * Serves on-demand routing for one destination task; it is meaningful only where supportOnDemand
   * returns true.
   */
  def getRouteMetaDataForEventToLogicalInput(srcTaskIndex: Int,
      srcOutputIndex: Int, destTaskIndex: Int): (Int, Array[Int])

  // failure determination methods

  @throws[Exception]
  def getSrcTaskIndexForInputReadFailure(destTaskIndex: Int, destInputIndex: Int): Int
}
