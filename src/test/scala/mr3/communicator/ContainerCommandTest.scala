/*
 * Checks that each kind of ContainerCommand comes back unchanged after encoding and decoding.
 * throughProtobuf turns a command into a response proto, then into bytes and back. throughWritable
 * writes the command's Writable form into a buffer and reads it into a freshly built one.
 * bothPaths returns the result of each path, so every test checks both. Credentials are compared
 * by their token and secret key, and payloads by their text.
 */
package mr3.communicator

import java.net.URI
import java.nio.ByteBuffer

import mr3.api.{TaskAttemptID, UserPayload}
import mr3.api.worker._
import mr3.common.{DAGID, TaskID, VertexID}
import mr3.communicator.TaskCommunicatorProtocolProtobufRPC.GetContainerCommandResponseProto
import org.apache.hadoop.io.{DataInputBuffer, DataOutputBuffer, Text}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.junit.Assert._
import org.junit.Test

/**
 * Every command the master hands a worker must come out of each wire path as it went in: the
 * protobuf reply (task communicator types protobuf and protowritable) and the Writable reply
 * (type writable).
 */
class ContainerCommandTest {

  /**
   * DAG 3 of a fixed application id, with attempt 1 of task 5 of vertex 2 under it.
   */
  private val dagId = DAGID.newInstance(ApplicationId.newInstance(1700000000000L, 7), 3)
  private val attemptId: TaskAttemptID = mr3.common.TaskAttemptID.newInstance(
    TaskID.newInstance(VertexID.newInstance(dagId, 2), 5), 1)

  /**
   * Going through bytes means the command is rebuilt only from what the proto actually serializes.
   */
  private def throughProtobuf(cmd: ContainerCommand): ContainerCommand =
    GetContainerCommand.Response.decode(
      GetContainerCommandResponseProto.parseFrom(GetContainerCommand.Response.encode(cmd).toByteArray))

  private def throughWritable(cmd: ContainerCommand): ContainerCommand = {
    val out = new DataOutputBuffer()
    cmd.toEncodeWritable.write(out)
    val in = new DataInputBuffer()
    // getData can be longer than what was written, so the reader is limited to getLength bytes.
    in.reset(out.getData, out.getLength)
    // Built empty with its no-argument constructor and filled only by readFields.
    val received = new ContainerCommand.EncodeWritable()   // as the RPC layer creates it
    received.readFields(in)
    received.toContainerCommand
  }

  private def bothPaths(cmd: ContainerCommand): Seq[ContainerCommand] = Seq(throughProtobuf(cmd), throughWritable(cmd))

  /**
   * Makes one token under the alias session whose password is the secret, plus one secret key
   * under the alias key that holds the same bytes.
   */
  private def credentials(secret: String): Credentials = {
    val creds = new Credentials()
    creds.addToken(new Text("session"),
      new Token(Array[Byte](1, 2), secret.getBytes("UTF-8"), new Text("mr3.job"), new Text("127.0.0.1:1")))
    creds.addSecretKey(new Text("key"), secret.getBytes("UTF-8"))
    creds
  }

  private def assertSameCredentials(expected: Credentials, actual: Credentials): Unit = {
    // Tokens are compared with equals; the key bytes need assertArrayEquals because arrays compare
    // by reference.
    assertEquals(expected.getToken(new Text("session")), actual.getToken(new Text("session")))
    assertArrayEquals(expected.getSecretKey(new Text("key")), actual.getSecretKey(new Text("key")))
  }

  /**
   * A version of 2 lets the tests check that the payload's version is carried as well.
   */
  private def payload(s: String) = new UserPayload(ByteBuffer.wrap(s.getBytes("UTF-8")), 2)

  /**
   * Reads the bytes from the buffer's position to its limit and decodes them as UTF-8.
   */
  private def text(up: UserPayload): String = {
    val b = up.getPayload
    val bytes = new Array[Byte](b.remaining)
    b.get(bytes)
    new String(bytes, "UTF-8")
  }

  @Test def runTaskKeepsWhatTheWorkerRunsWith(): Unit = {
    val common = VertexCommonTaskSpec("dag1", "Map", 4, ProcessorDescriptor("my.Processor", payload("proc")),
      List(GroupInputSpec("g", List("A", "B"), MergedInputDescriptor("my.Merged", payload("merged")))))
    val inputs = List(InputSpec("Src", LogicalInputDescriptor("my.Input", payload("in")), 3))
    val outputs = List(OutputSpec("Dst", LogicalOutputDescriptor("my.Output", payload("out")), 2))
    val taskPayload = ByteBuffer.wrap("task".getBytes("UTF-8"))
    val spec = TaskSpec(common, inputs, outputs, Some(taskPayload))
    // The command carries the spec both as objects and as its encoded proto, and both are built
    // here from the same parts.
    val specProto = TaskSpec.encode(VertexCommonTaskSpec.encode(common), inputs, outputs, Some(taskPayload))
    val resources = Map(
      "job.jar" -> LocalResourceMetaData(new URI("hdfs://nn:8020/user/u/job.jar"), 1234L, 99L),
      "conf.xml" -> LocalResourceMetaData(new URI("file:///tmp/conf.xml"), 10L, 11L))
    val creds = credentials("s3cret")
    // Task memory is 4096 MB, and the task is not a daemon task.
    val cmd = ContainerCommandRunTask((spec, specProto), attemptId, resources, creds, 4096, isDaemonTask = false, "alice")

    for (received <- bothPaths(cmd)) {
      val r = received.asInstanceOf[ContainerCommandRunTask]
      assertEquals(attemptId, r.taskAttemptId)
      assertEquals(resources, r.localResources)
      assertSameCredentials(creds, r.credentials)
      assertEquals((4096, false, "alice"), (r.taskMemoryMb, r.isDaemonTask, r.userName))
      // 4096 << 20 as a Long is 4294967296 bytes; as an Int the same shift would overflow to 0.
      assertEquals(4096L << 20, r.taskMemoryBytes)

      val s = r.taskSpec._1
      val c = s.vertexCommonTaskSpec
      assertEquals(("dag1", "Map", 4), (c.dagName, c.vertexName, c.numTasks))
      assertEquals(("my.Processor", "proc"), (c.processorDescriptor.className, text(c.processorDescriptor.userPayload)))
      assertEquals(2, c.processorDescriptor.userPayload.version)
      val g = c.groupInputSpecs.head
      assertEquals(("g", List("A", "B"), "my.Merged", "merged"),
        (g.groupName, g.vertexNames, g.mergedInputDescriptor.className, text(g.mergedInputDescriptor.userPayload)))
      val i = s.inputSpecs.head
      assertEquals(("Src", 3, "my.Input", "in"),
        (i.srcVertexName, i.numDestTaskPhysicalInputs, i.inputDescriptor.className, text(i.inputDescriptor.userPayload)))
      val o = s.outputSpecs.head
      assertEquals(("Dst", 2, "my.Output", "out"),
        (o.destVertexName, o.numSrcTaskPhysicalOutputs, o.outputDescriptor.className, text(o.outputDescriptor.userPayload)))
      // ByteBuffer equality compares the remaining contents, so the payload must arrive with all
      // four bytes.
      assertEquals(Some(ByteBuffer.wrap("task".getBytes("UTF-8"))), s.payload)
    }
    // encoding reads the payload through a duplicate, so the master can hand it out again
    assertEquals(4, taskPayload.remaining)
  }

  @Test def stayIdleKeepsDepartedDagsDirsAndOptionalCredentials(): Unit = {
    // A second DAG of the same application, so dagsDeparted holds two ids.
    val otherDag = DAGID.newInstance(ApplicationId.newInstance(1700000000000L, 7), 12)
    val creds = credentials("renewed")
    val withCreds = ContainerCommandStayIdle(List(dagId, otherDag), List(DeleteLocalDir(dagId.toString, "bob")),
      Nil, Nil, Some(creds))
    for (received <- bothPaths(withCreds)) {
      val r = received.asInstanceOf[ContainerCommandStayIdle]
      assertEquals(List(dagId, otherDag), r.dagsDeparted)
      assertEquals(List(DeleteLocalDir(dagId.toString, "bob")), r.dagsToDeleteLocalDir)
      assertSameCredentials(creds, r.credentials.get)
    }
    // With no credentials and every list empty, the whole command must come back equal.
    val plain = ContainerCommandStayIdle(Nil, Nil, Nil, Nil, None)
    for (received <- bothPaths(plain)) assertEquals(plain, received)
  }

  /**
   * Covers both values of KillWhenFinished's flag and two combinations of Kill's restart and
   * detached; each is compared by equality after both paths.
   */
  @Test def killCommandsKeepTheirFlags(): Unit = {
    val cmds = Seq(ContainerCommandKillWhenFinished(true), ContainerCommandKillWhenFinished(false),
      ContainerCommandKill(restart = true, detached = false), ContainerCommandKill(restart = false, detached = true))
    for (cmd <- cmds; received <- bothPaths(cmd)) assertEquals(cmd, received)
  }
}
