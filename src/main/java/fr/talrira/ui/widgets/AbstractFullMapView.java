/*
 * Draws the selected route section over the map: a polyline for each track and a marker for each
 * stage, with each stage's pin chosen by its order across all tracks. setAdapter builds these
 * shapes and records in mSectionStages which marker options belong to which stage. The inherited
 * mShapes map links those options to the live Marker, or to null before the marker exists.
 * Clicking a stage or calling selectStage unfocuses the old stage and focuses the new one.
 * Choosing a stage clears the item selection, and choosing an item clears the stage. A toggle
 * button shows or hides all stage markers.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Selection;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFullMapView<T> extends MapViewV2<T> {

	/**
	 * Polylines of the drawn section's tracks, kept so the next setAdapter can remove them and
	 * fitOn can leave them out of the bounds; empty when nothing is drawn.
	 */
	private PolylineOptions[] mSectionTracks = new PolylineOptions[0];
	/**
	 * Marker options of each drawn stage mapped to that stage; null until a section has been
	 * drawn, and the stage methods return early or skip their work while it is null.
	 */
	private Map<MarkerOptions, Route.Stage> mSectionStages = null;
	private Route.Stage mStageToSelectOnInit = null;
	private Route.Stage mSelectedStage = null;
	/**
	 * Either pager is null if the inflated layout has no view with its id; mPager's adapter must
	 * be the CenteredViewPager.Wrapped that getViewPagerAdapter unwraps.
	 */
	protected final CenteredViewPager mPager;
	protected final CenteredViewPager mPager2;

	/**
	 * The pagers are looked up after the superclass constructor, so the views of layoutResId must
	 * already be in place by then.
	 */
	protected AbstractFullMapView(@NotNull Context context, int theme, int layoutResId) {
		super(context, theme, layoutResId);

		mPager = (CenteredViewPager) findViewById(R.id.map_pager);
		mPager2 = (CenteredViewPager) findViewById(R.id.map_pager2);
	}

	public AbstractFullMapView(@NotNull Context context, AttributeSet attrs, int layoutResId) {
		super(context, attrs, layoutResId);

		mPager = (CenteredViewPager) findViewById(R.id.map_pager);
		mPager2 = (CenteredViewPager) findViewById(R.id.map_pager2);
	}

	public AbstractFullMapView(@NotNull Context context, int layoutResId) {
		super(context, layoutResId);

		mPager = (CenteredViewPager) findViewById(R.id.map_pager);
		mPager2 = (CenteredViewPager) findViewById(R.id.map_pager2);
	}

	/**
	 * Matches by title only; setAdapter gives each stage marker the title poi/ followed by the
	 * stage id, so two markers with equal titles count as the same.
	 */
	protected boolean compare(@NotNull Object shape, @NotNull Marker marker) {
		if (shape instanceof Marker) {
			Marker mark = (Marker) shape;
			if (mark.getTitle().equals(marker.getTitle())) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	protected boolean interceptMarkerClicked(@NotNull Marker marker) {
		// Consumes the click (true) only when the clicked marker belongs to a stage and a route
		// section is selected; the search stops at the first shape with a matching title, stage or
		// not, and every other case returns false.
		for (Map.Entry<Object, Object> entry : mShapes.entrySet()) {
			Object shape = entry.getValue();
			if (shape != null && compare(shape, marker)) {
				MarkerOptions markerOptions = (MarkerOptions) entry.getKey();
				Route.Stage stage = mSectionStages == null ? null : mSectionStages.get(markerOptions);
				if (stage != null) {
					Route.Section section = Selection.MANAGER.getRouteSection();
					if (section != null) {
						onStageClicked(section, stage);
						return true;
					}
				}
				break;
			}
		}
		return false;
	}

	protected void onStageClicked(@NotNull Route.Detailed section, @NotNull Route.Stage stage) {
		selectStage(section, stage);
	}

	@Override
	protected void selectOnInit() {
		// Runs once the map shapes exist: opens the info window of the pending stage's marker if
		// that marker has been created, then reports a null selection to the listener.
		if (mStageToSelectOnInit != null) {
			Route.Stage stage = mStageToSelectOnInit;

			if (mSectionStages == null) {
				mSelectedStage = null;
			} else {
				for (Map.Entry<MarkerOptions, Route.Stage> entry : mSectionStages.entrySet()) {
					if (entry.getValue() == stage) {
						Marker marker = (Marker) mShapes.get(entry.getKey());
						if (marker != null) {
							marker.showInfoWindow();
						}
					}
				}
			}
			if (mSelectionListener != null) {
				mSelectionListener.onSelectionChanged(null);
			}
		}
	}

	@Override
	public void deselectAll() {
		// Passing a null stage only redraws the current stage unfocused and leaves the item
		// selection alone, before the superclass clears its own selection.
		selectStage(Selection.MANAGER.getRouteSection(), null);
		super.deselectAll();
	}

	@Override
	protected void selectItem(T item, boolean withBounds) {
		super.selectItem(item, withBounds);

		// Selecting a real item drops the stage; the null check also ends the recursion, since
		// selectStage calls selectItem(null, ...) after focusing a stage.
		if (item != null) {
			selectStage(Selection.MANAGER.getRouteSection(), null, withBounds);
		}
	}

	public Route.Stage getSelectedStage() {
		return mSelectedStage;
	}

	public void selectStage(Route.Detailed section, Route.Stage stage) {
		selectStage(section, stage, false);
	}

	/**
	 * A null section or nothing drawn clears both stage fields and returns; a null stage only
	 * unfocuses. The pin follows the stage's 1-based order over all tracks: of three stages the
	 * first gets STAGE_START, the third STAGE_FINISH and the second STAGE, while a lone stage
	 * counts as first and gets STAGE_START.
	 */
	protected void selectStage(Route.Detailed section, Route.Stage stage, boolean withBounds) {
		Route.Stage oldStage;
		Map.Entry<MarkerOptions, Route.Stage> oldStageEntry = null;
		int color;
		int totalStageCount;
		int stageIndex;
		MapView.Pin pin;

		if (section == null) {
			mStageToSelectOnInit = null;
			mSelectedStage = null;
			return;
		}
		if (mSectionStages == null) {
			mStageToSelectOnInit = null;
			mSelectedStage = null;
			return;
		}

		// Both fields change before any redraw, so a later selectOnInit opens this stage's info
		// window.
		oldStage = mSelectedStage;
		mSelectedStage = stage;
		mStageToSelectOnInit = stage;

		/* Unfocus old stage */
		if (oldStage != null) {
			/* Get total stage count and the stage's index */
			totalStageCount = 0;
			for (Route.Track track : section.getTracks()) {
				for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
					if (poi instanceof Route.Stage) {
						totalStageCount += 1;
					}
				}
			}
			// stageIndex stops at the old stage's 1-based position; if that stage is in no track
			// it ends equal to totalStageCount.
			stageIndex = 0;
			oldStageSearch:
			for (Route.Track track : section.getTracks()) {
				for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
					if (poi instanceof Route.Stage) {
						stageIndex += 1;
						if (poi == oldStage) {
							break oldStageSearch;
						}
					}
				}
			}
			for (Map.Entry<MarkerOptions, Route.Stage> entry : mSectionStages.entrySet()) {
				if (entry.getValue() == oldStage) {
					oldStageEntry = entry;
					color = 0;
					// The colour is that of the track holding the stage. Since 0 also means "not found yet",
					// a track whose colour is 0 does not stop the search.
					if (section.getTracks().length > 0) {
						for (Route.Track track : section.getTracks()) {
							Route.PointOfInterest[] track_pois = track.getPointsOfInterest();
							if (track_pois.length != 0) {
								for (Route.PointOfInterest poi : track_pois) {
									// Matching by id as well as identity finds the stage even when
									// a track holds a different object for it.
									if (poi == oldStage || poi.getId().equals(oldStage.getId())) {
										color = track.getColor();
										break;
									}
								}
								if (color != 0) {
									break;
								}
							}
						}
					}
					if (stageIndex == 1) {
						pin = MapView.Pin.STAGE_START;
					} else if (stageIndex == totalStageCount) {
						pin = MapView.Pin.STAGE_FINISH;
					} else {
						pin = MapView.Pin.STAGE;
					}
					// If the marker is not on the map yet, only its options get the new icon and
					// are stored with a null value, so the icon applies when the marker is
					// created; otherwise the live marker and its options both change. The entry is
					// taken out before the options change and put back after, so it is filed under
					// the changed key.
					MarkerOptions markerOptions = oldStageEntry.getKey();
					final Marker marker = (Marker) mShapes.get(markerOptions);
					if (marker == null) {
						mShapes.remove(markerOptions);
						mShapes.put(
								markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
										pin.createBitmap(section.getSource(), color,
												oldStage.getLabel(), false, oldStage.isSpecial()))),
								null);
					} else {
						mShapes.remove(markerOptions);
						BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(
								pin.createBitmap(section.getSource(), color,
										oldStage.getLabel(), false, oldStage.isSpecial()));
						marker.setIcon(bitmap);
						mShapes.put(markerOptions.icon(bitmap), marker);
					}
					break;
				}
			}
		}

		/* Focus stage */
		if (stage != null) {
			/* Get total stage count and the stage's index */
			totalStageCount = 0;
			for (Route.Track track : section.getTracks()) {
				for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
					if (poi instanceof Route.Stage) {
						totalStageCount += 1;
					}
				}
			}
			stageIndex = 0;
			stageSearch:
			for (Route.Track track : section.getTracks()) {
				for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
					if (poi instanceof Route.Stage) {
						stageIndex += 1;
						if (poi == stage) {
							break stageSearch;
						}
					}
				}
			}
			for (Map.Entry<MarkerOptions, Route.Stage> entry : mSectionStages.entrySet()) {
				if (entry.getValue() == stage) {
					color = 0;
					if (section.getTracks().length > 0) {
						for (Route.Track track : section.getTracks()) {
							Route.PointOfInterest[] track_pois = track.getPointsOfInterest();
							if (track_pois.length != 0) {
								for (Route.PointOfInterest poi : track_pois) {
									if (poi == stage || poi.getId().equals(stage.getId())) {
										color = track.getColor();
										break;
									}
								}
								if (color != 0) {
									break;
								}
							}
						}
					}
					if (stageIndex == 1) {
						pin = MapView.Pin.STAGE_START;
					} else if (stageIndex == totalStageCount) {
						pin = MapView.Pin.STAGE_FINISH;
					} else {
						pin = MapView.Pin.STAGE;
					}
					// Same redraw as for the old stage but with the focused flag set; only a live
					// marker can open its info window.
					MarkerOptions markerOptions = entry.getKey();
					final Marker marker = (Marker) mShapes.get(markerOptions);
					if (marker == null) {
						mShapes.remove(markerOptions);
						mShapes.put(
								markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
										pin.createBitmap(section.getSource(), color,
												entry.getValue().getLabel(), true,
												stage.isSpecial()))),
								null);
					} else {
						mShapes.remove(markerOptions);
						BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(
								pin.createBitmap(section.getSource(), color,
										entry.getValue().getLabel(), true,
										stage.isSpecial()));
						marker.setIcon(bitmap);
						mShapes.put(markerOptions.icon(bitmap), marker);
						marker.showInfoWindow();
					}
					break;
				}
			}

			selectItem(null, withBounds);
		}
	}

	/**
	 * Whether stage markers start visible and the toggle button starts selected.
	 */
	protected boolean displaySelectionsByDefault() {
		return false;
	}

	/**
	 * Whether setAdapter draws the selected section at all; by default it also decides whether the
	 * toggle button is offered.
	 */
	protected boolean displaySelections() {
		return true;
	}

	@Override
	public boolean fitOn(@NotNull Object shape) {
		// Track polylines never take part in the camera fit, and any marker options, stages
		// included, count only while visible, so hidden stages do not widen the fit.
		for (PolylineOptions polyline : mSectionTracks) {
			if (shape == polyline) {
				return false;
			}
		}
		if (shape instanceof MarkerOptions) {
			return ((MarkerOptions) shape).isVisible();
		}
		return super.fitOn(shape);
	}

	@Override
	public void setAdapter(MapAdapter<T> adapter) {
		// The previous tracks and stage markers are removed first, so switching sections leaves
		// none behind.
		if (mSectionTracks.length > 0) {
			for (PolylineOptions polyline : mSectionTracks) {
				removeShape(polyline, true);
			}
		}
		if (mSectionStages != null) {
			for (MarkerOptions markerOptions : mSectionStages.keySet()) {
				removeShape(markerOptions, true);
			}
		}
		if (displaySelections()) {
			Route.Section section = Selection.MANAGER.getRouteSection();
			if (section != null) {
				Route.Track[] tracks = section.getTracks();
				PolylineOptions[] polylines = new PolylineOptions[tracks.length];
				for (int i = 0; i < tracks.length; ++i) {
					Route.Track track = tracks[i];

					Locations.Coordinates[] coordinates = track.getCoordinates();
					LatLng[] shape = new LatLng[coordinates.length];
					for (int j = 0; j < shape.length; ++j) {
						Locations.Coordinates coord = coordinates[j];
						shape[j] = new LatLng(coord.latitude, coord.longitude);
					}
					float width = getContext().getResources().getDimension(R.dimen.route_line_width);
					polylines[i] = new PolylineOptions().color(track.getColor()).width(width).add(shape);
					addShape(polylines[i], true);
				}
				mSectionTracks = polylines;

				mSectionStages = new HashMap<>();
				// All stages are counted before any marker is made, so the last one created can be
				// given the finish pin.
				int totalStageCount = 0;
				for (Route.Track track : tracks) {
					for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
						if (poi instanceof Route.Stage) {
							totalStageCount += 1;
						}
					}
				}
				int stageIndex = 0;
				for (Route.Track track : tracks) {
					for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
						if (poi instanceof Route.Stage) {
							MapView.Pin pin;
							stageIndex += 1;
							if (stageIndex == 1) {
								pin = MapView.Pin.STAGE_START;
							} else if (stageIndex == totalStageCount) {
								pin = MapView.Pin.STAGE_FINISH;
							} else {
								pin = MapView.Pin.STAGE;
							}
							Route.Stage stage = (Route.Stage) poi;
							// compare matches clicks on this poi/ title; the marker starts visible
							// only if displaySelectionsByDefault says so.
							MarkerOptions marker = new MarkerOptions()
									.title("poi/" + stage.getId())
									.position(new LatLng(stage.getLatitude(), stage.getLongitude()))
									.icon(BitmapDescriptorFactory.fromBitmap(pin.createBitmap(
											section.getSource(), track.getColor(),
											stage.getLabel(), false,
											stage.isSpecial())))
									.visible(displaySelectionsByDefault());
							mSectionStages.put(marker, stage);
							addShape(marker, true);
						}
					}
				}
			} else if (mSectionTracks.length > 0) {
				for (PolylineOptions polyline : mSectionTracks) {
					removeShape(polyline, true);
				}
				mSectionTracks = new PolylineOptions[0];
				for (MarkerOptions markerOptions : mSectionStages.keySet()) {
					removeShape(markerOptions, true);
				}
				mSectionStages = null;
			}
		}

		super.setAdapter(adapter);
	}

	@Override
	protected void onUseRealMarkersChanged(boolean useRealMarkers) {
		if (mPager != null) mPager.setVisibility(useRealMarkers && getSelectedItem() != null ? View.VISIBLE : View.GONE);
	}

	@NotNull
	protected PagerAdapter getViewPagerAdapter() {
		// Requires the pager to exist with a CenteredViewPager.Wrapped adapter set; returns the
		// adapter it wraps.
		CenteredViewPager.Wrapped wrapped = (CenteredViewPager.Wrapped) mPager.getAdapter();
		//noinspection ConstantConditions
		return wrapped.getDelegate();
	}

	protected boolean displaySelectionsButton() {
		return displaySelections();
	}

	@Override
	protected void onContentViewCreated(@NotNull View root) {
		View selection = root.findViewById(R.id.selection);
		if (selection != null) {
			// The toggle is offered only when enabled and a route section is selected; its
			// selected state stands for visible stage markers.
			if (displaySelectionsButton() && Selection.MANAGER.getRouteSection() != null) {
				selection.setVisibility(View.VISIBLE);
				selection.setSelected(displaySelectionsByDefault());
				selection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(@NotNull View view) {
						selection.setSelected(!selection.isSelected());
						final boolean visible = selection.isSelected();

						// Both the stored options and any live marker get the new visibility, so
						// markers created later match and fitOn sees the change.
						if (mSectionStages != null) {
							for (Map.Entry<MarkerOptions, Route.Stage> entry : mSectionStages.entrySet()) {
								MarkerOptions markerOptions = entry.getKey();
								final Marker marker = (Marker) mShapes.get(markerOptions);
								if (marker == null) {
									mShapes.remove(markerOptions);
									mShapes.put(markerOptions.visible(visible), null);
								} else {
									mShapes.remove(markerOptions);
									marker.setVisible(visible);
									mShapes.put(markerOptions.visible(visible), marker);
								}
							}
						}

						// Hiding the stages also drops a selected stage, whose marker can no
						// longer be seen.
						if (!visible) {
							if (getSelectedStage() != null) {
								deselectAll();
							}
						}
					}
				});
			} else {
				// Otherwise the button is hidden and its listener cleared.
				selection.setVisibility(View.GONE);
				selection.setOnClickListener(null);
			}
		}
	}

}
