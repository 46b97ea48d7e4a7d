package mr3.container.k8s

import io.fabric8.kubernetes.api.model.{Node, NodeBuilder, PodBuilder, Quantity}
import io.fabric8.kubernetes.client.server.mock.KubernetesServer
import mr3.api.common.MR3Constants
import mr3.common.Utils.MR3Resource
import mr3.container.{K8sResourceScheduler, ResourceSchedulerEvent}
import org.junit.Assert._
import org.junit.{Rule, Test}
import org.mockito.Mockito._

import scala.collection.JavaConverters._

class NodesSnapshotStoreTest {

  private val server = new KubernetesServer(false, true)
  @Rule def k8s: KubernetesServer = server

  private def node(name: String, memory: String, cpu: String, ready: Boolean = true, master: Boolean = false): Node = {
    val allocatable = Map("memory" -> new Quantity(memory), "cpu" -> new Quantity(cpu)).asJava
    new NodeBuilder().withNewMetadata().withName(name)
        .withLabels((if (master) Map("node-role.kubernetes.io/master" -> "") else Map.empty[String, String]).asJava).endMetadata()
      .withNewStatus().withAllocatable(allocatable)
        .addNewCondition().withType("Ready").withStatus(if (ready) "True" else "False").endCondition().endStatus()
      .build()
  }

  private def memoryAndCores(r: MR3Resource): (Long, Double) = (r.memoryMb, r.cores.toDouble / r.divisor)

  @Test def snapshotSubtractsMasterPodsCountsWholeContainersPerNodeAndKeepsTheLimit(): Unit = {
    // a master pod on n1 with limits of 2Gi and 1 core
    server.getClient.pods.create(new PodBuilder().withNewMetadata().withName("master")
        .addToLabels(MR3Constants.KUBERNETES_POD_ROLE_LABEL, MR3Constants.KUBERNETES_POD_MASTER_ROLE).endMetadata()
      .withNewSpec().withNodeName("n1").addNewContainer().withName("m").withNewResources()
        .addToLimits("memory", new Quantity("2Gi")).addToLimits("cpu", new Quantity("1")).endResources().endContainer()
      .endSpec().withNewStatus().withPhase("Running").endStatus().build())
    val scheduler = mock(classOf[K8sResourceScheduler])
    val store = new NodesSnapshotStore(scheduler, server.getClient, MR3Resource(100 * 1024, 100, 1))
    store.initialize()
    val nodes = Seq(node("n1", "8Gi", "4"), node("n2", "6144Mi", "2000m"), node("n3", "64Gi", "32", master = true),
      node("n4", "8Gi", "4", ready = false))
    store.replaceSnapshot(nodes)

    // n3 (a master node) is left out; n4 (not Ready) counts with nothing; n1 loses the master pod's limits
    assertEquals(3, store.numClusterNodes)
    assertEquals((12288L, 5.0), memoryAndCores(store.clusterTotalResource))
    // 4 GB containers: one fits on n1 (6 GB left) and one on n2 (6 GB); the 2 GB leftovers do not add up
    val container = MR3Resource(4096, 1, 1)
    assertEquals((8192L, 2.0), memoryAndCores(store.clusterTotalResourceForContainer(container)))
    verify(scheduler, times(1)).handle(ResourceSchedulerEvent.Reschedule)

    // the same nodes again: nothing to reschedule
    store.replaceSnapshot(nodes)
    verify(scheduler, times(1)).handle(ResourceSchedulerEvent.Reschedule)

    // a new node joins; the worker limit caps what is offered
    store.updateNode(node("n5", "8Gi", "4"))
    assertEquals(4, store.numClusterNodes)
    verify(scheduler, times(2)).handle(ResourceSchedulerEvent.Reschedule)
    assertEquals((16384L, 4.0), memoryAndCores(store.clusterTotalResourceForContainer(container)))
    store.setWorkerResourceLimit(MR3Resource(5120, 100, 1))
    assertEquals((5120L, 4.0), memoryAndCores(store.clusterTotalResourceForContainer(container)))
  }
}
