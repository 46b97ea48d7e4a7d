package mr3.container.k8s

import java.io.Closeable
import java.util.concurrent.{Future, ScheduledExecutorService, TimeUnit}

import io.fabric8.kubernetes.api.model.Pod
import io.fabric8.kubernetes.client.Watcher
import io.fabric8.kubernetes.client.KubernetesClient
import io.fabric8.kubernetes.client.WatcherException
import mr3.AppContext
import mr3.api.common.MR3Conf
import mr3.api.common.MR3Constants
import mr3.container.K8sContainerLauncher

import scala.collection.JavaConverters._
import scala.concurrent.duration._

/**
  * Producer of Kubernetes Pod snapshot.
  *
  * Periodically lists the worker Pods of the current application attempt.
  * This can be replaced with [[PodsWatchSnapshotProducer]].
  *
  * @param podStateUpdater [[PodStateUpdater]] to be used for updating Kubernetes Pod status
  */
private[container] class PodsPollingSnapshotProducer(
    appContext: AppContext,
    mr3Conf: MR3Conf,
    k8sClient: KubernetesClient,
    executorService: ScheduledExecutorService,
    podStateUpdater: PodStateUpdater) {

  private[this] val appAttemptIdStr = appContext.appAttemptId.toString

  private[this] var pollingFuture: Future[_] = null

  def start(): Unit = {
    // start must not be called again until stop has run.
    assert(pollingFuture == null)

    val pollingInterval = mr3Conf.getK8sPodsPollingInterval.millis
    K8sContainerLauncher.LOG.info(s"Staring PodsPollingSnapshotProducer: $pollingInterval")

    // Fixed delay means each poll begins one full interval after the previous one ends, so polls
    // never overlap; the first poll runs after one interval, not at once. A poll that fails is
    // logged, and later runs continue.
    pollingFuture = executorService.scheduleWithFixedDelay(
      new PollRunnable(),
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
    override def run(): Unit = {
      try {
        val pods = k8sClient.pods
          .withLabel(MR3Constants.KUBERNETES_POD_APP_ATTEMPT_ID_LABEL, appAttemptIdStr)
          .withLabel(MR3Constants.KUBERNETES_POD_ROLE_LABEL, MR3Constants.KUBERNETES_POD_WORKER_ROLE)
          .list.getItems.asScala
        K8sContainerLauncher.LOG.info(s"Resynchronizing Pod states for $appAttemptIdStr: ${pods.size}")
        podStateUpdater.handle(PodStateEventUpdateSnapshot(pods))
      } catch {
        case ex: Exception =>
          K8sContainerLauncher.LOG.error(s"Polling Pod states failed for $appAttemptIdStr", ex)
      }
    }
  }
}

/**
  * Producer of Kubernetes Pod snapshot.
  *
  * Watches the worker Pods of the current application attempt.
  * This can be replaced with [[PodsPollingSnapshotProducer]].
  *
  * @param podStateUpdater [[PodStateUpdater]] to be used for updating Kubernetes Pod status
  */
private[container] class PodsWatchSnapshotProducer(
    appContext: AppContext,
    k8sClient: KubernetesClient,
    podStateUpdater: PodStateUpdater) {
  private[this] var watchConnection: Closeable = _

  def start(): Unit = {
    assert(watchConnection == null)

    K8sContainerLauncher.LOG.info(s"Starting PodsWatchSnapshotProducer")
    watchConnection = k8sClient.pods
        .withLabel(MR3Constants.KUBERNETES_POD_APP_ATTEMPT_ID_LABEL, appContext.appAttemptId.toString)
        .withLabel(MR3Constants.KUBERNETES_POD_ROLE_LABEL, MR3Constants.KUBERNETES_POD_WORKER_ROLE)
        .watch(new PodsWatcher)
  }

  def stop(): Unit = {
    if (watchConnection != null) {
      try {
        watchConnection.close()
      } catch {
        case ex: Exception =>
          K8sContainerLauncher.LOG.error("Closing PodsWatchSnapshotProducer failed", ex)
      }
      // Cleared even when close fails, so stop stays idempotent and a later start passes its
      // assert.
      watchConnection = null
    }
  }

  private class PodsWatcher extends Watcher[Pod] {
    override def eventReceived(action: Watcher.Action, pod: Pod): Unit = {
      val podName = pod.getMetadata.getName
      K8sContainerLauncher.LOG.debug(s"PodsWatcher: $podName, ${action}")
      // Every action, including DELETED, is forwarded as the same event; the action only appears
      // in the log.
      podStateUpdater.handle(PodStateEventUpdate(pod))
    }

    /**
     * The watch is only logged here, never reopened, so no further Pod events arrive after it
     * closes.
     */
    override def onClose(ex: WatcherException): Unit = {
      K8sContainerLauncher.LOG.warn("KubernetesClient has been closed", ex)
    }
  }
}
