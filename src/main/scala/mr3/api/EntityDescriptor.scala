package mr3.api

import mr3.DAGAPI

/** Description of a user component which may be used by the framework to instantiate a user component instance,
  * and inform the user component of its configuration and context.
  */
trait EntityDescriptor {
  def className: String
  def userPayload: UserPayload

  /** Return a protobuf message representing this object. */
  def encode: DAGAPI.EntityDescriptorProto = {
    DAGAPI.EntityDescriptorProto
      .newBuilder.setClassName(className).setUserPayload(userPayload.encode).build
  }
}

private[mr3] object EntityDescriptor {
  def decode[T <: EntityDescriptor](proto: DAGAPI.EntityDescriptorProto,
                                    create: (String, UserPayload) => T): T = {
    // If the check fails, require throws IllegalArgumentException with this message before create
    // is called.
    require(proto.getClassName != null, "Class name in EntityDescriptor must not be null")

    create(proto.getClassName, UserPayload.decode(proto.getUserPayload))
  }
}
