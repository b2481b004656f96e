/*
 * Mutable static web server settings: names and a description, a page style, a keystore password,
 * an optional logo, and ports and thread and connection limits that default to -1.
 */
package com.selrino.webserver;

public class WebServerConfig
{
	public static String serverName = "Thunderword Web Server";
	public static String appName = "Thunderword";
	public static String serverLabel = "Thunderword Web Server";
	public static String serverDescription = "Thunderword integrated Web Server";
	public static String customName = null;
	public static int pageStyle = 1;
	public static int listenPort = -1;
	public static int sslPort = -1;
	public static String keyStorePassword = "changeit";
	public static int threadCount = -1;
	public static int maxConnections = -1;
	/**
	 * Null by default; when set, it holds base64 image data whose type is given by logoMimeType.
	 */
	public static String logoBase64 = null;
	public static String logoMimeType = "image/png";
}
