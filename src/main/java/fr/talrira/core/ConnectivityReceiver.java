/*
 * Tracks whether the device has a usable network. Each connectivity broadcast re-reads the system
 * state, and the shared MANAGER caches it under a lock, computing it lazily on the first query.
 * When the cached value flips, or is first set by a broadcast, a restored or lost event is posted
 * on the MAIN bus.
 */
package fr.talrira.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectivityReceiver extends BroadcastReceiver {

	@Override public void onReceive(@NotNull Context context, @NotNull Intent intent) {
		boolean connected = Connectivity.MANAGER.checkConnectivity(context);
		Connectivity.MANAGER.setConnected(connected);
	}
	
	public static enum Connectivity {
		MANAGER;

		private final Lock mLock = new ReentrantLock();
		private Boolean mConnected = null;		
		
		public boolean isConnected() {
			mLock.lock();
			try {
				if (mConnected == null) {
					mConnected = checkConnectivity(App.get());
				}
				return mConnected;
			} finally {
				mLock.unlock();
			}
		}
		
		private void setConnected(boolean connected) {
			final boolean changed;
			mLock.lock();
			try {
				// A null cache counts as a change, so if no query came first, the first broadcast
				// posts an event.
				changed = mConnected == null || connected != mConnected;
				if (changed) {
					mConnected = connected;
				}
			} finally {
				mLock.unlock();
			}
			// Posting happens after the lock is released, so subscribers run without holding it.
			if (changed) {
				Events.MAIN.post(mConnected ? ConnectivityRestoredEvent.INSTANCE : ConnectivityLostEvent.INSTANCE);
			}
		}
		
		private boolean checkConnectivity(@NotNull Context context) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			// No active network, or one that is not available, counts as disconnected.
			return netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting();
		}
		
	}
	
	public static enum ConnectivityRestoredEvent implements Events.Event { INSTANCE }
	public static enum ConnectivityLostEvent implements Events.Event { INSTANCE }
	
}
