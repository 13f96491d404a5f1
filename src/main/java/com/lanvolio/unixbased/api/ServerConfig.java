package com.lanvolio.unixbased.api;

/**
 * Base URL for API requests, kept as a mutable static.
 */
public class ServerConfig {

    public static String apiBaseUrl = "http://server.example:9000/API/";
}
