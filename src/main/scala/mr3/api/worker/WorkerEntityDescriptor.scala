/*
 * Defines descriptors that pair a processor, input, output or merged input class name with its
 * user payload, and companions that build each one from an EntityDescriptorProto. Every decode
 * delegates to EntityDescriptor.decode and passes the case class apply as the constructor, so the
 * shared decoding produces the right descriptor type.
 */
package mr3.api.worker

import mr3.DAGAPI
import mr3.api.{EntityDescriptor, UserPayload}

/**
 * toString prints only the class name and leaves out the payload.
 */
case class ProcessorDescriptor(className: String, userPayload: UserPayload) extends EntityDescriptor {
  override def toString(): String = s"ProcessorDescriptor(${className})"
}

case class LogicalInputDescriptor(className: String, userPayload: UserPayload) extends EntityDescriptor {
  override def toString(): String = s"LogicalInputDescriptor(${className})"
}

case class LogicalOutputDescriptor(className: String, userPayload: UserPayload) extends EntityDescriptor {
  override def toString(): String = s"LogicalOutputDescriptor(${className})"
}

case class MergedInputDescriptor(className: String, userPayload: UserPayload) extends EntityDescriptor {
  override def toString(): String = s"MergedInputDescriptor(${className})"
}

/**
 * These companions are visible only within the mr3 package, so outside code cannot decode
 * descriptors from protos directly.
 */
private[mr3] object ProcessorDescriptor {
  def decode(proto: DAGAPI.EntityDescriptorProto): ProcessorDescriptor = {
    EntityDescriptor.decode[ProcessorDescriptor](proto, ProcessorDescriptor.apply)
  }
}

private[mr3] object LogicalInputDescriptor {
  def decode(proto: DAGAPI.EntityDescriptorProto): LogicalInputDescriptor = {
    EntityDescriptor.decode[LogicalInputDescriptor](proto, LogicalInputDescriptor.apply)
  }
}

private[mr3] object LogicalOutputDescriptor {
  def decode(proto: DAGAPI.EntityDescriptorProto): LogicalOutputDescriptor = {
    EntityDescriptor.decode[LogicalOutputDescriptor](proto, LogicalOutputDescriptor.apply)
  }
}

private[mr3] object MergedInputDescriptor {
  def decode(proto: DAGAPI.EntityDescriptorProto): MergedInputDescriptor = {
    EntityDescriptor.decode[MergedInputDescriptor](proto, MergedInputDescriptor.apply)
  }
}
