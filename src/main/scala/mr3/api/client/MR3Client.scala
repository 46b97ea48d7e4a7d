package mr3.api.client

import coop.plausible.nx.UncheckedExceptions
import mr3.DAGAPI
import mr3.api.common.{Logger, MR3Conf, MR3Exception}
import mr3.client.{MR3JobClientImpl, MR3SessionClientImpl}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, LocalResource}
import org.slf4j.LoggerFactory

object MR3Client {
  /**
   * The logger is named after the object's runtime class, for example "client.MR3Client$".
   */
  val LOG: Logger = Logger(LoggerFactory.getLogger(s"client.${this.getClass.getSimpleName}"))
}

/** MR3Client is the public API of MR3 for submitting a dag and receiving the client of the dag.
  * In addition to all methods in MR3Client, [[MR3SessionClient]] offers session-related methods
  * for launching and managing MR3Session.  
  */
trait MR3Client {

  /** Starts this client.
    */
  @throws[MR3Exception]
  def start(): Unit
  
  /** Closes this client if necessary.
    */
  @throws[MR3Exception]
  def close(): Unit

  /** Submits dagProto for execution and returns dagClient for the submitted DAG.
    */
  @throws[MR3Exception] 
  def submitDag(amLocalResources: Map[String, LocalResource], amCredentials: Option[Credentials],
                dagProto: DAGAPI.DAGProto): DAGClient
}

/**
 * Adds no members; it only gives a separate type for the job client that MR3JobClient.apply
 * builds.
 */
trait MR3JobClient extends MR3Client {

}

/** MR3SessionClient controls a session.
  */ 
trait MR3SessionClient extends MR3Client with GetApplicationReport {

  /** Connects this client with an existing session.
    * Used instead of start() if not connecting to a new session.
    */
  @throws[MR3Exception]
  def connect(appId: ApplicationId): Unit
  
  /** Gets the application ID of the current MR3Session.
    */
  def getApplicationId: ApplicationId

  /** Terminates the current MR3Session.
    */
  @throws[MR3Exception]
  def shutdownAppMasterToTerminateApplication(): Unit

  /** Gets all DAGs submitted to the current MR3Session.
    */
  @throws[MR3Exception]
  def getAllDags(): List[String]

  /** Gets the status of the current MR3Session.
    */
  @throws[MR3Exception]
  def getSessionStatus(): SessionStatus.Value

  /** Gets the application report for the current MR3Session.
    */
  @UncheckedExceptions
  def getApplicationReport(): Option[ApplicationReport]

  /** Returns the number of worker containers to launch for the current MR3Session
    * with taskMemoryInMb assigned for each container.
    */
  @throws[MR3Exception]
  def getNumContainerWorkers(taskMemoryInMb: Int): Int
}

object MR3JobClient {
  /**
   * Returns a new MR3JobClientImpl on every call; start() is the separate step that starts it.
   */
  def apply(name: String, mr3Conf: MR3Conf): MR3JobClient = new MR3JobClientImpl(name, mr3Conf)
}

object MR3SessionClient {
  /**
   * The AM credentials and resources come in two sets, the initial ones and the additional session
   * ones, and both go to MR3SessionClientImpl.
   */
  def apply(name: String, 
      mr3Conf: MR3Conf, 
      initAmCredentials: Option[Credentials],
      initAmLocalResources: Map[String, LocalResource], 
      additionalSessionCredentials: Option[Credentials],
      additionalSessionLocalResources: Map[String, LocalResource]): MR3SessionClient = 
    // Arguments pass through unchanged and in the same order; connect() can be used instead of
    // start() to join an existing session.
    new MR3SessionClientImpl(name, mr3Conf, initAmCredentials, initAmLocalResources,
        additionalSessionCredentials, additionalSessionLocalResources)
}
