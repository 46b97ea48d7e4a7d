/*
 * Stackable mixins that control when and on which thread an EventHandler's handle runs.
 * AsyncHandling puts events on an unbounded blocking queue, and a task submitted to
 * asyncExecutionContext takes them one at a time and passes each to the next handle in the mixin
 * order. SyncHandling forwards each event at once, but only while running. In both traits,
 * stopHandler makes later events get logged and dropped.
 */
package mr3.common

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{Future, LinkedBlockingQueue}

import mr3.api.common.EventHandler

import scala.concurrent.ExecutionContextExecutorService
import scala.util.control.NonFatal

// Queues events and hands them to the underlying handler on a separate thread.
private[mr3] trait AsyncHandling[E] extends EventHandler[E] {
  /**
   * No-op hooks; the worker calls setupThread before its loop and cleanThread in finally on every
   * exit.
   */
  def setupThread(): Unit = {

  }

  def cleanThread(): Unit = {

  }

  protected def asyncExecutionContext: ExecutionContextExecutorService

  private[this] val queue = new LinkedBlockingQueue[E]
  private[this] val stopped: AtomicBoolean = new AtomicBoolean(false)
  /**
   * Stays null until startHandler, so stopping before start only sets the flag.
   */
  private[this] var future: Future[_] = null

  private[this] val runnable: Runnable = new Runnable {
    override def run(): Unit = {
      Thread.currentThread().setName(name)

      try {
        setupThread()

        // The flag is checked only between events; stopHandler's cancel(true) interrupts a blocked
        // take, which reaches the outer InterruptedException case.
        while (!stopped.get()) {
          try {
            val event = queue.take()
            AsyncHandling.super.handle(event)
          } catch {
            // Catching NonFatal here keeps one bad event from ending the loop.
            case NonFatal(ex) =>
              EventHandler.LOG.error(s"EventHandler ${name} failed to process Event", ex)
          }
        }

        EventHandler.LOG.info(s"EventHandler ${name} requested to stop, terminating")
      } catch {
        case ie: InterruptedException =>
          EventHandler.LOG.info(s"EventHandler ${name} interrupted, terminating")
          stopped.set(true)
          queue.clear()

        case th: Throwable =>
          EventHandler.LOG.error(s"EventHandler ${name}", th)
          stopped.set(true)
          queue.clear()

      } finally {
        cleanThread()
      }
    }
  }

  override def startHandler(): Unit = {
    // stopped is never reset, so a stopped handler cannot be restarted.
    assert(!stopped.get())
    future = asyncExecutionContext.submit(runnable)
  }

  override def stopHandler(): Unit = {
    // compareAndSet lets only the first call cancel and clear; later calls just warn.
    if (stopped.compareAndSet(false, true)) {
      if (future != null) {
        future.cancel(true)
      }
      queue.clear()

      EventHandler.LOG.info(s"EventHandler ${name} to be stopped")
    } else {
      EventHandler.LOG.warn(s"EventHandler ${name} already stopped")
    }
  }

  abstract override def handle(event: E): Unit = {
    if (!stopped.get()) {
      var queued = false
      var interrupted: Boolean = false

      // keep retrying the put, restoring the interrupt flag afterwards
      try {
        // An interrupted put is retried until the event is queued, and the interrupt flag is
        // restored afterwards.
        while(!queued) {
          try {
            queue.put(event)
            queued = true
          } catch  {
            case ie: InterruptedException =>
              interrupted = true
          }
        }
      } finally {
        if (interrupted) {
          Thread.currentThread().interrupt()
        }
      }
    } else {
      EventHandler.LOG.warn(s"AsyncHandling.handle() discards ${event.getClass.getName}")
    }
  }

  /**
   * Drains the queue on the caller's thread with non-blocking poll; after a non-fatal failure the
   * remaining events are discarded.
   */
  override def flushEvents(): Unit = {
    try {
      var event = queue.poll()
      while(event != null) {
        AsyncHandling.super.handle(event)
        event = queue.poll()
      }
    } catch {
      case e: Throwable =>
        if (NonFatal(e) || e.isInstanceOf[InterruptedException]) {
          EventHandler.LOG.error(s"EventHandler ${name} failed to flush Events", e)
          queue.clear()
        } else {
          throw e
        }
    }
  }
}

// Passes events straight to the underlying handler while running.
private[mr3] trait SyncHandling[E] extends EventHandler[E] {
  /**
   * Starts false, so events sent before startHandler are dropped.
   */
  private val isRunning: AtomicBoolean = new AtomicBoolean(false)

  override def startHandler(): Unit = {
    isRunning.set(true)
  }

  override def stopHandler(): Unit = {
    isRunning.set(false)
  }

  abstract override def handle(event: E): Unit = {
    if (isRunning.get()) {
      SyncHandling.super.handle(event)
    } else {
      EventHandler.LOG.warn(s"SyncHandling.handle() discards ${event.getClass.getName}")
    }
  }

  override def flushEvents(): Unit = {
    // do nothing
  }
}
