package mr3.common

/**
 * An event paired with the metadata telling where it comes from or where it goes. Both type
 * parameters are covariant, so a message about a narrower event or metadata type can stand where a
 * wider one is expected, e.g. Message[EventToProcessor, ToProcessorMetaData.type] as
 * Message[UserCodeEvent, AMDestMetaData].
 */
private[mr3] case class Message[+E, +I](event: E, info: I)
