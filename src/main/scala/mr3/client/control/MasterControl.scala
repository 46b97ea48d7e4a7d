/*
 * Runs command-line operations against one application's DAGAppMaster: each public method checks
 * its argument count, builds a client from the application id with the abstract
 * createDAGClientRPC, sends one request and prints a line to standard output. Subclasses supply
 * the client factory and the usage text. Each call opens its own client, and no state is kept
 * between calls.
 */
package mr3.client.control

import mr3.api.common.MR3Exception
import mr3.client.RemoteDAGClientHandler

private[control] abstract class MasterControl() {
  /**
   * Command words, one per operation method below.
   */
  val CMD_GET_DAGS = "getDags"
  val CMD_GET_RUNNING_DAGS = "getRunningDags"
  val CMD_KILL_DAG = "killDag"
  val CMD_ACKNOWLEDGE_DAG_FINISHED = "ackDagFinished"
  val CMD_STOP_CONTAINERWORKERS = "stopContainerWorkers"
  val CMD_CLOSE_DAGAPPMASTER = "closeDagAppMaster"

  @throws(classOf[MR3Exception])
  def createDAGClientRPC(appIdStr: String): RemoteDAGClientHandler

  def printUsage(): Unit

  // appId is available from the command line

  @throws(classOf[MR3Exception])
  def getDags(opts: Array[String]): Unit = {
    // require takes its message by name, so printUsage runs only when the count is wrong, and
    // require then throws IllegalArgumentException.
    require(opts.length == 1, printUsage())
    val appId = opts(0)

    val dagClientRPC = createDAGClientRPC(appId)
    val allDags = dagClientRPC.getAllDags()
    // An empty result prints one "No running/finished" line instead of an empty list.
    if (allDags.isEmpty)
      println(s"No running/finished DAGs in $appId")
    else {
      println(s"Lists of running/finished DAGs in $appId:")
      for (x <- allDags)
        println(x)
    }
  }

  @throws(classOf[MR3Exception])
  def getRunningDags(opts: Array[String]): Unit = {
    require(opts.length == 1, printUsage())
    val appId = opts(0)

    val dagClientRPC = createDAGClientRPC(appId)
    val allDags = dagClientRPC.getAllRunningDags()
    if (allDags.isEmpty)
      println(s"No running DAGs in $appId")
    else {
      println(s"Lists of running DAGs in $appId:")
      for (x <- allDags)
        println(x)
    }
  }

  @throws(classOf[MR3Exception])
  def killDag(opts: Array[String]): Unit = {
    // Expects exactly two arguments, application id then DAG id, as in ["app1", "dag_1"].
    require(opts.length == 2, printUsage())
    val appId = opts(0)
    val dagId = opts(1)

    val dagClientRPC = createDAGClientRPC(appId)
    dagClientRPC.tryKillDag(Some(dagId))
    // The message reports that the request was sent, not that the DAG has stopped.
    println(s"Sent a request to kill DAG $dagId.")
  }

  @throws(classOf[MR3Exception])
  def acknowledgeDagFinished(opts: Array[String]): Unit = {
    require(opts.length == 2, printUsage())
    val appId = opts(0)
    val dagId = opts(1)

    val dagClientRPC = createDAGClientRPC(appId)

    dagClientRPC.acknowledgeDagFinished(Some(dagId))
    println(s"Acknowledged the completion of DAG $dagId.")
  }

  @throws(classOf[MR3Exception])
  def stopContainerWorkers(opts: Array[String]): Unit = {
    require(opts.length == 1, printUsage())
    val appId = opts(0)

    val dagClientRPC = createDAGClientRPC(appId)
    dagClientRPC.stopContainerWorkers()
    println(s"Sent a request to stop all ContainerWorkers for $appId")
  }

  @throws(classOf[MR3Exception])
  def closeDagAppMaster(opts: Array[String]): Unit = {
    // Same single-argument contract as stopContainerWorkers: opts(0) is the application id.
    require(opts.length == 1, printUsage())
    val appId = opts(0)

    val dagClientRPC = createDAGClientRPC(appId)
    dagClientRPC.closeDagAppMaster()
    println(s"Sent a request to close DAGAppMaster for $appId")
  }
}
