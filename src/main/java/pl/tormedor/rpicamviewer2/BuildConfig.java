package pl.tormedor.rpicamviewer2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
