/*
 * Collects shared helpers: lock and condition wrappers, thread pools with named threads, resource
 * arithmetic for YARN Resource and MR3Resource, Hadoop staging-path and Writable helpers, logging
 * and build-info checks, and host-name resolution. Each thread-pool builder takes one rethrow flag
 * and uses it to choose both a RejectedExecutionHandler and a matching ExecutionContext reporter,
 * so the two rejection paths behave alike. MR3Resource stores fractional cores as an integer count
 * over a divisor and compares values by cross-multiplying. The object holds state shared by all
 * callers: a weak string interner, a global thread-factory counter and a host-address cache that
 * is cleared periodically.
 */
package mr3.common

import java.io._
import java.net.InetAddress
import java.security.PrivilegedExceptionAction
import java.util
import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}
import java.util.concurrent.locks.{ReentrantLock, ReentrantReadWriteLock}
import java.util.regex.Pattern

import com.google.common.collect.Interners
import com.google.protobuf.ByteString
import coop.plausible.nx.UncheckedExceptions
import mr3.api.common._
import mr3.{BuildInfo, DAGAPI}
import mr3.dag.DAGClassLoader
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.Writable
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.yarn.api.records.{LocalResource, Resource}
import org.apache.logging.log4j.core.config.Configurator
import org.apache.logging.log4j.core.impl.Log4jContextFactory
import org.apache.logging.log4j.LogManager
import org.slf4j.LoggerFactory

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService}
import scala.util.Try

object Utils {
  val LOG = Logger(LoggerFactory.getLogger(s"common.${getClass.getSimpleName}"))

  /**
   * A weak interner holds only weak references, so an interned string that nothing else refers to
   * can still be garbage collected.
   */
  private val stringInterner = Interners.newWeakInterner[String]()

  /**
   * Null passes through unchanged; any other string maps to one canonical instance of equal
   * strings, so equal host names can share storage.
   */
  def intern(str: String): String = {
    if (str != null) {
      Utils.stringInterner.intern(str)
    } else {
      null.asInstanceOf[String]
    }
  }

  /**
    * Executes the given action and converts any InterruptedException
    * to an MR3Exception
    */
  @throws(classOf[MR3Exception])
  def guardFatal[T](action: => T): T = {
    // Only InterruptedException is wrapped; every other exception propagates unchanged, and the
    // thread's interrupt flag is not set again here.
    try {
      action
    } catch {
      case fatal: InterruptedException =>
        throw new MR3Exception("Interrupted", fatal)
    }
  }

  /**
    * Executes the given action and sets the interrupt status in case of InterruptedException
    */
  def guardInterrupted[T](action: => Unit): Unit = {
    // The action's result is discarded. On interruption the exception does not propagate: it is
    // logged and the interrupt flag is set again, so code further up can still see that the thread
    // was interrupted.
    try {
      action
    } catch {
      case intr: InterruptedException =>
        // Restore the interrupted status
        Utils.LOG.error("Setting the interrupt status", intr)
        Thread.currentThread().interrupt()
    }
  }

  /**
   * Both methods return the block's value and release the lock in a finally, even when the block
   * throws.
   */
  trait ReadWriteLock {
    def read[T](eval: => T): T
    def write[T](action: => T): T
  }
  /**
   * The condition belongs to the write lock, so these three methods must run inside write { ... };
   * otherwise Condition throws IllegalMonitorStateException.
   */
  trait ReadWriteLockWaitCond extends ReadWriteLock {
    @throws(classOf[InterruptedException])
    def awaitInLock(time: Long, unit: TimeUnit): Boolean
    def signalInLock(): Unit
    def signalAllInLock(): Unit
  }
  /**
   * Plain variants take the lock themselves; the InLock variants assume the caller is already
   * inside lock { ... }, and calling them outside it makes Condition throw
   * IllegalMonitorStateException.
   */
  trait WaitCond {
    def lock[T](action: => T): T
    @throws(classOf[InterruptedException])
    def await(time: Long, unit: TimeUnit): Boolean
    @throws(classOf[InterruptedException])
    def await(): Unit
    @throws(classOf[InterruptedException])
    def awaitInLock(time: Long, unit: TimeUnit): Boolean
    @throws(classOf[InterruptedException])
    def awaitInLock(): Unit
    def signal(): Unit
    def signalInLock(): Unit
    def signalAll(): Unit
    def signalAllInLock(): Unit
  }

  /**
   * ReentrantReadWriteLock cannot upgrade a lock: calling write inside read on the same thread
   * blocks forever, while read or write nested inside write is allowed.
   */
  private class MR3ReadWriteLock extends ReadWriteLock {
    private val rwLock = new ReentrantReadWriteLock()
    private val rLock = rwLock.readLock()
    /**
     * Protected so that MR3ReadWriteLockWaitCond can create its condition from the write lock.
     */
    protected val wLock = rwLock.writeLock()

    override def read[T](eval: => T): T = {
      rLock.lock()
      try {
        eval
      } finally {
        rLock.unlock()
      }
    }

    override def write[T](action: => T): T = {
      wLock.lock()
      try {
        action
      } finally {
        wLock.unlock()
      }
    }
  }

  private class MR3ReadWriteLockWaitCond extends MR3ReadWriteLock with ReadWriteLockWaitCond {
    /**
     * The condition must come from the write lock, because the read lock of ReentrantReadWriteLock
     * does not support conditions and throws UnsupportedOperationException.
     */
    private val waitCond = wLock.newCondition()

    /**
     * Releases the write lock while waiting and takes it again before returning; false means the
     * timeout elapsed first.
     */
    override def awaitInLock(time: Long, unit: TimeUnit): Boolean = {
      waitCond.await(time, unit)
    }

    override def signalInLock(): Unit = {
      waitCond.signal()
    }

    override def signalAllInLock(): Unit = {
      waitCond.signalAll()
    }
  }

  def createReadWriteLock(): ReadWriteLock = {
    new MR3ReadWriteLock()
  }

  def createReadWriteLockWaitCond(): ReadWriteLockWaitCond = {
    new MR3ReadWriteLockWaitCond()
  }

  /**
   * Each call creates its own lock and condition, so waiters and signallers must share the same
   * WaitCond instance.
   */
  def createWaitCond(): WaitCond = new WaitCond {
    private[this] val waitLock = new ReentrantLock()
    private[this] val waitCond = waitLock.newCondition()

    override def lock[T](action: => T): T = {
      waitLock.lock()
      try {
        action
      } finally {
        waitLock.unlock()
      }
    }

    @throws(classOf[InterruptedException])
    override def await(time: Long, unit: TimeUnit): Boolean = lock {
      waitCond.await(time, unit)
    }

    @throws(classOf[InterruptedException])
    override def await(): Unit = lock {
      waitCond.await()
    }

    @throws(classOf[InterruptedException])
    override def awaitInLock(time: Long, unit: TimeUnit): Boolean = {
      waitCond.await(time, unit)
    }

    @throws(classOf[InterruptedException])
    override def awaitInLock(): Unit = {
      waitCond.await()
    }

    // Only one waiter is woken, and it resumes only after this lock block releases the lock.
    override def signal(): Unit = lock {
      waitCond.signal()
    }

    override def signalInLock(): Unit = {
      waitCond.signal()
    }

    override def signalAll(): Unit = lock {
      waitCond.signalAll()
    }

    override def signalAllInLock(): Unit = {
      waitCond.signalAll()
    }
  }

  /**
   * Shared by every MR3ThreadFactory, so two factories with the same context name still get
   * distinct names such as "Foo-1" and "Foo-2".
   */
  private val threadFactoryNumber = new AtomicInteger(1)

  /**
    * This thread factory has additional features compared to Executors.defaultThreadFactory.
    * * A created thread is a daemon thread if isDaemon is set.
    * * A created thread uses a specific ugi if one is given.
    * * A created thread uses a specific context class loader if one is given.
    */
  class MR3ThreadFactory(executionContextName: String,
                         isDaemon: Boolean,
                         userGroupInformation: Option[UserGroupInformation],
                         classLoader: Option[ClassLoader]) extends ThreadFactory {
    /**
     * Counts threads within one factory; it starts at 1, so the first thread of factory "Foo-2" is
     * named "Foo-2-1".
     */
    private val threadNumber = new AtomicInteger(1)
    private val name: String = executionContextName + "-" + threadFactoryNumber.getAndIncrement()
    /**
     * Computed once, when the factory is built: the security manager's group if one is installed,
     * otherwise the group of the constructing thread.
     */
    private val group: ThreadGroup = {
      val s: SecurityManager = System.getSecurityManager
      if (s != null)
        s.getThreadGroup
      else
        Thread.currentThread().getThreadGroup
    }

    /**
     * A stack size of 0 in the Thread constructor means the JVM default. A failure inside the doAs
     * branch falls back to the plain constructor, so the UGI only changes the context in which the
     * Thread is constructed.
     */
    override def newThread(runnable: Runnable): Thread = {
      val threadId = threadNumber.getAndIncrement()
      val threadName = name + "-" + threadId

      val thread: Thread = userGroupInformation match {
        case Some(ugi) =>
          try {
            ugi.doAs(new PrivilegedExceptionAction[Thread] {
              override def run(): Thread = {
                new Thread(group, runnable, threadName, 0)
              }
            })
          } catch {
            case _: Exception =>
              // fall back to creating Thread without using UserGroupInformation
              LOG.error(s"Failed to create Thread in MR3ThreadFactory $executionContextName, " +
                "creating Thread without using UserGroupInformation")
              new Thread(group, runnable, threadName, 0)
          }
        case None =>
          new Thread(group, runnable, threadName, 0)
      }

      // Fixed thread pools always pass false here; only cached and scheduled pools can ask for
      // daemon threads.
      thread.setDaemon(isDaemon)

      // When no loader is given, the thread keeps the context class loader it inherited from the
      // thread that created it.
      classLoader.foreach { cl =>
        cl match {
          case dagAwareCl: DAGClassLoader => {
            LOG.debug(s"Setting DAGClassLoader ${dagAwareCl.dagIdStr} for Thread $threadName")
          }
          case _ => {}
        }
        thread.setContextClassLoader(cl)
      }

      thread
    }

    override def toString(): String = name
  }

  /**
   * One thread with a FIFO queue, so tasks run one at a time in submission order.
   */
  def newSingleThreadExecutor(executionContextName: String,
                              rethrow: Boolean = false,
                              ugi: Option[UserGroupInformation] = None,
                              classLoader: Option[ClassLoader] = None): ExecutionContextExecutorService = {
    newFixedThreadPool(1, executionContextName, rethrow, ugi, classLoader)
  }

  /**
   * Core and maximum size are equal, and the queue is unbounded, so while the pool is running
   * extra tasks wait instead of being rejected; rejection comes mainly after shutdown.
   */
  def newFixedThreadPool(numThreads: Int,
                         executionContextName: String,
                         rethrow: Boolean = false,
                         ugi: Option[UserGroupInformation] = None,
                         classLoader: Option[ClassLoader] = None): ExecutionContextExecutorService = {
    // ThreadPoolExecutor is constructed directly instead of calling Executors.newFixedThreadPool()
    // to be able to set a custom ThreadFactory.
    val threadPoolExecutor = new ThreadPoolExecutor(
      numThreads, numThreads,
      0L, TimeUnit.MILLISECONDS,
      new LinkedBlockingDeque[Runnable](),
      new MR3ThreadFactory(executionContextName, false, ugi, classLoader),
      if (rethrow) rejectedExecutionHandlerRethrow else rejectedExecutionHandlerNoRethrow)

    // the reporter rethrows or swallows RejectedExecutionException depending on rethrow
    ExecutionContext.fromExecutorService(
      threadPoolExecutor,
      if (rethrow) rejectedExecutionReporter else rejectedExecutionSwallower)
  }

  /**
   * With core size 0 and a SynchronousQueue, each task is handed straight to an idle thread or to
   * a new one, up to Integer.MAX_VALUE threads. Idle threads end after keepAliveTimeMs
   * milliseconds, so the default of 60 is 60 ms.
   */
  def newCachedThreadPool(executionContextName: String,
                          rethrow: Boolean = false,
                          ugi: Option[UserGroupInformation] = None,
                          keepAliveTimeMs: Long = 60,
                          isDaemon: Boolean = false,
                          classLoader: Option[ClassLoader] = None): ExecutionContextExecutorService = {

    // ThreadPoolExecutor is constructed directly instead of calling Executors.newCachedThreadPool()
    // to be able to set a custom ThreadFactory.
    val threadPoolExecutor = new ThreadPoolExecutor(
      0, Integer.MAX_VALUE,
      keepAliveTimeMs, TimeUnit.MILLISECONDS,
      new SynchronousQueue[Runnable](),
      new MR3ThreadFactory(executionContextName, isDaemon, ugi, classLoader),
      if (rethrow) rejectedExecutionHandlerRethrow else rejectedExecutionHandlerNoRethrow)

    // allowCoreThreadTimeOut(true) needs a keep-alive time above zero, so isDaemon with
    // keepAliveTimeMs = 0 makes ThreadPoolExecutor throw IllegalArgumentException here.
    if (isDaemon) {
      threadPoolExecutor.allowCoreThreadTimeOut(true)
    }

    ExecutionContext.fromExecutorService(
      threadPoolExecutor,
      if (rethrow) rejectedExecutionReporter else rejectedExecutionSwallower)
  }

  /**
    * Returns a ScheduledThreadPoolExecutor directly because ExecutionContextExecutorService
    * does not provide the API for ScheduledExecutorService.
    */
  def newScheduledThreadPool(numThreads: Int,
                             executionContextName: String,
                             rethrow: Boolean = false,
                             ugi: Option[UserGroupInformation] = None,
                             isDaemon: Boolean = false,
                             classLoader: Option[ClassLoader] = None): ScheduledExecutorService = {
    // Keeps numThreads core threads and an unbounded delay queue. Because this type is returned
    // directly, no ExecutionContext reporter is attached.
    val threadPoolExecutor = new ScheduledThreadPoolExecutor(
      numThreads,
      new MR3ThreadFactory(executionContextName, isDaemon, ugi, classLoader),
      if (rethrow) rejectedExecutionHandlerRethrow else rejectedExecutionHandlerNoRethrow)

    // Without this policy, a cancelled task stays in the delay queue until its delay elapses.
    if (isDaemon) {
      // Remove a task when it is cancelled
      threadPoolExecutor.setRemoveOnCancelPolicy(true)
    }

    threadPoolExecutor
  }

  @throws(classOf[MR3Exception])
  def shutdownScheduledThreadPool(scheduledExecutorService: ScheduledExecutorService,
                                  shutdownGracePeriod: Duration): Unit = {
    // Stops new submissions, waits up to the grace period, then interrupts running tasks and drops
    // queued ones. If the wait is interrupted, the MR3Exception is thrown before shutdownNow, so
    // the pool may still be running.
    scheduledExecutorService.shutdown()
    try {
      scheduledExecutorService.awaitTermination(shutdownGracePeriod.toMillis, TimeUnit.MILLISECONDS)
    } catch {
      case ex: InterruptedException =>
        throw new MR3Exception("ScheduledExecutorService interrupted", ex)
    }
    if (!scheduledExecutorService.isTerminated) {
      scheduledExecutorService.shutdownNow()
    }
  }

  /**
   * getThreadFactory.toString gives the factory name, so the message reads like "Foo-2 rejected
   * ..." and the caller of execute/submit receives the exception.
   */
  private val rejectedExecutionHandlerRethrow = new RejectedExecutionHandler() {
    override def rejectedExecution(r: Runnable, executor: ThreadPoolExecutor): Unit = {
      val msg = executor.getThreadFactory + " rejected " + r.getClass.getSimpleName
      LOG.warn("Rethrowing RejectedExecutionException: " + msg)
      throw new RejectedExecutionException("Rethrown -- " + msg)
    }
  }

  /**
   * The rejected task is dropped and only a warning is logged; the caller gets no exception.
   */
  private val rejectedExecutionHandlerNoRethrow = new RejectedExecutionHandler() {
    override def rejectedExecution(r: Runnable, executor: ThreadPoolExecutor): Unit = {
      val msg = s"Swallowing RejectedExecutionException: " + executor.getThreadFactory + " rejected "  + r.getClass.getSimpleName
      LOG.warn(msg)
    }
  }

  /**
   * ExecutionContext calls this with failures it reports. Only RejectedExecutionException is
   * thrown back to the caller; other throwables are just logged.
   */
  def rejectedExecutionReporter(th: Throwable): Unit = {
    if (th.isInstanceOf[java.util.concurrent.RejectedExecutionException]) {
      LOG.warn("Rethrowing in Scala 2.12 rejectedExecutionReporter: " + th.getClass.getSimpleName)
      throw th
    } else {
      LOG.error("Do not rethrow in Scala 2.12 rejectedExecutionReporter: " + th.getClass.getSimpleName)
    }
  }

  /**
   * Logs every throwable without rethrowing it.
   */
  def rejectedExecutionSwallower(th: Throwable): Unit = {
    if (th.isInstanceOf[java.util.concurrent.RejectedExecutionException]) {
      LOG.warn("Swallowed in rejectedExecutionSwallower: " + th.getClass.getSimpleName)
    } else {
      LOG.error("Swallowed in rejectedExecutionSwallower", th)
    }
    // An AssertionError is still not swallowed silently: when assertions are enabled this assert
    // raises a fresh one.
    assert(!th.isInstanceOf[AssertionError])
  }

  /**
   * Adds memory and cores field by field using the Long memory size; for example (2048 MB, 2) +
   * (1024 MB, 1) gives (3072 MB, 3).
   */
  def + (x: Resource, y: Resource): Resource = {
    Resource.newInstance(
      x.getMemorySize + y.getMemorySize,
      x.getVirtualCores + y.getVirtualCores)
  }

  def - (x: Resource, y: Resource): Resource = {
    Resource.newInstance(
      x.getMemorySize - y.getMemorySize,
      x.getVirtualCores - y.getVirtualCores)
  }

  /**
   * memory narrows the Long memory size to Int, so the operators below work in Int range on the
   * left side.
   */
  implicit class HadoopResource(resource: Resource) extends AnyRef {

    def memory: Int = {
      resource.getMemorySize.toInt
    }

    def virtualCores: Int = {
      resource.getVirtualCores
    }

    def + (that: Resource): Resource = {
      Resource.newInstance(
        this.memory + that.getMemorySize,
        this.virtualCores + that.getVirtualCores)
    }

    def - (that: Resource): Resource = {
      Resource.newInstance(
        this.memory - that.getMemorySize,
        this.virtualCores - that.getVirtualCores)
    }

    /**
     * Returns how many whole copies of that fit into this; for example (8192, 4) / (2048, 3) =
     * min(4, 1) = 1.
     */
    def / (that: Resource): Int = {
      math.min(this.memory / that.memory, this.virtualCores / that.virtualCores)
    }

    def == (that: Resource): Boolean = {
      this.memory == that.getMemorySize && this.virtualCores == that.virtualCores
    }

    /**
     * Every comparison needs both fields to agree, so this is a partial order: (4096, 1) and
     * (2048, 4) are neither <= nor >= each other.
     */
    def < (that: Resource): Boolean = {
      this.memory < that.getMemorySize && this.virtualCores < that.virtualCores
    }

    def <= (that: Resource): Boolean = {
      this.memory <= that.getMemorySize && this.virtualCores <= that.virtualCores
    }

    def >= (that: Resource): Boolean = {
      this.memory >= that.getMemorySize && this.virtualCores >= that.virtualCores
    }

    def * (num: Int): Resource = {
      Resource.newInstance(this.memory * num, this.virtualCores * num)
    }

    /**
     * This is not a field-wise minimum: (4096, 1) minAtMost (2048, 4) returns (2048, 4), because
     * this is not <= that.
     */
    def minAtMost(that: Resource): Resource = {
      if (this <= that) { resource } else { that }
    }

    /**
     * Like minAtMost, this returns one of the two whole values; when the two cannot be ordered,
     * that is returned.
     */
    def maxAtLeast(that: Resource): Resource = {
      if (this >= that) { resource } else { that }
    }

    def isNonNegative: Boolean = {
      this.memory >= 0 && this.virtualCores >= 0
    }

    def isNonZero: Boolean = {
      this.memory > 0 && this.virtualCores > 0
    }

    /**
     * A divisor of 1 means cores counts whole cores.
     */
    def toMr3Resource: MR3Resource = {
      Utils.MR3Resource(resource.getMemorySize, resource.getVirtualCores, 1)
    }
  }

  /**
    * Represents resource in MR3.
    *
    * @param memoryMb memory size in megabytes
    * @param cores CPU cores multiplied by divisor
    * @param divisor divisor for scaling CPU cores. For instance, divisor of 1000 indicates millicores.
    */
  object MR3Resource {
    /**
     * The upper bound for divisor; it also sets the cores limit checked in the constructor.
     */
    val maxDivisor = 1000
  }
  /**
   * cores is the core count multiplied by divisor, so 1.5 cores can be (1500, 1000) or (3, 2).
   * Fields with different divisors are compared by cross-multiplying cores with the other side's
   * divisor.
   */
  case class MR3Resource(memoryMb: Long, cores: Long, divisor: Int) {
    import MR3Resource.maxDivisor

    // cores must stay under Long.MaxValue / 1000 / 2, so multiplying it by any divisor up to 1000,
    // as comparisons and reduce do, stays within Long range.
    require(cores < Long.MaxValue / maxDivisor / 2, s"Cores too large: $cores")
    require(1 <= divisor && divisor <= maxDivisor, s"Core divisor out of range: $divisor")

    // brings q/p and y/x to a common divisor
    private def reduce(q: Long, p: Int, y: Long, x: Int): (Long, Long, Int) = {
      // Returns both core counts over one shared divisor. When one divisor is a multiple of the
      // other, the larger divisor is used: q=500, p=1000 with y=2, x=1 gives (500, 2000, 1000).
      if (p == x) {
        (q, y, p)
      } else {
        if (p % x == 0) {
          (q, y * p / x, p)
        } else if (x % p == 0) {
          (q * x / p, y, x)
        } else {
          // Otherwise the product of the divisors is used, capped at maxDivisor. For example p=3,
          // x=4 gives d=12, while p=600, x=7 gives d=1000, where q*1000/600 is rounded down by
          // integer division.
          val d = math.min(p * x, maxDivisor)
          (q * d / p, y * d / x, d)
        }
      }
    }

    // may overflow
    def + (that: MR3Resource): MR3Resource = {
      // Example: 500m plus 2 cores is brought to (500, 2000, 1000) and sums to 2500m, with memory
      // added separately.
      val (a, b, d) = reduce(this.cores, this.divisor, that.cores, that.divisor)
      MR3Resource(this.memoryMb + that.memoryMb, a + b, d)
    }

    // may underflow
    def - (that: MR3Resource): MR3Resource = {
      val (a, b, d) = reduce(this.cores, this.divisor, that.cores, that.divisor)
      MR3Resource(this.memoryMb - that.memoryMb, a - b, d)
    }

    def min(that: MR3Resource): MR3Resource = {
      val (a, b, d) = reduce(this.cores, this.divisor, that.cores, that.divisor)
      // Memory and cores are minimised separately, so the result can combine fields from both
      // sides, unlike minAtMost.
      MR3Resource(math.min(this.memoryMb, that.memoryMb), math.min(a, b), d)
    }

    // may overflow
    def * (num: Int): MR3Resource = {
      // The divisor is kept, so 500m * 3 = 1500m.
      MR3Resource(this.memoryMb * num, this.cores * num, this.divisor)
    }

    def / (that: MR3Resource): Int = {
      // Rounds down in each dimension; for example (8192 MB, 2000m) / (2048 MB, 1 core) = min(4,
      // 2000*1 / (1*1000)) = 2.
      assert(that.memoryMb > 0 && that.cores > 0)
      math.min(this.memoryMb / that.memoryMb, (this.cores * that.divisor) / (that.cores * this.divisor)).toInt
    }

    def div(that: MR3Resource): Option[Int] = {
      // Finds the smallest count such that that * count covers this in both dimensions, rounding
      // up. For example (4096 MB, 2000m) div (1024 MB, 1 core) gives memory 4 and cores 2, so the
      // result is 4.
      val memoryMultiple: Option[Long] = divide(this.memoryMb, that.memoryMb)
      val coresMultiple: Option[Long] = divide(this.cores * that.divisor, that.cores * this.divisor)
      val multiple: Option[Int] = (memoryMultiple, coresMultiple) match {
        // None means that has zero in a dimension where this needs a positive amount, so no count
        // can cover this.
        case (_, None) => None
        case (None, _) => None
        case (Some(memory), Some(cores)) => Some(math.max(memory, cores).toInt)  // ok to truncate
      }
      // Checks that the result covers this in every dimension.
      assert(multiple.forall { x => that * x >= this })
      multiple
    }

    /**
     * Ceiling division over non-negative inputs: 5/2 gives 3, 0/0 gives 0 and 5/0 gives None;
     * negative input fails the assert.
     */
    private def divide(a: Long, b: Long): Option[Long] = {
      assert(a >= 0 && b >= 0)
      if (b == 0) {
        if (a > 0) None else Some(0)
      } else {
        if (a % b == 0) Some(a / b) else Some(a / b + 1)
      }
    }

    /**
     * This overloads == for MR3Resource arguments and compares by value, so (1024, 1, 1) == (1024,
     * 1000, 1000) is true, while the case-class equals, which compares fields, returns false for
     * them.
     */
    def == (that: MR3Resource): Boolean = {
      this.memoryMb == that.memoryMb && this.cores * that.divisor == that.cores * this.divisor
    }

    def < (that: MR3Resource): Boolean = {
      this.memoryMb < that.memoryMb && this.cores * that.divisor < that.cores * this.divisor
    }

    def <= (that: MR3Resource): Boolean = {
      this.memoryMb <= that.memoryMb && this.cores * that.divisor <= that.cores * this.divisor
    }

    def >= (that: MR3Resource): Boolean = {
      this.memoryMb >= that.memoryMb && this.cores * that.divisor >= that.cores * this.divisor
    }

    def minAtMost(that: MR3Resource): MR3Resource = {
      if (this <= that) { this } else { that }
    }

    def maxAtLeast(that: MR3Resource): MR3Resource = {
      if (this >= that) { this } else { that }
    }

    def isNonNegative: Boolean = {
      this.memoryMb >= 0 && this.cores >= 0
    }

    def isNonZero: Boolean = {
      this.memoryMb > 0 && this.cores > 0
    }

    /**
     * Cores are rounded up to whole cores: (1500, 1000) becomes 2 and (1000, 1000) becomes 1;
     * memory is narrowed to Int.
     */
    def toResource: Resource = {
      Resource.newInstance(this.memoryMb.toInt,
        ((this.cores + this.divisor - 1) / this.divisor).toInt)  // each field has sign bit, so no overflow
    }

    /**
      * Computes the amount of memory in megabytes scaled by memoryMaxMultiplier.
      *
      * @param memoryMaxMultiplier multiplier applied to memoryMb
      * @return the string representation of the scaled amount of memory
      */
    def memoryAmount(memoryMaxMultiplier: Double): String = {
      ((memoryMb * memoryMaxMultiplier).toLong).toString
    }

    /**
      * Computes the number of millicores scaled by cpuMaxMultiplier.
      *
      * @param cpuMaxMultiplier multiplier applied to the number of cores
      * @return the string representation of the scaled number of millicores
      */
    def coresAmount(cpuMaxMultiplier: Double): String = {
      // A fractional divisor is converted to millicores before scaling: cores 500, divisor 1000
      // and multiplier 1.5 give 500 * 1.5 = 750. Whole cores are scaled first and then multiplied
      // by 1000: 2 * 1.5 gives 3000, while 1 * 1.5 truncates to 1 and gives 1000.
      if (divisor > 1) {
        // assume that 'maxDivisor * cpuMaxMultiplier' does not overflow
        val adjusted = (cores * maxDivisor / divisor * cpuMaxMultiplier).toLong
        adjusted.toString
      } else {
        // assume that '1000 * cpuMaxMultiplier' does not overflow
        ((cores * cpuMaxMultiplier).toLong * 1000).toString
      }
    }

    /**
     * For example, [1024MB, 2], [1024MB, 500m] and [1024MB, 3/4] for divisors 1, 1000 and 4.
     */
    override def toString(): String = divisor match {
      case 1 => s"[${memoryMb}MB, $cores]"
      case 1000 => s"[${memoryMb}MB, ${cores}m]"
      case _ => s"[${memoryMb}MB, $cores/$divisor]"
    }
  }

  /**
   * Zero memory and zero cores with divisor 1, so isNonNegative is true and isNonZero is false.
   */
  val emptyMr3Resource = MR3Resource(0, 0, 1)

  // leave some margin for calculation
  val maxMr3Resource = MR3Resource(Long.MaxValue / 2, Long.MaxValue / MR3Resource.maxDivisor / 2 / 1024, 1)

  /**
   * The constructor checks still apply, so a proto whose core divisor lies outside 1 to 1000 makes
   * this throw IllegalArgumentException.
   */
  def toMr3Resource(r: DAGAPI.ResourceProto): MR3Resource = {
    MR3Resource(r.getMemoryMb, r.getVirtualCores, r.getCoreDivisor)
  }

  implicit class MR3LocalResource(lr: LocalResource) extends AnyRef {
    /**
     * Compares only the URL file part, type, visibility, size and pattern; timestamps and other
     * URL fields such as host or scheme are ignored.
     */
    def isCompatibleWith(that: LocalResource): Boolean = {
      (lr.getResource.getFile == that.getResource.getFile
        && lr.getType == that.getType
        && lr.getVisibility == that.getVisibility
        && lr.getSize == that.getSize
        && lr.getPattern == that.getPattern)
    }
  }

  /*
   * Hadoop-related
   */

  // UserGroupInformation.getCurrentUser() throws IOException
  @UncheckedExceptions
  def getCurrentUser(): UserGroupInformation = UserGroupInformation.getCurrentUser

  /*
   * Path accessors for files uploaded to Staging Directory
   */

  def getKeytabStagingPath(systemStagingDir: Path): Path =
    // Each staged file lives directly under the staging directory with a fixed name from
    // MR3Constants; the mapping helpers below pair the same names with LocalResources, so a file
    // is localized under the name it was staged with.
    new Path(systemStagingDir, MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME)

  def getBinaryConfStagingPath(systemStagingDir: Path): Path =
    new Path(systemStagingDir, MR3Constants.MR3_BINARY_CONF_PB_FILE_NAME)

  def getAmMetaStagingPath(systemStagingDir: Path): Path =
    new Path(systemStagingDir, MR3Constants.MR3_AM_LOCAL_RESOURCES_PB_FILE_NAME)

  def getSessionMetaStagingPath(systemStagingDir: Path): Path =
    new Path(systemStagingDir, MR3Constants.MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME)

  def getDagProtoStagingPath(systemStagingDir: Path): Path =
    new Path(systemStagingDir, MR3Constants.MR3_DAG_PB_FILE_NAME)

  /**
   * Gives a (file name, resource) pair that can be added straight to a local-resources map.
   */
  def getKeytabLocalResourceMapping(keytab: LocalResource): (String, LocalResource) =
    (MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME -> keytab)

  def getBinaryConfLocalResourceMapping(binaryConf: LocalResource): (String, LocalResource) =
    (MR3Constants.MR3_BINARY_CONF_PB_FILE_NAME -> binaryConf)

  def getAmMetaLocalResourceMapping(amMeta: LocalResource): (String, LocalResource) =
    (MR3Constants.MR3_AM_LOCAL_RESOURCES_PB_FILE_NAME -> amMeta)

  def getSessionMetaLocalResourceMapping(sessionMeta: LocalResource): (String, LocalResource) =
    (MR3Constants.MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME -> sessionMeta)

  def getDagProtoLocalResourceMapping(dagProto: LocalResource): (String, LocalResource) =
    (MR3Constants.MR3_DAG_PB_FILE_NAME -> dagProto)

  /**
   * Serializes the Writable into memory and copies the bytes into an immutable ByteString;
   * IOException is rethrown as an unchecked MR3UncheckedException.
   */
  def writableToByteString(writable: Writable): ByteString = {
    try {
      val byteArrayOS = new ByteArrayOutputStream()
      val dataOutput: DataOutput = new DataOutputStream(byteArrayOS)
      writable.write(dataOutput)
      val bytes = byteArrayOS.toByteArray
      ByteString.copyFrom(bytes)
    } catch {
      case ex: IOException => throw new MR3UncheckedException("Utils.writableToByteString()", ex)
    }
  }

  /**
   * Fills the given instance in place and returns it, so the bytes must come from
   * writableToByteString on a Writable with the same field layout.
   */
  def readFieldsFromByteString[T <: Writable](writable: T, byteString: ByteString): T = {
    try {
      val bytes = byteString.toByteArray
      val byteArrayIS = new ByteArrayInputStream(bytes)
      val dataInput: DataInput = new DataInputStream(byteArrayIS)
      writable.readFields(dataInput)
      writable
    } catch {
      case ex: IOException => throw new MR3UncheckedException("Utils.readFieldsFromByteString()", ex)
    }
  }

  /**
   * "a/b" becomes "a/b/", "a/b/" is returned unchanged, and an empty string becomes "/".
   */
  def appendSeparatorIfNecessary(directory: String): String = if (directory.endsWith("/")) directory else directory + "/"

  @throws(classOf[IOException])
  def writeBytes(out: DataOutput, bytes: Array[Byte]): Unit = {
    // Writes a 4-byte length prefix and then the bytes; readBytes reads the same layout back.
    out.writeInt(bytes.length)
    out.write(bytes)
  }

  @throws(classOf[IOException])
  def readBytes(in: DataInput): Array[Byte] = {
    // A negative length makes the array allocation throw NegativeArraySizeException, and a
    // truncated stream makes readFully throw EOFException.
    val size = in.readInt()
    val bytes = new Array[Byte](size)
    in.readFully(bytes)
    bytes
  }

  def checkAndSetAsyncLogging(mr3Conf: MR3Conf): Unit = {
    val asyncLogging = mr3Conf.getAsyncLogging
    if (asyncLogging) {
      // make all loggers asynchronous
      System.setProperty("Log4jContextSelector", "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector")
      // The selector property must be set before the new Log4jContextFactory is constructed,
      // because the factory chooses its context selector when it is built.
      LogManager.setFactory(new Log4jContextFactory())
      // A log4j.configurationFile system property takes precedence; otherwise the container
      // default from MR3Constants is used.
      val log4jConfigFile = Option(System.getProperty("log4j.configurationFile")).getOrElse(MR3Constants.MR3_CONTAINER_LOG4J_CONFIG_FILE)
      Configurator.initialize("MR3Log4j2", log4jConfigFile)
      Utils.LOG.info(s"Asynchronous logging enabled with " + log4jConfigFile)
    }
  }

  def getBuildInfo(): String = {
    val info = mr3.BuildInfo
    val basic = ("name: %s, version: %s, minor: %s, scala version: %s, sbt version: %s, " +
      "built at: %s").format(
      info.name, info.version, info.minor, info.scalaVersion, info.sbtVersion, info.builtAtString)

    val license = s"licensed to ${info.licensee} with capacity ${info.capacityInGbOnK8s}GB on Kubernetes"

    // Integer division truncates toward zero, so 2.5 days left shows as 2 and a past expiry gives
    // zero or a negative count.
    val durationInDays = (info.expiry - System.currentTimeMillis()) / 1000 / 60 / 60 / 24 // in days
    val expiry = s"expires in $durationInDays day(s)"

    basic + ", " + license + ", " + expiry + ", " + info.expiry
  }

  def checkBuildInfo(): Unit = {
    // require throws IllegalArgumentException once the current time reaches BuildInfo.expiry.
    require(System.currentTimeMillis() < BuildInfo.expiry, "License has expired")
  }

  /**
   * Returns the full printed stack trace, including causes, as one string.
   */
  def expandToStackTrace(th: Throwable): String = {
    val sw = new StringWriter()
    th.printStackTrace(new PrintWriter(sw))
    sw.toString
  }

  def distillToDiagnostic(th: Throwable): String = {
    val cause = th.getCause
    if (cause != null) {
      // Follows the cause chain, giving a result like "A: x <- B: y <- C: z" from the outermost
      // exception to the root cause.
      th.toString + " <- " + distillToDiagnostic(cause)
    } else {
      th.toString
    }
  }

  /**
   * Matches four dot-separated decimal numbers from 0 to 255 with no leading zeros; host names and
   * IPv6 addresses do not match.
   */
  private val IPv4Pattern = Pattern.compile("^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$")

  def isIPv4Address(address: String): Boolean = {
    IPv4Pattern.matcher(address).matches()
  }

  /**
    * Converts a host address to a host name.
    *
    * @param address IPv4 address
    * @return a host name if the reverse DNS lookup succeeds, the given address otherwise
    */
  @UncheckedExceptions
  def hostAddressToHostName(address: String): String = {
    // Only IPv4 strings are looked up; anything else, and any lookup that throws, returns the
    // input. The resulting host name is interned.
    if (isIPv4Address(address)) {
      Try {
        intern(InetAddress.getByName(address).getHostName)
      }.toOption.getOrElse {
        address
      }
    } else {
      address
    }
  }

  private val hostNameUnknown = "UNKNOWN"
  /**
   * Maps a host name to its address, or to the UNKNOWN sentinel so that failed lookups are cached
   * too.
   */
  private val hostAddressCache = new util.concurrent.ConcurrentHashMap[String, String]()
  /**
   * Starts at 1 and rises only when a new key is inserted; it drives the periodic clearing below.
   */
  private val hostAddressCount = new AtomicLong(1)

  /**
    * Converts a host name to a host address.
    * Results are cached to avoid repeated lookups.
    *
    * @param host host name or IPv4 address
    * @return a host address if the DNS lookup succeeds. None otherwise.
    */
  @UncheckedExceptions
  def hostNameToHostAddress(host: String): Option[String] = {
    if (isIPv4Address(host)) {
      Some(host)
    } else {
      hostAddressCache.get(host) match {
        case null =>
          val address = Try {
            InetAddress.getByName(host).getHostAddress
          }.toOption
          val toCache = address.getOrElse(hostNameUnknown)

          // The whole cache is dropped when the counter reaches a multiple of the maximum size,
          // checked before each new insertion, so it never grows far past that size.
          if (hostAddressCount.get() % MR3Constants.HOST_ADDRESS_CACHE_MAX_SIZE == 0) {
            LOG.info("Clearing host address cache: " + hostAddressCache.mappingCount().toString)
            hostAddressCache.clear()
          }

          // Two threads can miss at the same time and both do the lookup; put then returns the
          // earlier value for the second one, so the counter rises only once.
          val result = hostAddressCache.put(host, toCache)
          if (result == null) {
            hostAddressCount.incrementAndGet()
          }

          LOG.info(s"Caching host address: $host -> $toCache")
          address
        // A cached failed lookup is reported as None without querying DNS again, until the cache
        // is next cleared.
        case `hostNameUnknown` => None
        case address => Some(address)
      }
    }
  }
}
