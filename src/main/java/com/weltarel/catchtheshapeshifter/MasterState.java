/*
 * Top-level states for the audio owner, from failure and setup through running to end.
 */
package com.weltarel.catchtheshapeshifter;

enum MasterState {
    kMasterFail,
    kMasterInit,
    kMasterRun,
    kMasterEnd
}
