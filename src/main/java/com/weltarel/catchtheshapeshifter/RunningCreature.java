package com.weltarel.catchtheshapeshifter;

public class RunningCreature extends Actor {
    public RunningCreature(ActorKind kind, PathSprite template, Shape visual, int flags) {
        super(kind, template, visual, flags);
    }
    public void setup(ActorKind kind, PathSprite template, Shape visual, int flags) {
        initialize(kind, template, visual, flags);
    }
    public static void resetState() {}
}
