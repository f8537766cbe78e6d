/*
 * Stand-in for the V2Ray core library (dev.dev7.lib.v2ray), which no package registry serves.
 * It holds only the connection states that V2rayController broadcasts; it has none of the
 * library's other constants.
 */
package dev.dev7.lib.v2ray.utils;

public class V2rayConstants {

    public enum CONNECTION_STATES {
        CONNECTED, CONNECTING, DISCONNECTED
    }
}
