package cn.solrelin.game.cvz;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
