package mr3.api

case object EmptyUserCodeEvent extends UserCodeEvent

/** An event to a Logical Input that covers a range of source outputs, built on a base [[EventToLogicalInput]].
  *
  * @see [[EventToLogicalOutput]]
  * @see [[EventToProcessor]]
  * @see [[EventToVertexManager]]
  */
trait CompositeEventToLogicalInput extends UserCodeEvent {
  /**
   * With getSrcOutputCount, this covers source outputs from start up to start + count - 1. For
   * example, start 4 and count 3 covers 4, 5 and 6.
   */
  def getSrcOutputIndexStart: Int

  def getSrcOutputCount: Int

  /**
   * The base event is shared by every source output in the range rather than copied per output.
   */
  def getBaseEventToLogicalInput: EventToLogicalInput
}

/** User payload for events sent from an [[mr3.api.dag.InputInitializer]] to a [[mr3.api.dag.VertexManager]].
  */
trait EventFromInputInitializerToVertexManager

/** User payload for an event from a [[mr3.api.dag.VertexManager]] to a [[mr3.api.worker.LogicalInput]]
  *
  * @see [[EventToVertexManager]]
  * @see [[EventToLogicalInput]]
  */
trait EventFromVertexManagerToLogicalInput extends UserCodeEvent {
  /**
   * The destination is a single task index within the receiving vertex.
   */
  def destTaskIndex: Int
}

/** User payload for events sent to an [[mr3.api.dag.InputInitializer]].
  */
trait EventToInputInitializer extends UserCodeEvent {
  /**
   * The destination is given by vertex and input name, which together pick one initializer.
   */
  def destVertexName: String
  def destInputName: String
}

/** User payload for an event to a [[mr3.api.worker.LogicalInput]]
  *
  * @see [[EventToVertexManager]]
  * @see [[EventFromVertexManagerToLogicalInput]]
  */
trait EventToLogicalInput extends UserCodeEvent {

  /** Index of the source output that generated this event. */
  def srcOutputIndex: Int

  /** Returns the event updated with the given source output index and destination input index.
    *
    * @param srcOutputIndex  The source output index that generated this event
    * @param destInputIndex  The input index at the consumer for this event
    */
  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput
}

/** User payload for an event to a [[mr3.api.worker.LogicalOutput]]
  *
  * @see [[EventToVertexManager]]
  * @see [[EventFromVertexManagerToLogicalInput]]
  */
trait EventToLogicalOutput extends UserCodeEvent

/** User payload for an event to a [[mr3.api.worker.Processor]].
  *
  * @see [[EventToVertexManager]]
  * @see [[EventFromVertexManagerToLogicalInput]]
  */
trait EventToProcessor extends UserCodeEvent

/** User payload for an event to a [[mr3.api.dag.VertexManager]]
  *
  * @see [[EventToProcessor]]
  * @see [[EventToLogicalInput]]
  * @see [[EventToLogicalOutput]]
  */
trait EventToVertexManager extends UserCodeEvent {
  def destVertexName: String
}

/**
 * This is a marker trait; concrete events are turned to and from protobuf by
 * RuntimeEnv.encodeProto and decodeProto.
 */
trait UserCodeEvent
