/*
 * Holds one game event: its EventType, which starts as kInvalid, and its code, position, flags,
 * text and timestamp. obtain builds a new instance on every call.
 */
package com.weltarel.catchtheshapeshifter;

public class GameEvent {
    
    public EventType type = EventType.kInvalid;
    public int code;
    public float x, y;
    public boolean isHandled;
    public boolean flag;
    public String text;
    public long timestamp;
    
    static GameEvent obtain() {
        return new GameEvent();
    }
}
