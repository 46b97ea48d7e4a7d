/*
 * Builds functions that add volume mounts to a fabric8 Kubernetes container. Each
 * ContainerExtenderFn copies its input into a ContainerBuilder, applies edits and builds a new
 * container, leaving the input untouched, so extenders compose with andThen.
 * mountConfigMapSecretVolumes gathers ContainerEdit steps in a list and chains them.
 */
package mr3.common.k8s

import io.fabric8.kubernetes.api.model.{ContainerBuilder, VolumeMount, Container => K8sContainer}
import mr3.api.common.MR3Constants

import scala.collection.mutable

private[k8s] object Container {
  type ContainerExtenderFn = K8sContainer => K8sContainer

  private type ContainerEdit = ContainerBuilder => ContainerBuilder

  def createNew: K8sContainer = {
    val container: K8sContainer = new ContainerBuilder().build()
    container
  }

  def mountConfigMapSecretVolumes(mr3ConfMountPath: String, confDirMountDir: String, secretMountDir: String, mountSecret: Boolean): ContainerExtenderFn = {
    (container: K8sContainer) =>
      val newContainerBuilder = new ContainerBuilder(container)
      val accumContainer = mutable.ListBuffer.empty[ContainerEdit]
      // The subPath mounts just that one file from the config volume at mr3ConfMountPath, while
      // the other volumes are mounted whole.
      accumContainer += mountVolumeSubPath(K8sCommon.MR3CONF_VOLUME, mr3ConfMountPath, MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE)
      accumContainer += mountVolume(K8sCommon.MR3CONF_DIR_VOLUME, confDirMountDir)
      if (mountSecret) accumContainer += mountVolume(K8sCommon.MR3_SECRET_VOLUME, secretMountDir)
      // reduce never sees an empty list because two edits are always added; chaining keeps list
      // order, so the secret mount comes last.
      val newContainer: K8sContainer = accumContainer.reduce(_ andThen _)(newContainerBuilder).build()
      newContainer
  }

  /**
   * The mounts are appended after any existing ones; an empty Seq yields an equivalent copy.
   */
  def extendWithVolumeMounts(volumeMounts: Seq[VolumeMount]): ContainerExtenderFn = (container: K8sContainer) =>
    new ContainerBuilder(container).addToVolumeMounts(volumeMounts: _*).build()

  private def mountVolumeSubPath(volume: String, mountPath: String, subPath: String): ContainerEdit = (containerBuilder: ContainerBuilder) =>
    containerBuilder.addNewVolumeMount().withName(volume).withMountPath(mountPath).withSubPath(subPath).endVolumeMount()

  private def mountVolume(volume: String, mountPath: String): ContainerEdit = (containerBuilder: ContainerBuilder) =>
    containerBuilder.addNewVolumeMount().withName(volume).withMountPath(mountPath).endVolumeMount()
}
