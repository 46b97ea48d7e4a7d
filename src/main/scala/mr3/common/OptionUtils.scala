package mr3.common

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import mr3.DAGAPI
import mr3.api.common.{Logger, MR3Constants}
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.apache.logging.log4j.Level
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable

private[mr3] object OptionUtils {

  val LOG = Logger(LoggerFactory.getLogger("common." + OptionUtils.getClass.getSimpleName))

  private val javaHeapMaxOptPrefix = "-Xmx"
  private val maxDirectMemoryOptPrefix = "-XX:MaxDirectMemorySize="

  //
  // memory
  //

  def getFractionHeapMemoryMb(memoryMb: Long, fraction: Double): Long =
    (memoryMb * fraction).toLong

  def getFractionNativeMemoryMb(memoryMb: Long, fraction: Double): Long =
    (memoryMb * fraction).toLong

  // e.g. 4096MB with fraction 0.5 gives 2147483648 bytes
  def getFractionHeapMemoryBytes(memoryMb: Long, fraction: Double): Long =
    ((memoryMb << 20) * fraction).toLong

  /**
   * Sets the maximum heap size of javaOpts to maxJavaHeapMemoryMb: every -Xmx already in javaOpts
   * is replaced, so the same call also resizes the heap of options built before. Native memory,
   * which lies outside the heap, bounds direct memory unless javaOpts sets it already; with
   * nativeMemoryMb = 0 nothing is added for it.
   */
  def addDefaultMemoryJavaOpts(javaOpts: String, maxJavaHeapMemoryMb: Int, nativeMemoryMb: Int): String = {
    val opts = Option(javaOpts).getOrElse("").trim.split("\\s+").filter(_.nonEmpty)
    val optsWithoutXmx = opts.filterNot(_.startsWith(javaHeapMaxOptPrefix))
    val heapOpt = s"$javaHeapMaxOptPrefix${maxJavaHeapMemoryMb}m"
    val nativeOpt =
      if (nativeMemoryMb > 0 && !opts.exists(_.startsWith(maxDirectMemoryOptPrefix)))
        Some(s"$maxDirectMemoryOptPrefix${nativeMemoryMb}m")
      else
        None
    (optsWithoutXmx ++ Seq(heapOpt) ++ nativeOpt).mkString(" ")
  }

  //
  // logging
  //

  /**
   * A log level setting has the form "LEVEL" or "LEVEL;logger1=LEVEL1;logger2=LEVEL2", as in
   * "INFO;org.apache.hadoop=WARN". Returns the level of the root logger and the rest of the
   * setting, if any.
   */
  def parseLogParams(logLevelSetting: String): (String, Option[String]) = {
    val params = Option(logLevelSetting).getOrElse("")
      .split(MR3Constants.MR3_CONTAINER_LOG_PARAMS_SEPARATOR).map(_.trim).filter(_.nonEmpty)
    require(params.nonEmpty, s"Empty log level: $logLevelSetting")

    val rootLogLevel = params.head.toUpperCase
    require(Level.getLevel(rootLogLevel) != null, s"Unknown log level: ${params.head}")
    val loggerLogLevels = params.tail
    loggerLogLevels.foreach { param =>
      val nameLevel = param.split("=")
      require(nameLevel.length == 2 && nameLevel(0).trim.nonEmpty && Level.getLevel(nameLevel(1).trim.toUpperCase) != null,
        s"Invalid log level for a logger: $param")
    }

    val otherLogParams =
      if (loggerLogLevels.nonEmpty) Some(loggerLogLevels.mkString(MR3Constants.MR3_CONTAINER_LOG_PARAMS_SEPARATOR)) else None
    (rootLogLevel, otherLogParams)
  }

  /**
   * Adds to vargs the system properties for logging: the log directory that the node expands from
   * <LOG_DIR> (with addLogDir), the level of the root logger and the log4j configuration file, which
   * the loggers made before main() runs use too. Levels given for single loggers
   * are not put on the command line, where the separator ';' would end a shell command; they are
   * reported in a warning.
   */
  def addLoggingOptsWithLogParams(vargs: mutable.Buffer[String], logParams: (String, Option[String]), addLogDir: Boolean): Unit = {
    val (rootLogLevel, otherLogParams) = logParams
    if (addLogDir) {
      vargs += s"-D${YarnConfiguration.YARN_APP_CONTAINER_LOG_DIR}=${ApplicationConstants.LOG_DIR_EXPANSION_VAR}"
    }
    vargs += s"-D${MR3Constants.MR3_ROOT_LOGGER_NAME}=$rootLogLevel"
    vargs += s"-Dlog4j.configurationFile=${MR3Constants.MR3_CONTAINER_LOG4J_CONFIG_FILE}"
    otherLogParams.foreach { params =>
      LOG.warn(s"Log levels of single loggers are not passed on the command line: $params")
    }
  }

  //
  // DAG graph
  //

  /**
   * Writes the DAG in the DOT language of GraphViz to <logDir>/<DAG name>.dot: one box for each
   * Vertex, one ellipse for each root input and leaf output, and one arrow for each Edge labeled
   * with its data movement type. A failure to write is only logged.
   */
  def generateGraphViz(dagProto: DAGAPI.DAGProto, logDir: String): Unit = {
    val dagName = dagProto.getName
    val sb = new StringBuilder
    sb.append(s"digraph ${quote(dagName)} {\n")
    sb.append(s"  graph [ label=${quote(dagName)}, fontsize=24, fontname=Helvetica ];\n")
    sb.append("  node [ fontsize=12, fontname=Helvetica ];\n")
    sb.append("  edge [ fontsize=10, fontname=Helvetica ];\n")

    dagProto.getVerticesList.asScala.foreach { vertexProto =>
      val vertexName = vertexProto.getName
      val processorClassName = if (vertexProto.hasProcessor) vertexProto.getProcessor.getClassName else ""
      sb.append(s"  ${quote(vertexName)} [ shape=box, label=${quote(vertexName + "\n[" + processorClassName + "]")} ];\n")

      vertexProto.getRootInputsList.asScala.foreach { input =>
        val inputNode = s"$vertexName/input/${input.getName}"
        sb.append(s"  ${quote(inputNode)} [ shape=ellipse, label=${quote(input.getName + "\n[" + input.getLogicalInput.getClassName + "]")} ];\n")
        sb.append(s"  ${quote(inputNode)} -> ${quote(vertexName)};\n")
      }
      vertexProto.getLeafOutputsList.asScala.foreach { output =>
        val outputNode = s"$vertexName/output/${output.getName}"
        sb.append(s"  ${quote(outputNode)} [ shape=ellipse, label=${quote(output.getName + "\n[" + output.getLogicalOutput.getClassName + "]")} ];\n")
        sb.append(s"  ${quote(vertexName)} -> ${quote(outputNode)};\n")
      }
    }

    dagProto.getEdgesList.asScala.foreach { edgeProto =>
      sb.append(s"  ${quote(edgeProto.getInputVertexName)} -> ${quote(edgeProto.getOutputVertexName)} " +
        s"[ label=${quote(edgeProto.getDataMovementType.name)} ];\n")
    }
    sb.append("}\n")

    val fileName = dagName.replaceAll("[^A-Za-z0-9_.-]", "_") + ".dot"
    val path = Paths.get(logDir, fileName)
    try {
      Files.write(path, sb.toString.getBytes(StandardCharsets.UTF_8))
      LOG.info(s"Generated DAG graph: $path")
    } catch {
      case ex: IOException =>
        LOG.warn(s"Failed to generate DAG graph: $path", ex)
    }
  }

  // a double-quoted DOT identifier; a newline becomes the DOT line break \n
  private def quote(str: String): String =
    "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
}
