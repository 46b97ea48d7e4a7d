/*
 * Holds a class name and user payload in four descriptor types, for edge managers, vertex
 * managers, input initializers and output committers. Each companion's decode turns an
 * EntityDescriptorProto into its own type. It does so by giving the shared EntityDescriptor.decode
 * that case class's apply as the constructor.
 */
package mr3.api.dag

import mr3.DAGAPI
import mr3.api.{EntityDescriptor, UserPayload}

case class EdgeManagerPluginDescriptor(className: String,
    userPayload: UserPayload) extends EntityDescriptor {

  /**
   * Shows only the class name; the payload is left out of the string.
   */
  override def toString: String = s"EdgeManagerPluginDescriptor(${className})"
}

case class VertexManagerPluginDescriptor(className: String,
    userPayload: UserPayload) extends EntityDescriptor {

  override def toString: String = s"VertexManagerPluginDescriptor(${className})"
}

case class InputInitializerDescriptor(className: String,
    userPayload: UserPayload) extends EntityDescriptor {

  override def toString: String = s"InputInitializerDescriptor(${className})"
}

case class OutputCommitterDescriptor(className: String,
    userPayload: UserPayload) extends EntityDescriptor {

  override def toString: String = s"OutputCommitterDescriptor(${className})"
}

private[mr3] object EdgeManagerPluginDescriptor {
  def decode(proto: DAGAPI.EntityDescriptorProto): EdgeManagerPluginDescriptor =
    // Passing apply lets the generic decoder build this exact type from the proto's fields. The
    // three objects below repeat this with their own constructors.
    EntityDescriptor.decode(proto, EdgeManagerPluginDescriptor.apply)
}

private[mr3] object VertexManagerPluginDescriptor {
  def decode(proto: DAGAPI.EntityDescriptorProto): VertexManagerPluginDescriptor =
    EntityDescriptor.decode(proto, VertexManagerPluginDescriptor.apply)
}

private[mr3] object InputInitializerDescriptor {
  def decode(proto: DAGAPI.EntityDescriptorProto): InputInitializerDescriptor =
    EntityDescriptor.decode(proto, InputInitializerDescriptor.apply)
}

private[mr3] object OutputCommitterDescriptor {
  def decode(proto: DAGAPI.EntityDescriptorProto): OutputCommitterDescriptor =
    EntityDescriptor.decode(proto, OutputCommitterDescriptor.apply)
}
