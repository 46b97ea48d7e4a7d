/*
 * Picks and builds a single process-wide RuntimeEnv by reflection, choosing the Tez or Spark
 * implementation from the MR3_RUNTIME setting. Later initialize calls keep the first environment.
 */
package mr3

import mr3.api.RuntimeEnv
import mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3UncheckedException}
import mr3.common.ReflectionUtils
import org.slf4j.LoggerFactory

private[mr3] object MR3Runtime {
  val LOG = Logger(LoggerFactory.getLogger(getClass.getName))

  /**
   * Stays null until initialize succeeds; an unknown runtime name throws before assignment, so it
   * is left null.
   */
  var env: RuntimeEnv = null

  def initialize(mr3Conf: MR3Conf): Unit = {
    if (env == null) {
      val runtime = mr3Conf.get(MR3Conf.MR3_RUNTIME, MR3Conf.MR3_RUNTIME_DEFAULT)

      LOG.info(s"Initializing MR3Runtime for $runtime")
      env =
        runtime match {
          case MR3Constants.MR3_RUNTIME_TEZ =>
            ReflectionUtils.createClazzInstance("mr3.tez.TezRuntimeEnv", Array[Class[_]](), Array[Object]())
          case MR3Constants.MR3_RUNTIME_SPARK =>
            ReflectionUtils.createClazzInstance("mr3.spark.SparkRuntimeEnv", Array[Class[_]](), Array[Object]())
          case _ => throw new MR3UncheckedException(s"Unknown runtime $runtime")
        }
      assert(env.isInstanceOf[RuntimeEnv])
    }
  }
}
