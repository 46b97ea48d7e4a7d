package mr3.communicator

import java.io.{DataInput, DataOutput}

import mr3.common.Utils
import org.apache.hadoop.io.Writable

/**
 * Carries the bytes of a serialized protobuf message through WritableRpcEngine. The bytes are
 * written with their length, so getBytes returns exactly the bytes that were given.
 */
class ByteArrayWritable(private[this] var bytes: Array[Byte]) extends Writable {

  def this() = this(null)  // for Writable

  def getBytes(): Array[Byte] = bytes

  override def write(out: DataOutput): Unit = {
    Utils.writeBytes(out, bytes)
  }

  override def readFields(in: DataInput): Unit = {
    bytes = Utils.readBytes(in)
  }
}
