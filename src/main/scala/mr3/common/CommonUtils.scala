/*
 * Serializes Hadoop Credentials and job tokens into byte buffers, protobuf ByteStrings and Base64
 * strings, and reads Credentials back. It also parses comma-separated configuration strings into
 * key/value maps, toleration specs and node-affinity specs, and builds fabric8 Kubernetes objects
 * from those specs. Finally it converts YARN LocalResource records and URLs into protobuf messages
 * and java.net.URI values. Every parser first passes its input through getTrimmedStrings, so null
 * or blank input gives an empty result. Entries that fail a parser's checks are dropped silently
 * instead of raising an error.
 */
package mr3.common

import java.io.{DataOutputStream, IOException}
import java.net.URI
import java.nio.ByteBuffer

import coop.plausible.nx.UncheckedExceptions
import io.fabric8.kubernetes.api.model.{NodeSelectorRequirement, NodeSelectorRequirementBuilder, NodeSelectorTerm, NodeSelectorTermBuilder, Toleration, TolerationBuilder}
import org.apache.commons.codec.binary.Base64
import com.google.protobuf.ByteString
import mr3.api.common.MR3UncheckedException
import mr3.client.DAGClientHandlerProtocolRPC.{LocalResourcesProto => ClientLocalResourcesProto}
import mr3.DAGAPI.{LocalResourceProto, LocalResourceTypeProto, LocalResourceVisibilityProto}
import mr3.common.security.JobTokenIdentifier
import org.apache.hadoop.io.{DataInputBuffer, DataInputByteBuffer, DataOutputBuffer}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.yarn.api.records.{LocalResource, LocalResourceType, LocalResourceVisibility, URL}

private[mr3] object CommonUtils {

  @throws[IOException]
  def convertCredentialsToByteBuffer(credentials: Credentials): ByteBuffer = {
    val dob = new DataOutputBuffer
    credentials.writeTokenStorageToStream(dob)
    // getData returns the internal buffer, which may be longer than what was written, so the wrap
    // is limited to getLength; the result shares that array and starts at position 0.
    ByteBuffer.wrap(dob.getData, 0, dob.getLength)
  }

  /**
   * Unchecked variant of the ByteBuffer path: any Throwable thrown while writing is wrapped in
   * MR3UncheckedException.
   */
  def convertCredentialsToByteString(credentials: Credentials): ByteString = {
    val output = ByteString.newOutput()
    val dos = new DataOutputStream(output)

    try {
      credentials.writeTokenStorageToStream(dos)
    } catch {
      case ex: Throwable =>
        throw new MR3UncheckedException("Failed to serialize Credentials", ex)
    }

    output.toByteString
  }

  @throws[IOException]
  def convertByteBufferToCredentials(byteBuffer: ByteBuffer): Credentials = {
    val credentials = new Credentials

    val dibb = new DataInputByteBuffer
    dibb.reset(byteBuffer)

    credentials.readTokenStorageStream(dibb)
    // Reading advances the caller's buffer, so it is rewound to position 0 afterwards so the
    // caller can read it again; it returns to 0, not to its original position.
    byteBuffer.rewind()
    credentials
  }

  def convertByteStringToCredentials(byteString: ByteString): Credentials = {
    try {
      // asReadOnlyByteBuffer gives a view of the ByteString, so the rewind inside the callee
      // leaves the ByteString unchanged; only IOException is converted to an unchecked error.
      convertByteBufferToCredentials(byteString.asReadOnlyByteBuffer())
    } catch {
      case ex: IOException => throw new MR3UncheckedException("Failed to deserialize Credentials", ex)
    }
  }

  @throws[IOException]
  @UncheckedExceptions
  def convertBytesToCredentials(credentialsBytes: Array[Byte]): Credentials = {
    val credentials = new Credentials
    val dib = new DataInputBuffer

    try {
      dib.reset(credentialsBytes, credentialsBytes.length)
      credentials.readTokenStorageStream(dib)
    } finally {
      // Closed in finally so the input buffer is released even when parsing the token storage
      // fails.
      dib.close()
    }

    credentials
  }

  @throws[IOException]
  def convertJobTokenToBytes(jobToken: Token[JobTokenIdentifier]): ByteBuffer = {
    val dob = new DataOutputBuffer
    jobToken.write(dob)
    ByteBuffer.wrap(dob.getData, 0, dob.getLength)
  }

  def encodeByteBufferToString(bytes: ByteBuffer): String = {
    Base64.encodeBase64String(bytes.array())  // withChunking is set to false
  }

  def decodeStringToByteBuffer(str: String): ByteBuffer =
    ByteBuffer.wrap(Base64.decodeBase64(str))

  def encodeBytesToString(bytes: Array[Byte]): String =
    Base64.encodeBase64String(bytes)

  def decodeStringToBytes(str: String): Array[Byte] =
    Base64.decodeBase64(str)

  /**
   * Shared so that null or blank input returns without allocating a new array.
   */
  private[this] val emptyStringArray = Array.empty[String]

  def getTrimmedStrings(str: String): Array[String] = {
    if (str == null || str.trim.isEmpty)
      emptyStringArray
    else
      // Splits on commas and eats the whitespace around them, e.g. " a , b,c " gives ["a", "b",
      // "c"]; "a,,b" keeps an empty middle entry, which the callers below reject.
      str.trim.split("\\s*,\\s*")
  }

  def getKeyValueMap(str: String): Map[String, String] = {
    getTrimmedStrings(str).flatMap { s =>
      // "k=v=w" splits into 3 parts and "k=" into 1 (split drops trailing empty strings), so both
      // are dropped; if a key repeats, toMap keeps the last value.
      val parts = s.split("=")
      if (parts.length == 2 && parts(0).length > 0 && parts(1).length > 0)
        Some(parts(0), parts(1))
      else
        None
    }.toMap
  }

  /**
   * Expects key:operator:value:effect[:seconds]. For example, "dedicated:Equal:gpu:NoSchedule:30"
   * gives ("dedicated", "Equal", Some("gpu"), "NoSchedule", Some(30)), and "k:Exists::NoExecute"
   * gives value None and seconds None.
   */
  def getTolerationSpecs(str: String): Seq[(String, String, Option[String], String, Option[Long])] = {
    getTrimmedStrings(str).flatMap { s =>
      val parts = s.split(":")
      // if parts(4) is omitted, the toleration does not evict the Pod
      if (parts.length >= 4 && parts(0).nonEmpty && parts(1).nonEmpty && parts(3).nonEmpty) {
        val key = parts(0)
        val operator = parts(1)
        val value = if (parts(2).nonEmpty) Some(parts(2)) else None
        val effects = parts(3)
        val tolerationSeconds = if (parts.length >= 5 && parts(4).nonEmpty) {
          try {
            Some(parts(4).toLong)
          } catch {
            // A non-numeric seconds field only clears tolerationSeconds; the entry is still kept.
            case ex: NumberFormatException => None
          }
        } else None
        Some(key, operator, value, effects, tolerationSeconds)
      } else None
    }.toSeq
  }

  def buildToleration(key: String, operator: String, value: Option[String],
    effect: String, tolerationSeconds: Option[Long]): Toleration = {
    val builder = new TolerationBuilder().withKey(key).withOperator(operator).withEffect(effect)
    // Optional fields are set only when present, so absent ones are left unset on the builder.
    value.foreach(builder.withValue(_))
    tolerationSeconds.foreach(builder.withTolerationSeconds(_))
    builder.build()
  }

  /**
   * Expects key:operator:value[:value...]. For example, "zone:In:a:b" gives ("zone", "In",
   * Seq("a", "b")); the first value must be non-empty, and later empty values are filtered out.
   */
  def getNodeAffinitySpecs(str: String): Seq[(String, String, Seq[String])] = {
    getTrimmedStrings(str).flatMap { s =>
      val parts = s.split(":")
      if (parts.length >= 3 && parts(0).nonEmpty && parts(1).nonEmpty && parts(2).nonEmpty) {
        val key = parts(0)
        val operator = parts(1)
        val values = parts.slice(2, parts.length).filter(_.nonEmpty).toSeq
        Some(key, operator, values)
      } else None
    }.toSeq
  }

  def buildNodeSelectorTerm(spec: (String, String, Seq[String])): NodeSelectorTerm = {
    val nodeSelectorRequirement: NodeSelectorRequirement =
      // Each spec becomes a term with a single match expression.
      new NodeSelectorRequirementBuilder().withKey(spec._1).withOperator(spec._2).withValues(spec._3: _*).build()

    new NodeSelectorTermBuilder().withMatchExpressions(nodeSelectorRequirement).build()
  }

  @throws[java.net.URISyntaxException]
  def getUriFromUrl(url: URL): URI = {
    val scheme = Option(url.getScheme).getOrElse("")
    val host = url.getHost
    val userInfo = url.getUserInfo
    val port = url.getPort

    // A port of 0 or less counts as absent. For example, host "nn" with port 8020 and no userInfo
    // gives "nn:8020"; a null host gives an empty authority even if userInfo is set.
    val authority = if (host == null) {
      ""
    } else if (userInfo == null && port > 0) {
      s"$host:$port"
    } else if (userInfo == null) {
      s"$host"
    } else if (port > 0) {
      s"$userInfo@$host:$port"
    } else {
      s"$userInfo@$host"
    }

    // normalize removes "." and ".." path segments.
    new URI(scheme, authority, url.getFile, null, null).normalize()
  }

  def createLocalResourcesProto(localResources: Map[String, LocalResource]): ClientLocalResourcesProto = {
    // An empty map returns the shared default instance instead of building an empty message.
    if (localResources.nonEmpty) {
      val protoBuilder = ClientLocalResourcesProto.newBuilder()
      localResources.foreach { case (key, lr) =>
        protoBuilder.addLocalResources(convertLocalResourceToProtoLocalResource(key, lr))
      }
      protoBuilder.build()
    } else {
      ClientLocalResourcesProto.getDefaultInstance
    }
  }

  def convertLocalResourceToProtoLocalResource(name: String, lr: LocalResource): LocalResourceProto = {
    val protoBuilder = LocalResourceProto.newBuilder()

    protoBuilder.setName(name)
    protoBuilder.setSize(lr.getSize)
    protoBuilder.setTimestamp(lr.getTimestamp)
    protoBuilder.setUri(convertToProto(lr.getResource))
    protoBuilder.setType(convertToProto(lr.getType))
    protoBuilder.setVisibility(convertToProto(lr.getVisibility))
    // Only PATTERN resources carry a pattern, and for them a null or empty pattern is rejected
    // before the message is built.
    if (lr.getType == LocalResourceType.PATTERN) {
      if (lr.getPattern == null || lr.getPattern.isEmpty) {
        throw new MR3UncheckedException("Empty LocalResource pattern")
      }
      protoBuilder.setPattern(lr.getPattern)
    }
    protoBuilder.build()
  }

  private def convertToProto(url: URL): String = {
    try {
      val path = url.toPath
      path.toString
    } catch {
      case ex: java.net.URISyntaxException =>
        // Turns the checked URISyntaxException from toPath into an unchecked error so the caller's
        // builder chain needs no throws clause.
        throw new MR3UncheckedException("convertToProto(URL)", ex)
    }
  }

  private def convertToProto(lrType: LocalResourceType): LocalResourceTypeProto = {
    // The match has no default case, so any type other than these three throws MatchError.
    lrType match {
      case LocalResourceType.ARCHIVE => LocalResourceTypeProto.ARCHIVE
      case LocalResourceType.FILE => LocalResourceTypeProto.FILE
      case LocalResourceType.PATTERN => LocalResourceTypeProto.PATTERN
    }
  }

  private def convertToProto(lrVisibility: LocalResourceVisibility): LocalResourceVisibilityProto = {
    lrVisibility match {
      case LocalResourceVisibility.PUBLIC => LocalResourceVisibilityProto.PUBLIC
      case LocalResourceVisibility.PRIVATE => LocalResourceVisibilityProto.PRIVATE
      case LocalResourceVisibility.APPLICATION => LocalResourceVisibilityProto.APPLICATION
    }
  }
}
