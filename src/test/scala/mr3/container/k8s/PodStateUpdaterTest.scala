/*
 * Checks how PodStateUpdater answers Pod reports from a mock Kubernetes API server. Each test
 * registers Pods with the updater and creates them on the server, then feeds phase updates,
 * snapshots and failed stop requests to handle. It then checks which Pods are still on the server
 * and what went to the AppContext, the resource scheduler and the PVC extender. A mutable now
 * behind the mocked clock lets a test step across the 60000 ms Pod creation timeout.
 */
package mr3.container.k8s

import com.google.common.util.concurrent.MoreExecutors
import io.fabric8.kubernetes.api.model.{Pod, PodBuilder}
import io.fabric8.kubernetes.client.server.mock.KubernetesServer
import mr3.AppContext
import mr3.api.common.{MR3Conf, MR3ConfBuilder, MR3Constants}
import mr3.container.{AMContainerEvent, AMContainerEventContainerLaunchFailed, AMContainerEventContainerLaunched, K8sContainerID, K8sResourceScheduler}
import org.apache.hadoop.yarn.api.records.{ApplicationAttemptId, ApplicationId}
import org.apache.hadoop.yarn.util.Clock
import org.junit.Assert._
import org.junit.{Rule, Test}
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito._

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext

class PodStateUpdaterTest {

  /**
   * The second argument turns on CRUD mode, so the mock server keeps the Pods that are created and
   * later deleted, which podsLeft reads back.
   */
  private val server = new KubernetesServer(false, true)
  /**
   * JUnit needs a public rule, so the private val is exposed through this method; the rule starts
   * and stops the server around each test.
   */
  @Rule def k8s: KubernetesServer = server

  /**
   * Pods are added at 1000, so with the 60000 ms timeout a pending Pod times out when now reaches
   * 61000.
   */
  private var now = 1000L
  private val attemptId = ApplicationAttemptId.newInstance(ApplicationId.newInstance(1L, 1), 1)
  private val scheduler = mock(classOf[K8sResourceScheduler])
  private val extender = mock(classOf[WorkerPodContainerExtender])
  private val appContext = mock(classOf[AppContext])
  when(appContext.clock()).thenReturn(new Clock { def getTime: Long = now; def getMonotonicTime: Long = now })
  when(appContext.appAttemptId).thenReturn(attemptId)
  // retried deletions run at once on the calling thread
  when(appContext.executionContext).thenReturn(ExecutionContext.fromExecutorService(MoreExecutors.newDirectExecutorService()))
  when(appContext.resourceScheduler).thenReturn(scheduler)

  /**
   * Lazy, so the client is taken only when a test first uses the updater, after the rule has
   * started the server.
   */
  private lazy val updater = new PodStateUpdater(appContext, server.getClient,
      new MR3ConfBuilder(false).set(MR3Conf.MR3_KUBERNETES_POD_CREATION_TIMEOUT_MS, "60000").build(), extender) {
    def startHandler(): Unit = ()
    def stopHandler(): Unit = ()
    def flushEvents(): Unit = ()
  }

  /**
   * The host and Pod IPs come from the id, so the launched events checked later can be rebuilt
   * from the id alone; a deletion timestamp is set only when deleted is true.
   */
  private def pod(id: Long, phase: String, deleted: Boolean = false): Pod =
    new PodBuilder().withNewMetadata().withName(K8sContainerID(id).podName)
        .addToLabels(MR3Constants.KUBERNETES_POD_ROLE_LABEL, MR3Constants.KUBERNETES_POD_WORKER_ROLE)
        .addToLabels(MR3Constants.KUBERNETES_POD_APP_ATTEMPT_ID_LABEL, attemptId.toString)
        .addToLabels(MR3Constants.KUBERNETES_WORKER_POD_ID_LABEL, id.toString)
        .withDeletionTimestamp(if (deleted) "2024-01-01T00:00:00Z" else null).endMetadata()
      .withNewStatus().withPhase(phase).withHostIP(s"10.0.0.$id").withPodIP(s"172.16.0.$id").endStatus().build()

  // as K8sContainerLauncher does: add to the updater, then create the Pod
  private def addPods(ids: Long*): Unit = ids.foreach { id =>
    updater.handle(PodStateEventAdd(K8sContainerID(id)))
    server.getClient.pods.create(pod(id, "Pending"))
  }

  /**
   * Maps each Pod name back to its numeric id.
   */
  private def podsLeft: Set[Long] =
    server.getClient.pods.list.getItems.asScala.map(p => K8sContainerID.idFromPodName(p.getMetadata.getName)).toSet

  private def update(id: Long, phase: String, deleted: Boolean = false): Unit =
    updater.handle(PodStateEventUpdate(pod(id, phase, deleted)))

  /**
   * Counts every AMContainerEvent of any kind since the test began, not just since the last check.
   */
  private def dispatched(n: Int): Unit = verify(appContext, times(n)).dispatchToAmContainer(any(classOf[AMContainerEvent]))

  /**
   * Each of four running Pods ends a different way: Succeeded, Failed, a deletion timestamp, or
   * missing from a snapshot.
   */
  @Test def runningPodIsDeletedAndCompletedWhenItEndsIsDeletedOrDisappears(): Unit = {
    addPods(1, 2, 3, 4)
    (1L to 4L).foreach(update(_, "Running"))
    (1 to 4).foreach { id =>
      verify(appContext).dispatchToAmContainer(AMContainerEventContainerLaunched(K8sContainerID(id), s"10.0.0.$id", Some(s"172.16.0.$id")))
    }
    update(1, "Pending")  // stale: a running Pod never goes back
    assertEquals(Set(1L, 2L, 3L, 4L), podsLeft)
    verifyNoInteractions(scheduler)

    update(1, "Succeeded")
    assertEquals(Set(2L, 3L, 4L), podsLeft)  // deleted by its labels, the others stay
    update(2, "Failed")
    update(3, "Running", deleted = true)
    assertEquals(Set(4L), podsLeft)
    updater.handle(PodStateEventUpdateSnapshot(Seq.empty))  // 4 is missing; 1-3 are already final
    assertEquals(Set.empty[Long], podsLeft)
    (1 to 4).foreach { id =>
      verify(scheduler).containerCompleted(K8sContainerID(id))
      verify(extender).deleteLocalDirPersistentVolumeClaims(K8sContainerID(id).podName)
    }
    // Each Pod is completed exactly once, and the four dispatches are only the launches, so
    // completion goes through the scheduler, not through an AM event.
    verifyNoMoreInteractions(scheduler)
    dispatched(4)
  }

  /**
   * Pod 4 fails while pending and is reported at once; at 60999 (59999 ms after creation) none of
   * the others has timed out yet.
   */
  @Test def pendingPodPastCreationTimeoutOrFailedIsDeletedAndReportedLaunchFailed(): Unit = {
    addPods(1, 2, 3, 4)
    update(4, "Failed")
    now = 60999  // 1 ms short of the timeout: pending in an update, in a snapshot or missing from it
    update(3, "Pending")
    updater.handle(PodStateEventUpdateSnapshot(Seq(pod(1, "Pending"))))
    assertEquals(Set(1L, 2L, 3L), podsLeft)
    dispatched(1)

    // 61000 - 1000 = 60000 ms, exactly the timeout, so Pods 1, 2 and 3 are now all deleted and
    // reported.
    now = 61000
    update(3, "Pending")
    updater.handle(PodStateEventUpdateSnapshot(Seq(pod(1, "Pending"))))
    assertEquals(Set.empty[Long], podsLeft)
    (1 to 4).foreach { id => verify(appContext).dispatchToAmContainer(AMContainerEventContainerLaunchFailed(K8sContainerID(id))) }
    dispatched(4)
    verifyNoInteractions(scheduler)
  }

  /**
   * A failed stop ends Pod 1, still pending, as a launch failure, and Pod 2, already running, as a
   * completed container.
   */
  @Test def failedStopRequestEndsPendingPodAsLaunchFailedAndRunningPodAsCompleted(): Unit = {
    addPods(1, 2)
    update(2, "Running")
    updater.handle(PodStateEventStopRequestFailed(K8sContainerID(1)))
    updater.handle(PodStateEventStopRequestFailed(K8sContainerID(2)))
    assertEquals(Set.empty[Long], podsLeft)
    verify(appContext).dispatchToAmContainer(AMContainerEventContainerLaunchFailed(K8sContainerID(1)))
    verify(scheduler).containerCompleted(K8sContainerID(2))

    // later reports of the stopped running Pod take no action
    update(2, "Succeeded")
    updater.handle(PodStateEventUpdateSnapshot(Seq.empty))
    verify(scheduler, times(1)).containerCompleted(K8sContainerID(2))
    // The later Succeeded report and the empty snapshot dispatch nothing more and complete Pod 2
    // no second time.
    dispatched(2)  // launched for 2, launch failed for 1
  }
}
