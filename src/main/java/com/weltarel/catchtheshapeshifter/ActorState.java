/*
 * Lifecycle states that Actor.tick dispatches on, from kInit to kDelete.
 */
package com.weltarel.catchtheshapeshifter;

public enum ActorState {
    kInit,
    kRun,
    kPause,
    kDelayedDelete,
    kDelete
}
