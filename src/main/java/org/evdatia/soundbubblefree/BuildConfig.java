package org.evdatia.soundbubblefree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
