/*
 * Supplies fixed or locally generated ApplicationContext values when no real application is
 * present. The UUID is random for each process. init must run before the source, device selector,
 * testing flag or version name are read, because until then they stay null or false.
 */
package fr.talrira.core;

import org.jetbrains.annotations.NotNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public enum MockApplicationContext implements ApplicationContext {
	INSTANCE;
	
	private Lock mLock;
	private String mUuid;
	private String mSource;
	private String mVersionName;
	private String mDeviceSelector;
	private boolean mTesting;
	
	private MockApplicationContext() {
		mLock = new ReentrantLock();
		mUuid = UUID.randomUUID().toString();
	}
	
	public void init(@NotNull String source, @NotNull String deviceSelector, boolean testing) {
		mSource = source;
		mDeviceSelector = deviceSelector;
		mTesting = testing;
		// The version is "7.7-" followed by the current local time as a ten-digit yyyyMMddHH
		// number.
		mVersionName = "7.7-" + Integer.parseInt(new SimpleDateFormat("yyyyMMddHH").format(new Date()));
	}
	
	@Override
	public String getViewDateUserTerms() {
		return "01-01-1970";
	}

	@Override public String getUuid() {
		return mUuid;
	}
	
	@Override public String getSource() {
		return mSource;
	}

	@Override public String getVersionName() {
		return mVersionName;
	}
	
	@Override public String getDeviceSelector() {
		return mDeviceSelector;
	}

	@Override public boolean isTesting() {
		return mTesting;
	}

	@Override public boolean lookupDataInAssets() {
		return false;
	}

}
