/*
 * Shows a route as a full-screen dialog with a map and a horizontal pager of its points of
 * interest, and plays a sound and can open the point's detail dialog when the device comes near a
 * point. The fragment rebuilds the route from its arguments or saved state, then feeds one Adapter
 * to both the map view and the pager. Selection stays in step between the two: the map's selection
 * listener moves the pager, and page changes select the matching marker. Page clicks and
 * update-bar signals travel as events on the main event bus to the map view. The map view
 * registers for location events only while attached.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.FullMapView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.ViewPagerCopy;

import java.util.Date;
import java.util.LinkedList;

public class RouteMapFragment extends DialogFragment {

	/**
	 * Tag under which callers can show or look up this dialog.
	 */
	public static final String TAG="ROUTE_MAP_DIALOG";

	/**
	 * Posted on the main bus when a pager page is clicked; the map view's handler turns it into a
	 * marker click on the same item.
	 */
	private static final class PageClickEvent implements Events.Event {
		public final Route.PointOfInterest item;
		public PageClickEvent(@NotNull Route.PointOfInterest item) {
			this.item=item;
		}
	}

	/**
	 * Serves the same ordered list of points both as pager pages and as map markers, so a position
	 * in the pager is also the marker's index. When the route has any track coordinates, a
	 * synthetic start point sits at index 0 and a finish point at the last index, around the
	 * route's own points.
	 */
	private static class Adapter extends PagerAdapter implements ListAdapter,MapViewV2.MapAdapter<Route.PointOfInterest> {

		private final DataSetObservable mDataSetObservable=new DataSetObservable();
		/**
		 * Page views removed by destroyItem, reused by instantiateItem; push and poll both work at
		 * the head, so the most recently removed view is reused first.
		 */
		private LinkedList<View> mRecycle=new LinkedList<View>();

		private final Route.PointOfInterest[] mItems;
		private final String mSource;
		/**
		 * Page width as a fraction of the pager width, returned for every page by getPageWidth.
		 */
		private final float mWidth;
		/**
		 * True when no track has any coordinates; then there are no start and finish entries and
		 * indexes map straight onto the route's points.
		 */
		private final boolean mNoCoordinates;

		public Adapter(@NotNull Route.Detailed route,float width) {
			mSource=route.getSource();
			mWidth=width;

			// First pass only sizes the arrays: n counts points of interest and nc counts
			// coordinates over all tracks.
			int n=0;
			int nc=0;
			final Route.Track[] tracks=route.getTracks();
			for(final Route.Track track : tracks) {
				n+=track.getPointsOfInterest().length;
				nc+=track.getCoordinates().length;
			}

			final Route.PointOfInterest[] pois=new Route.PointOfInterest[n];
			// Second pass copies each track's points in track order into one flat array.
			n=0;
			for(final Route.Track track : tracks) {
				final Route.PointOfInterest[] items=track.getPointsOfInterest();
				System.arraycopy(items,0,pois,n,items.length);
				n+=items.length;
			}

			mNoCoordinates=nc==0;
			// Two extra slots are kept for the start and finish entries when coordinates exist;
			// for example 3 points over tracks with coordinates give 5 entries.
			mItems=new Route.PointOfInterest[mNoCoordinates ? pois.length : pois.length+2];

			if(mNoCoordinates)
				System.arraycopy(pois,0,mItems,0,pois.length);
			else
				System.arraycopy(pois,0,mItems,1,pois.length);

			// Start uses the first coordinate of the first track and finish the last coordinate of
			// the last track.
			if(!mNoCoordinates) {
				final String start=App.get().getString(R.string.route_start);
				final String finish=App.get().getString(R.string.route_end);
				final Locations.Coordinates first=tracks[0].getCoordinates()[0];
				final Locations.Coordinates[] coordinates=tracks[tracks.length-1].getCoordinates();
				final Locations.Coordinates last=coordinates[coordinates.length-1];

				mItems[0]=new Route.PointOfInterest() {
					@NotNull
					@Override
					public String getId() {
						return "start";
					}

					@NotNull
					@Override
					public String getName() {
						return start;
					}

					@Override
					public float getLatitude() {
						return first.latitude;
					}

					@Override
					public float getLongitude() {
						return first.longitude;
					}

					@NotNull
					@Override
					public Item[] getItems() {
						return new Item[0];
					}

                    // Trigger radius used by the arrival logic; with 30, the leave distance
                    // computed there is 30+20 = 50.
                    private final int R = 30;

                    @Override
                    public int getTriggerDistance() {
                        return R;
                    }
                };

                // pois.length+1 is the last slot, since index 0 holds the start.
                mItems[pois.length+1]=new Route.PointOfInterest() {
                    @NotNull
                    @Override
                    public String getId() {
                        return "finish";
                    }

                    @NotNull
                    @Override
                    public String getName() {
                        return finish;
                    }

                    @Override
                    public float getLatitude() {
                        return last.latitude;
                    }

                    @Override
                    public float getLongitude() {
                        return last.longitude;
                    }

                    @NotNull
                    @Override
                    public Item[] getItems() {
                        return new Item[0];
                    }

                    private final int R = 30;

                    @Override
                    public int getTriggerDistance() {
                        return R;
                    }
                };
            }
        }

		/**
		 * Matches by identity, not equality, so only the exact instances held in mItems are found;
		 * returns -1 otherwise.
		 */
		public int indexOf(Route.PointOfInterest item) {
			for(int i=0,n=mItems.length;i<n;i++)
				if(mItems[i]==item)
					return i;
			return -1;
		}

		@Override
		public int getMarkerHeight() {
			return 0;
		}

		@Override
		public int getMarkerAreaBottomPadding() {
			return 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int i) {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return getCount()==0;
		}

		@Override
		public int getItemViewType(int i) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			mDataSetObservable.notifyChanged();
		}

		@Override
		public int getCount() {
			return mItems.length;
		}

		/**
		 * Index-based lookup goes through getItem, so it throws for an index outside mItems.
		 */
		@Override
		public Locations.Coordinates getCoordinates(int index) {
			return getCoordinates(getItem(index));
		}

		/**
		 * A NaN latitude or longitude means the point has no position; returning null leaves it
		 * without map coordinates.
		 */
		@Override
		public Locations.Coordinates getCoordinates(@NotNull Route.PointOfInterest item) {
            final float lat = item.getLatitude();
            if (Float.isNaN(lat)) return null;
            final float lng = item.getLongitude();
            if (Float.isNaN(lng)) return null;
            return new Locations.Coordinates(lat, lng);
		}

		/**
		 * Chooses the pin by position: start pin at index 0 and finish pin at the last index, but
		 * only when start and finish entries exist.
		 */
		@Override
		public AnchoredDrawable getMarkerItemDrawable(@NotNull Route.PointOfInterest item,boolean selected) {
            final int i = indexOf(item);
            if (i == 0 && !mNoCoordinates) {
                final Bitmap pin=MapView.Pin.START.createBitmap(mSource, 0, null, selected);
                return new AnchoredDrawable(pin, 0.5F, 1);
            } else if (i == mItems.length-1 && !mNoCoordinates) {
                final Bitmap pin=MapView.Pin.FINISH.createBitmap(mSource, 0, null, selected);
                return new AnchoredDrawable(pin, 0.5F, 1);
            } else {
                // Other points get the default pin, flagged when any of their items is a quiz.
                boolean hasQuiz = false;
                for (Item x : item.getItems()) {
                    if (x instanceof Quiz) {
                        hasQuiz = true;
                        break;
                    }
                }

                // The pin label is the point's number counted from 1; with coordinates the start
                // entry takes index 0, so i already equals that number, for example the first real
                // point at i=1 is labelled "1".
                final Bitmap pin=MapView.Pin.DEFAULT.createBitmap(mSource, 0, String.valueOf(mNoCoordinates ? i+1 : i), selected, hasQuiz);
                return new AnchoredDrawable(pin, 0.5F, 1);
            }
		}

		@NotNull
		@Override
		public Route.PointOfInterest getItem(int position) {
			return mItems[position];
		}

		@Override
		public void registerDataSetObserver(@NotNull DataSetObserver dataSetObserver) {
			mDataSetObservable.registerObserver(dataSetObserver);
		}

		@Override
		public void unregisterDataSetObserver(@NotNull DataSetObserver dataSetObserver) {
			mDataSetObservable.unregisterObserver(dataSetObserver);
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The list form reuses the pager's page builder.
		 */
		@Override
		public View getView(int position,View view,@NotNull ViewGroup viewGroup) {
			return getPagerView(position,view,viewGroup);
		}

		/**
		 * Builds or refills one page: title, selected pin and one icon per kind of content the
		 * point holds; convertView may be a recycled page.
		 */
		public View getPagerView(final int i,View convertView,@NotNull ViewGroup viewGroup) {
			final Route.PointOfInterest item=getItem(i);

			final Context ctx=viewGroup.getContext();
			assert ctx!=null;

			View view=convertView;
			if(view==null)
				view=LayoutInflater.from(ctx).inflate(R.layout.map_poi,viewGroup,false);

			assert view!=null;

			final ImageView textPOI=(ImageView)view.findViewById(R.id.poi_text);
			assert textPOI!=null;

			final ImageView picturePOI=(ImageView)view.findViewById(R.id.poi_picture);
			assert picturePOI!=null;

			final ImageView audioPOI=(ImageView)view.findViewById(R.id.poi_audio);
			assert audioPOI!=null;

			final ImageView videoPOI=(ImageView)view.findViewById(R.id.poi_video);
			assert videoPOI!=null;

			final ImageView quizPOI=(ImageView)view.findViewById(R.id.poi_quiz);
			assert quizPOI!=null;

            final ImageView sheetPOI=(ImageView)view.findViewById(R.id.poi_sheet);
			assert sheetPOI!=null;

			// Main color for the route's source, used for the icons and the title.
			final int s=App.Colors.MAIN.getColor(mSource);

			// Only freshly inflated views need their icons tinted
			if(convertView==null) {
				textPOI.setColorFilter(s);
				picturePOI.setColorFilter(s);
				audioPOI.setColorFilter(s);
				videoPOI.setColorFilter(s);
				quizPOI.setColorFilter(s);
                sheetPOI.setColorFilter(s);
            }

			final TextView textView=(TextView)view.findViewById(R.id.page_title);
			assert textView!=null;
			textView.setText(item.getName());
			textView.setTextColor(s);

			final ImageView imageView=(ImageView)view.findViewById(R.id.page_pin);
			assert imageView!=null;

			// Selected is passed as true, so the page always shows the highlighted form of the
			// point's pin.
			final AnchoredDrawable drawable=getMarkerItemDrawable(item,true);
			if(drawable.bitmap!=null)
				imageView.setImageBitmap(drawable.bitmap);
			else
				imageView.setImageResource(drawable.drawableRes);

			// One flag per content kind; the else-if chain lets each item set at most one flag,
			// and a flag already set lets later items of that kind fall through to the next tests.
			boolean f1=false;
			boolean f2=false;
			boolean f3=false;
			boolean f4=false;
			boolean f5=false;
			boolean f6=false;

			final Item[] items=item.getItems();
			for(final Item it : items) {
				if(!f1 && it instanceof Message)
					f1=true;
				else if(!f2 && it instanceof Pictures)
					f2=true;
				else if(!f3 && it instanceof Audio)
					f3=true;
				else if(!f4 && it instanceof Video)
					f4=true;
				else if(!f5 && it instanceof Quiz)
					f5=true;
                else if(!f6 && it instanceof Sheet)
                    f6=true;
                }

			textPOI.setVisibility(f1 ? View.VISIBLE : View.GONE);
			picturePOI.setVisibility(f2 ? View.VISIBLE : View.GONE);
			audioPOI.setVisibility(f3 ? View.VISIBLE : View.GONE);
			videoPOI.setVisibility(f4 ? View.VISIBLE : View.GONE);
			quizPOI.setVisibility(f5 ? View.VISIBLE : View.GONE);
			sheetPOI.setVisibility(f6 ? View.VISIBLE : View.GONE);

			// A new listener is set on every bind so a recycled view posts the point it now shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(@NotNull View view) {
					Events.MAIN.post(new PageClickEvent(item));
				}
			});

			return view;
		}

		/**
		 * Pages are keyed by the view itself, as instantiateItem returns the view.
		 */
		@Override
		public boolean isViewFromObject(@NotNull View view,@NotNull Object o) {
			return view==o;
		}

		@Override
		public Object instantiateItem(@NotNull ViewGroup container,int position) {
			// Reuses a recycled page when one is pooled; a null from an empty pool makes
			// getPagerView inflate a new one.
			final View v=getPagerView(position,mRecycle.poll(),container);
			container.addView(v,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			return v;
		}

		@Override
		public void destroyItem(@NotNull ViewGroup container,int position,@NotNull Object object) {
			if(object instanceof View) {
				final View v=(View)object;
				container.removeView(v);
				// The removed view is kept for reuse rather than dropped.
				mRecycle.push(v);
			}
		}

		@Override
		public float getPageWidth(int position) {
			return mWidth;
		}
	}

	public RouteMapFragment() {
		// Full-screen dialog style without a title.
		setStyle(STYLE_NO_TITLE,R.style.Theme_Dialog_FullScreen);
	}

	/**
	 * One third of the long-to-short screen ratio; on 1920x1080 that is 1/3 × 1920/1080 ≈ 0.593 of
	 * the pager width.
	 */
	private float computePageWidth(@NotNull DisplayMetrics metrics) {
		return 1f/3f * (float)Math.max(metrics.widthPixels,metrics.heightPixels) / (float)Math.min(metrics.widthPixels,metrics.heightPixels);
	}

	@Override
	public View onCreateView(@NotNull LayoutInflater inflater,@NotNull ViewGroup root,Bundle state) {
		// After a restart the saved state holds the route under the same key as the arguments, so
		// either bundle works.
		final Bundle bundle=state==null ? getArguments() : state;

		final Route.Detailed route=bundleToRoute(bundle);
		// Kept so onSaveInstanceState can write the route back.
		mRoute=route;

		final Context ctx=inflater.getContext();

		// When the inflater's context is only a wrapper, the inflater is rebuilt from the wrapped
		// activity; a context that is neither throws.
		if(!(ctx instanceof Activity)) {
			if(ctx instanceof ContextWrapper) {
				final Activity activity=(Activity)((ContextWrapper)ctx).getBaseContext();
				inflater=LayoutInflater.from(activity);
			} else
				throw new RuntimeException("Could not get activity context.");
		}

		final Context context=ctx;

		final Resources resources=getResources();
		assert resources!=null;

		final TypedValue value=new TypedValue();
		resources.getValue(R.dimen.map_pager_width,value,true);
		// A zero value in the dimension resource means no fixed width, so it is computed from the
		// screen shape.
		float width=value.getFloat();

		final DisplayMetrics metrics=resources.getDisplayMetrics();
		if(width==0)
			width=computePageWidth(metrics);

		// A fractional width is raised to at least 350 dp of the screen width and capped at 1; for
		// example with density 2 and 1080 px, 700/1080 ≈ 0.648 replaces 0.593.
		if(width<1)
			width=Math.min(1f,Math.max(width,350f*metrics.density/(float)metrics.widthPixels));

		final ViewGroup layout=(ViewGroup)inflater.inflate(R.layout.fragment_route_map,root,false);
		assert layout!=null;

		final TextView dialogTitleView=(TextView)layout.findViewById(R.id.dialog_bar_title);
		assert dialogTitleView!=null;
		dialogTitleView.setTextColor(App.Colors.MAIN.getColor(route.getSource()));
		dialogTitleView.setText(route.getName());

		final Adapter adapter=new Adapter(route,width);

		// Map view subclass that also listens to events and runs the arrival logic.
		final MapViewV2<Route.PointOfInterest> mapView=new FullMapView<Route.PointOfInterest>(context,R.id.map) {
			// Index of the point last reached by location, or -1 when none.
			private int mPrevItemIndex=-1;
			// Index whose audio dialog was last opened automatically, so the same point does not
			// reopen it on later fixes.
			private int mLastIndexPlay=-1;
			private FullMapView mThis=this;

			@NotNull
			@Override
			protected String getMarkerKey(@NotNull Route.PointOfInterest item) {
				// Prefixed with "poi/" and the point id, so the start and finish entries get keys
				// from their own ids.
				return "poi/"+item.getId();
			}

			@Override
			protected void onAttached() {
				super.onAttached();
				// Bus and location registrations are paired with onDetached, which undoes them in
				// the same order before calling super.
				Events.MAIN.register(this);
				Events.GEOLOCATION.register(this);
				Locations.LISTENER.registerActive();
			}

			@Override
			protected void onDetached() {
				Events.MAIN.unregister(this);
				Events.GEOLOCATION.unregister(this);
				Locations.LISTENER.unregisterActive();
				super.onDetached();
			}

			@Override
			protected boolean displaySelections() {
				return false;
			}

			@Override
			protected boolean getForceUseRealMarkers() {
				return true;
			}

			@SuppressWarnings("UnusedDeclaration")
			public void onEventMainThread(@NotNull UpdateBarStartEvent event) {
				final ListingUpdateBar updateBar=(ListingUpdateBar)findViewById(R.id.map_update_bar);
				if(updateBar!=null)
					updateBar.start();
			}

			@SuppressWarnings("UnusedDeclaration")
			public void onEventMainThread(@NotNull UpdateBarDoneEvent event) {
				final ListingUpdateBar updateBar=(ListingUpdateBar)findViewById(R.id.map_update_bar);
				if(updateBar!=null)
					updateBar.stop();
			}

			@SuppressWarnings("UnusedDeclaration")
			public void onEventMainThread(@NotNull PageClickEvent event) {
				performItemClick(event.item);
			}

			@SuppressWarnings("UnusedDeclaration")
			public void onEventMainThread(@NotNull Locations.Event event) {
				// Each location fix looks for the nearest point and decides whether the user has
				// arrived there.
				final Location me=event.location;
                final int size=adapter.getCount();
                final Route.PointOfInterest prev;
                if (mPrevItemIndex != -1 && mPrevItemIndex < size)
                    prev = adapter.getItem(mPrevItemIndex);
                else
                    prev = getSelectedItem();
                assert prev != null;

                // Find the closest point of interest and the distance to the previously reached one
                int i = -1;
                // dprev stays infinite when no point was reached yet, which makes the halving test
                // below pass for any finite distance.
                float dprev = Float.POSITIVE_INFINITY;
                float dmin = Float.POSITIVE_INFINITY;
                final float[] d = new float[1];
                for (int k = 0; k < size; k++) {
                    final Route.PointOfInterest item = adapter.getItem(k);
                    Location.distanceBetween(item.getLatitude(), item.getLongitude(), me.getLatitude(), me.getLongitude(), d);
                    if (k == mPrevItemIndex) {
                        dprev = d[0];
                    }

                    if (d[0] < dmin) {
                        i = k;
                        dmin = d[0];
                    }
                }

                // i stays -1 when there are no points, or when every distance comes out NaN so no
                // comparison succeeds.
                if (i == -1)
                    return;

                final Route.PointOfInterest curr = adapter.getItem(i);
                final int triggerDistance = curr.getTriggerDistance();
                // Leave distance adds 20 m to trigger radii above 15, and two thirds of the radius
                // otherwise; for example a radius of 12 gives 12 + (int)8.0 = 20.
                int leaveDistance;
                if(curr.getTriggerDistance() > 15){
                   leaveDistance = curr.getTriggerDistance()+20;
                } else {
                   leaveDistance = curr.getTriggerDistance() + (int) ((double) curr.getTriggerDistance() / 1.5);
                }

                // Only acts when the user is outside the previous point's trigger radius and the
                // nearest point is a different one. Beyond the leave distance the previous point
                // is forgotten; otherwise the nearest point is taken only if it is under half the
                // distance to the previous one. With a previous point at 40 m, a nearest at 15 m
                // and radius 30: 40 is not under 30, 15 ≤ 50 and 15 < 20, so it is selected.
                if (!(dprev < triggerDistance) && i != mPrevItemIndex) {
                    if (dmin > leaveDistance) {
                        mPrevItemIndex = -1;
                    } else if (!(dmin >= dprev / 2.f)) {
                        mPrevItemIndex = i;
                        selectItem(curr);

                        // Plays the default notification sound on each arrival.
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(context, notification);
                        r.play();

                        for (final Item f : curr.getItems()) {
                            // Opens the point's dialog with audio set to play, once per point
                            // index in a row, even if the point has several audio items.
                            if (f instanceof Audio && mLastIndexPlay != i) {
                                mLastIndexPlay = i;
                                final Bundle args_ = new Bundle();
                                args_.putBoolean("PLAY_AUDIO", true);
                                PointOfInterestFragment.saveToBundle(args_, route, curr.getId(), true);

                                final PointOfInterestFragment df = new PointOfInterestFragment();
                                df.setArguments(args_);
                                df.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        Events.GEOLOCATION.register(mThis);
                                        Locations.LISTENER.registerActive();
                                    }
                                });

                                // Location updates are paused while the dialog is shown so further
                                // fixes do not trigger arrivals behind it; the dismiss listener
                                // restores them.
                                Events.GEOLOCATION.unregister(this);
                                Locations.LISTENER.unregisterActive();
                                final FragmentManager fm=RouteMapFragment.this.getChildFragmentManager();
                                df.show(fm, "POI_DIALOG");

                            }
                        }

                    }

                }
            }
        };

		final ViewGroup mapContainer = (ViewGroup) layout.findViewById(R.id.map_container);
		assert mapContainer!=null;

		// The map view must be in the layout before its child views are looked up below.
		mapContainer.addView(mapView);
		mapView.setSaveEnabled(true);
		final float lineWidth=resources.getDimension(R.dimen.route_line_width);
		// Each track is drawn as one polyline in the track's own color.
		for(final Route.Track track : route.getTracks()) {
			final PolylineOptions line=(new PolylineOptions())
									   .color(track.getColor())
									   .width(lineWidth);

			for(final Locations.Coordinates coordinates : track.getCoordinates())
				line.add(new LatLng(coordinates.latitude,coordinates.longitude));

			mapView.addShape(line,true);
		}

		mapView.setAdapter(adapter);
		mapView.setCompass(true);
		// Shows the my-location layer only when the listener has a fix from within the last hour
		// (3600000 ms).
		mapView.setMyLocationEnabled(Locations.LISTENER.getLocation((new Date()).getTime(),3600000L)!=null);
		// Fits the camera to the content without including the user's location.
		mapView.fit(false);

		final CenteredViewPager mapPager = (CenteredViewPager) mapView.findViewById(R.id.map_pager);
		assert mapPager!=null;
		mapPager.setAdapter(adapter);

		final ImageView centerMap = (ImageView) mapView.findViewById(R.id.map_center);
		assert centerMap!=null;

		final View fitToPins=mapView.findViewById(R.id.map_fit_to_pins);
		assert fitToPins!=null;

		final View fitToPinsAndLocation=mapView.findViewById(R.id.map_fit_to_pins_and_location);
		assert fitToPinsAndLocation!=null;

		final TextView more=(TextView)mapView.findViewById(R.id.map_load_more);
		assert more!=null;
		// This button opens external directions to the route's start instead of loading more.
		more.setText(R.string.navigation_to_start);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NotNull View ignored) {
				App.Analytics.Tracker.postEvent(route,App.Analytics.Action.DIRECTIONS);

				final Route.Track[] tracks=route.getTracks();
				if(tracks.length>0) {
					final Locations.Coordinates[] coordinates=tracks[0].getCoordinates();
					if(coordinates.length>0) {
						final Locations.Coordinates first=coordinates[0];
						// Destination is the first coordinate of the first track, given as a
						// latitude,longitude pair in a web maps URL; nothing happens when there
						// are no tracks or coordinates.
						final Uri uri=(new Uri.Builder())
						.scheme("http")
						.authority("maps.google.com")
						.path("maps")
						.appendQueryParameter("daddr",first.latitude+","+first.longitude)
						.build();
						final Intent intent=new Intent(Intent.ACTION_VIEW,uri);

						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

						context.startActivity(intent);
					}
				}
			}
		});

		// Applies the layout state that depends on the points; it is run once directly below and
		// again whenever the adapter reports a change.
		final DataSetObserver observer=new DataSetObserver() {
			@Override
			public void onInvalidated() {
			}

			@Override
			public void onChanged() {
				// Counts only the route's own points, so a route with just start and finish
				// entries counts as empty.
				int n=0;
				for(final Route.Track track : route.getTracks())
					n+=track.getPointsOfInterest().length;

				// Toggles auto-centering on the user's location, swapping the icon and warning
				// when no location is known.
				centerMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(@NotNull View view) {
						final boolean on=!mapView.isAutoCenterOnMyLocation();
						mapView.setAutoCenterOnMyLocation(on);
						centerMap.setImageResource(on ? R.drawable.ic_gps_centered : R.drawable.ic_gps_center);
						if(on && mapView.getMyLocation()==null)
							Toast.makeText(context,R.string.gps_required,Toast.LENGTH_LONG).show();
					}
				});


				if(n==0) {
					mapPager.setVisibility(View.GONE);
					fitToPins.setVisibility(View.GONE);
					fitToPinsAndLocation.setVisibility(View.GONE);
				} else {
					// When nothing is selected the first entry is selected; with coordinates that
					// is the start entry.
					if(mapView.getSelectedItem()==null)
						mapView.selectItem(adapter.getItem(0));

					mapPager.setVisibility(View.VISIBLE);
					fitToPins.setVisibility(View.VISIBLE);
					fitToPinsAndLocation.setVisibility(View.VISIBLE);

					fitToPins.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							// Both fit buttons turn off auto-centering first so the fitted camera
							// is not moved back to the user.
							mapView.setAutoCenterOnMyLocation(false);
							centerMap.setImageResource(R.drawable.ic_gps_center);
							mapView.fit(false,true);
						}
					});

					fitToPinsAndLocation.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							mapView.setAutoCenterOnMyLocation(false);
							centerMap.setImageResource(R.drawable.ic_gps_center);
							mapView.fit(true,true);
							if(mapView.getMyLocation()==null)
								Toast.makeText(context,R.string.gps_required,Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};

		adapter.registerDataSetObserver(observer);
		// Runs once now, as registering alone does not call the observer.
		observer.onChanged();

		// Moves the pager to the page of the newly selected marker; null selections and unknown
		// points leave the pager as it is.
		mapView.setOnSelectionChangedListener(new MapViewV2.OnSelectionChangedListener<Route.PointOfInterest>() {
			@Override
			public void onSelectionChanged(Route.PointOfInterest o) {
				if(o!=null) {
					final int i=adapter.indexOf(o);
					if(i!=-1)
						mapPager.setCurrentItem(i);
				}
			}
		});

		mapView.setOnMarkerClickListener(new MapViewV2.OnMarkerClickListener<Route.PointOfInterest>() {
			@Override
			public boolean onMarkerItemClick(@NotNull final Route.PointOfInterest item,boolean selected) {
				if(selected) {
					if(item.getItems().length>0) {
						final Bundle args_=new Bundle();
						PointOfInterestFragment.saveToBundle(args_,route,item.getId(),false);

						final FragmentManager fm=getChildFragmentManager();
						final PointOfInterestFragment df=new PointOfInterestFragment();
						df.setArguments(args_);
						df.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								Events.GEOLOCATION.register(mapView);
								Locations.LISTENER.registerActive();
							}
						});

						// As with automatic opening, location updates pause until the dialog is
						// dismissed.
						Events.GEOLOCATION.unregister(mapView);
						Locations.LISTENER.unregisterActive();
						df.show(fm,"POI_DIALOG");
					}

					return true;
				}

				return false;
			}
		});

		mapPager.setOnPageChangeListener(new ViewPagerCopy.OnPageChangeListener() {
			@Override
			public void onPageSelected(int i) {
				// Reads the pager's current item rather than the callback's index.
				final int ii=mapPager.getCurrentItem();

				if(ii==-1 && mapView.getSelectedItem()!=null)
					mapView.selectItem(null);

				final Route.PointOfInterest item=adapter.getItem(ii);
				// Only selects when different, so the map's selection listener, which moves the
				// pager, does not loop back here.
				if(mapView.getSelectedItem()!=item)
					mapView.selectItem(item);
			}

			@Override
			public void onPageScrolled(int i,float v,int i1) {
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

		final View ok=layout.findViewById(R.id.ok);
		if(ok!=null) {
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(@NotNull View view) {
					dismiss();
				}
			});
		}

		final View back=layout.findViewById(R.id.back_button);
		if(back!=null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(@NotNull View view) {
					dismiss();
				}
			});
		}

		// System UI visibility callbacks need this API level or newer.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
			final View decor=getDialog().getWindow().getDecorView();
			assert decor!=null;

			decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int i) {
					// The title bar is hidden while the system reports full-screen mode and shown
					// otherwise.
					final boolean fullscreen=(i & View.SYSTEM_UI_FLAG_FULLSCREEN)!=0;
					final View bar=decor.findViewById(R.id.dialog_bar);
					bar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
				}
			});
		}

		return layout;
	}

	@Override
	@NotNull
	public Dialog onCreateDialog(Bundle state) {
		// The dialog closes on back and on a touch outside it.
		final Dialog dialog=super.onCreateDialog(state);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}

	@NotNull
	private static Route.Detailed bundleToRoute(@NotNull Bundle bundle) {
		final Bundle routeBundle=bundle.getBundle("ROUTE");
		assert routeBundle!=null;
		return (Route.Detailed)Bundleable.Extractor.fromBundle(routeBundle);
	}

	/**
	 * Callers use this to build the arguments the fragment needs; onCreateView reads the same key.
	 */
	public static void saveToBundle(@NotNull Bundle bundle,@NotNull Route.Detailed route) {
		bundle.putBundle("ROUTE",route.toBundle());
	}

	@Override
	public void onSaveInstanceState(@NotNull Bundle state) {
		super.onSaveInstanceState(state);
		final Route.Detailed route=mRoute;
		if(route!=null)
			saveToBundle(state,route);
	}

	private Route.Detailed mRoute=null;

	/**
	 * Single-value events handled by the map view, which starts the update bar on this one and
	 * stops it on UpdateBarDoneEvent.
	 */
	private static enum UpdateBarStartEvent implements Events.Event {
		INSTANCE
	}

	private static enum UpdateBarDoneEvent implements Events.Event {
		INSTANCE
	}
}
