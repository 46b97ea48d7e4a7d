package mr3.api.client

import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport}

/*
 * Interface for retrieving the application report
 */
trait GetApplicationReport {

  /**
    * get following application information
    * AM hostname
    * AM tracking url
    * AM client port
    * See [[ApplicationReport]] for details.
    * @return Next available application report if an app is found
    */
  def getApplicationReport(): Option[ApplicationReport]
}

/**
  * Interface to talk to DAGAppMaster for run time APIs to interact with the DAG
  * The DAG can be monitored and managed using this interface
  */
trait DAGClient extends GetApplicationReport {

  /**
    * Get the application Id that the [[DAGClient]] instance is connected to
    */
  def appId: ApplicationId

  /**
    * Get status of the current running DAG from the [[DAGClient]] instance
    * @param includeCounters whether to retrieve the counters of the dag
    * @return See [[DAGStatus]] for details
    *         If None then retry getting status.
    */
  def getDagStatus(includeCounters: Boolean): Option[DAGStatus]

  /**
    * A non-blocking call to get status of a running dag. On the first call, a new status request is
    * submitted to the AM. The client keeps retrying the method call until it gets back a non empty
    * status. During this period another status request is not submitted to the AM. On the first
    * non-empty response, the current request is cleared and any above process (call to this method)
    * will start a new status request
    * @param includeCounters whether to retrieve the counters of the dag
    * @param timeoutMillis <ul>
    *                <li>-1 will block until a final state is reached</li>
    *                <li>0 will check the status once</li>
    *                <li>[positive number] will wait for the specified number
    *                of milliseconds for a final state before timing out.</li>
    *                </ul>
    * @return See [[DAGStatus]] for details
    *         If None then retry the operation or wait for the DAG to complete.
    */
  def getDagStatusWait(includeCounters: Boolean, timeoutMillis: Long): Option[DAGStatus]

  /**
    * Get the status of a vertex of the current running DAG from the [[DAGClient]] instance
    * @param vertexName name of the vertex
    * @param includeCounters whether to retrieve the counters of the vertex
    * @return See [[VertexStatus]] for details. This may be None in some corner cases like
    *         if this information is no longer available for a previously known vertex.
    *         If None then retry getting status.
    */
  def getVertexStatus(vertexName: String, includeCounters: Boolean): Option[VertexStatus]

  /**
    * Try killing a running DAG.
    * @return true if kill was sent else false if it couldn't be sent eg. due to server/client version mismatch
    */
  def tryKillDag(): Boolean

  /**
    * @return Returns DAGStatus after waiting till a completion state is reached or None in case of errors
    */
  def waitForCompletion(): Option[DAGStatus]

  /**
    * Close this client and dont get any more status
    * @return true if client is closed and app is in terminal state. This should be used to track and perform best effort kills.
    *
    *         false if shutdown request couldn't be sent or app doesn't go into terminal state.
    *         This should be used to track and perform explicit force kills
    */
  def close(): Boolean

  /**
    * Send shutdown request to AM
    * @return true if shutdown request is sent else false if it couldn't be sent eg. due to server/client version mismatch
    */
  def shutdownAppMaster(): Boolean
}
