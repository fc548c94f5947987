package br.com.valratix.minhafila.totem;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "br.com.valratix.minhafila.totem";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.0.24";
  public static final String API_BASE_URL = "https://queue-service.example/api/";
}
