// Stand-in for Google Play services' Task (ML Kit's native detector can't load on a desktop JVM, so
// ML Kit is stood in for, and its Task with it): a result or an exception that comes later, handed
// to listeners on their executors.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<T> {
	private final List<Runnable> listeners = new ArrayList<>();
	private boolean complete;
	private T result;
	private Exception exception;

	public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
		return listen(() -> {
			if (exception == null) {
				executor.execute(() -> listener.onSuccess(result));
			}
		});
	}

	public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
		return listen(() -> {
			if (exception != null) {
				executor.execute(() -> listener.onFailure(exception));
			}
		});
	}

	private synchronized Task<T> listen(Runnable listener) {
		if (complete) {
			listener.run();
		} else {
			listeners.add(listener);
		}
		return this;
	}

	/**
	 * A second completion here silently overwrites the outcome, unlike Play services, which throws
	 * IllegalStateException for a task already complete.
	 */
	synchronized void complete(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
		complete = true;
		listeners.forEach(Runnable::run);
		listeners.clear();
	}
}
