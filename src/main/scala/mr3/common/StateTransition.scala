package mr3.common

import mr3.api.common.Logger
import org.slf4j.LoggerFactory

import scala.language.implicitConversions

/**
 * The table of allowed state changes of one kind of state machine (DAG, Vertex, Task, ...). Each
 * call to transition lists the moves that one handler may make, as (from, to) pairs, and checks the
 * actual move against them. A rule "From -> Seq(To1, To2)" becomes the pairs (From, To1) and
 * (From, To2) through stateRuleToSeq, which is implicit so that a rule may be passed as it is
 * wherever stateRuleToSeq is imported.
 */
private[mr3] class StateTransition[S](name: String) {

  implicit def stateRuleToSeq(rule: (S, Seq[S])): Seq[(S, S)] = {
    val (from, tos) = rule
    tos.map { to => (from, to) }
  }

  /**
   * Each given state may stay as it is.
   */
  def noStateChange(state: S, states: S*): Seq[(S, S)] =
    noStateChange(state +: states)

  def noStateChange(states: Seq[S]): Seq[(S, S)] =
    states.map { state => (state, state) }

  /**
   * Returns true if the move from curState to newState is one of the allowed moves, so it can be
   * written inside assert(); a move not allowed is logged with the name of the state machine.
   */
  def transition(curState: S, newState: S, allowedMoves: Seq[(S, S)]*): Boolean = {
    val allowed = allowedMoves.exists { moves => moves.contains((curState, newState)) }
    if (!allowed) {
      StateTransition.LOG.error(s"$name: state transition not allowed: $curState -> $newState, " +
        s"allowed: ${allowedMoves.flatten.map { case (from, to) => s"$from -> $to" }.mkString(", ")}")
    }
    allowed
  }
}

private[mr3] object StateTransition {
  val LOG = Logger(LoggerFactory.getLogger("common." + StateTransition.getClass.getSimpleName))
}
