package br.com.elsanix.femsa.triplewin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.elsanix.femsa.triplewin";
  public static final String BUILD_TYPE = "release";
  public static final String HTTPSERVER = "https://app-server.example";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.8.8";
}
