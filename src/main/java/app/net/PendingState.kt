package app.net

/**
 * A client state (and order substate) waiting for frmTemp to open its screen.
 */
class PendingState(val state: Int, val substate: Int)
