package pe.com.zalmerix.certisat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pe.com.zalmerix.certisat.plus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "new_version";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3";
}
