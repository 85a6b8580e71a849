package cz.beldeno.DoorbellViewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.linkcom.doormanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "linkcom";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "0.95";
}
