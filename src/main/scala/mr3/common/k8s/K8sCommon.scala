/*
 * Builds the fabric8 Kubernetes objects MR3 needs: master pod and service names derived from a
 * YARN ApplicationId, a ConfigMap carrying an MR3Conf as Java properties text, environment
 * variables, and volumes for emptyDir, hostPath and persistent volume claims. The volume helpers
 * each return volumes and mounts as two parallel sequences made through createVolumeMount, so the
 * mount at a position names the volume at the same position. The object holds only constants and
 * stateless functions, so calls need no order.
 */
package mr3.common.k8s

import java.io.{IOException, StringWriter}
import java.util.Properties

import io.fabric8.kubernetes.api.model._
import mr3.api.common.{MR3Conf, MR3Constants}
import org.apache.hadoop.yarn.api.records.ApplicationId

private[mr3] object K8sCommon {

  private[k8s] val MR3CONF_VOLUME = "mr3conf-volume"
  private[k8s] val MR3CONF_DIR_VOLUME = "mr3conf-dir-volume"

  private[k8s] val MR3_SECRET_VOLUME = "mr3-secret-volume"

  val MR3_EMPTYDIR_VOLUME = "mr3-emptydir"

  val MR3_HOSTPATH_VOLUME = "mr3-hostpath"
  val MR3_ADDITIONAL_HOSTPATH_VOLUME = "mr3-additional-hostpath"

  val workerServiceName = "service-worker"

  /**
   * Only the last four decimal digits of the cluster timestamp are kept, without leading zeros:
   * timestamp 1234567890123 with id 5 gives "<prefix>-123-5".
   */
  def masterPodName(appId: ApplicationId): String = s"${MR3Constants.KUBERNETES_POD_MASTER_NAME_PREFIX}-${appId.getClusterTimestamp % 10000L}-${appId.getId}"

  /**
   * Uses the same timestamp and id suffix as masterPodName, with a different prefix.
   */
  def masterServiceName(appId: ApplicationId): String = s"${MR3Constants.KUBERNETES_SERVICE_MASTER_PREFIX}-${appId.getClusterTimestamp % 10000L}-${appId.getId}"

  def masterServiceLabel(appId: ApplicationId): String = s"mr3-master-${appId.toString}"

  @throws[IOException]
  def createMr3ConfConfigMap(mr3Conf: MR3Conf, mr3ConfConfigMap: String, expandVars: Boolean): ConfigMap = {
    val properties = new Properties()
    if (expandVars) {
      // take each value through mr3Conf.get so that variables are expanded
      for ((k, v) <- mr3Conf.keyValues) {
        properties.setProperty(k, mr3Conf.get(k))
      }
    } else {
      for ((k, v) <- mr3Conf.keyValues) {
        properties.setProperty(k, v)
      }
    }

    val propertiesWriter = new StringWriter()
    // The header comment only names the ConfigMap; Properties.store escapes keys and values so the
    // text can be read back with Properties.load.
    properties.store(propertiesWriter, s"Properties built for $mr3ConfConfigMap")

    // The whole properties text becomes a single data entry, so mounting this ConfigMap yields one
    // file named by KUBERNETES_MR3_CONF_CONFIGMAP_FILE.
    new ConfigMapBuilder()
      .withNewMetadata()
      .withName(mr3ConfConfigMap)
      .endMetadata()
      .addToData(MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE, propertiesWriter.toString)
      .build()
  }

  def buildEnvVar(key: String, value: String): EnvVar = new EnvVarBuilder().withName(key).withValue(value).build

  def buildEnvVars(envVars: Map[String, String]): Seq[EnvVar] =
    // The result follows the Map's iteration order, so env var order is not guaranteed to match
    // insertion order.
    envVars.map { kv =>
      val (k, v) = kv
      buildEnvVar(k, v)
    }.toSeq

  // volume names are numbered from 1: <volumePrefix>-1, <volumePrefix>-2, ...
  def getEmptyDirVolumesMounts(volumePrefix: String, emptyDirs: Seq[String]): (Seq[Volume], Seq[VolumeMount]) = 
    emptyDirs.zipWithIndex.map { case (emptyDir, index) =>
      val volumeName = volumePrefix + "-" + (index + 1)
      val emptyDirVolume = new VolumeBuilder().withName(volumeName).withNewEmptyDir.endEmptyDir.build
      val emptyDirVolumeMount = createVolumeMount(volumeName, emptyDir)
      (emptyDirVolume, emptyDirVolumeMount)
    }.unzip

  def getHostPathVolumesMounts(volumePrefix: String, hostPaths: Seq[String]): (Seq[Volume], Seq[VolumeMount]) = 
    hostPaths.zipWithIndex.map { case (hostPath, index) =>
      val volumeName = volumePrefix + "-" + (index + 1)
      // Type "Directory" makes Kubernetes require an existing directory on the node, and the
      // container sees it at the same path as on the host.
      val hostPathVolume: Volume = new VolumeBuilder().withName(volumeName).withHostPath(new HostPathVolumeSource(hostPath, "Directory")).build
      val hostPathVolumeMount = createVolumeMount(volumeName, hostPath)
      (hostPathVolume, hostPathVolumeMount)
    }.unzip

  def getPersistentVolumesMounts(persistentVolumeClaimMountMap: Map[String, String]): (Seq[Volume], Seq[VolumeMount]) = {
    val (persistentVolumes, persistentVolumeMounts) = persistentVolumeClaimMountMap.map { case (pvc, mountPath) =>
      // Names are derived from the claim name, so distinct claims give distinct volume names;
      // every claim is mounted read-write.
      val volumeName = pvc + "-volume"
      val persistentVolume: Volume = new VolumeBuilder().withName(volumeName)
        .withPersistentVolumeClaim(new PersistentVolumeClaimVolumeSource(pvc, false)).build
      val persistentVolumeMount = createVolumeMount(volumeName, mountPath)
      (persistentVolume, persistentVolumeMount)
    }.unzip
    (persistentVolumes.toSeq, persistentVolumeMounts.toSeq)
  }

  /**
   * Requests a ReadWriteOnce claim of the given size in the given storage class.
   */
  def createPersistentVolumeClaim(pvcName: String, storageClass: String, storage: Quantity): PersistentVolumeClaim =
    new PersistentVolumeClaimBuilder()
      .withNewMetadata()
        .withName(pvcName)
        .endMetadata()
      .withNewSpec()
        .withStorageClassName(storageClass)
        .withAccessModes("ReadWriteOnce")
        .withNewResources()
          .addToRequests("storage", storage)
          .endResources()
        .endSpec()
      .build()

  private def createVolumeMount(name: String, mountPath: String): VolumeMount =
    new VolumeMountBuilder().withName(name).withMountPath(mountPath).build
}
