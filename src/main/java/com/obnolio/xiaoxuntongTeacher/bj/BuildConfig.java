package com.obnolio.xiaoxuntongTeacher.bj;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
