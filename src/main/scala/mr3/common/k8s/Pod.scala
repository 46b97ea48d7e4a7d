/*
 * Builds fabric8 Pod objects through composable Pod => Pod extenders. createNew gives a pod with
 * empty metadata and spec. Each extender copies its input into a new PodBuilder, edits the spec
 * and builds a fresh Pod, so the input pod is left as it was. Callers can chain extenders in any
 * order. addConfigMapSecretVolumes also composes private spec-editing functions, which all act on
 * one open spec builder before it is closed.
 */
package mr3.common.k8s

import io.fabric8.kubernetes.api.model.{HostAliasBuilder, Pod, PodBuilder, PodFluent, Volume}
import mr3.common.CommonUtils

import scala.collection.mutable

private[k8s] object Pod {
  type PodExtenderFn = Pod => Pod

  def createNew: Pod = {
    val pod = new PodBuilder()
      .withNewMetadata().endMetadata()
      .withNewSpec().endSpec()
      .build()

    return pod
  }

  def addConfigMapSecretVolumes(mr3ConfConfigMap: String,
                                confDirConfigMap: String,
                                secret: String,
                                mountSecret: Boolean): PodExtenderFn = { pod =>
    // The spec is opened once here so that every PodEditSpec below edits the same nested builder.
    val newPodBuilder = new PodBuilder(pod).editSpec()

    // Both config-map volumes are always added, and the secret volume is added only when
    // mountSecret is true, so the buffer holds two or three edits.
    val accumPod = mutable.ListBuffer.empty[PodEditSpec]
    accumPod += addConfigMap(K8sCommon.MR3CONF_VOLUME, mr3ConfConfigMap)
    accumPod += addConfigMap(K8sCommon.MR3CONF_DIR_VOLUME, confDirConfigMap)
    if (mountSecret)
      accumPod += addSecret(K8sCommon.MR3_SECRET_VOLUME, secret)

    // apply all volume edits to the same spec in order
    val newPod = accumPod.reduce(_ andThen _)(newPodBuilder).endSpec().build()

    newPod
  }

  def extendWithVolumes(volumes: Seq[Volume]): PodExtenderFn = { pod =>
    // The given volumes are appended after any volumes the pod already has.
    val newPod = new PodBuilder(pod).editSpec().addToVolumes(volumes:_*).endSpec().build()
    newPod
  }

  def addHostAliases(hostAliasMap: Map[String, String]): PodExtenderFn = { pod =>
    val hostAliases = hostAliasMap.map { case (hostname, ip) =>
      new HostAliasBuilder().withHostnames(hostname).withIp(ip).build()
    }.toSeq
    val newPod = new PodBuilder(pod).editSpec().addToHostAliases(hostAliases:_*).endSpec().build()
    newPod
  }

  private type PodEditSpec = PodFluent.SpecNested[PodBuilder] => PodFluent.SpecNested[PodBuilder]

  private def addConfigMap(volume: String, configMap: String): PodEditSpec = { editSpec =>
    editSpec.addNewVolume()
      .withName(volume).withNewConfigMap().withName(configMap)
      .endConfigMap()
      .endVolume()
  }

  private def addSecret(volume: String, secret: String): PodEditSpec = { editSpec =>
    editSpec.addNewVolume()
      .withName(volume).withNewSecret().withSecretName(secret)
      .endSecret()
      .endVolume()
  }

  /**
   * Each tuple is (key, operator, value, effect, tolerationSeconds) and yields one toleration,
   * appended to the existing ones.
   */
  def addTolerations(specs: Seq[(String, String, Option[String], String, Option[Long])]): PodExtenderFn = { pod =>
    val tolerations = specs.map { case (key, operator, value, effect, tolerationSeconds) =>
      CommonUtils.buildToleration(key, operator, value, effect, tolerationSeconds)
    }
    val newPod = new PodBuilder(pod).editSpec().addToTolerations(tolerations:_*).endSpec().build()
    newPod
  }

  def addNodeAffinity(specs: Seq[(String, String, Seq[String])]): PodExtenderFn = { pod =>
    // Each tuple becomes one required node selector term; Kubernetes accepts a node that matches
    // any of the terms.
    val nodeSelectorTerms = specs.map(CommonUtils.buildNodeSelectorTerm)
    val newPod = new PodBuilder(pod)
      .editSpec()
      .withNewAffinity()
        .withNewNodeAffinity()
          .withNewRequiredDuringSchedulingIgnoredDuringExecution()
            .addToNodeSelectorTerms(nodeSelectorTerms:_*)
          .endRequiredDuringSchedulingIgnoredDuringExecution()
        .endNodeAffinity()
      .endAffinity()
      .endSpec()
      .build()
    newPod
  }
}
