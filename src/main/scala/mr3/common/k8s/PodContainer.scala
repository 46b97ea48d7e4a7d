/*
 * Builds Kubernetes pod specs by pairing a pod with its main container and threading the pair
 * through composable extender functions. Each mount helper returns a function that adds volumes to
 * the pod and the matching volume mounts to the container together. Helpers given empty input
 * return the pair unchanged. After the extenders run, buildPod merges the container and any init
 * containers into the pod's spec.
 */
package mr3.common.k8s

import io.fabric8.kubernetes.api.model.{Container => K8sContainer, Pod => K8sPod, PodBuilder}

/**
 * Pod and container are kept apart until buildPod, so extenders can change each one on its own.
 */
private[mr3] case class PodContainer(pod: K8sPod, container: K8sContainer)

private[mr3] object PodContainer {
  type PodContainerExtenderFn = PodContainer => PodContainer

  /**
   * Identity extender, returned when a helper has nothing to add, so chains can compose it without
   * a special case.
   */
  private def idFn(podContainer: PodContainer) = podContainer

  /**
   * Applies podFn only to the pod and containerFn only to the container, then pairs the results
   * again.
   */
  private def buildFn(podFn: Pod.PodExtenderFn,
                      containerFn: Container.ContainerExtenderFn): PodContainerExtenderFn =
    (podContainer: PodContainer) => PodContainer(
      podFn(podContainer.pod),
      containerFn(podContainer.container)
    )

  def buildPod(podContainer: PodContainer,
               initContainers: Seq[K8sContainer]): K8sPod = {
    // editOrNewSpec creates a spec if the pod has none, and the main container is appended to that
    // spec's containers.
    val builder = new PodBuilder(podContainer.pod).editOrNewSpec().addToContainers(podContainer.container)
    // Init containers are added in the order given.
    initContainers.foreach(builder.addToInitContainers(_))
    builder.endSpec().build()
  }

  def createNew: PodContainer = {
    val pod = Pod.createNew
    val container = Container.createNew
    PodContainer(pod, container)
  }

  def mountConfigMapSecretVolumes(
    mr3ConfConfigMap: String, mr3ConfMountPath: String,
    confDirConfigMap: String, confDirMountDir: String,
    workerSecret: String, workerSecretMountDir: String,
    mountWorkerSecret: Boolean): PodContainerExtenderFn = {
    // mountWorkerSecret goes to both functions, so the secret volume and its mount are added or
    // left out together.
    val podFn = Pod.addConfigMapSecretVolumes(mr3ConfConfigMap, confDirConfigMap, workerSecret, mountWorkerSecret)
    val containerFn = Container.mountConfigMapSecretVolumes(mr3ConfMountPath, confDirMountDir, workerSecretMountDir, mountWorkerSecret)
    buildFn(podFn, containerFn)
  }

  def mountEmptyDirVolumes(volumePrefix: String, emptyDirs: Seq[String]): PodContainerExtenderFn = {
    if (emptyDirs.nonEmpty) {
      // Volumes and mounts come from one call with the same prefix and directories, so each
      // mount's name matches a volume.
      val (emptyDirVolumes, emptyDirVolumeMounts) = K8sCommon.getEmptyDirVolumesMounts(volumePrefix, emptyDirs)
      val podFn = Pod.extendWithVolumes(emptyDirVolumes)
      val containerFn = Container.extendWithVolumeMounts(emptyDirVolumeMounts)
      buildFn(podFn, containerFn)
    } else idFn
  }

  def mountHostPathVolumes(volumePrefix: String, hostPaths: Seq[String]): PodContainerExtenderFn = {
    if (hostPaths.nonEmpty) {
      val (hostPathVolumes, hostPathVolumeMounts) = K8sCommon.getHostPathVolumesMounts(volumePrefix, hostPaths)
      val podFn = Pod.extendWithVolumes(hostPathVolumes)
      val containerFn = Container.extendWithVolumeMounts(hostPathVolumeMounts)
      buildFn(podFn, containerFn)
    } else idFn
  }

  /**
   * Adds only mounts, so callers should pass the same prefix and paths given to
   * mountHostPathVolumes, whose volumes these mounts refer to by name.
   */
  def mountHostPathVolumesForInitContainer(
    volumePrefix: String, hostPaths: Seq[String]): Container.ContainerExtenderFn = {
    if (hostPaths.nonEmpty) {
      val (_, hostPathVolumeMounts) = K8sCommon.getHostPathVolumesMounts(volumePrefix, hostPaths)
      Container.extendWithVolumeMounts(hostPathVolumeMounts)
    } else (container: K8sContainer) => container
  }

  def mountPersistentVolumeClaims(persistentVolumeClaimMountMap: Map[String, String]): PodContainerExtenderFn = {
    if (persistentVolumeClaimMountMap.nonEmpty) {
      val (persistentVolumes, persistentVolumeMounts) = K8sCommon.getPersistentVolumesMounts(persistentVolumeClaimMountMap)
      val podFn = Pod.extendWithVolumes(persistentVolumes)
      val containerFn = Container.extendWithVolumeMounts(persistentVolumeMounts)
      buildFn(podFn, containerFn)
    } else idFn
  }

  def addHostAliases(hostAliasMap: Map[String, String]): PodContainerExtenderFn = {
    if (hostAliasMap.nonEmpty) {
      (podContainer: PodContainer) => {
        val podFn = Pod.addHostAliases(hostAliasMap)
        PodContainer(podFn(podContainer.pod), podContainer.container)
      }
    } else idFn
  }

  def addTolerations(specs: Seq[(String, String, Option[String], String, Option[Long])]): PodContainerExtenderFn = {
    if (specs.nonEmpty) {
      (podContainer: PodContainer) => {
        // Tolerations are added to the pod only.
        val podFn = Pod.addTolerations(specs)
        PodContainer(podFn(podContainer.pod), podContainer.container)
      }
    } else idFn
  }

  def addNodeAffinity(specs: Seq[(String, String, Seq[String])]): PodContainerExtenderFn = {
    if (specs.nonEmpty) {
      (podContainer: PodContainer) => {
        // Node affinity is set on the pod only, and the container is left unchanged.
        val podFn = Pod.addNodeAffinity(specs)
        PodContainer(podFn(podContainer.pod), podContainer.container)
      }
    } else idFn
  }

}
