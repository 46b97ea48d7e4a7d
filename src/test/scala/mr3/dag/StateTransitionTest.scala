/*
 * Drives real WorkerTask, WorkerTaskAttempt, WorkerVertexImpl, AMContainer and DAGImpl objects
 * through their handle methods. Each has SyncHandling mixed in and its handler started, and each
 * test reads its state right after a handle call. Its neighbours are Mockito mocks. handled reads
 * back the events a mock was given, in call order. assertRefused treats a move as refused only
 * when it raises an AssertionError.
 */
package mr3.dag

import mr3.{AppContext, DAGAPI}
import mr3.api.client.{DAGState, VertexState}
import mr3.api.common.{MR3ConfBuilder, MR3Constants}
import mr3.api.dag.TaskLocationHint
import mr3.common.{SyncHandling, Utils}
import mr3.communicator.TaskCommunicatorForAMContainer
import mr3.container._
import mr3.master.DAGAppMasterEventDAGFinished
import mr3.scheduler._
import mr3.worker._
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.yarn.api.records.{ApplicationId, Priority}
import org.junit.Assert._
import org.junit.Test
import org.mockito.Mockito._

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration._

/**
 * The moves of a DAG, a Vertex, a Task, its TaskAttempts and an AMContainer as the project's own
 * handlers make them (the rules each handler checks through StateTransition), with their
 * neighbours mocked: the moves a job makes are taken, and a move outside the rules is refused.
 */
class StateTransitionTest {

  private val conf = new MR3ConfBuilder(false).build()
  private val dagId = mr3.common.DAGID.newInstance(ApplicationId.newInstance(1700000000000L, 9), 1)
  private val vertexId = mr3.common.VertexID.newInstance(dagId, 0)
  private val container = new LocalContainer(LocalContainerID(1), Utils.MR3Resource(1024, 1, 1), Priority.newInstance(1))

  /**
   * Deep stubs make chained calls on these mocks return mocks rather than null.
   */
  private val appContext = mock(classOf[AppContext], RETURNS_DEEP_STUBS)
  private val scheduler = mock(classOf[TaskScheduler], RETURNS_DEEP_STUBS)
  private val dag = mock(classOf[DAG], RETURNS_DEEP_STUBS)
  private val vertex = mock(classOf[WorkerVertex])

  // Wires the vertex mock that each WorkerTask gets. maxFailedTaskAttempts is 2, so a task gets
  // one rerun after its first non-fatal failure.
  locally {
    val group = mock(classOf[ContainerGroup])
    when(group.taskScheduler).thenReturn(scheduler)
    when(dag.maxFailedTaskAttempts).thenReturn(2)
    when(dag.noRetryErrors).thenReturn(Array.empty[String])
    val dispatcher = new TaskEventDispatcher("test", appContext)
      with SyncHandling[TaskEventDispatcherEvent[_ <: TaskTaskAttemptEvent]]
    dispatcher.startHandler()
    when(vertex.vertexId).thenReturn(vertexId)
    when(vertex.dag).thenReturn(dag)
    when(vertex.dagConf).thenReturn(conf)
    when(vertex.containerGroup).thenReturn(group)
    when(vertex.taskEventDispatcher).thenReturn(dispatcher)
  }

  // the events a mocked neighbour was handed
  private def handled(m: AnyRef): Seq[Any] =
    // Keeps only calls named handle, with their first argument, across the whole test.
    mockingDetails(m).getInvocations.asScala.toSeq.filter(_.getMethod.getName == "handle").map(_.getArgument[Any](0))

  private def assertRefused(move: String)(body: => Unit): Unit = {
    // If the body returns normally the move was allowed and the assertion below fails; any
    // AssertionError from the body counts as a refusal.
    val refused = try { body; false } catch { case _: AssertionError => true }
    assertTrue(s"$move was allowed", refused)
  }

  private def newTask(index: Int): (WorkerTask, WorkerTaskAttempt) = {
    val task = WorkerTask(vertexId, index, appContext, vertex)
    // The first launch of a new task is expected to give an attempt, so get is safe here but would
    // throw on a task that cannot launch.
    val attempt = task.tryLaunchTask((null, null), TaskLocationHint.unknown).get.taskAttempt
    (task, attempt)
  }

  private def run(attempt: WorkerTaskAttempt): Unit = {
    attempt.handle(TaskAttemptEventRegisterToHeartbeatHandler)
    attempt.handle(TaskAttemptEventTALaunched(container))
    // Two events take the attempt from StartWait to Running, which this expression checks.
    assertTrue(attempt.isStartWaitOrRunning && !attempt.isStartWait)
  }

  private def complete(attempt: WorkerTaskAttempt, event: TaskRunnerEventTaskCompleted): Unit =
    // The completion is wrapped in runner metadata naming the vertex and the attempt, with a
    // 3-second duration.
    attempt.handle(TaskAttemptEventTACompleted(
      TaskRunnerMessage(event, TaskRunnerMetaData("Map", attempt.taskAttemptId)), 3.seconds))

  @Test def attemptAndTaskSucceed(): Unit = {
    val (task, attempt) = newTask(0)
    assertTrue(attempt.isStartWait)
    // A success reported before launch is refused and leaves the attempt in StartWait.
    assertRefused("TaskAttempt StartWait -> Succeeded") { complete(attempt, TaskRunnerEventTaskSucceeded) }
    assertTrue(attempt.isStartWait)

    run(attempt)
    complete(attempt, TaskRunnerEventTaskSucceeded)
    assertEquals(Some(attempt), task.getSuccessfulTaskAttempt)
    assertEquals(Seq(attempt.taskAttemptId), handled(vertex).collect { case e: VertexEventTaskSucceeded => e.taskAttemptId })

    // Succeeded -> Running: a late launch changes nothing, and the task is not launched again
    attempt.handle(TaskAttemptEventTALaunched(container))
    assertFalse(attempt.isStartWaitOrRunning)
    // A task with a successful attempt returns None from tryLaunchTask.
    assertEquals(None, task.tryLaunchTask((null, null), TaskLocationHint.unknown))
    assertEquals(1, handled(vertex).size)
  }

  @Test def failedAttemptIsRetriedUpToTheLimitThenTheTaskFails(): Unit = {
    val (task, first) = newTask(0)
    run(first)
    complete(first, TaskRunnerEventTaskFailed("boom", isFatal = false))
    val reruns = handled(scheduler).collect { case e: TaskSchedulerEventTaskAttemptRerunRequest => e.rerunRequest.taskAttempt }
    // The first failure asks the scheduler for a rerun whose attempt id is 1.
    assertEquals(Seq(1), reruns.map(_.taskAttemptId.id))
    assertTrue(handled(vertex).isEmpty)

    val second = reruns.head
    run(second)
    complete(second, TaskRunnerEventTaskFailed("boom again", isFatal = false))
    // The second failure reaches the limit of 2, so the vertex gets one TaskFailed carrying both
    // diagnostics, newest first.
    assertEquals(Seq(Seq("boom again", "boom")), handled(vertex).collect { case e: VertexEventTaskFailed => e.diagnostic })
    assertEquals(1, handled(scheduler).count(_.isInstanceOf[TaskSchedulerEventTaskAttemptRerunRequest]))
    assertFalse(task.canKill)

    // a fatal error fails the task at once, without a retry
    val (_, fatal) = newTask(1)
    run(fatal)
    complete(fatal, TaskRunnerEventTaskFailed("fatal", isFatal = true))
    // The counts are cumulative over both tasks: one more TaskFailed, but still only the single
    // earlier rerun.
    assertEquals(2, handled(vertex).count(_.isInstanceOf[VertexEventTaskFailed]))
    assertEquals(1, handled(scheduler).count(_.isInstanceOf[TaskSchedulerEventTaskAttemptRerunRequest]))
  }

  @Test def killedTaskStopsItsAttemptAndBothStayKilled(): Unit = {
    val (task, attempt) = newTask(0)
    run(attempt)
    task.handle(WorkerTaskEventKillRequest)
    // Killing a running task asks the scheduler to kill its attempt rather than ending it on the
    // spot.
    assertEquals(Seq(attempt), handled(scheduler).collect { case e: TaskSchedulerEventTaskAttemptKillRequest => e.taskAttempt })

    // the worker still reports success: a stopping attempt ends Killed, and so does its task
    complete(attempt, TaskRunnerEventTaskSucceeded)
    assertEquals(None, task.getSuccessfulTaskAttempt)
    assertEquals(1, handled(vertex).count(_.isInstanceOf[VertexEventTaskKilled]))

    // Killed -> Running
    attempt.handle(TaskAttemptEventTALaunched(container))
    assertFalse(attempt.isStartWaitOrRunning)
    task.handle(WorkerTaskEventKillRequest)
    // The second kill request adds no event for the vertex.
    assertEquals(1, handled(vertex).size)
    assertFalse(task.canKill)
  }

  @Test def vertexKilledBeforeItStartsStaysKilled(): Unit = {
    def entity(className: String) = DAGAPI.EntityDescriptorProto.newBuilder().setClassName(className)
    val proto = DAGAPI.VertexProto.newBuilder().setName("Map").setNumTasks(2)
      .setProcessor(entity("my.Processor")).setVertexManagerPlugin(entity("my.VertexManager"))
      .setResource(DAGAPI.ResourceProto.newBuilder().setMemoryMb(1024).setVirtualCores(1)).build()
    // The vertex is built from a two-task proto with placeholder class names; its input and output
    // vertices are set to empty before the handler starts.
    val v = new WorkerVertexImpl(vertexId, new WorkerVertexProtoSeed(proto), appContext, dag,
      mock(classOf[ContainerGroup], RETURNS_DEEP_STUBS), true, Nil) with SyncHandling[VertexEvent]
    v.setInputVertices(Map.empty)
    v.setOutputVertices(Map.empty)
    v.startHandler()

    v.handle(VertexEventKillRequest)
    assertEquals(VertexState.Killed, v.getState)
    // A kill before initialization ends the vertex at once and tells the DAG.
    assertEquals(Seq(DAGEventVertexKilled(vertexId)), handled(dag))

    // Killed -> Initializing
    v.handle(VertexEventInitialize(0))
    assertEquals(VertexState.Killed, v.getState)
    assertEquals(1, handled(dag).size)
  }

  @Test def containerRunsStopsAndCompletesOnce(): Unit = {
    val id = container.getId
    val communicator = mock(classOf[TaskCommunicatorForAMContainer])
    // The AMContainer shares the scheduler mock, so the stop request shows up among that mock's
    // handled events.
    val am = new AMContainer(container, communicator, scheduler, Nil, Utils.emptyMr3Resource, appContext, null)
      with SyncHandling[AMContainerEvent]
    am.startHandler()
    am.handle(AMContainerEventContainerLaunched(id, LocalContainer.host, None))   // Launching -> Running
    am.handle(AMContainerEventTimeout(id))                                        // Running -> Stopping
    assertEquals(Seq(TaskSchedulerEventContainerStopRequested(id)),
      handled(scheduler).filter(_.isInstanceOf[TaskSchedulerEventContainerStopRequested]))
    // Stopping a running container unregisters it from the communicator.
    verify(communicator).unregisterContainer(id)
    am.handle(AMContainerEventContainerCompleted(id, false, LocalContainer.host, LocalContainer.host))
    assertTrue(am.isCompleted)
    assertRefused("AMContainer Completed -> Running") {
      am.handle(AMContainerEventContainerLaunched(id, LocalContainer.host, None))
    }
  }

  private def newDag(): DAG = {
    val ugi = UserGroupInformation.createRemoteUser("alice")
    val newDag = new DAGImpl(dagId, 0, "dag", conf, "alice", ugi, Map.empty, Map.empty,
      new DAGClassLoader(dagId.toString, getClass.getClassLoader), MR3Constants.VERTEX_PRIORITY_SCHEME_INTACT,
      appContext) with SyncHandling[DAGEvent]
    newDag.startHandler()
    newDag
  }

  /**
   * Reads the state from a status built without the before-finished view.
   */
  private def state(d: DAG): DAGState.Value = d.getDagStatus(beforeFinished = false, includeCounters = true).state

  /**
   * Counts every call on the shared appContext whose first argument is a DAG-finished event, so
   * the count adds up across DAGs in one test.
   */
  private def dagsFinished: Int = mockingDetails(appContext).getInvocations.asScala
    .count(_.getArguments.headOption.exists(_.isInstanceOf[DAGAppMasterEventDAGFinished]))

  @Test def dagMovesOnlyAlongItsRules(): Unit = {
    // a DAG with no vertices succeeds at once, and a start or a kill leaves it Succeeded
    val empty = newDag()
    empty.initialize(DAGAPI.DAGProto.newBuilder().setName("dag").build(), mutable.Map.empty, sessionMode = true)
    assertEquals(DAGState.Succeeded, state(empty))
    empty.handle(DAGEventStartDAG(Nil))
    empty.handle(DAGEventKillDAG)
    empty.handle(DAGEventStartDAG(Nil))
    assertEquals(DAGState.Succeeded, state(empty))
    // The start and kill events that follow success do not report the DAG finished again.
    assertEquals(1, dagsFinished)
    empty.terminate(false)

    // a DAG killed before it starts never runs
    val killed = newDag()
    killed.handle(DAGEventKillDAG)
    assertEquals(DAGState.Killed, state(killed))
    // 2 because the empty DAG above was counted once on the same appContext.
    assertEquals(2, dagsFinished)
    assertRefused("DAG Killed -> Running") { killed.handle(DAGEventStartDAG(Nil)) }
    assertEquals(DAGState.Killed, state(killed))
    killed.terminate(false)
  }
}
