package expo.modules.fitbookcrypto;

public final class R {
  private R() {}
}
