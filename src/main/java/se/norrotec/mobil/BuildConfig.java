package se.norrotec.mobil;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
