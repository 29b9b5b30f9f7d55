package kz.renlelia.signer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kz.renlelia.signer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "0.1.13";
  public static final String API_BASE_URL = "https://service.example";
  public static final boolean ALLOW_MOCK_CRYPTO = false;
}
