package mr3.api

import com.google.protobuf.ByteString
import mr3.DAGAPI.UserPayloadProto

/**
  * An opaque structure for tez components to transfer custom user information.
  * Values in the payload are versioned and the same version should be used while
  * programming and reading the values. The version is an integer and can be used
  * to represent binary serializable and de-serializable version string.
  */
class UserPayload(initPayload: java.nio.ByteBuffer, val version: Int) {

  assert(initPayload != null)

  private var payload: java.nio.ByteBuffer = initPayload

  /**
    * If this method is used then avoid modifying the shared bytes. Duplicate copies are made
    * during ByteBuffer operations where only position, limit and mark are duplicated and content
    * is shared
    */
  def getPayload: java.nio.ByteBuffer = payload.asReadOnlyBuffer()

  def setPayload(payload: java.nio.ByteBuffer): Unit = {
    assert(payload != null)
    this.payload = payload
  }

  def encode: UserPayloadProto = {
    // copyFrom consumes a fresh read-only view, so the stored buffer's position is untouched and
    // encode can be called repeatedly.
    UserPayloadProto.newBuilder()
      .setPayload(ByteString.copyFrom(getPayload))
      .setVersion(version)
      .build
  }
}

private[mr3] object UserPayload {

  val emptyByteBuffer = java.nio.ByteBuffer.wrap(new Array[Byte](0))

  /**
    * @return emptyUserPayload if proto doesn't have payload
    */
  def decode(proto: UserPayloadProto): UserPayload = {
    if (proto.hasPayload) {
      new UserPayload(proto.getPayload.asReadOnlyByteBuffer(), proto.getVersion)
    } else {
      // The version is 0 here whatever version the proto carries.
      emptyUserPayload
    }
  }

  /**
   * Must stay below emptyByteBuffer: object fields initialize in order, so moving this above it
   * would pass null and fail the assert.
   */
  val emptyUserPayload = new UserPayload(emptyByteBuffer, 0)
}
