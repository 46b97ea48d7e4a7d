/*
 * Checks how the master's task communicator admits workers. JobTokenSelector must pick a token
 * only when both its kind and its service match the server's. Each of the three pairs of task
 * communicator server and client must accept a session token only when the secret manager
 * registered with the server made it and it carries the same application id.
 */
package mr3.common.security

import java.net.InetSocketAddress
import java.{util => ju}

import mr3.api.common.{MR3ConfBuilder, MR3Exception}
import mr3.communicator._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.io.Text
import org.apache.hadoop.security.{SecurityUtil, UserGroupInformation}
import org.apache.hadoop.security.token.{Token, TokenIdentifier}
import org.junit.Assert._
import org.junit.Test

/**
 * A worker reaches the master's task communicator only with the session token of its own
 * application, made by the secret manager that the master registered it with.
 */
class JobTokenTest {

  private val appId = "application_1700000000000_0007"

  // as the client makes the session token (ClientUtils.createSessionToken)
  private def sessionToken(jobId: String, manager: JobTokenSecretManager): Token[JobTokenIdentifier] = {
    val identifier = new JobTokenIdentifier(new Text(jobId))
    val token = new Token[JobTokenIdentifier](identifier, manager)
    token.setService(identifier.getJobId)
    token
  }

  @Test def selectorPicksTheJobTokenOfTheServerOnly(): Unit = {
    val manager = new JobTokenSecretManager()
    val service = new Text("127.0.0.1:4000")
    // Changes the service of the given token in place and returns that same token.
    def withService(t: Token[_ <: TokenIdentifier], s: String) = { t.setService(new Text(s)); t }
    val elsewhere = withService(sessionToken(appId, manager), "127.0.0.1:4001")
    val otherKind = withService(new Token(Array[Byte](1), Array[Byte](2), new Text("HDFS_DELEGATION_TOKEN"), service), service.toString)
    val right = withService(sessionToken(appId, manager), service.toString)
    val tokens = ju.Arrays.asList[Token[_ <: TokenIdentifier]](elsewhere, otherKind, right)

    val selector = new JobTokenSelector
    // assertSame checks identity: the matching token itself comes back, not a copy.
    assertSame(right, selector.selectToken(service, tokens))
    assertNull(selector.selectToken(service, ju.Arrays.asList[Token[_ <: TokenIdentifier]](elsewhere, otherKind)))
    // A null service selects nothing.
    assertNull(selector.selectToken(null, tokens))
  }

  @Test def taskCommunicatorAcceptsOnlyTheRegisteredSessionToken(): Unit = {
    val mr3Conf = new MR3ConfBuilder(false).build()
    val masterManager = new JobTokenSecretManager()
    // The token that masterManager made and that is registered with it next is the one expected to
    // be accepted.
    val token = sessionToken(appId, masterManager)
    masterManager.addTokenForJob(appId, token)   // as DAGAppMaster.readSessionToken does

    // the three task communicator types (mr3.am.taskcommunicator.type), as DAGAppMaster and
    // ContainerWorker pair them
    type NewClient = (UserGroupInformation, Configuration, String, Int) => TaskCommunicatorClient
    val types: Seq[(TaskCommunicatorServer, NewClient)] = Seq(
      (new TaskCommunicatorServerProtobuf(masterManager, mr3Conf), new TaskCommunicatorClientProtobuf(_, _, _, _)),
      (new TaskCommunicatorServerWritable(masterManager, mr3Conf), new TaskCommunicatorClientWritable(_, _, _, _)),
      (new TaskCommunicatorServerProtoWritable(masterManager, mr3Conf), new TaskCommunicatorClientProtoWritable(_, _, _, _)))

    // Each server is stopped in the finally, so a failed assertion for one type leaves no server
    // running.
    for ((server, newClient) <- types) {
      server.start()
      try {
        val port = server.getAddress.getPort

        // as ContainerWorker.createTaskCommunicatorClient does
        def askAs(t: Token[JobTokenIdentifier]): ContainerCommand = {
          // Works on a copy so that the service set next never changes the token passed in.
          val copy = new Token[JobTokenIdentifier](t)
          SecurityUtil.setTokenService(copy, new InetSocketAddress("127.0.0.1", port))
          // The remote user is named after the application id and holds only the copied token.
          val ugi = UserGroupInformation.createRemoteUser(appId)
          ugi.addToken(copy)
          val client = newClient(ugi, mr3Conf.toHadoopConf, "127.0.0.1", port)
          try {
            // no container is registered, so an accepted call is told to kill itself
            client.getContainerCommand("container_unknown", 0L, false, true, false, 0)
          } finally client.stop()
        }

        // Acceptance shows as a kill command with restart false and detached true.
        assertEquals(server.name, ContainerCommandKill(restart = false, detached = true), askAs(token))

        // Both must be refused: a token for another application id from the registered manager,
        // and a token for the right id from a fresh manager whose secret differs.
        val refused = Seq(
          "another application" -> sessionToken("application_1700000000000_0008", masterManager),
          "another secret manager" -> sessionToken(appId, new JobTokenSecretManager()))
        for ((what, badToken) <- refused) {
          try {
            askAs(badToken)
            fail(s"${server.name} accepted a session token of $what")
          } catch {
            // Any MR3Exception counts as a refusal; fail throws an AssertionError, which this case
            // does not catch, so an accepted token still fails the test.
            case _: MR3Exception =>
          }
        }
      } finally server.stop()
    }
  }
}
