/*
 * Integer codes for message states, numbered 0 to 6. They are plain ints, not an enum, so the
 * compiler accepts any int where one is expected.
 */
package com.calvotec.android.NDK;

public class MessageStatus {
    public static final int MessageInputting = 0;
    public static final int MessageTalking = 1;
    public static final int MessageStopAction = 2;
    public static final int MessageReadable = 3;
    public static final int MessageReachable = 4;
    public static final int MessageRecevied = 5;
    public static final int MessageRead = 6;
}
