package com.calrorel.rxandroid;

import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

/**
 * An item of a stream, or the error that ended it.
 */
public class Result<T> {
    public final T data;
    public final Throwable error;

    private Result(T data, Throwable error) {
        this.data = data;
        this.error = error;
    }

    /**
     * Items become successes; an error becomes one failure, and then the stream ends.
     */
    public static <T> ObservableTransformer<T, Result<T>> fromObservable() {
        return upstream -> upstream
                .map(data -> new Result<T>(data, null))
                .onErrorReturn(error -> new Result<T>(null, error));
    }

    public static <T> Predicate<Result<T>> successes() {
        return result -> result.error == null;
    }

    public static <T> Function<Result<T>, T> data() {
        return result -> result.data;
    }
}
