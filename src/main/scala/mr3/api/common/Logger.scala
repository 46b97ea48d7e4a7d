/*
 * Wraps an slf4j logger with its own mutable level flags that gate every call, so levels can be
 * changed at runtime. Messages are passed by name, so a suppressed message is never built.
 */
package mr3.api.common

// ----------------------------------------------------------------------

object Logger {
  def apply(log: org.slf4j.Logger) = new Logger(log)
}

class Logger(log: org.slf4j.Logger) {
  // initial levels follow the underlying slf4j logger
  var isErrorEnabled: Boolean = log.isErrorEnabled
  var isWarnEnabled: Boolean = log.isWarnEnabled
  var isInfoEnabled: Boolean = log.isInfoEnabled
  var isDebugEnabled: Boolean = log.isDebugEnabled

  /**
   * Each setter enables its own level and every more severe one, and disables the rest; for
   * example, setLogLevelWarn leaves error and warn on and info and debug off.
   */
  def setLogLevelError(): Unit = {
    isErrorEnabled = true
    isWarnEnabled = false
    isInfoEnabled = false
    isDebugEnabled = false
  }

  def setLogLevelWarn(): Unit = {
    isErrorEnabled = true
    isWarnEnabled = true
    isInfoEnabled = false
    isDebugEnabled = false
  }

  def setLogLevelInfo(): Unit = {
    isErrorEnabled = true
    isWarnEnabled = true
    isInfoEnabled = true
    isDebugEnabled = false
  }

  def setLogLevelDebug(): Unit = {
    isErrorEnabled = true
    isWarnEnabled = true
    isInfoEnabled = true
    isDebugEnabled = true
  }

  /**
   * The by-name msg is evaluated only when the flag is set. The underlying slf4j logger still
   * applies its own level afterwards, so turning a flag on cannot show what slf4j drops.
   */
  def error(msg: => String): Unit = {
    if (isErrorEnabled) log.error(msg)
  }

  def warn(msg: => String): Unit = {
    if (isWarnEnabled) log.warn(msg)
  }

  def info(msg: => String): Unit = {
    if (isInfoEnabled) log.info(msg)
  }

  def debug(msg: => String): Unit = {
    if (isDebugEnabled) log.debug(msg)
  }

  def error(msg: => String, th: Throwable): Unit = {
    if (isErrorEnabled) log.error(msg, th)
  }

  def warn(msg: => String, th: Throwable): Unit = {
    if (isWarnEnabled) log.warn(msg, th)
  }

  def info(msg: => String, th: Throwable): Unit = {
    if (isInfoEnabled) log.info(msg, th)
  }

  def debug(msg: => String, th: Throwable): Unit = {
    if (isDebugEnabled) log.debug(msg, th)
  }
}
