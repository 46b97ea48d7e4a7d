/*
 * A per-DAG URLClassLoader that starts with no URLs and gains them through addUrls, logging each
 * step against the DAG id string. The companion's close helper logs an IOException as a warning
 * instead of throwing it.
 */
package mr3.dag

import java.io.IOException
import java.net.URL
import java.net.URLClassLoader
import mr3.api.common.Logger
import mr3.dag.DAGClassLoader.LOG
import org.slf4j.LoggerFactory

private[mr3] object DAGClassLoader {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[DAGClassLoader].getSimpleName))
  def close(dagClassLoader: DAGClassLoader): Unit = {
    try {
      dagClassLoader.close()
    } catch {
      case ex: IOException =>
        LOG.warn("Error in DAGClassLoader.close()", ex)
    }
  }
}

/**
 * Parent delegation follows URLClassLoader, so the parent is consulted before any added URL.
 */
class DAGClassLoader(val dagIdStr: String, parent: ClassLoader) extends URLClassLoader(Array(), parent) {
  LOG.info("DAGClassLoader created for " + dagIdStr)
  def addUrls(urls: List[URL]): Unit = {
    LOG.info("DAGClassLoader adding URLs for " + dagIdStr + ": " + urls)
    // URLs are searched in the order they were added.
    for (url <- urls) {
      addURL(url)
    }
  }

  @throws[IOException]
  override def close(): Unit = {
    LOG.info("Closing DAGClassLoader for " + dagIdStr)
    super.close()
  }
}
