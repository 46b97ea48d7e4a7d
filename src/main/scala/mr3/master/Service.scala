/*
 * Tracks a service's lifecycle state under a per-service lock and lets threads block until it
 * reaches chosen states. StateSetup wraps initialize, start and stop so each step is skipped when
 * its target state is already current, turns an MR3Exception into Error then Stopped, and wakes
 * waiters. ServiceDependent and DependencyCheck order services: one starts only after its parents
 * are Started, and stops only after its children are Stopped or Error.
 */
package mr3.master

import mr3.api.common.{Logger, MR3Exception}
import org.slf4j.LoggerFactory

private[master] object ServiceState extends Enumeration {
  val Uninited, Inited, Started, Stopped, Error = Value
}

private[master] object Service {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[Service].getSimpleName))
}

private[mr3] abstract class Service(val name: String) extends ServiceInterface {
  /**
   * Each change made by StateSetup is followed by notifyAll, so waitState callers recheck it.
   */
  var serviceState = ServiceState.Uninited
  protected val serviceLock = new AnyRef {
    override def toString = s"serviceLock for ${name}"
  }

  def inServiceState(ss: ServiceState.Value*): Boolean = serviceLock.synchronized {
    ss.contains(serviceState)
  }

  /**
   * Loops on wait so spurious wakeups and notifications for other states just recheck; an
   * interrupt propagates as InterruptedException.
   */
  def waitState(ss: ServiceState.Value*): Unit = serviceLock.synchronized {
    while (!ss.contains(this.serviceState)) {
      serviceLock.wait()
    }
  }
}

private[master] trait StateSetup extends Service {

  /**
   * The lock is held for the whole wrapped call, so waitState and inServiceState on other threads
   * block until it finishes.
   */
  @throws[MR3Exception]
  abstract override def initialize(): Unit = serviceLock.synchronized {
    if (serviceState != ServiceState.Inited) {
      try {
        super.initialize()
        serviceState = ServiceState.Inited
      } catch {
        case ex: MR3Exception =>
          Service.LOG.error(s"Service $name.initialize(). Stopping the service and rethrowing: ", ex)
          serviceState = ServiceState.Error
          // super.stop bypasses StateSetup's own stop and calls the next stop in the
          // linearization, so cleanup runs even though the state is Error.
          super.stop()
          serviceState = ServiceState.Stopped
          throw ex
      } finally {
        serviceLock.notifyAll()
      }
    }
  }

  @throws[MR3Exception]
  abstract override def start(): Unit = serviceLock.synchronized {
    if (serviceState != ServiceState.Started) {
      try {
        super.start()
        serviceState = ServiceState.Started
      } catch {
        case ex: MR3Exception =>
          Service.LOG.error(s"Service $name.start(). Stopping the service and rethrowing: ", ex)
          serviceState = ServiceState.Error
          super.stop()
          serviceState = ServiceState.Stopped
          throw ex
      } finally {
        serviceLock.notifyAll()
      }
    }
  }

  @throws[MR3Exception]
  abstract override def stop(): Unit = serviceLock.synchronized {
    if (serviceState != ServiceState.Stopped) {
      try {
        super.stop()
        serviceState = ServiceState.Stopped
      } catch {
        case ex: MR3Exception =>
          Service.LOG.error(s"Service $name.stop(). Rethrowing: ", ex)
          serviceState = ServiceState.Error
          throw ex
      } finally {
        serviceLock.notifyAll()
      }
    }
  }

}

private[mr3] abstract class ServiceDependent(name: String) extends Service(name) {

  /**
    * Services that have been started before this service starts.
    */
  protected var parents: Set[ServiceDependent] = _

  /**
    * Services that must stop before this service stops.
    */
  protected val children = scala.collection.mutable.Set.empty[ServiceDependent]

  private def addChild(child: ServiceDependent): Unit = {
    children += child
  }

  /**
   * Example: b.setParents(a) puts b in a.children, so b.start waits for a to start and a.stop
   * waits for b to stop; a second call leaves b in the old parents' children.
   */
  def setParents(ps: ServiceDependent*): Unit = {
    parents = Set[ServiceDependent](ps: _*)
    parents.foreach(_.addChild(this))
  }

}

/**
  * Must be mixed in last; otherwise, waitState() may return before other stages pass through the state.
  */
private[master] trait DependencyCheck extends ServiceDependent {
  /**
   * Mixed in last, this start runs outermost, so it waits on parents before any inner start takes
   * this service's lock; setParents must come first, as parents starts unset.
   */
  @throws[MR3Exception]
  abstract override def start(): Unit = {
    try {
      parents.foreach(parent => {
        parent.waitState(ServiceState.Started, ServiceState.Stopped, ServiceState.Error)
      })
    } catch {
      case ex: java.lang.InterruptedException =>
        throw new MR3Exception("DependencyCheck.start()", ex)
    }

    // A parent that ended in Stopped or Error leaves this service unstarted and its state
    // unchanged, with no exception thrown.
    if (parents.forall(_.inServiceState(ServiceState.Started))) {
      super.start()
    } else {
      Service.LOG.error(s"Service $name cannot start because of parent Services")
    }
  }

  @throws[MR3Exception]
  abstract override def stop(): Unit = {
    try {
      // If a child never reaches Stopped or Error, this call blocks indefinitely.
      children foreach { child =>
        child.waitState(ServiceState.Stopped, ServiceState.Error)
      }
    } catch {
      case ex: java.lang.InterruptedException =>
        throw new MR3Exception("DependencyCheck.stop()", ex)
    }
    super.stop()
  }
}

private[master] trait ServiceInterface {
  def inServiceState(ss: ServiceState.Value*): Boolean
  @throws[InterruptedException]
  def waitState(ss: ServiceState.Value*): Unit
  @throws[MR3Exception]
  def initialize(): Unit
  @throws[MR3Exception]
  def start(): Unit
  @throws[MR3Exception]
  def stop(): Unit
}
