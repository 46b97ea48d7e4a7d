/*
 * Pairs a fabric8 apps Deployment with the Container that will run in its pod, and builds extender
 * functions that transform both halves together. Most extenders split the work in two: a
 * deployment-side function adds volumes or pod settings, and a container-side function adds the
 * matching mounts; buildFn joins them. When an extender's input is empty, it returns a
 * pass-through function. Callers start from createNew, chain extenders, then call buildDeployment,
 * which inserts the container into the pod template.
 */
package mr3.common.k8s

import io.fabric8.kubernetes.api.model.{Container => K8Container}
import io.fabric8.kubernetes.api.model.apps.{Deployment => AppsDeployment, DeploymentBuilder => AppsDeploymentBuilder}

private[mr3] case class DeploymentContainer(
                                             deployment: AppsDeployment,
                                             container: K8Container
                                           )

private[mr3] object DeploymentContainer {

  /**
   * Each extender returns a new pair instead of mutating one, so extenders can be chained with
   * andThen.
   */
  type DeploymentContainerExtenderFn = DeploymentContainer => DeploymentContainer

  // pass-through extender function
  private def idFn(deploymentContainer: DeploymentContainer): DeploymentContainer = deploymentContainer

  /**
   * The deployment half and the container half are transformed independently. Volume names added
   * by deploymentFn must therefore match the mount names added by containerFn, which callers
   * ensure by taking both from one K8sCommon call.
   */
  private def buildFn(deploymentFn: Deployment.DeploymentExtenderFn,
                      containerFn: Container.ContainerExtenderFn) : DeploymentContainerExtenderFn = {
    deploymentContainer: DeploymentContainer =>

    DeploymentContainer(
      deploymentFn(deploymentContainer.deployment),
      containerFn(deploymentContainer.container)
    )
  }

  // Container and Deployment are interleaved: some container spec is in pod spec (deployment)
  // this is a convenience method to combine container & pod spec.
  def buildDeployment(deploymentContainer: DeploymentContainer, initContainer: Option[K8Container]): AppsDeployment = {
    val builder = new AppsDeploymentBuilder(deploymentContainer.deployment)
      .editOrNewSpec().editTemplate().editSpec().addToContainers(deploymentContainer.container)
    // The builder is mutable, so the discarded return value is fine; None adds no init container.
    initContainer.foreach(c => builder.addToInitContainers(c))
    builder.endSpec().endTemplate().endSpec().build
  }

  /**
   * A fresh pair with nothing mounted yet, ready for extenders.
   */
  def createNew: DeploymentContainer = {
    val deployment = Deployment.createNew
    val container = Container.createNew
    DeploymentContainer(deployment, container)
  }

  // mount ConfigMap and Secret volumes: mr3Conf, confDir, keyTab
  def mountConfigMapSecretVolumes(
    mr3ConfConfigMap: String, mr3ConfMountPath: String, confDirConfigMap: String, confDirMountDir: String,
    keytabSecret: String, keytabMountDir: String, mountKeytabSecret: Boolean): DeploymentContainerExtenderFn = {

    // mountKeytabSecret goes to both halves so the keytab volume and its mount are added or
    // skipped together.
    val deploymentFn = Deployment.addConfigMapSecretVolumes(mr3ConfConfigMap, confDirConfigMap, keytabSecret, mountKeytabSecret)
    val containerFn = Container.mountConfigMapSecretVolumes(mr3ConfMountPath, confDirMountDir, keytabMountDir, mountKeytabSecret)
    buildFn(deploymentFn, containerFn)
  }

  def mountEmptyDirVolumes(volumePrefix: String, emptyDirs: Seq[String]): DeploymentContainerExtenderFn = {
    if (emptyDirs.nonEmpty) {
      val (emptyDirVolumes, emptyDirVolumeMounts) = K8sCommon.getEmptyDirVolumesMounts(volumePrefix, emptyDirs)
      val deploymentFn = Deployment.extendWithVolumes(emptyDirVolumes)
      val containerFn = Container.extendWithVolumeMounts(emptyDirVolumeMounts)
      buildFn(deploymentFn, containerFn)
    } else {
      // An empty list yields the pass-through function, so no volumes or mounts are added.
      dc: DeploymentContainer => idFn(dc)
    }
  }

  def mountHostPathVolumes(volumePrefix: String, hostPaths: Seq[String]): DeploymentContainerExtenderFn = {
    if (hostPaths.nonEmpty) {
      val (hostPathVolumes, hostPathVolumeMounts) = K8sCommon.getHostPathVolumesMounts(volumePrefix, hostPaths)
      val deploymentFn = Deployment.extendWithVolumes(hostPathVolumes)
      val containerFn = Container.extendWithVolumeMounts(hostPathVolumeMounts)
      buildFn(deploymentFn, containerFn)
    } else {
      dc: DeploymentContainer => idFn(dc)
    }
  }

  def mountPersistentVolumeClaims(persistentVolumeClaimMountMap: Map[String, String]): DeploymentContainerExtenderFn = {
    if (persistentVolumeClaimMountMap.nonEmpty) {
      val (persistentVolumes, persistentVolumeMounts) =
        K8sCommon.getPersistentVolumesMounts(persistentVolumeClaimMountMap)
      val deploymentFn = Deployment.extendWithVolumes(persistentVolumes)
      val containerFn = Container.extendWithVolumeMounts(persistentVolumeMounts)
      buildFn(deploymentFn, containerFn)
    } else {
      dc: DeploymentContainer => idFn(dc)
    }
  }

  /**
   * Host aliases belong to the pod spec only, so the container passes through unchanged.
   */
  def addHostAliases(hostAliasMap: Map[String,String]): DeploymentContainerExtenderFn = {
    if (hostAliasMap.nonEmpty) {
      deploymentContainer: DeploymentContainer =>
        DeploymentContainer(
          Deployment.addHostAliases(hostAliasMap)(deploymentContainer.deployment),
          deploymentContainer.container)
    } else {
      dc: DeploymentContainer => idFn(dc)
    }
  }

  /**
   * The tuples are passed unchanged to Deployment.addTolerations; only the deployment is changed.
   */
  def addTolerations(specs: Seq[(String, String, Option[String], String, Option[Long])]): DeploymentContainerExtenderFn = {
    if (specs.nonEmpty) {
      deploymentContainer: DeploymentContainer =>
        DeploymentContainer(
          Deployment.addTolerations(specs)(deploymentContainer.deployment),
          deploymentContainer.container)
    } else {
      dc: DeploymentContainer => idFn(dc)
    }
  }
}
