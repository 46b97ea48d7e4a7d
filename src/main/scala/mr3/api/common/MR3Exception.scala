/*
 * Declares a checked base exception with an optional cause and an unchecked counterpart. An
 * abstract AMUserCodeException branch groups the four AM subclasses, so one catch clause covers
 * them all.
 */
package mr3.api.common

// ----------------------------------------------------------------------

class MR3Exception(msg: String, cause: Throwable) extends Exception(msg, cause) {
  /**
   * A null cause leaves getCause returning null.
   */
  def this(msg: String) = this(msg, null)
}

abstract class AMUserCodeException(msg: String, cause: Throwable) extends MR3Exception(msg, cause)

class AMEdgeManagerException(msg: String, cause: Throwable) extends AMUserCodeException(msg, cause)

class AMVertexManagerException(msg: String, cause: Throwable) extends AMUserCodeException(msg, cause)

class AMInputInitializerException(msg: String, cause: Throwable) extends AMUserCodeException(msg, cause)

class AMOutputCommitterException(msg: String, cause: Throwable) extends AMUserCodeException(msg, cause)

// ----------------------------------------------------------------------

class MR3UncheckedException(msg: String, cause: Throwable) extends RuntimeException(msg, cause) {
  def this(msg: String) = this(msg, null)

  /**
   * The message is set explicitly, so getMessage does not fall back to the cause's text.
   */
  def this(cause: Throwable) = this("", cause)
}
