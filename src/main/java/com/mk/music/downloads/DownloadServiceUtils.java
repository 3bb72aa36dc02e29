/*
 * Static helpers that start and bind DownloadService for an activity and cache its
 * IDownloadService interface in mDownloadService. bindToService registers a ServiceBinder and
 * returns a token that unbindFromService needs later. ServiceBinder sets the cached interface on
 * connect and clears it on disconnect, and loopjCancelAllRequests forwards a call only while that
 * interface is set.
 */
package com.mk.music.downloads;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.WeakHashMap;

public final class DownloadServiceUtils {

	public static IDownloadService mDownloadService = null;

	private static ContentValues[] mContentValuesCache = null;

	/**
	 * Keys are the per-call ContextWrapper held by each token, so an entry lasts as long as its
	 * token is reachable.
	 */
	private static final WeakHashMap<Context, ServiceBinder> mConnectionMap = new WeakHashMap<Context, ServiceBinder>();
	private static final long[] sEmptyList = new long[0];

	public static final DownloadServiceToken bindToService(final Context context,
			final ServiceConnection callback) {
		// The context must be an Activity; an embedded child activity is replaced by its parent,
		// so the binding belongs to the top-level activity.
		Activity realActivity = ((Activity) context).getParent();
		if (realActivity == null) {
			realActivity = (Activity) context;
		}
		final ContextWrapper contextWrapper = new ContextWrapper(realActivity);
		// Binding uses flags 0, which does not auto-create the service, so this explicit start is
		// what brings it up and keeps it running apart from bindings.
		contextWrapper.startService(new Intent(contextWrapper, DownloadService.class));
		final ServiceBinder binder = new ServiceBinder(callback);
		if (contextWrapper.bindService(
				new Intent().setClass(contextWrapper, DownloadService.class),
				binder, 0)) {
			mConnectionMap.put(contextWrapper, binder);
			return new DownloadServiceToken(contextWrapper);
		}
		// Null means binding failed and nothing was registered.
		return null;
	}

	public static void unbindFromService(final DownloadServiceToken token) {
		if (token == null) {
			return;
		}
		final ContextWrapper contextWrapper = token.mWrappedContext;
		final ServiceBinder binder = mConnectionMap.remove(contextWrapper);
		if (binder == null) {
			return;
		}
		try {
			contextWrapper.unbindService(binder);
			// The cached interface is dropped only once the last registered binding is gone;
			// exceptions from unbinding are ignored.
			if (mConnectionMap.isEmpty()) {
				// presumably there is nobody interested in the service at this
				// point,
				// so don't hang on to the ServiceConnection
				mDownloadService = null;
			}
		} catch (final Exception e) {
		}
	}

	public static void loopjCancelAllRequests() {
		try {
			if (mDownloadService != null) {
				mDownloadService.loopjCancelAllRequests();
			}
		} catch (final Exception e) {
		}
	}

	public static final class DownloadServiceToken {
		
		public ContextWrapper mWrappedContext;

		public DownloadServiceToken(final ContextWrapper contextWrapper) {
			mWrappedContext = contextWrapper;
		}
	}

	public static final class ServiceBinder implements ServiceConnection {
		
		private final ServiceConnection mCallback;

		public ServiceBinder(final ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder obj) {
			// asInterface returns the service object itself when it runs in this process, or a
			// Proxy that marshals calls across processes.
			mDownloadService = IDownloadService.Stub.asInterface(obj);
			if (mCallback != null) {
				mCallback.onServiceConnected(className, obj);
			}

		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			mDownloadService = null;
		}
	}
}
