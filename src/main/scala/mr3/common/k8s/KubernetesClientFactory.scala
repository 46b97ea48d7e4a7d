/*
 * Builds a fabric8 Kubernetes client from MR3Conf settings. The config either starts blank or is
 * seeded by Config.autoConfigure, and the API version, master URL and namespace are always set on
 * top of it. When enabled, a service-account token and CA certificate path are added. The HTTP
 * client comes from that config, with its dispatcher swapped for one running on a cached daemon
 * thread pool.
 */
package mr3.common.k8s

import java.io.{File, IOException}

import com.google.common.base.Charsets
import com.google.common.io.Files
import io.fabric8.kubernetes.client.{Config, ConfigBuilder, DefaultKubernetesClient, KubernetesClient}
import io.fabric8.kubernetes.client.utils.HttpClientUtils
import mr3.api.common.{Logger, MR3Conf}
import mr3.common.Utils
import okhttp3.Dispatcher
import org.slf4j.LoggerFactory

private[mr3] object KubernetesClientFactory {
  val LOG: Logger = Logger(LoggerFactory.getLogger(KubernetesClientFactory.getClass.getSimpleName))

  val KUBERNETES_API_VERSION = "v1"

  @throws[IOException]
  def createKubernetesClient(mr3Conf: MR3Conf): KubernetesClient = {
    val apiServerUrl = mr3Conf.getK8sApiServerUrl
    val namespace = mr3Conf.getK8sNamespace

    LOG.info(s"Creating Kubernetes client: $apiServerUrl, $namespace")

    val clientConfigFile = mr3Conf.getK8sClientConfigFile
    // An empty client-config value gives a blank builder; any other value is passed to
    // Config.autoConfigure, and the result seeds the builder.
    val configBuilder = if (clientConfigFile.isEmpty) {
      new ConfigBuilder
    } else {
      LOG.info(s"Kubernetes client uses configuration file: $clientConfigFile")
      new ConfigBuilder(Config.autoConfigure(clientConfigFile))
    }

    // These are applied after seeding, so they override whatever autoConfigure loaded for the same
    // fields.
    configBuilder.withApiVersion(KUBERNETES_API_VERSION)
      .withMasterUrl(apiServerUrl)
      .withNamespace(namespace)
      .withWebsocketPingInterval(0)

    if (mr3Conf.getK8sServiceAccountUseTokenCaCertPath) {
      val serviceAccountTokenFile = mr3Conf.getK8sServiceAccountTokenPath
      val serviceAccountCaCertFile = mr3Conf.getK8sServiceAccountCaCertPath
      // The whole token file is read as UTF-8 once, at client creation; a read failure surfaces as
      // the declared IOException.
      configBuilder.withOauthToken(Files.asCharSource(new File(serviceAccountTokenFile), Charsets.UTF_8).read())
      configBuilder.withCaCertFile(serviceAccountCaCertFile)
    }

    val config = configBuilder.build()

    // Daemon threads keep pending Kubernetes calls from blocking JVM shutdown.
    val executionContext = Utils.newCachedThreadPool("DAGAppMaster-K8s", rethrow = false, ugi = None, isDaemon = true)
    val dispatcher = new Dispatcher(executionContext)

    // use specialized Dispatcher
    val baseHttpClient = HttpClientUtils.createHttpClient(config)
    // newBuilder keeps every setting derived from config and replaces only the dispatcher.
    val httpClientWithCustomDispatcher = baseHttpClient.newBuilder()
      .dispatcher(dispatcher)
      .build()

    new DefaultKubernetesClient(httpClientWithCustomDispatcher, config)
  }
}
