package mr3.common

import java.lang.reflect.InvocationTargetException

import mr3.api.common.MR3UncheckedException

private[mr3] object ReflectionUtils {

  /**
   * Loads the class through the current thread's context class loader, so that classes of a DAG
   * are found on threads that run with the DAG's class loader. Without a context class loader, the
   * loader of this class is used.
   */
  def getClazz(className: String): Class[_] = {
    val classLoader = Option(Thread.currentThread.getContextClassLoader).getOrElse(getClass.getClassLoader)
    try {
      Class.forName(className, true, classLoader)
    } catch {
      case ex: ClassNotFoundException =>
        throw new MR3UncheckedException(s"Unable to load class: $className", ex)
    }
  }

  /**
   * Creates an instance of the named class with the public constructor taking ctorParamTypes,
   * called with ctorArgs. An exception thrown by the constructor itself is rethrown inside an
   * MR3UncheckedException as its cause.
   */
  def createClazzInstance[T](className: String, ctorParamTypes: Array[Class[_]], ctorArgs: Array[Object]): T = {
    val clazz = getClazz(className)
    try {
      val ctor = clazz.getConstructor(ctorParamTypes: _*)
      ctor.newInstance(ctorArgs: _*).asInstanceOf[T]
    } catch {
      case ex: InvocationTargetException =>
        throw new MR3UncheckedException(s"Failed to create an instance of $className", ex.getCause)
      case ex: NoSuchMethodException =>
        throw new MR3UncheckedException(s"No constructor of $className with parameters ${ctorParamTypes.map(_.getName).mkString(", ")}", ex)
      case ex: ReflectiveOperationException =>
        throw new MR3UncheckedException(s"Failed to create an instance of $className", ex)
    }
  }
}
