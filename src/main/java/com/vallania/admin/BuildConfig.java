package com.vallania.admin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.vallania.admin";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 95;
  public static final String VERSION_NAME = "Zaffre 2.12";
  public static final String TRANSCRIBE_WS_BASE = "wss://transcribe-worker.example/ws/browser";
  public static final boolean DEMO_MODE = false;
  public static final String RELEASE_COLOR = "Zaffre";
  public static final String RELEASE_DISPLAY_VERSION = "Zaffre 2.12";
  public static final String RELEASE_TECHNICAL_VERSION = "2.9.0";
  public static final String RELEASE_GRADIENT_START = "#3B4FD4";
  public static final String RELEASE_GRADIENT_END = "#0014A8";
  public static final String RELEASE_ACCENT = "#6366F1";
  public static final String RELEASE_ACCENT_SECONDARY = "#818CF8";
  public static final String RELEASE_SURFACE_TINT = "#0E1030";
  public static final String RELEASE_BORDER_TINT = "#6366F14D";
  public static final int RELEASE_SERIES = 2;
  public static final int RELEASE_PATCH = 12;
  public static final int RELEASE_MICRO = 0;
  public static final String DATADOG_CLIENT_TOKEN = "<DATADOG_CLIENT_TOKEN>";
  public static final String DATADOG_RUM_APPLICATION_ID = "<DATADOG_RUM_APPLICATION_ID>";
  public static final String DATADOG_SITE = "US5";
  public static final String STYTCH_PUBLIC_TOKEN = "<STYTCH_PUBLIC_TOKEN>";
}
