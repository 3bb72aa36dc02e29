/*
 * A Runnable that holds its context only weakly, so waiting to run does not keep it alive. When
 * run, it calls runOnParent only if the context still exists and, for an Activity, is not
 * finishing; subclasses override runOnParent(Activity), since runOnParent(Context) forwards only
 * Activities.
 */
package com.mk.music.utils;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public class SafeActivityRunnable implements Runnable {
	private final WeakReference<Context> parentReference;

	public SafeActivityRunnable(Context parent) {
		this.parentReference = new WeakReference<Context>(parent);
	}

	public void runOnParent(Activity parent) {
	}

	public void runOnParent(Context parent) {
		if (parent instanceof Activity) {
			runOnParent((Activity) parent);
		}
	}

	@Override
	public void run() {
		if (parentReference != null && parentReference.get() != null) {
			Context parent = parentReference.get();
			if (parent != null) {
				if (!(parent instanceof Activity) || !((Activity) parent).isFinishing()) {
					runOnParent(parent);
				}
			}
		}
	}
}
