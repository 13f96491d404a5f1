package com.lanvolio.unixbased.api;

/**
 * Base URL for API requests and the log-upload URL, kept as mutable statics.
 */
public class ServerConfig {

    public static String apiBaseUrl = "http://server.example:9000/API/";

    public static String logUploadUrl = "https://text-log-uploads.example/text.php";
}
