// Part of the stand-in Kubernetes host (see K8sHost), not part of the product: what lets a process
// in a pod reach the API server as a pod in a cluster does, at https://kubernetes.default.svc with
// the service account token and CA certificate under /var/run/secrets/kubernetes.io/serviceaccount.
// A TLS endpoint on 127.0.0.1:443, with a certificate made for the API server's in-cluster names,
// forwards to the mock API server; each pod's processes run in their own mount and UTS namespaces
// (unshare), with the pod's hostname, the pod's /etc/hosts (its hostname, its host aliases and the
// API server's names, all on 127.0.0.1) and the service account files on a tmpfs at /var/run, as
// the kubelet gives them. This needs root; without it pods share the machine's namespaces and do
// not reach the API server.
package mr3.k8shost

import java.io.{File, FileInputStream, IOException, InputStream, OutputStream}
import java.net.{InetAddress, Socket}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.{KeyManagerFactory, SSLContext, SSLServerSocket}

import io.fabric8.kubernetes.api.model.Pod
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

object InClusterApi {
  private val LOG = LoggerFactory.getLogger("k8shost.InClusterApi")

  val PORT = 443
  val SERVICE_ACCOUNT_DIR = "/var/run/secrets/kubernetes.io/serviceaccount"
  val API_SERVER_NAMES = Seq("kubernetes", "kubernetes.default", "kubernetes.default.svc",
    "kubernetes.default.svc.cluster.local")

  // run in the pod's new namespaces by /bin/sh -c, with $0 the pod's folder and "$@" the command
  private val POD_SCRIPT =
    s"""set -e
       |mount --bind "$$0/etc-hosts" /etc/hosts
       |mount -t tmpfs tmpfs /var/run
       |mkdir -p $SERVICE_ACCOUNT_DIR
       |cp "$$0"/serviceaccount/* $SERVICE_ACCOUNT_DIR/
       |hostname "$$(cat "$$0/hostname")"
       |exec "$$@"""".stripMargin

  private def run(command: String*): Int = {
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    val output = new String(readAll(process.getInputStream), UTF_8)
    val exit = process.waitFor()
    if (exit != 0) LOG.info(s"${command.head} exited with $exit: $output")
    exit
  }

  private def readAll(in: InputStream): Array[Byte] = {
    val out = new java.io.ByteArrayOutputStream()
    val buffer = new Array[Byte](8192)
    var n = in.read(buffer)
    while (n >= 0) { out.write(buffer, 0, n); n = in.read(buffer) }
    out.toByteArray
  }

  /** None where pods cannot have their own namespaces or port 443 cannot be had. */
  def start(dir: File, loopback: String, apiServerPort: Int): Option[InClusterApi] = {
    val canUnshare = try {
      run("unshare", "--mount", "--uts", "--propagation", "private", "true") == 0
    } catch {
      case e: IOException => LOG.info(s"unshare not found: $e"); false
    }
    if (!canUnshare) {
      None
    } else try {
      val tlsDir = new File(dir, "apiserver")
      tlsDir.mkdirs()
      val keyStoreFile = new File(tlsDir, "apiserver.p12")
      val caCertFile = new File(tlsDir, "ca.crt")
      val password = UUID.randomUUID.toString
      keyStoreFile.delete()
      val keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath
      val san = (API_SERVER_NAMES.map("dns:" + _) :+ s"ip:$loopback").mkString(",")
      val made = run(keytool, "-genkeypair", "-alias", "apiserver", "-keyalg", "RSA", "-keysize", "2048",
        "-validity", "3650", "-dname", "CN=kubernetes", "-ext", s"SAN=$san",
        "-keystore", keyStoreFile.getPath, "-storetype", "PKCS12", "-storepass", password, "-keypass", password) == 0 &&
        run(keytool, "-exportcert", "-rfc", "-alias", "apiserver", "-keystore", keyStoreFile.getPath,
          "-storetype", "PKCS12", "-storepass", password, "-file", caCertFile.getPath) == 0
      if (!made) throw new IOException("keytool failed")

      val keyStore = KeyStore.getInstance("PKCS12")
      val in = new FileInputStream(keyStoreFile)
      try keyStore.load(in, password.toCharArray) finally in.close()
      val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      keyManagers.init(keyStore, password.toCharArray)
      val context = SSLContext.getInstance("TLS")
      context.init(keyManagers.getKeyManagers, null, null)
      val serverSocket = context.getServerSocketFactory
        .createServerSocket(PORT, 50, InetAddress.getByName(loopback)).asInstanceOf[SSLServerSocket]
      val api = new InClusterApi(loopback, apiServerPort, caCertFile, serverSocket)
      api.start()
      Some(api)
    } catch {
      case NonFatal(e) =>
        LOG.warn(s"No API server at https://kubernetes.default.svc for pods: $e")
        None
    }
  }
}

final class InClusterApi(loopback: String, apiServerPort: Int, caCertFile: File, serverSocket: SSLServerSocket) {
  import InClusterApi._

  @volatile private var stopped = false

  private def daemon(name: String)(body: => Unit): Unit = {
    val t = new Thread(new Runnable { override def run(): Unit = body }, name)
    t.setDaemon(true)
    t.start()
  }

  private def start(): Unit = daemon("InClusterApi-accept") {
    while (!stopped) {
      try {
        val client = serverSocket.accept()
        val server = new Socket(loopback, apiServerPort)
        daemon("InClusterApi-in")(pump(client.getInputStream, server.getOutputStream, client, server))
        daemon("InClusterApi-out")(pump(server.getInputStream, client.getOutputStream, client, server))
      } catch {
        case NonFatal(e) => if (!stopped) LOG.warn(s"Accepting a connection failed: $e")
      }
    }
  }

  // one direction of a connection; when either ends, both sockets close
  private def pump(in: InputStream, out: OutputStream, a: Socket, b: Socket): Unit = {
    try {
      val buffer = new Array[Byte](16384)
      var n = in.read(buffer)
      while (n >= 0) {
        out.write(buffer, 0, n)
        out.flush()
        n = in.read(buffer)
      }
    } catch {
      case NonFatal(_) =>
    } finally {
      try a.close() catch { case NonFatal(_) => }
      try b.close() catch { case NonFatal(_) => }
    }
  }

  def stop(): Unit = {
    stopped = true
    serverSocket.close()
  }

  /**
   * Writes into podDir what the pod's namespaces get (hostname, /etc/hosts, the service account's
   * files), and returns the command line that runs argv in them.
   */
  def podArgv(pod: Pod, podDir: File, hostname: String, namespace: String, argv: Seq[String]): Seq[String] = {
    def write(file: File, text: String): Unit = {
      file.getParentFile.mkdirs()
      Files.write(file.toPath, text.getBytes(UTF_8))
    }
    val aliases = Option(pod.getSpec.getHostAliases).map(_.asScala.toList).getOrElse(Nil).map { alias =>
      s"${alias.getIp} ${alias.getHostnames.asScala.mkString(" ")}"
    }
    val hosts = Seq(s"$loopback localhost", s"$loopback $hostname", s"$loopback ${API_SERVER_NAMES.mkString(" ")}") ++ aliases
    write(new File(podDir, "etc-hosts"), hosts.mkString("", "\n", "\n"))
    write(new File(podDir, "hostname"), hostname + "\n")
    write(new File(podDir, "serviceaccount/token"), UUID.randomUUID.toString)
    write(new File(podDir, "serviceaccount/namespace"), namespace)
    write(new File(podDir, "serviceaccount/ca.crt"), new String(Files.readAllBytes(caCertFile.toPath), UTF_8))
    Seq("unshare", "--mount", "--uts", "--propagation", "private", "/bin/sh", "-c", POD_SCRIPT, podDir.getPath) ++ argv
  }
}
