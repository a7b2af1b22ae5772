package com.calrorel.rxandroid;

import io.reactivex.Single;

public class SubjectHelper {
    /**
     * Subscribes to source once, on the first subscriber; every subscriber gets its latest value.
     */
    public static <T> Single<T> maintainLatest(Single<T> source) {
        return source.cache();
    }
}
