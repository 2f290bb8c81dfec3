package ru.torlalio.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.torlalio.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean BBS_PUSH_CONFIGURED = false;
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "1.3.13a";
}
