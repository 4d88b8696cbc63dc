package com.weltarel.catchtheshapeshifter;

/**
 * Phases that can hold a {@link RenderBatch}: kNone (free), kRender and kGame. {@link RenderBatch#transitionTo} lets only one
 * phase hold the batch at a time, and allows kRender only after a kGame phase has ended.
 */
enum RenderState {
    /**
     * kNone is the only state from which transitionTo can succeed.
     */
    kNone,
    kRender,
    kGame
}
