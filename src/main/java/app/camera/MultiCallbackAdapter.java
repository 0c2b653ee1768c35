/*
 * Implements many single-method callback interfaces in one class, holding a kind selector and a
 * target that each method casts to the type it needs. Only apply, attachCompleter and then switch
 * on kind. The other methods ignore it and assume a fixed target type. The paths covered include
 * scheduling a messaging topic sync, draining database cursors into an event store or a map,
 * wiring the camera provider, registering an analytics listener, attaching close or option
 * completers, forwarding task outcomes, and removing sent crash reports.
 */
package app.camera;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.camera.core.CameraX;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import analytics.AnalyticsListener;
import analytics.DeferredAnalytics;
import appcontext.ContextHelper;
import breadcrumbs.BreadcrumbHandler;
import callbacks.IndexedCallback;
import connector.AnalyticsConnection;
import connector.Registration;
import deferred.DeferredValue;
import deferred.ValueProvider;
import encoding.Encoding;
import functions.Transform;
import futures.ProviderFuture;
import imaging.JpegProcessor;
import interop.RequestOptionsControl;
import listeners.ResultCallback;
import messaging.TopicsSubscriber;
import messaging.WakefulIntents;
import persistence.EventStore;
import reports.QueuedReport;
import reports.ReportSender;
import reports.TaskUtils;
import surface.SurfaceOutputHandle;
import tasks.CompleteListener;
import tasks.PendingTask;
import tasks.SuccessListener;
import tasks.TaskCompletion;
import tasks.TaskContinuation;
import timing.TimedEventLogger;
import util.HandlerRegistry;

public final class MultiCallbackAdapter implements androidx.lifecycle.p_2, CallbackToFutureAdapter.Resolver,
		androidx.camera.core.j_2.h_2.b_2, Transform, EventStore.CursorFunction, ResultCallback, DeferredValue.Handler,
		TaskContinuation, SuccessListener, CompleteListener {
	/**
	 * Any value not matched in a switch falls to that switch's default branch, so a wrong kind
	 * fails as a ClassCastException rather than being rejected.
	 */
	public final int kind;
	public final Object target;

	public MultiCallbackAdapter(final int kind, final Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onSuccess(final Object o) {
		final FirebaseMessaging firebaseMessaging = (FirebaseMessaging)this.target;
		final TopicsSubscriber subscriber = (TopicsSubscriber)o;
		final com.google.firebase.messaging.a_2 instance = FirebaseMessaging.m;
		final FirebaseMessaging.a_2 autoInit = firebaseMessaging.g;
		boolean autoInitEnabled;
		// The flag is read under the auto-init object's lock. If c is null, the result of
		// this$0.a.f() is used instead.
		synchronized (autoInit) {
			autoInit.a();
			final Boolean enabledFlag = autoInit.c;
			autoInitEnabled = enabledFlag != null ? enabledFlag : autoInit.this$0.a.f();
		}
		// A sync starts only when auto-init is on and the store has a pending operation. The
		// syncing flag is read under the subscriber's lock, and a sync with zero delay is
		// requested only when it is false.
		if (autoInitEnabled && subscriber.store.nextOperation() != null) {
			boolean syncing;
			synchronized (subscriber) {
				syncing = subscriber.syncing;
			}
			if (!syncing) {
				subscriber.syncWithDelay(0L);
			}
		}
	}

	@Override
	public final Object apply(final Object o) {
		switch (kind) {
			// Taken for kinds other than 5, 6 and 7. Each row supplies an int in column 0 and a
			// string in column 1, and each is recorded as dropped for MAX_RETRIES_REACHED.
			default: {
				final EventStore eventStore = (EventStore)target;
				final Cursor cursor = (Cursor)o;
				final Encoding encoding = EventStore.DEFAULT_ENCODING;
				// Throws NullPointerException on a null target before the cursor is read.
				eventStore.getClass();
				while (cursor.moveToNext()) {
					final int int1 = cursor.getInt(0);
					final String string = cursor.getString(1);
					eventStore.recordDropped(int1, LogEventDropped.Reason.MAX_RETRIES_REACHED, string);
				}
				return null;
			}
			case 6: {
				final ProviderFuture providerFuture = (ProviderFuture)target;
				final androidx.camera.lifecycle.d h = (androidx.camera.lifecycle.d)o;
				// The provider is stored before the future completes, so anything reacting to
				// completion can already read it.
				providerFuture.provider = h;
				providerFuture.set(null);
				return null;
			}
			case 5: {
				final Context context = (Context)target;
				final CameraX e = (CameraX)o;
				// Puts the CameraX into the shared static instance and returns that same instance.
				// The application-context result is discarded.
				final androidx.camera.lifecycle.d f = androidx.camera.lifecycle.d.f;
				f.e = e;
				ContextHelper.getApplicationContext(context);
				f.getClass();
				return f;
			}
			case 7: {
				final Map<Long, Set<EventStore.Metadata>> map = (Map<Long, Set<EventStore.Metadata>>)target;
				final Cursor cursor = (Cursor)o;
				final Encoding encoding = EventStore.DEFAULT_ENCODING;
				// Groups rows by the long in column 0. For example, rows (7,"a","b") and
				// (7,"c","d") give key 7 a set with two entries, and the set is created the first
				// time a key appears.
				while (cursor.moveToNext()) {
					final long long1 = cursor.getLong(0);
					Set<EventStore.Metadata> set;
					if ((set = map.get(long1)) == null) {
						set = new HashSet<EventStore.Metadata>();
						map.put(long1, set);
					}
					set.add(new EventStore.Metadata(cursor.getString(1), cursor.getString(2)));
				}
				return null;
			}
		}
	}

	@Override
	public final void handle(final ValueProvider provider) {
		final DeferredAnalytics deferredAnalytics = (DeferredAnalytics)target;
		deferredAnalytics.getClass();
		Log.isLoggable("FirebaseCrashlytics", 3);
		final AnalyticsConnection connection = (AnalyticsConnection)provider.get();
		final IndexedCallback listener = new IndexedCallback(8, connection);
		final AnalyticsListener obj = new AnalyticsListener();
		// Registration is tried under "clx" first. The labelled block is left early when that
		// succeeds, so "crash" is tried only as a fallback.
		Registration registration = connection.register("clx", obj);
		Label_0344:
		{
			if (registration != null) {
				break Label_0344;
			}
			Log.isLoggable("FirebaseCrashlytics", 3);
			registration = connection.register("crash", obj);
			if (registration != null) {
				Log.w("FirebaseCrashlytics", "A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.", (Throwable)null);
			}
		}
		if (registration != null) {
			Log.isLoggable("FirebaseCrashlytics", 3);
			final HandlerRegistry deferredProxy = new HandlerRegistry(8);
			final TimedEventLogger eventLogger = new TimedEventLogger(listener, TimeUnit.MILLISECONDS);
			// The handler list is copied and both receivers are assigned under the analytics lock,
			// so the listener and DeferredAnalytics end up pointing at the same registry and
			// logger.
			synchronized (deferredAnalytics) {
				for (final BreadcrumbHandler handler : (ArrayList<BreadcrumbHandler>)deferredAnalytics.breadcrumbHandlers) {
					deferredProxy.register(handler);
				}
				obj.breadcrumbReceiver = deferredProxy;
				obj.eventReceiver = eventLogger;
				deferredAnalytics.breadcrumbSource = deferredProxy;
				deferredAnalytics.eventLogger = eventLogger;
			}
		}
		else {
			Log.w("FirebaseCrashlytics", "Could not register Firebase Analytics listener; a listener is already registered.", (Throwable)null);
		}
	}

	@Override
	public final String attachCompleter(final CallbackToFutureAdapter.Completer completer) {
		switch (kind) {
			default: {
				((SurfaceOutputHandle)target).closeCompleter = completer;
				return "SurfaceOutputImpl close future complete";
			}
			case 3: {
				final JpegProcessor processor = (JpegProcessor)target;
				synchronized (processor.lock) {
					processor.closeCompleter = completer;
					return "YuvToJpegProcessor-close";
				}
			}
			case 1: {
				final RequestOptionsControl control = (RequestOptionsControl)target;
				// The completer is passed on with the control, so completing it is left to the
				// TaskRunnable on the control's executor.
				control.executor.execute(new TaskRunnable(5, control, completer));
				return "addCaptureRequestOptions";
			}
		}
	}

	@Override
	public final void onComplete(final PendingTask task) {
		// Runs whatever the task's outcome was.
		WakefulIntents.complete((Intent)target);
	}

	@Override
	public final void g(final Object o) {
		((ObservableState.Observer)target).onValue(o);
	}

	@Override
	public final Object then(final PendingTask task) {
		switch (kind) {
			default: {
				final TaskCompletion completion = (TaskCompletion)target;
				// Copies the task's result or exception into the completion. A failed task with a
				// null exception throws NullPointerException from requireNonNull.
				final ExecutorService executorService = TaskUtils.executor;
				if (task.isSuccessful()) {
					completion.setResult(task.getResult());
				}
				else {
					final Exception exception = task.getException();
					Objects.requireNonNull(exception);
					completion.setException(exception);
				}
				return null;
			}
			case 11: {
				((ReportSender)target).getClass();
				boolean b;
				Label_0259: {
					// Returns true whenever the report was enqueued, even if deleting its file
					// failed, which is only logged. It returns false only when enqueueing failed.
					if (task.isSuccessful()) {
						final QueuedReport report = (QueuedReport)task.getResult();
						report.getSessionId();
						Log.isLoggable("FirebaseCrashlytics", 3);
						final File reportFile = report.getReportFile();
						if (reportFile.delete()) {
							reportFile.getPath();
							Log.isLoggable("FirebaseCrashlytics", 3);
						}
						else {
							final StringBuilder sb = new StringBuilder();
							sb.append("Crashlytics could not delete report file: ");
							sb.append(reportFile.getPath());
							Log.w("FirebaseCrashlytics", sb.toString(), (Throwable)null);
						}
					}
					else {
						Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport", task.getException());
						b = false;
						break Label_0259;
					}
					b = true;
				}
				return b;
			}
		}
	}
}
