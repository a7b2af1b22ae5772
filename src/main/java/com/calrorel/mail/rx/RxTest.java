/*
 * Blocks the calling thread until an RxJava Observable or Single finishes, then passes its
 * buffered values or its error to java.util.function consumers on that same thread. Both subscribe
 * methods store callback results in a private Result and wait on a one-count latch, so the
 * consumers run only after the stream has ended. TimeElapsed is a separate stopwatch that reports
 * milliseconds between calls.
 */
package com.calrorel.mail.rx;

import android.os.Build;
import android.support.annotation.RequiresApi;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Hold some helperes for quickly responding to some operations
 */
public class RxTest {
    /**
     * The API level N requirement comes from java.util.function.Consumer.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static <T> Disposable subscribe(
            final Observable<T> stream,
            final Consumer<T> result,
            final Consumer<Throwable> error) throws Exception
    {
        final Result<T> r = new Result<>();
        final CountDownLatch latch = new CountDownLatch(1);
        Disposable d = stream.subscribe(
                (data) -> {
                    // Items only accumulate here; the latch is released by error or completion.
                    r.data.add(data);
                },
                (throwable) -> {
                    r.error = throwable;
                    latch.countDown();
                },
                () -> {
                    r.complete = true;
                    latch.countDown();
                }
        );
        // Waits until the stream errors or completes, so a stream that never ends keeps the caller
        // waiting.
        latch.await();
        // On error, any items already received are dropped and only the error consumer runs.
        if (r.error != null) {
            error.accept(r.error);
        } else {
            if (r.data.size() > 0) {
                for (T val : r.data) {
                    result.accept(val);
                }
            }
            if (r.complete) {
            }
        }
        return d;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static <T> Disposable subscribe(
            final Single<T> stream,
            final Consumer<T> result,
            final Consumer<Throwable> error) throws Exception
    {
        final Result<T> r = new Result<>();
        final CountDownLatch latch = new CountDownLatch(1);
        Disposable d = stream.subscribe(
                (data) -> {
                    r.data.add(data);
                    latch.countDown();
                },
                (throwable) -> {
                    r.error = throwable;
                    latch.countDown();
                }
        );
        latch.await();
        // Success is checked first; a Single delivers at most one value, so index 0 holds it.
        if (r.data.size() > 0) {
            result.accept(r.data.get(0));
        } else {
            if (r.error != null) {
                error.accept(r.error);
            }
        }
        return d;
    }

    private final static class Result<T> {
        public List<T> data = new ArrayList<T>();
        public Throwable error;
        public boolean complete = false;
    }

    public static class TimeElapsed {
        private long last = 0;
        public TimeElapsed() {
            last = System.currentTimeMillis();
        }
        /**
         * Returns milliseconds since construction or the previous call, then restarts from now;
         * calls at 1000 and 1250 give 250.
         */
        public long since() {
            final long now = System.currentTimeMillis();
            final long diff = now - last;
            last = now;
            return diff;
        }
    }
}
