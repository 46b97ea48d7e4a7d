/*
 * Creates fabric8 Kubernetes Deployment objects and extends them step by step. A caller starts
 * from createNew and applies DeploymentExtenderFn functions one after another. Each function
 * copies the deployment it is given into a new builder, adds volumes, host aliases or tolerations
 * to the pod template spec, and builds a fresh object. Config map and secret volume edits work on
 * a spec builder that is still open, so they are chained together before the spec is closed once.
 */
package mr3.common.k8s

import io.fabric8.kubernetes.api.model.apps.{Deployment => K8sDeployment, _}
import io.fabric8.kubernetes.api.model.{HostAliasBuilder, Toleration, Volume}
import mr3.common.CommonUtils

import scala.collection.mutable

private[k8s] object Deployment {
  /**
   * Extenders are plain functions, so they can be combined with andThen and applied to the result
   * of createNew.
   */
  type DeploymentExtenderFn = K8sDeployment => K8sDeployment

  /**
   * Takes and returns an open spec builder, so several edits can be chained and then closed with a
   * single endSpec.
   */
  private type DeploymentEditSpec = DeploymentFluent.SpecNested[DeploymentBuilder] =>
    DeploymentFluent.SpecNested[DeploymentBuilder]

  /**
   * Metadata and spec start out empty so that later editSpec calls have a spec to edit.
   */
  def createNew: K8sDeployment = {
    val deployment: K8sDeployment = new DeploymentBuilder()
      .withNewMetadata().endMetadata()
      .withNewSpec().endSpec()
      .build()
    deployment
  }

  def addConfigMapSecretVolumes(mr3ConfConfigMap: String, confDirConfigMap: String, keytabSecret: String,
                                mountKeytabSecret: Boolean): DeploymentExtenderFn = {
    deployment: K8sDeployment =>
      val newDeploymentBuilder = new DeploymentBuilder(deployment).editSpec()

      val accumDeployment: mutable.ListBuffer[DeploymentEditSpec] = mutable.ListBuffer.empty[DeploymentEditSpec]
      accumDeployment += addConfigMap(K8sCommon.MR3CONF_VOLUME, mr3ConfConfigMap)
      accumDeployment += addConfigMap(K8sCommon.MR3CONF_DIR_VOLUME, confDirConfigMap)
      if (mountKeytabSecret) {
        accumDeployment += addSecret(K8sCommon.MR3_SECRET_VOLUME, keytabSecret)
      }

      // The buffer always holds at least the two config map edits, so reduce never sees an empty
      // list. Edits run in insertion order: mr3 conf, conf dir, then the keytab secret if it is
      // mounted.
      val newDeployment = accumDeployment.reduce(_ andThen _)(newDeploymentBuilder)
        .endSpec()
        .build()

      newDeployment
  }

  /**
   * The given volumes are added after any volumes already in the pod template.
   */
  def extendWithVolumes(volumes: Seq[Volume]): DeploymentExtenderFn = {
    deployment: K8sDeployment =>
      new DeploymentBuilder(deployment)
        .editSpec()
          .editTemplate()
            .editSpec()
              .addToVolumes(volumes: _*)
            .endSpec()
          .endTemplate()
        .endSpec()
        .build()
  }

  def addHostAliases(hostAliasMap: Map[String, String]): DeploymentExtenderFn = {
    deployment: K8sDeployment =>
      val hostAliases = hostAliasMap.map {
        case (hostname, ip) => new HostAliasBuilder()
          .withHostnames(hostname)
          .withIp(ip)
          .build()
      }.toSeq
      new DeploymentBuilder(deployment)
        .editSpec()
          .editTemplate()
            .editSpec()
              .addToHostAliases(hostAliases: _*)
            .endSpec()
          .endTemplate()
        .endSpec()
        .build()
  }

  /**
   * Leaves the outer spec open; the caller closes it with endSpec.
   */
  private def addConfigMap(volume: String, configMap: String): DeploymentEditSpec = {
    editSpec: DeploymentFluent.SpecNested[DeploymentBuilder] =>
      editSpec.editTemplate()
          .editSpec()
            .addNewVolume()
              .withName(volume)
              .withNewConfigMap()
                .withName(configMap)
              .endConfigMap()
            .endVolume()
          .endSpec()
        .endTemplate()
  }

  private def addSecret(volume: String, secret: String): DeploymentEditSpec = {
    editSpec: DeploymentFluent.SpecNested[DeploymentBuilder] =>
      editSpec.editTemplate()
          .editSpec()
            .addNewVolume()
              .withName(volume)
              .withNewSecret()
                .withSecretName(secret)
              .endSecret()
            .endVolume()
          .endSpec()
        .endTemplate()
  }

  def addTolerations(specs: Seq[(String, String, Option[String], String, Option[Long])]): DeploymentExtenderFn = {
    // Toleration spec: key, operator, value, effect, tolerationSeconds
    deployment: K8sDeployment =>
      val tolerations: Seq[Toleration] = specs.map {
        case (key, operator, value, effect, tolerationSeconds) =>
          CommonUtils.buildToleration(key, operator, value, effect, tolerationSeconds)
      }

      // The new tolerations are added after those already on the pod template and do not replace
      // them.
      new DeploymentBuilder(deployment)
        .editSpec()
          .editTemplate()
            .editSpec()
              .addToTolerations(tolerations: _*)
            .endSpec()
          .endTemplate()
        .endSpec()
        .build()
  }
}
