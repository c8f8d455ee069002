/*
 * Tracks the device position and posts each new fix on the app event bus as a Locations.Event,
 * through one of several location sources chosen from the App flags: the platform LocationManager,
 * the Play Services fused provider, beacon ranging, or beacons combined with one of the other two.
 * Callers register as passive or active listeners, and these counts decide when the chosen client
 * connects, which request it runs and when it disconnects. setup must run before the first
 * register call, because the register paths call the client without a null check. Every client
 * sends fixes to one shared dispatcher. Static helpers format distances and test whether a point
 * lies inside a polygon.
 */
package fr.talrira.core;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;

import org.jetbrains.annotations.NotNull;

/**
 * A single constant makes this a process-wide instance. The constructor runs on first access and
 * reads App.get(), so the App must already exist at that point.
 */
public enum Locations
{
	LISTENER;

	/**
	 * Shared sink to which every client forwards its fixes; it wraps each fix in an Event and
	 * posts it on Events.GEOLOCATION.
	 */
	private static final GeoLocationListener DISPATCHER;
	/**
	 * Prints at most one decimal digit and is used only for kilometre values, so 1.0 prints as "1"
	 * and 2.5 as "2.5".
	 */
	private static final NumberFormat mDistanceFormat = new DecimalFormat( "0.#" );
	/**
	 * True when Play Services are required, or when they are allowed and reported available; in
	 * that case the fused provider replaces the platform LocationManager.
	 */
	private final boolean mGMS;
	private final boolean mWearable;
	/**
	 * Stays null until setup runs. Both getLocation overloads handle null, but register and
	 * registerActive do not.
	 */
	private GeoLocationClient mClient;
	/**
	 * Records whether this enum has asked for a connection. It is separate from the client's own
	 * state and makes connect and disconnect idempotent.
	 */
	private boolean mConnected = false;
	/**
	 * Number of outstanding register calls; the first increment and the last decrement are the
	 * ones that change the client.
	 */
	private int mPassiveRequests = 0;
	private int mActiveRequests = 0;
	/**
	 * Built once so that the same object is passed on every call. The clients compare requests by
	 * reference and skip one that is already in force.
	 */
	private final GeoLocationRequest mPassiveRequest;
	private final GeoLocationRequest mActiveRequest;

	static
	{
		DISPATCHER = new GeoLocationListener()
		{
			@Override
			public void onLocationChanged( @NotNull final Location location )
			{
				Events.GEOLOCATION.post( new Event( location ) );
			}
		};
	}

	private Locations()
	{
		final App app = App.get();

		mWearable = app instanceof OnWearableDevice;
		// && binds tighter than ||, so a required flag alone selects Play Services without any
		// availability check.
		mGMS = app.arePlayServicesRequired() || app.usePlayServicesWhenAvailable() && GooglePlayServicesUtil.isGooglePlayServicesAvailable( app ) == ConnectionResult.SUCCESS;

		// Beacon-only setups get beacon requests. When beacons and GPS are combined, the requests
		// stay GMS or Base, and CombineClients derives a beacon request from them.
		if (app.useBeacons() && !app.useGps())
		{
			mPassiveRequest = createPassiveLocationRequest( new BeaconLocationRequest() );
			mActiveRequest = createActiveLocationRequest( new BeaconLocationRequest() );
		}
		else
		{
			mPassiveRequest = createPassiveLocationRequest( mGMS ? new GMSLocationRequest() : new BaseLocationRequest() );
			mActiveRequest = createActiveLocationRequest( mGMS ? new GMSLocationRequest() : new BaseLocationRequest() );
		}
	}

	@NotNull
	private GeoLocationRequest createPassiveLocationRequest(@NotNull GeoLocationRequest request)
	{
		// Passive profile: fixes at most every 2 s, a nominal interval of 60 s, balanced power,
		// and only after 100 m of movement.
		request.setFastestInterval( 2000L );
		request.setInterval( 60000L );
		request.setPriority( Priority.BALANCED_POWER_ACCURACY );
		request.setSmallestDisplacement( 100.F );

		return request;
	}

	@NotNull
	private GeoLocationRequest createActiveLocationRequest(@NotNull GeoLocationRequest request)
	{
		// Active profile: fixes at most every 300 ms, a nominal interval of 1 s, high accuracy,
		// and no displacement filter.
		request.setFastestInterval( 300L );
		request.setInterval( 1000L );
		request.setPriority( Priority.HIGH_ACCURACY );
		request.setSmallestDisplacement( 0 );

		return request;
	}

	/**
	 * Builds the client that fits the App flags. The callbacks read the mClient field when they
	 * fire, so connection events from any sub-client reach whichever client setup stored; a GMS
	 * client uses them to issue its pending request once the API connects.
	 */
	void setup( @NotNull final Context context )
	{
		final ConnectionCallbacks callbacks = new ConnectionCallbacks()
		{
			@Override
			public void onConnected()
			{
				mClient.connected();
			}

			@Override
			public void onDisconnected()
			{
				mClient.disconnected();
			}
		};
		final App app = App.get();

		// Beacons plus GPS wrap a beacon client and a GMS or platform client in CombineClients.
		if (app.useBeacons() && app.useGps())
			mClient = new CombineClients( mGMS ? new GMSLocationClient( context, callbacks ) : new BaseLocationClient( context, callbacks, mWearable ), new BeaconsClient( callbacks ) );
		else if (app.useBeacons())
			mClient = new BeaconsClient( callbacks );
		else
			mClient = mGMS ? new GMSLocationClient( context, callbacks ) : new BaseLocationClient( context, callbacks, mWearable );
	}

	/**
	 * The flag is set even while mClient is null, so a later setup does not connect by itself.
	 */
	private void connect()
	{
		if( !mConnected )
		{
			mConnected = true;

			if( mClient != null )
				mClient.connect();
		}
	}

	private void disconnect()
	{
		if( mConnected )
		{
			mConnected = false;

			// Disconnects the client only when it reports a connection in progress or established;
			// the flag is cleared either way.
			if( mClient != null && ( mClient.isConnecting() || mClient.isConnected() ) )
				mClient.disconnect();
		}
	}

	/**
	 * Only the first passive registration acts, and only when no active registration holds the
	 * client, because the active request takes precedence. Each further call only raises the
	 * count.
	 */
	public void register()
	{
		if( ++mPassiveRequests == 1 )
		{
			if( mActiveRequests == 0 )
			{
				connect();

				mClient.requestLocationUpdates( mPassiveRequest );
			}
		}
	}

	public void unregister()
	{
		// The client is released only when both counts reach zero; otherwise the active request
		// stays in force.
		if( --mPassiveRequests == 0 )
		{
			if( mActiveRequests == 0 )
				disconnect();
		}
	}

	/**
	 * The first active registration switches the client to the active request. connect() does
	 * nothing if passive users already connected it.
	 */
	public void registerActive()
	{
		if( ++mActiveRequests == 1 )
		{
			connect();

			mClient.requestLocationUpdates( mActiveRequest );
		}
	}

	public void unregisterActive()
	{
		// When the last active user leaves, the client returns to the passive request if passive
		// users remain, or disconnects otherwise.
		if( --mActiveRequests == 0 )
		{
			if( mPassiveRequests == 0 )
				disconnect();
			else
				mClient.requestLocationUpdates( mPassiveRequest );
		}
	}

	/**
	 * Returns the last known fix only if it is at most duration ms older than time; otherwise it
	 * returns null. For example, with time 10000, duration 5000 and a fix at 4000, the age is 6000
	 * > 5000, so the result is null. Without a client, the platform passive provider is read
	 * directly. With a client that is not connected, the result is null.
	 */
	public Location getLocation( final long time, final long duration )
	{
		final Location location;

		if (mClient == null)
		{
			final LocationManager manager = (LocationManager) App.get().getSystemService( Context.LOCATION_SERVICE );
			final Location last_known = manager.getLastKnownLocation( LocationManager.PASSIVE_PROVIDER );

			if (last_known == null)
				location = null;
			else if (time - last_known.getTime() > duration)
				location = null;
			else
				location = last_known;
		}
		else if (mClient.isConnected())
		{
			final Location last_known = mClient.getLastLocation();

			if (last_known == null)
				location = null;
			else if (time - last_known.getTime() > duration)
				location = null;
			else
				location = last_known;
		}
		else
			location = null;

		return location;
	}

	/**
	 * Same source order as the overload above but with no age check, and it never returns null:
	 * the configured default location fills in when no fix exists or the client is not connected.
	 */
	@NotNull
	public Location getLocation()
	{
		final Location location;

		if (mClient == null)
		{
			final LocationManager manager = (LocationManager) App.get().getSystemService( Context.LOCATION_SERVICE );
			final Location last_known = manager.getLastKnownLocation( LocationManager.PASSIVE_PROVIDER );

			if (last_known == null)
				location = getDefaultLocation();
			else
				location = last_known;
		}
		else if (mClient.isConnected())
		{
			final Location last_known = mClient.getLastLocation();

			if (last_known == null)
				location = getDefaultLocation();
			else
				location = last_known;
		}
		else
			location = getDefaultLocation();

		return location;
	}

	@NotNull
	public Location getLocationOrOverride()
	{
		final Location location = getLocationOverride();

		// A location stored in the preferences takes precedence over any sensed fix.
		return location == null ? getLocation() : location;
	}

	@NotNull
	public Location getDefaultLocation()
	{
		// The provider name "App" marks the fix as synthetic. Its coordinates come from the App
		// centre for the current source, with a nominal accuracy of 100 m.
		final Location location = new Location( "App" );
		final App.Geolocation center = App.Geolocation.CENTER;
		final String source = App.get().getSource();

		location.setLatitude( center.getLatitude( source ) );
		location.setLongitude( center.getLongitude( source ) );
		location.setAccuracy( 100 );

		return location;
	}

	public Location getLocationOverride()
	{
		final Location location = new Location( "Override" );
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( App.get() );
		assert preferences != null;
		// NaN serves as the absent marker, so both the "latitude" and "longitude" keys must hold
		// numbers for an override to exist; otherwise the method returns null.
		final float latitude = preferences.getFloat( "latitude", Float.NaN );
		final float longitude = preferences.getFloat( "longitude", Float.NaN );

		if( !Float.isNaN( latitude ) && !Float.isNaN( longitude ) )
		{
			location.setLatitude( latitude );
			location.setLongitude( longitude );
			location.setAccuracy( 100 );
		}
		else
			return null;

		return location;
	}

	/**
	 * Up to 950 the distance is rounded to the nearest 50 m: 730 gives round(14.6) = 15, shown as
	 * "750 m". Above 950 it is rounded to the nearest half kilometre: 2300 gives round(4.6) = 5 ×
	 * 0.5, shown as "2.5 km", and 951 gives round(1.902) = 2 × 0.5, shown as "1 km".
	 */
	@NotNull
	public static String formatDistance(float distance) {
		final String result;

		if( distance <= 950 ) {
			distance = Math.round( distance / 50 ) * 50;

			result = (int) distance + " m";
		} else {
			distance = Math.round( distance / 500 ) * .5F;

			result = mDistanceFormat.format( distance ) + " km";
		}

		return result;
	}

	// Ray-casting point-in-polygon test
	public static boolean inside( final @NotNull Location target, final @NotNull Coordinates[] polygon )
	{
		final int length = polygon.length;
		boolean result = false;

		// Fewer than three vertices cannot enclose an area, so the result is false.
		if ( length < 3 )
			result = false;
		else
		{
			// Latitude serves as x and longitude as y in a flat plane; no spherical correction is
			// applied.
			final double x = target.getLatitude();
			final double y = target.getLongitude();

			if ( Double.isNaN( x ) || Double.isNaN( y ) )
				result = false;
			else
			{
				boolean inside = false;
				Coordinates n1;
				Coordinates n2;

				// j trails i, so each pass tests the edge from polygon[j] to polygon[i], and the
				// first pass covers the closing edge from the last vertex back to the first.
				for ( int i = 0, j = length - 1; i < length; i++)
				{
					n1 = polygon[ i ];
					n2 = polygon[ j ];

					// An edge counts when it straddles the line at longitude y and its crossing
					// point lies at a greater latitude than x. The straddle test also guarantees
					// that the two longitudes differ, so the division is defined. For the square
					// (0,0),(0,10),(10,10),(10,0) and the point (5,5), only the edge from (10,0)
					// to (10,10) qualifies (5 < 10), giving one crossing, so the point is inside.
					if ( n1.longitude > y != n2.longitude > y && x < ( n2.latitude - n1.latitude ) * ( y - n1.longitude ) / ( n2.longitude - n1.longitude ) + n1.latitude)
						inside = !inside;

					j = i;
				}

				result = inside;
			}
		}

		return result;
	}

	/**
	 * Payload posted on Events.GEOLOCATION. The private constructor means only this enum's
	 * dispatcher creates instances.
	 */
	public static final class Event implements Events.Event
	{
		public final Location location;

		private Event( @NotNull final Location location )
		{
			this.location = location;
		}
	}

	/**
	 * Pairs a ranged beacon with the wall-clock time in ms when it was last seen; BeaconsClient
	 * uses the time to expire entries and to break ties.
	 */
	public static class MyBeacon
	{
		private Beacon beacon;
		private Long time;

		public MyBeacon( @NonNull Beacon beacon, @NonNull Long time )
		{
			this.beacon = beacon;
			this.time = time;
		}

		public Beacon getBeacon() {
			return beacon;
		}

		public void setBeacon( @NonNull Beacon beacon ) {
			this.beacon = beacon;
		}

		public Long getTime() {
			return time;
		}

		public void setTime( @NonNull Long time ) {
			this.time = time;
		}
	}

	/**
	 * Fans every call out to a beacon client and one other client. It connects the beacon client
	 * first and disconnects it last.
	 */
	private static class CombineClients implements GeoLocationClient
	{
		private final BeaconsClient mBeaconClient;
		private final GeoLocationClient mGeoLocationClient;

		public CombineClients(@NonNull GeoLocationClient localisationClient, @NonNull BeaconsClient beaconsClient)
		{
			mBeaconClient = beaconsClient;
			mGeoLocationClient = localisationClient;
		}

		@Override
		public void connect()
		{
			mBeaconClient.connect();
			mGeoLocationClient.connect();
		}

		@Override
		public void disconnect()
		{
			mGeoLocationClient.disconnect();
			mBeaconClient.disconnect();
		}

		@Override
		public void connected()
		{
			// Forwards the notification only to sub-clients that report themselves connected. For
			// the GMS side this is the point where the pending request is issued.
			if (mBeaconClient.isConnected())
				mBeaconClient.connected();

			if (mGeoLocationClient.isConnected())
				mGeoLocationClient.connected();
		}

		@Override
		public void disconnected()
		{
			mBeaconClient.disconnected();
			mGeoLocationClient.disconnected();
		}

		@Override
		public boolean isConnecting()
		{
			return mBeaconClient.isConnecting() || mGeoLocationClient.isConnecting();
		}

		@Override
		public boolean isConnected()
		{
			// Counts as connected when either side is, so getLocation may query it while only one
			// source works.
			return mBeaconClient.isConnected() || mGeoLocationClient.isConnected();
		}

		@Override
		public Location getLastLocation()
		{
			// A beacon-derived position wins whenever one exists; otherwise the GPS or fused fix
			// is used.
			return ( mBeaconClient.getLastLocation() == null ) ? mGeoLocationClient.getLastLocation() : mBeaconClient.getLastLocation();
		}

		@Override
		public void requestLocationUpdates( @NotNull GeoLocationRequest request )
		{
			// The other client gets the request as given. The beacon side gets a copy with half
			// the interval: a GMS passive request of 60000 ms yields 30000 ms, with the 2000 ms
			// fastest interval and the 100 m displacement unchanged. A Base request always maps to
			// balanced priority. Any other request type throws.
			mGeoLocationClient.requestLocationUpdates( request );
			final BeaconLocationRequest beaconLocationRequest = new BeaconLocationRequest();

			if (request instanceof GMSLocationRequest)
			{
				final GMSLocationRequest r = (GMSLocationRequest) request;
				beaconLocationRequest.setFastestInterval( r.mDelegate.getFastestInterval() );
				beaconLocationRequest.setInterval( r.mDelegate.getInterval() / 2 );
				beaconLocationRequest.setSmallestDisplacement( r.mDelegate.getSmallestDisplacement() );
				beaconLocationRequest.setPriority(  r.mDelegate.getPriority() == com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY ? Priority.HIGH_ACCURACY : Priority.BALANCED_POWER_ACCURACY );
			}
			else if (request instanceof BaseLocationRequest)
			{
				final BaseLocationRequest r = (BaseLocationRequest) request;
				beaconLocationRequest.setFastestInterval( r.mFastestInterval );
				beaconLocationRequest.setInterval( r.mInterval / 2 );
				beaconLocationRequest.setSmallestDisplacement( r.mDisplacement );
				beaconLocationRequest.setPriority( Priority.BALANCED_POWER_ACCURACY );
			}
			else
				throw new RuntimeException( "Unsupported GeoLocationClient" );

			mBeaconClient.requestLocationUpdates( beaconLocationRequest );
		}
	}

	/**
	 * Notifications that a client sends back to the enum; setup routes them to the current
	 * client's connected and disconnected methods.
	 */
	private interface ConnectionCallbacks
	{
		void onConnected();

		void onDisconnected();
	}

	/**
	 * Platform LocationManager client. "Connected" is only a local flag, so connect completes at
	 * once and reports onConnected synchronously.
	 */
	private static class BaseLocationClient implements GeoLocationClient
	{
		private final boolean mWearable;
		private final LocationManager mDelegate;
		private final BaseLocationListener mListener = new BaseLocationListener( DISPATCHER );
		private final ConnectionCallbacks mCallbacks;
		private boolean mConnected = false;
		/**
		 * The request now in force; null means no updates are registered with the LocationManager.
		 */
		private BaseLocationRequest mRequest = null;

		public BaseLocationClient(@NotNull Context context, @NotNull ConnectionCallbacks connectionCallback, final boolean wearable)
		{
			mDelegate = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
			mWearable = wearable;
			assert mDelegate != null;

			mCallbacks = connectionCallback;
		}

		@Override
		public void connect()
		{
			if( !mConnected )
			{
				mConnected = true;

				// A request stored before connecting is registered now.
				if( mRequest != null )
				{
					final BaseLocationRequest request = mRequest;
					final String provider;

					// A null provider means high accuracy, so one is chosen: on a wearable,
					// "remote_gps" if listed, then GPS, then the best enabled fine-accuracy
					// provider; on other devices, GPS and then the best provider. Balanced
					// requests arrive with the passive provider set.
					if( request.mProvider == null )
					{
						final List<String> allProviders = mDelegate.getAllProviders();

						if( mWearable )
						{
							if( allProviders.contains( "remote_gps" ) )
								provider = "remote_gps";
							else if( allProviders.contains( LocationManager.GPS_PROVIDER ) )
								provider = LocationManager.GPS_PROVIDER;
							else
							{
								final Criteria criteria = new Criteria();

								criteria.setAccuracy( Criteria.ACCURACY_FINE );
								provider = mDelegate.getBestProvider( criteria, true );
							}
						}
						else if( allProviders.contains( LocationManager.GPS_PROVIDER ) )
							provider = LocationManager.GPS_PROVIDER;
						else
						{
							final Criteria criteria = new Criteria();

							criteria.setAccuracy( Criteria.ACCURACY_FINE );
							provider = mDelegate.getBestProvider( criteria, true );
						}
					}
					else
						provider = request.mProvider;

					// The minimum time between updates is the fastest interval, for example 300 ms
					// for the active profile, together with the displacement as the minimum
					// distance.
					mDelegate.requestLocationUpdates( provider, request.mFastestInterval, request.mDisplacement, mListener );
				}

				mCallbacks.onConnected();
			}
		}

		@Override
		public void disconnect()
		{
			if( mConnected )
			{
				// The request is cleared together with the updates, so after a reconnect nothing
				// is registered until requestLocationUpdates runs again, which register and
				// registerActive do right after connect.
				if( mRequest != null )
				{
					mDelegate.removeUpdates( mListener );

					mRequest = null;
				}

				mConnected = false;

				mCallbacks.onDisconnected();
			}
		}

		@Override
		public void connected()
		{
		}

		@Override
		public void disconnected()
		{
		}

		@Override
		public boolean isConnecting()
		{
			return false;
		}

		@Override
		public boolean isConnected()
		{
			return mConnected;
		}

		@Override
		public Location getLastLocation()
		{
			// Reads the passive provider, which returns the newest fix any provider produced.
			return mDelegate.getLastKnownLocation( "passive" );
		}

		@Override
		public void requestLocationUpdates( @NotNull GeoLocationRequest request )
		{
			// Requests are compared by reference, so passing the same object twice does nothing.
			// The cast requires a BaseLocationRequest. While disconnected the request is only
			// stored, and connect registers it later.
			if( mRequest != request )
			{
				final BaseLocationRequest r = (BaseLocationRequest) request;
				final boolean remove = mRequest != null;

				mRequest = r;

				if( mConnected )
				{
					if (remove)
						mDelegate.removeUpdates( mListener );

					final String provider;

					if( r.mProvider == null )
					{
						final List<String> allProviders = mDelegate.getAllProviders();

						if( mWearable )
						{
							if( allProviders.contains( "remote_gps" ) )
								provider = "remote_gps";
							else if( allProviders.contains( LocationManager.GPS_PROVIDER ) )
								provider = "gps";
							else
							{
								final Criteria criteria = new Criteria();

								criteria.setAccuracy( Criteria.ACCURACY_FINE );
								provider = mDelegate.getBestProvider( criteria, true );
							}
						}
						else if( allProviders.contains( LocationManager.GPS_PROVIDER ) )
							provider = LocationManager.GPS_PROVIDER;
						else
						{
							final Criteria criteria = new Criteria();

							criteria.setAccuracy( Criteria.ACCURACY_FINE );
							provider = mDelegate.getBestProvider( criteria, true );
						}
					}
					else
						provider = r.mProvider;

					mDelegate.requestLocationUpdates( provider, r.mFastestInterval, r.mDisplacement, mListener );

					// Replays the last known fix at once, so listeners get a position without
					// waiting for the first update.
					final Location location = getLastLocation();

					if( location != null )
						mListener.onLocationChanged( location );
				}
			}
		}
	}

	/**
	 * Adapts the platform listener to the shared dispatcher; status and provider changes are
	 * ignored.
	 */
	private static class BaseLocationListener implements GeoLocationListener, android.location.LocationListener
	{
		private final GeoLocationListener mDelegate;

		public BaseLocationListener(@NotNull GeoLocationListener listener)
		{
			mDelegate = listener;
		}

		@Override
		public void onLocationChanged( @NotNull Location location )
		{
			mDelegate.onLocationChanged( location );
		}

		@Override
		public void onStatusChanged( String s, int i, Bundle bundle )
		{
		}

		@Override
		public void onProviderEnabled( @NotNull String s )
		{
		}

		@Override
		public void onProviderDisabled( String s )
		{
		}
	}

	/**
	 * Priority is kept only as a provider choice: high accuracy leaves the provider null so the
	 * client picks one, and balanced uses the passive provider, which only receives fixes that
	 * other apps request. The defaults are 100 ms fastest, 1000 ms nominal and 0 m displacement.
	 */
	private static class BaseLocationRequest implements GeoLocationRequest
	{
		private String mProvider;
		private long mFastestInterval = 100;
		private long mInterval = 1000;
		private float mDisplacement = 0;

		@Override
		public void setFastestInterval( long ms )
		{
			mFastestInterval = ms;
		}

		@Override
		public void setInterval( long ms )
		{
			mInterval = ms;
		}

		@Override
		public void setPriority( @NotNull Priority priority )
		{
			switch( priority )
			{
				case HIGH_ACCURACY:
					mProvider = null;
					break;

				case BALANCED_POWER_ACCURACY:
					mProvider = "passive";
					break;
			}
		}

		@Override
		public void setSmallestDisplacement( float distance )
		{
			mDisplacement = distance;
		}
	}

	/**
	 * Fused provider client. GoogleApiClient connects asynchronously, so the stored request is
	 * issued in connected() once the API reports it is connected. The last fix is kept in the
	 * private "GMSLocation" preferences so it is available across instances.
	 */
	private static class GMSLocationClient implements GeoLocationClient
	{
		private final GoogleApiClient mApiClient;
		private final SharedPreferences mPrefs;
		/**
		 * Null fixes are dropped before they reach the dispatcher.
		 */
		private final LocationListener mListener = new LocationListener()
		{
			@Override
			public void onLocationChanged( final Location location )
			{
				if( location != null )
					DISPATCHER.onLocationChanged( location );
			}
		};
		private Location mLastLocation = null;
		private GMSLocationRequest mRequest = null;

		public GMSLocationClient(@NotNull Context context, @NotNull final ConnectionCallbacks connectionCallbacks)
		{
			mApiClient = new GoogleApiClient.Builder( context, new GoogleApiClient.ConnectionCallbacks()
			{
				@Override
				public void onConnected(Bundle bundle)
				{
					connectionCallbacks.onConnected();
				}

				@Override
				public void onConnectionSuspended(int i)
				{
					// A suspension is reported as a disconnect, and a later onConnected re-issues
					// the request through connected().
					connectionCallbacks.onDisconnected();
				}
			}, new GoogleApiClient.OnConnectionFailedListener()
			{
				// Nothing is forwarded on a failed connection, so the enum's mConnected flag stays
				// set.
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult)
				{
				}
			} )
					.addApi( LocationServices.API )
					.build();
			mPrefs = App.get().getSharedPreferences( "GMSLocation", Context.MODE_PRIVATE );

			// A nonzero "date" marks a saved fix. Its "loc" value holds the Location's parcel
			// bytes in Base64, which are unmarshalled and read back through Location.CREATOR.
			if( mPrefs.getLong( "date", 0 ) != 0 )
			{
				final String b64Loc = mPrefs.getString( "loc", null );

				if( b64Loc != null )
				{
					final byte[] bytes = Base64.decode( b64Loc, Base64.DEFAULT );
					final Parcel parcel = Parcel.obtain();

					parcel.unmarshall( bytes, 0, bytes.length );
					parcel.setDataPosition( 0 );

					final Location location = Location.CREATOR.createFromParcel( parcel );

					parcel.recycle();

					mLastLocation = location;
				}
			}
		}

		@Override
		public void connect()
		{
			mApiClient.connect();
		}

		@Override
		public void disconnect()
		{
			// After disconnecting, the cached fix is saved as Base64 parcel bytes with its time
			// under "date". A fix whose time is 0 would therefore not be restored.
			mApiClient.disconnect();

			if( mLastLocation != null )
			{
				final Parcel parcel = Parcel.obtain();

				mLastLocation.writeToParcel( parcel, 0 );

				final byte[] bytes = parcel.marshall();

				parcel.recycle();

				mPrefs.edit().putLong( "date", mLastLocation.getTime() ).putString( "loc", Base64.encodeToString( bytes, Base64.DEFAULT ) ).apply();
			}
		}

		@Override
		public void connected()
		{
			// Called through the connection callbacks once the API connects; issues the request
			// stored while the client was disconnected.
			final GMSLocationRequest r = mRequest;

			if( r != null )
				LocationServices.FusedLocationApi.requestLocationUpdates( mApiClient, r.mDelegate, mListener );
		}

		@Override
		public void disconnected()
		{
		}

		@Override
		public boolean isConnecting()
		{
			return mApiClient.isConnecting();
		}

		@Override
		public boolean isConnected()
		{
			return mApiClient.isConnected();
		}

		@Override
		public Location getLastLocation()
		{
			// A fused fix refreshes the cache. When the fused API has none, the cached fix,
			// possibly restored from preferences, is returned, so the result is null only when
			// both are empty.
			final Location loc = LocationServices.FusedLocationApi.getLastLocation( mApiClient );

			if( loc == null )
			{
				if( mLastLocation != null )
					return mLastLocation;
			}
			else
				mLastLocation = loc;

			return loc;
		}

		@Override
		public void requestLocationUpdates( @NotNull GeoLocationRequest request )
		{
			// Same reference check as the platform client. While disconnected the request is only
			// stored, and connected() issues it.
			if( mRequest != request )
			{
				final GMSLocationRequest r = (GMSLocationRequest) request;
				final boolean remove = mRequest != null;

				mRequest = r;

				if( isConnected() )
				{
					final FusedLocationProviderApi api = LocationServices.FusedLocationApi;

					if( remove )
						api.removeLocationUpdates( mApiClient, mListener );

					api.requestLocationUpdates( mApiClient, r.mDelegate, mListener );
				}
			}
		}
	}

	/**
	 * Forwards each setting to a Play Services LocationRequest, which is what the fused API
	 * receives.
	 */
	private static class GMSLocationRequest implements GeoLocationRequest
	{
		private final LocationRequest mDelegate = LocationRequest.create();

		@Override
		public void setFastestInterval( long ms )
		{
			mDelegate.setFastestInterval( ms );
		}

		@Override
		public void setInterval( long ms )
		{
			mDelegate.setInterval( ms );
		}

		@Override
		public void setPriority( @NotNull Priority priority )
		{
			switch( priority )
			{
				case HIGH_ACCURACY:
					mDelegate.setPriority( com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY );
					break;

				case BALANCED_POWER_ACCURACY:
					mDelegate.setPriority( com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY );
					break;
			}
		}

		@Override
		public void setSmallestDisplacement( float distance )
		{
			mDelegate.setSmallestDisplacement( distance );
		}
	}

	/**
	 * Beacon ranging client that binds to the beacon service as a BeaconConsumer. connect only
	 * reports success; binding happens in requestLocationUpdates. Ranging results travel over a
	 * private EventBus to onEventMainThread, which picks the closest recent beacon, and
	 * getLastLocation maps that beacon's address to a position supplied by App.
	 */
	private static class BeaconsClient implements BeaconConsumer, GeoLocationClient
	{
		/**
		 * greenrobot EventBus delivers to methods named onEventMainThread on the main thread, so
		 * beacon bookkeeping runs on the main thread and not on the ranging callback's thread.
		 */
		public final EventBus BUS = new EventBus();
		private final ConnectionCallbacks mCallbacks;
		private final BeaconManager mBeaconManager;
		private Beacon lastBeacon = null;
		/**
		 * Null identifiers match every beacon.
		 */
		private Region mRegion = new Region( "Region", null, null, null );
		private boolean mBusy = false;
		private Map<String, MyBeacon> mBeacons = new HashMap<>();
		/**
		 * Set once a request has configured scan periods, so the service-connect defaults do not
		 * overwrite them.
		 */
		private boolean mPeriodsRequested = false;

		public BeaconsClient( @NotNull ConnectionCallbacks connectionCallbacks )
		{
			mCallbacks = connectionCallbacks;
			mBeaconManager = BeaconManager.getInstanceForApplication( App.get() );
			// Registers the layout string with the manager's parsers so ranging can recognise
			// these beacons.
			mBeaconManager.getBeaconParsers().add( new BeaconParser().setBeaconLayout( "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24" ) );

			BUS.register( this );
		}

		@Override
		public void onBeaconServiceConnect()
		{
			// Unless a request already set the periods, scans for 1.1 s with 0.3 s pauses; distance
			// samples older than 30 s are no longer used for averaging.
			if( !mPeriodsRequested )
			{
				mBeaconManager.setForegroundBetweenScanPeriod( 300 );
				mBeaconManager.setForegroundScanPeriod( 1100 );
			}
			// Distance samples older than 30 s are no longer averaged.
			RangedBeacon.setSampleExpirationMilliseconds( 30000 );

			mBeaconManager.setRangeNotifier( new RangeNotifier()
			{
				@Override
				public void didRangeBeaconsInRegion( @NonNull final Collection<Beacon> beacons, final Region region )
				{
					BUS.post( new BeaconEvent( beacons ) );
				}
			} );

			try
			{
				mBeaconManager.startRangingBeaconsInRegion( mRegion );
			}
			catch( final RemoteException e )
			{
				throw new RuntimeException( e );
			}
		}

		@Override
		public Context getApplicationContext()
		{
			return App.get();
		}

		@Override
		public void unbindService( @NotNull ServiceConnection serviceConnection )
		{
			App.get().unbindService( serviceConnection );
		}

		@Override
		public boolean bindService( @NonNull Intent intent, @NonNull ServiceConnection serviceConnection, int i )
		{
			return App.get().bindService( intent, serviceConnection, i );
		}

		public void onEventMainThread( @NonNull final BeaconEvent e )
		{
			// An event that arrives while a previous one is still being handled is skipped.
			if (!mBusy)
			{
				mBusy = true;

				// Entries are keyed by Bluetooth address, so seeing a beacon again replaces its
				// entry and refreshes its time.
				for (Beacon b : e.beacons)
					mBeacons.put( b.getBluetoothAddress(), new MyBeacon( b, new Date().getTime() ) );

				double shortest = Double.POSITIVE_INFINITY;
				MyBeacon closestBeacon = null;

				// Drop beacons not seen recently and keep the closest (most recent on ties)
				for ( Iterator<Map.Entry<String, MyBeacon>> it = mBeacons.entrySet().iterator(); it.hasNext(); )
				{
					final Map.Entry<String, MyBeacon> entry = it.next();

					final Beacon beacon = entry.getValue().getBeacon();
					final String address = entry.getKey();
					final String name = beacon.getBluetoothName();
					final double distance = beacon.getDistance();

					// An entry expires 50 s after its last sighting: one seen at 0 ms is removed
					// at 50001 ms, because 50000 < 50001.
					if ( entry.getValue().getTime() + 50000 < new Date().getTime() )
					{
						it.remove();
						Log.d( "Beacons", "Remove beacon : " + beacon.getBluetoothAddress() );
					}
					else if ( distance < shortest || ( distance == shortest && closestBeacon != null && closestBeacon.getTime() < entry.getValue().getTime() ) )
					{
						shortest = distance;
						closestBeacon = entry.getValue();
					}
				}

				// When every entry has expired, no beacon is selected and getLastLocation returns
				// null.
				lastBeacon = ( closestBeacon == null ) ? null : closestBeacon.beacon;

				mBusy = false;
			}
		}

		@Override
		public void connect()
		{
			// Reports the connection immediately, because the service binding starts in
			// requestLocationUpdates.
			mCallbacks.onConnected();
		}

		@Override
		public void disconnect()
		{
			try
			{
				// A failure to stop ranging is ignored so that unbinding and the disconnect notice
				// still happen.
				mBeaconManager.stopRangingBeaconsInRegion( mRegion );
			}
			catch( final RemoteException e )
			{
			}

			mBeaconManager.unbind( this );
			mCallbacks.onDisconnected();
		}

		@Override
		public void connected()
		{
		}

		@Override
		public void disconnected()
		{
		}

		@Override
		public boolean isConnecting()
		{
			return false;
		}

		@Override
		public boolean isConnected()
		{
			// Tied to the service binding, which only exists after a beacon request has been made.
			return mBeaconManager.isBound( this );
		}

		@Override
		public Location getLastLocation()
		{
			// Looks up the closest beacon's address in the App beacon map and casts the entry to a
			// Location. The result is null when no beacon is selected or the map is absent.
			return lastBeacon == null || App.get().getBeaconsLocation() == null ? null : (Location) App.get().getBeaconsLocation().get( lastBeacon.getBluetoothAddress() );
		}

		@Override
		public void requestLocationUpdates(@NotNull GeoLocationRequest request)
		{
			// Only beacon requests are accepted; others are ignored. High accuracy pauses for the
			// fastest interval between 1100 ms scans, for example 300 ms in the active profile.
			// Balanced pauses for the nominal interval between 1000 ms scans, for example 60000 ms
			// in a beacon-only passive profile or 30000 ms through CombineClients. Any other
			// priority uses 5000 ms pauses.
			if( request instanceof BeaconLocationRequest )
			{
				mBeaconManager.bind( this );

				final BeaconLocationRequest r = (BeaconLocationRequest) request;

				switch( r.mDelegate.getPriority() )
				{
					case com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY:
						Log.w( "", "wait : " + r.mDelegate.getFastestInterval() + " ms" );
						mBeaconManager.setForegroundBetweenScanPeriod( r.mDelegate.getFastestInterval() );
						mBeaconManager.setForegroundScanPeriod( 1100 );
						break;

					case com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
						Log.w( "", "wait : " + r.mDelegate.getInterval() + " ms" );
						mBeaconManager.setForegroundBetweenScanPeriod( r.mDelegate.getInterval() );
						mBeaconManager.setForegroundScanPeriod( 1000 );
						break;

					default:
						mBeaconManager.setForegroundBetweenScanPeriod( 5000 );
						mBeaconManager.setForegroundScanPeriod( 1000 );
						break;
				}

				mPeriodsRequested = true;

				try
				{
					// Periods are pushed at once only while bound. Otherwise they take effect on
					// binding, and onBeaconServiceConnect leaves them alone because
					// mPeriodsRequested is set.
					if( mBeaconManager.isBound( this ) )
						mBeaconManager.updateScanPeriods();
				}
				catch( RemoteException e )
				{
					Log.e( "Locations", e.getMessage() );
				}
			}
		}

		/**
		 * Carries one ranging cycle's beacons across the private bus.
		 */
		private class BeaconEvent
		{
			public final Collection<Beacon> beacons;

			public BeaconEvent( @NonNull final Collection<Beacon> beacons )
			{
				this.beacons = beacons;
			}
		}
	}
	
	/**
	 * Stores scan settings in a Play Services LocationRequest that only BeaconsClient reads; it
	 * reads the priority and intervals back to choose scan periods.
	 */
	private static class BeaconLocationRequest implements GeoLocationRequest
	{
		private final LocationRequest mDelegate = LocationRequest.create();

		@Override
		public void setFastestInterval( final long ms )
		{
			mDelegate.setFastestInterval( ms );
		}

		@Override
		public void setInterval( final long ms )
		{
			mDelegate.setInterval( ms );
		}

		@Override
		public void setPriority( @NotNull final Priority priority )
		{
			switch( priority )
			{
				case HIGH_ACCURACY:
					mDelegate.setPriority( com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY );
					break;

				case BALANCED_POWER_ACCURACY:
					mDelegate.setPriority( com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY );
					break;
			}
		}

		@Override
		public void setSmallestDisplacement( final float distance )
		{
			mDelegate.setSmallestDisplacement( distance );
		}
	}

	/**
	 * Client-neutral accuracy level; each request type maps it to its own settings.
	 */
	public enum Priority
	{
		BALANCED_POWER_ACCURACY,
		HIGH_ACCURACY
	}

	/**
	 * Common settings for all request types. Each client casts to its own implementation, so
	 * request and client types must match: Base with Base, GMS with GMS, beacon with beacons,
	 * while CombineClients accepts GMS or Base.
	 */
	private interface GeoLocationRequest
	{
		void setFastestInterval( long ms );

		void setInterval( long ms );

		void setPriority( @NotNull Priority priority );

		void setSmallestDisplacement( float distance );
	}

	/**
	 * connect and disconnect ask for a change of state, and connected and disconnected are
	 * notifications that come back through ConnectionCallbacks.
	 */
	private interface GeoLocationClient
	{
		void connect();

		void disconnect();

		void connected();

		void disconnected();

		boolean isConnecting();

		boolean isConnected();

		Location getLastLocation();

		void requestLocationUpdates( @NotNull GeoLocationRequest request );
	}

	private interface GeoLocationListener
	{
		void onLocationChanged( @NotNull Location location );
	}

	/**
	 * Coordinates are held as floats, so the double constructor narrows both values.
	 */
	public static class Coordinates
	{
		public final float latitude;
		public final float longitude;

		public Coordinates( final float latitude, final float longitude )
		{
			super();

			this.latitude = latitude;
			this.longitude = longitude;
		}

		public Coordinates( final double latitude, final double longitude )
		{
			super();

			this.latitude = (float) latitude;
			this.longitude = (float) longitude;
		}
	}
}
