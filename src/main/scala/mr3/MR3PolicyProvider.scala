/*
 * Gives Hadoop service-level authorization the protocols the application master serves, pairing
 * each protocol class with the configuration key that holds its access list.
 */
package mr3

import mr3.api.common.MR3Constants
import mr3.communicator.{TaskCommunicatorProtocolProtoWritable, TaskCommunicatorProtocolProtobufBlocking, TaskCommunicatorProtocolWritable}
import mr3.master.DAGClientHandlerProtocolBlocking
import org.apache.hadoop.security.authorize.{PolicyProvider, Service}

private[mr3] class MR3PolicyProvider extends PolicyProvider {

  /**
   * The three task-communicator protocol variants share the task ACL key, while the DAG client
   * protocol is checked against its own key.
   */
  private val mr3AppMasterServices: Vector[Service] = Vector(
    new Service(
      MR3Constants.MR3_AM_SECURITY_SERVICE_AUTHORIZATION_TASK,
      classOf[TaskCommunicatorProtocolProtobufBlocking]),
    new Service(
      MR3Constants.MR3_AM_SECURITY_SERVICE_AUTHORIZATION_TASK,
      classOf[TaskCommunicatorProtocolProtoWritable]),
    new Service(
      MR3Constants.MR3_AM_SECURITY_SERVICE_AUTHORIZATION_TASK,
      classOf[TaskCommunicatorProtocolWritable]),
    new Service(
      MR3Constants.MR3_AM_SECURITY_SERVICE_AUTHORIZATION_CLIENT,
      classOf[DAGClientHandlerProtocolBlocking]))

  /**
   * toArray builds a fresh array on each call.
   */
  def getServices(): Array[Service] = mr3AppMasterServices.toArray
}
