/*
 * Feeds a simulated position into Android's location service by registering a test provider and
 * pushing the given latitude and longitude to it. Only insert does any work; query gives an empty
 * array and the delete and update methods return 0 without acting. insert builds the Location and
 * chooses the network or GPS provider from data.type. It then registers and enables the test
 * provider, and on the main thread sets its status, requests updates with the shared listener and
 * sets the location.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

import java.util.ArrayList;
import java.util.List;

public class LocationManager extends TargetAction implements ITargetAction.ILocationAction {

	// One listener for every insert, so each request replaces the one before instead of adding to it.
	private final LocationListener mListener = new MyLocationListener();

	public LocationManager(Context context) {
		super(context);
	}

	@Override
	public ITarget.TLocation[] query() {
		// The list is never filled, so the result is always an empty array, never null.
		List<ITarget.TLocation> mList = new ArrayList<ITarget.TLocation>();
		return mList.toArray(new ITarget.TLocation[mList.size()]);
	}

	/* 模拟 GPS
	 * (non-Javadoc)
	 * @see com.cydalin.mobilego.daemon.target.ITargetAction.ILocationAction#insert(com.cydalin.mobilego.daemon.target.ITarget.TLocation)
	 */
	@Override
	public int insert(ITarget.TLocation data) {
		final String provider;
		android.location.LocationManager mLocManager = (android.location.LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		final Location finalLocation = new Location(android.location.LocationManager.GPS_PROVIDER);
		finalLocation.setLatitude(data.Latitude);
		finalLocation.setLongitude(data.Longitude);
		// Accuracy is fixed at 500 metres. Time and elapsed-realtime nanos are filled in because
		// the location service rejects a mock location that lacks them.
		finalLocation.setAccuracy(500.0f);
		finalLocation.setTime(System.currentTimeMillis());
		finalLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

		// A type of 1 selects the network provider; any other value, including 0, selects GPS.
		if (data.type == 1) {
			provider = android.location.LocationManager.NETWORK_PROVIDER;
		} else {
			provider = android.location.LocationManager.GPS_PROVIDER;
		}
		// Registering a test provider needs the mock-location permission; without it the call
		// throws a SecurityException out of insert.
		mLocManager.addTestProvider(provider, false, false, false, false,
				false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE);
		mLocManager.setTestProviderEnabled(provider, true);
		// requestLocationUpdates without a Looper argument needs a Looper on the calling thread,
		// so the work is posted to the main looper.
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {

			@Override
			public void run() {
				mLocManager.setTestProviderStatus(provider,
						LocationProvider.AVAILABLE, null,
						System.currentTimeMillis());
				// Updates are requested at most every 3000 ms or every 10 metres of movement.
				mLocManager.requestLocationUpdates(provider, 3000, 10,
						mListener);
				mLocManager.setTestProviderLocation(provider, finalLocation);
				Log.d("LocationManager", "OK!");
			}
		});
		// Returns 1 as soon as the work is posted, before it runs, so failures inside run are not
		// reported to the caller.
		return 1;
	}

	/**
	 * Every callback is empty; incoming updates are ignored.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	@Override
	public int delete(ITarget.TLocation data) {
		// Removal and update are not supported; each returns 0 without changing anything.
		return 0;
	}

	@Override
	public int deletes(ITarget.TLocation[] datas) {
		return 0;
	}

	@Override
	public int deleteAll() {
		return 0;
	}

	@Override
	public int update(ITarget.TLocation data) {
		return 0;
	}

}
