// Stand-in for Google Sign-In (a sign-in service, not rebuilt): nobody is ever signed in.
package com.google.android.gms.tasks;

/** A finished task: its result, or the exception it failed with. */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(Exception exception) {
        this.result = null;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
