// A stand-in YARN host for this machine, not part of the product: it starts Hadoop's own
// MiniYARNCluster (one ResourceManager, one NodeManager, on loopback, over the local file system)
// so that DAGAppMaster and ContainerWorker run in real YARN containers, and writes the
// yarn-site.xml, core-site.xml and mr3-site.xml that a client reads from its class path. It stays
// up until it is killed.
package mr3.yarnhost

import java.io.{File, FileOutputStream}

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.apache.hadoop.yarn.server.MiniYARNCluster

import scala.collection.JavaConverters._

object MiniYarnHost {

  // Enough for a DAGAppMaster and a few ContainerWorkers at the default sizes; override with
  // -Dmr3.yarnhost.memory.mb and -Dmr3.yarnhost.vcores.
  val NM_MEMORY_MB_DEFAULT = 16384
  val NM_VCORES_DEFAULT = 16

  def createConf(nmMemoryMb: Int, nmVcores: Int): YarnConfiguration = {
    val conf = new YarnConfiguration()
    conf.set("fs.defaultFS", "file:///")
    Seq(YarnConfiguration.RM_BIND_HOST, YarnConfiguration.NM_BIND_HOST,
        YarnConfiguration.TIMELINE_SERVICE_BIND_HOST).foreach { conf.set(_, "127.0.0.1") }
    conf.set(YarnConfiguration.RM_SCHEDULER,
      "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fifo.FifoScheduler")
    conf.setInt(YarnConfiguration.NM_PMEM_MB, nmMemoryMb)
    // MiniYARNCluster gives its NodeManagers this size, not NM_PMEM_MB
    conf.setInt(YarnConfiguration.YARN_MINICLUSTER_NM_PMEM_MB, nmMemoryMb)
    conf.setInt(YarnConfiguration.NM_VCORES, nmVcores)
    conf.setInt(YarnConfiguration.RM_SCHEDULER_MAXIMUM_ALLOCATION_MB, nmMemoryMb)
    conf.setInt(YarnConfiguration.RM_SCHEDULER_MAXIMUM_ALLOCATION_VCORES, nmVcores)
    conf.setInt(YarnConfiguration.RM_SCHEDULER_MINIMUM_ALLOCATION_MB, 128)
    conf.setBoolean(YarnConfiguration.NM_PMEM_CHECK_ENABLED, false)
    conf.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false)
    conf.setBoolean(YarnConfiguration.NM_DISK_HEALTH_CHECK_ENABLE, false)
    // containers run $JAVA_HOME/bin/java: hand them this JVM's home whatever the caller's shell has
    conf.set(YarnConfiguration.NM_ADMIN_USER_ENV, s"JAVA_HOME=${System.getProperty("java.home")}")
    conf
  }

  def start(name: String, conf: Configuration): MiniYARNCluster = {
    val cluster = new MiniYARNCluster(name, 1, 1, 1, 1)
    cluster.init(conf)
    cluster.start()
    cluster.waitForNodeManagersToConnect(60000L)
    cluster
  }

  /**
   * Writes the settings in which the cluster's configuration differs from YARN's defaults (the
   * addresses of the ResourceManager and NodeManager among them): as yarn-site.xml and
   * core-site.xml, read by YarnConfiguration (MasterControlYarn), and as mr3-site.xml, read by
   * MR3ConfBuilder(true), whose MR3Conf is all that the client's YarnClient is initialized with.
   */
  def writeClientConf(cluster: MiniYARNCluster, confDir: File): Unit = {
    confDir.mkdirs()
    val clusterConf = cluster.getConfig
    val defaults = new YarnConfiguration()
    val yarnSite = new Configuration(false)
    clusterConf.asScala.map(_.getKey).toSeq.sorted.foreach { key =>
      val value = clusterConf.get(key)
      if (key.startsWith("yarn.") && value != defaults.get(key)) yarnSite.set(key, value)
    }
    val coreSite = new Configuration(false)
    coreSite.set("fs.defaultFS", clusterConf.get("fs.defaultFS"))
    val mr3Site = new Configuration(yarnSite)
    mr3Site.set("fs.defaultFS", clusterConf.get("fs.defaultFS"))
    Seq("yarn-site.xml" -> yarnSite, "core-site.xml" -> coreSite, "mr3-site.xml" -> mr3Site).foreach { case (fileName, c) =>
      val out = new FileOutputStream(new File(confDir, fileName))
      try c.writeXml(out) finally out.close()
    }
  }

  def main(args: Array[String]): Unit = {
    require(args.length == 1, "Usage: MiniYarnHost <directory for yarn-site.xml, core-site.xml and mr3-site.xml>")
    val confDir = new File(args(0)).getAbsoluteFile
    val conf = createConf(
      Integer.getInteger("mr3.yarnhost.memory.mb", NM_MEMORY_MB_DEFAULT),
      Integer.getInteger("mr3.yarnhost.vcores", NM_VCORES_DEFAULT))
    val cluster = try start("yarnhost", conf) catch {
      case ex: Throwable =>
        // the services already started keep the JVM alive: end it
        ex.printStackTrace()
        System.exit(1)
        throw ex
    }
    sys.addShutdownHook { cluster.stop() }
    writeClientConf(cluster, confDir)
    println(s"YARN host running: ResourceManager at ${cluster.getConfig.get(YarnConfiguration.RM_ADDRESS)}, " +
      s"client configuration in $confDir")
    Thread.currentThread().join()
  }
}
