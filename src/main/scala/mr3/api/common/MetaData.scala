/*
 * Defines a sealed family of metadata values and a binary codec for them. MetaData.write puts an
 * integer kind tag on the stream, then that value's fields in a fixed order. Each of the four read
 * methods reads the tag, then reads the same fields in the same order, and accepts only the kinds
 * of one subfamily. The caller must therefore choose the reader that matches the family that was
 * written. A tag from another family matches no case and throws a MatchError rather than an
 * IOException.
 */
package mr3.api.common

import java.io.{DataInput, DataOutput, IOException}

private[mr3] object MetaData {
    // XXX should not be changed
    private object Kind {
        /**
         * These codes are the tags on the stream, and the readers match on them. Renumbering one
         * would make data that was already written decode as a different kind, or fail to decode
         * at all.
         */
        val LogicalInputSourceMetaData: Int = 0
        val ProcessorSourceMetaData: Int = 1
        val LogicalOutputSourceMetaData: Int = 2
        val ToProcessorMetaData: Int = 3
        val RootInputMetaData: Int = 4
        val LogicalOutputMetaData: Int = 5
        val ExpandLogicalOutputMetaData: Int = 6
        val LogicalOutputUnitMetaData: Int = 7
        val LogicalOutputCompositeMetaData: Int = 8
    }

    @throws[IOException]
    def write(out: DataOutput, metaData: MetaData): Unit = {
        // The nine cases cover every concrete subtype of the sealed MetaData. For each case, the
        // field order must mirror its reader. For example, ExpandLogicalOutputMetaData("v", 2, 5,
        // 3) writes tag 6, UTF "v", then 2, 5 and 3.
        metaData match {
            case LogicalInputSourceMetaData(inputName) =>
                out.writeInt(Kind.LogicalInputSourceMetaData)
                out.writeUTF(inputName)
            case ProcessorSourceMetaData =>
                out.writeInt(Kind.ProcessorSourceMetaData)
            case LogicalOutputSourceMetaData(outputName) =>
                out.writeInt(Kind.LogicalOutputSourceMetaData)
                out.writeUTF(outputName)
            case ToProcessorMetaData =>
                out.writeInt(Kind.ToProcessorMetaData)
            case RootInputMetaData(inputName) =>
                out.writeInt(Kind.RootInputMetaData)
                out.writeUTF(inputName)
            case m: LogicalOutputMetaData =>
                out.writeInt(Kind.LogicalOutputMetaData)
                out.writeUTF(m.vertexName)
                out.writeInt(m.srcOutputIndex)
                out.writeInt(m.destInputIndex)
            case m: ExpandLogicalOutputMetaData =>
                out.writeInt(Kind.ExpandLogicalOutputMetaData)
                out.writeUTF(m.vertexName)
                out.writeInt(m.srcOutputIndexStart)
                out.writeInt(m.destInputIndexStart)
                out.writeInt(m.count)
            case m: LogicalOutputUnitMetaData =>
                out.writeInt(Kind.LogicalOutputUnitMetaData)
                out.writeUTF(m.outputName)
                out.writeInt(m.srcOutputIndex)
            case m: LogicalOutputCompositeMetaData =>
                out.writeInt(Kind.LogicalOutputCompositeMetaData)
                out.writeUTF(m.outputName)
                out.writeInt(m.srcOutputIndexStart)
                out.writeInt(m.count)
        }
    }

    @throws[IOException]
    def readRuntimeTaskSourceMetaData(in: DataInput): RuntimeTaskSourceMetaData = {
        // Only tags 0 to 2 are accepted here. Any other value throws a MatchError once the tag has
        // been consumed.
        val kind: Int = in.readInt
        kind match {
            case Kind.LogicalInputSourceMetaData =>
                val inputName: String = in.readUTF
                new LogicalInputSourceMetaData(inputName)
            case Kind.ProcessorSourceMetaData =>
                // The payload is empty because write stores only the tag for this singleton.
                ProcessorSourceMetaData
            case Kind.LogicalOutputSourceMetaData =>
                val outputName: String = in.readUTF
                new LogicalOutputSourceMetaData(outputName)
        }
    }

    @throws[IOException]
    def readAmDestMetaData(in: DataInput): AMDestMetaData = {
        // Only tags 3 and 4 are accepted, and ToProcessorMetaData has no fields to read.
        val kind: Int = in.readInt
        kind match {
            case Kind.ToProcessorMetaData =>
                ToProcessorMetaData
            case Kind.RootInputMetaData =>
                val inputName: String = in.readUTF
                new RootInputMetaData(inputName)
        }
    }

    @throws[IOException]
    def readLogicalOutputDestLogicalInputMetaData(in: DataInput): LogicalOutputDestLogicalInputMetaData = {
        // Only tags 5 and 6 are accepted. Building the result runs the LogicalOutputMetaData
        // assertion, so a decoded negative index throws an AssertionError.
        val kind: Int = in.readInt
        kind match {
            case Kind.LogicalOutputMetaData =>
                val vertexName: String = in.readUTF
                val srcOutputIndex: Int = in.readInt
                val destInputIndex: Int = in.readInt
                LogicalOutputMetaData(vertexName, srcOutputIndex, destInputIndex)
            case Kind.ExpandLogicalOutputMetaData =>
                val vertexName: String = in.readUTF
                val srcOutputIndexStart: Int = in.readInt
                val destInputIndexStart: Int = in.readInt
                val count: Int = in.readInt
                ExpandLogicalOutputMetaData(vertexName, srcOutputIndexStart, destInputIndexStart, count)
        }
    }

    @throws[IOException]
    def readRouteLogicalInputMetaData(in: DataInput): RouteLogicalInputMetaData = {
        // Only tags 7 and 8 are accepted. A negative srcOutputIndex for tag 7 fails the
        // constructor assertion during decoding.
        val kind: Int = in.readInt
        kind match {
            case Kind.LogicalOutputUnitMetaData =>
                val outputName: String = in.readUTF
                val srcOutputIndex: Int = in.readInt
                LogicalOutputUnitMetaData(outputName, srcOutputIndex)
            case Kind.LogicalOutputCompositeMetaData =>
                val outputName: String = in.readUTF
                val srcOutputIndexStart: Int = in.readInt
                val count: Int = in.readInt
                LogicalOutputCompositeMetaData(outputName, srcOutputIndexStart, count)
        }
    }
}

/**
 * Because the trait is sealed, matches such as the one in write can be checked for exhaustiveness
 * whenever a subtype is added.
 */
sealed trait MetaData {}

/**
  * Source meta data
  */
sealed trait RuntimeTaskSourceMetaData extends MetaData {}

case class LogicalInputSourceMetaData(inputName: String) extends RuntimeTaskSourceMetaData {}

case object ProcessorSourceMetaData extends RuntimeTaskSourceMetaData {}

case class LogicalOutputSourceMetaData(outputName: String) extends RuntimeTaskSourceMetaData {}

/**
  * Destination metadata
  */
sealed private[mr3] trait DestMetaData extends MetaData {}

// destination is a Processor
sealed private[common] trait DestProcessorMetaData {}

// destination is a LogicalInput
sealed trait DestLogicalInputMetaData {
    /**
     * RootInputMetaData returns its inputName here, and the LogicalOutputDestLogicalInputMetaData
     * classes return their vertexName.
     */
    def destLogicalInputName: String
}

/**
  * to Processor
  */
sealed trait AMDestMetaData extends DestMetaData {}

case object ToProcessorMetaData extends AMDestMetaData with DestProcessorMetaData {}

case class RootInputMetaData(inputName: String) extends AMDestMetaData with DestLogicalInputMetaData {
    override def destLogicalInputName: String = {
        inputName
    }
}

/**
  * to LogicalOutput
  */
sealed private[mr3] trait RouteLogicalInputMetaData extends MetaData {
    /**
     * Both implementations return their outputName field.
     */
    def destVertexName: String
}

case class LogicalOutputUnitMetaData(outputName: String, srcOutputIndex: Int) extends RouteLogicalInputMetaData {
    // A negative srcOutputIndex is rejected at construction, and the offending name and index are
    // included in the message.
    assert(srcOutputIndex >= 0, s"$outputName $srcOutputIndex")

    override def destVertexName: String = {
        outputName
    }
}

/**
 * This carries a start index and a count in place of the single index of
 * LogicalOutputUnitMetaData, and its constructor checks neither value.
 */
case class LogicalOutputCompositeMetaData(outputName: String, srcOutputIndexStart: Int, count: Int) extends RouteLogicalInputMetaData {
    override def destVertexName: String = {
        outputName
    }
}

/**
  * to LogicalOutput + LogicalInput
  */
sealed trait LogicalOutputDestLogicalInputMetaData extends DestMetaData with DestLogicalInputMetaData {
    /**
     * For LogicalOutputMetaData this is destInputIndex. For ExpandLogicalOutputMetaData it is
     * destInputIndexStart, so ExpandLogicalOutputMetaData("v", 2, 5, 3) gives 5.
     */
    def firstDestInputIndex: Int
}

case class LogicalOutputMetaData(vertexName: String, srcOutputIndex: Int, destInputIndex: Int) extends LogicalOutputDestLogicalInputMetaData {
    // Both indices must be non-negative, and a failure reports the vertex name and both indices.
    assert(srcOutputIndex >= 0 && destInputIndex >= 0, s"${vertexName} ${srcOutputIndex} ${destInputIndex}")

    override def destLogicalInputName: String = {
        vertexName
    }

    override def firstDestInputIndex: Int = {
        destInputIndex
    }
}

/**
 * Unlike LogicalOutputMetaData, this class asserts nothing about its start indices or count.
 */
case class ExpandLogicalOutputMetaData(vertexName: String, srcOutputIndexStart: Int, destInputIndexStart: Int, count: Int) extends LogicalOutputDestLogicalInputMetaData {
    override def destLogicalInputName: String = {
        vertexName
    }

    override def firstDestInputIndex: Int = {
        destInputIndexStart
    }
}
