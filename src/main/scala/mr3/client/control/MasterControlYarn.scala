/*
 * Command-line tool that takes a command name and its arguments, runs the matching control
 * operation against a running YARN application, and prints errors raised as MR3Exception. The
 * operations come from MasterControl and reach the application through the handler built by
 * createDAGClientRPC.
 */
package mr3.client.control

import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.hadoop.yarn.conf.YarnConfiguration

import mr3.api.common.MR3ConfBuilder
import mr3.api.common.Utils
import mr3.api.common.MR3Exception
import mr3.client.AMYarnClient
import mr3.client.RemoteDAGClientHandler

object MasterControlYarn extends MasterControl {

  def main(args: Array[String]) {
    if (args.length == 0) {
      printUsage()
    } else {
      // The first argument picks the command, and the rest (for killDag, an application id then a
      // DAG id) pass unchanged to its handler.
      val cmd = args.head
      val opts = args.tail
      try {
        cmd match {
          case CMD_GET_DAGS => getDags(opts)
          case CMD_GET_RUNNING_DAGS => getRunningDags(opts)
          case CMD_KILL_DAG => killDag(opts)
          case CMD_ACKNOWLEDGE_DAG_FINISHED => acknowledgeDagFinished(opts)
          case CMD_STOP_CONTAINERWORKERS => stopContainerWorkers(opts)
          case CMD_CLOSE_DAGAPPMASTER => closeDagAppMaster(opts)
          case _ => printUsage()
        }
      } catch {
        // Option guards a null getCause, so the message falls back to the exception itself.
        case ex: MR3Exception => println("Error: " + Option(ex.getCause()).getOrElse(ex).getMessage())
      }
    }
    // Both a finished command and a caught MR3Exception end with status zero; other exceptions
    // propagate before this line.
    System.exit(0)
  }

  override def createDAGClientRPC(appIdStr: String): RemoteDAGClientHandler = {
    val appId: ApplicationId = Utils.getAppId(appIdStr)

    val mr3Conf = new MR3ConfBuilder(false).addResource(new YarnConfiguration()).build
    val frameworkClient = new AMYarnClient(mr3Conf)
    // The client is started before the handler is created from it, and the proxy is set up before
    // the handler is returned.
    frameworkClient.start()
    val dagClientRpc = frameworkClient.createRemoteDagClientHandler(appId)
    dagClientRpc.setupProxy()

    dagClientRpc
  }

  override def printUsage(): Unit = {
    println("""
              |Usage:
              |  getDags <AppID>                          : Get all running/finished DAGs
              |  getRunningDags <AppID>                   : Get all running DAGs
              |  killDag <AppId> <DAGID>                  : Send a request to kill a DAG
              |  ackDagFinished <AppID> <DAGID>           : Acknowledge the completion of a DAG
              |  stopContainerWorkers <AppID>             : Gracefully stop all running ContainerWorkers
              |  closeDagAppMaster <AppID>                : Gracefully stop DAGAppMaster
            """.stripMargin)
  }
}
