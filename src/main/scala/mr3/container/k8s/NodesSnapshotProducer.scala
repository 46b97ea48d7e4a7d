/*
 * Feeds Kubernetes Node objects into a NodesSnapshotStore in one of two ways: by listing all Nodes
 * on a fixed delay and replacing the snapshot, or by watching Nodes and passing each changed Node
 * on as it arrives. Each producer holds one handle, a scheduled future or a watch connection,
 * which start sets and stop clears. Because start asserts that no handle exists, stop must run
 * before a producer is started again.
 */
package mr3.container.k8s

import java.io.Closeable
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import io.fabric8.kubernetes.api.model.Node
import io.fabric8.kubernetes.client.{KubernetesClient, Watcher, WatcherException}
import mr3.api.common.MR3Conf
import mr3.container.ResourceScheduler

import scala.collection.JavaConverters._
import scala.concurrent.duration._

/**
 * Produces snapshots for NodesSnapshotStore by polling Nodes.
 */
private[container] class NodesPollingSnapshotProducer(
    mr3Conf: MR3Conf,
    k8sClient: KubernetesClient,
    executorService: ScheduledExecutorService,
    nodesSnapshotStore: NodesSnapshotStore) {

  /**
   * Null while not running; stop resets it so that start's assertion passes on a later restart.
   */
  private[this] var pollingFuture: java.util.concurrent.Future[_] = _

  def start(): Unit = {
    assert(pollingFuture == null)

    val pollingInterval = mr3Conf.getK8sNodesPollingInterval.millis

    ResourceScheduler.LOG.info("Staring NodesPollingSnapshotProducer: " + pollingInterval)

    // The first poll comes one interval after start. For example, with 10000 ms, the first poll
    // runs at 10 s and each later poll runs 10 s after the previous one finishes, so polls never
    // overlap.
    pollingFuture = executorService.scheduleWithFixedDelay(
      new PollRunnable,
      pollingInterval.toMillis,
      pollingInterval.toMillis,
      TimeUnit.MILLISECONDS)
  }

  def stop(): Unit = {
    if (pollingFuture != null) {
      // Passing true interrupts a poll that is in progress.
      pollingFuture.cancel(true)
      pollingFuture = null
    }
  }

  private class PollRunnable extends Runnable {
    /**
     * A failed poll, for example when list() fails, is logged and the next run polls again.
     */
    override def run(): Unit = {
      try {
        val nodes =
          k8sClient.nodes()
            .list()
            .getItems
            .asScala

        ResourceScheduler.LOG.info(
          "Resynchronizing Node states from Kubernetes: " + nodes.size)

        // Each successful poll hands over the full Node list at once, whereas the watcher passes
        // Nodes one at a time.
        nodesSnapshotStore.replaceSnapshot(nodes)
      } catch {
        // Catching here keeps the schedule alive, since an exception escaping run would suppress
        // every later poll.
        case ex: Exception =>
          ResourceScheduler.LOG.error("Polling Nodes failed", ex)
      }
    }
  }
}

/**
 * Produces snapshots for NodesSnapshotStore by registering Watch for Nodes.
 */
private[container] class NodesWatchSnapshotProducer(
    k8sClient: KubernetesClient,
    nodesSnapshotStore: NodesSnapshotStore) {

  private[this] var watchConnection: Closeable = _

  def start(): Unit = {
    assert(watchConnection == null)

    ResourceScheduler.LOG.info("Starting NodesWatchSnapshotProducer")

    watchConnection = k8sClient.nodes().watch(new NodesWatcher)
  }

  def stop(): Unit = {
    if (watchConnection != null) {
      try {
        watchConnection.close()
      } catch {
        case ex: Exception =>
          ResourceScheduler.LOG.error("Closing NodesWatchSnapshotProducer failed", ex)
      }
      // Cleared even when close failed, so a later start is not blocked by the assertion.
      watchConnection = null
    }
  }

  private class NodesWatcher extends Watcher[Node] {
    override def eventReceived(action: Watcher.Action, node: Node): Unit = {
      val nodeName = node.getMetadata.getName
      ResourceScheduler.LOG.debug("NodesWatcher: " + nodeName + ", " + action)
      // The action is only logged; every action passes the received Node to updateNode.
      nodesSnapshotStore.updateNode(node)
    }

    /**
     * Only logs the closure; the watch is not registered again here.
     */
    override def onClose(ex: WatcherException): Unit = {
      ResourceScheduler.LOG.warn("KubernetesClient has been closed", ex)
    }
  }
}
