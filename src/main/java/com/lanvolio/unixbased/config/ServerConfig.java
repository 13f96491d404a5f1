/*
 * Parallel arrays: index i pairs a host with its port and flag, and selectHost reads hosts and
 * ports by that index.
 */
package com.lanvolio.unixbased.config;

/**
 * ServerConfig.java<br/>
 * Server address list
 */
public class ServerConfig {
    public static final String[] hosts = {"p2p-server.example", "203.0.113.10"};
    public static final int[] ports = {9100, 9100};
    public static final boolean[] fakeFlags = {true, true};
}
