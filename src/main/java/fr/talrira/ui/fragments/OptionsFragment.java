/*
 * Builds the filter panel that lives in the right-hand drawer for the listing held by the target
 * ItemFragment, along with the map view-mode button and the drawer's options button. onCreateView
 * reads the listing from the target fragment into mItem, sets up the view-mode highlight and then
 * calls updateFacets, which builds one row group per facet according to its type. Each user change
 * first mutates the facet model and then goes through dispatchFacetChanged, which posts a
 * CommitEvent on Events.MAIN. Its success callback rebuilds the facets and refreshes the options
 * button, and mBusy lets only one commit be in flight at a time. onStart and onStop register and
 * unregister this fragment as the target fragment's lock listener, which switches the drawer
 * between unlocked and locked-closed.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.uncopt.android.ports.datetimepicker.date.DatePickerDialog;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Text;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Listing.Detailed;
import fr.talrira.core.types.Listing.Detailed.Facet;
import fr.talrira.core.types.Search;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.EventTextView;
import fr.talrira.ui.widgets.MainDrawerLayout;
import fr.talrira.ui.widgets.RangeSliderBar;
import fr.talrira.ui.widgets.SliderBar;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Requires its target fragment to be an ItemFragment, because onStart, onStop and onCreateView
 * cast getTargetFragment() without checking it; a different target fails with a
 * ClassCastException.
 */
public class OptionsFragment extends Fragment implements ItemFragment.OnOptionsLockedListener {
	public static final String TAG = "FRAGMENT_OPTIONS";
	
	/**
	 * Set only in onCreateView, and only when the target fragment's item is a Listing.Detailed.
	 * updateOptionsButton tolerates null here, but updateFacets and dispatchFacetChanged
	 * dereference or post it directly, so they must run only after a successful onCreateView.
	 */
	private Listing.Detailed mItem;
	/**
	 * Looked up in onCreateView before the first updateFacets call, which sets its visibility and
	 * click listener on every rebuild.
	 */
	private View mDefaultValuesBtn;
	/**
	 * Set by dispatchFacetChanged when a commit is posted, and cleared only by that commit's
	 * success or failure callback; while it is true, further facet changes are not committed.
	 */
	private AtomicBoolean mBusy = new AtomicBoolean(false);
	
	/**
	 * Unlocks the drawer and shows the options button first; if the target fragment already
	 * reports its options as locked, onOptionsLocked then immediately hides the button and locks
	 * the drawer closed. The outcome therefore matches the current lock state whichever it is.
	 */
	@Override
	public void onStart() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			MainDrawerLayout drawerLayout = (MainDrawerLayout) activity.findViewById(R.id.drawer);
			assert drawerLayout != null;

			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
			updateOptionsButton();
			
			// Registering here and clearing in onStop means lock changes reach this fragment only
			// between start and stop.
			ItemFragment<Listing.Detailed> listingFragment = (ItemFragment<Listing.Detailed>) getTargetFragment();
			listingFragment.setOnOptionsLockedListener(this);
			// Without this check, a lock that took effect while this fragment was stopped would be
			// missed, because the listener was null at that moment.
			if (listingFragment.areOptionsLocked())
				onOptionsLocked();
		}
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// Drops the listener so the target fragment no longer calls into this fragment after it
		// stops.
		ItemFragment<Listing.Detailed> listingFragment = (ItemFragment<Listing.Detailed>) getTargetFragment();
		listingFragment.setOnOptionsLockedListener(null);
		
		super.onStop();
	}
	
	/**
	 * Hides the options button and keeps the right drawer closed so that the user cannot open the
	 * filters; onOptionsUnlocked reverses both steps.
	 */
	@Override
	public void onOptionsLocked() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			View view = activity.findViewById(R.id.options_button);
			assert view != null;
			view.setVisibility(View.GONE);
			
			MainDrawerLayout drawerLayout = (MainDrawerLayout) activity.findViewById(R.id.drawer);
			assert drawerLayout != null;
			
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
		}
	}

	/**
	 * Makes the drawer swipeable again; updateOptionsButton makes the button visible and
	 * recomputes its icon and count.
	 */
	@Override
	public void onOptionsUnlocked() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			MainDrawerLayout drawerLayout = (MainDrawerLayout) activity.findViewById(R.id.drawer);
			assert drawerLayout != null;

			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
			updateOptionsButton();
		}
	}
	
	/**
	 * Each facet writes its current value into a fresh JSONObject, and the number of keys written
	 * becomes the number of active filters. For example, if two facets write a key and the rest
	 * write none, the icon switches to the "on" variant and the count reads "2". With no keys
	 * written, the "off" icon is shown and the count is hidden.
	 */
	private void updateOptionsButton() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			View view = activity.findViewById(R.id.options_button);
			assert view != null;
			view.setVisibility(View.VISIBLE);
			ImageView optionsIcon = (ImageView) view.findViewById(R.id.options_icon);
			assert optionsIcon != null;
			// Not asserted like the icon; the code assumes the options button layout contains this
			// view.
			TextView optionsCount = (TextView) view.findViewById(R.id.options_count);

			// Before onCreateView has stored a listing, mItem is null and the button shows the
			// "off" state.
			List<Listing.Detailed.Facet> facets = mItem == null ? null : mItem.getFacets();
			JSONObject facetObj = new JSONObject();
			if (facets != null)
				for (Listing.Detailed.Facet facet : facets)
					facet.writeValue(facetObj);

			if (facetObj.length() > 0) {
				optionsIcon.setImageResource(R.drawable.ic_filter_on);
				// The count view is made visible only when the display_filter_count resource is
				// true; its text is updated either way, but otherwise it keeps the visibility it
				// already had.
				if (activity.getResources().getBoolean(R.bool.display_filter_count))
					optionsCount.setVisibility(View.VISIBLE);
				optionsCount.setText(String.valueOf(facetObj.length()));
			} else {
				optionsIcon.setImageResource(R.drawable.ic_filter_off);
				optionsCount.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Posted on Events.MAIN when the map button is clicked and carries the listing being filtered.
	 * The constructor is private, so only OptionsFragment can create these events.
	 */
	public static class MapViewModeEvent implements Events.Event {
		public Item.Detailed detailed;
		
		private MapViewModeEvent(@NotNull Item.Detailed detailed) {
			this.detailed = detailed;
		}
	}

	/**
	 * Carries a listing for the list view mode; like the other events here, only OptionsFragment
	 * can construct it.
	 */
	public static class ListViewModeEvent implements Events.Event {
		public Listing.Detailed listing;
		
		private ListViewModeEvent(@NotNull Listing.Detailed listing) {
			this.listing = listing;
		}
	}

	/**
	 * Carries a listing for the grid view mode; only OptionsFragment can construct it.
	 */
	public static class GridViewModeEvent implements Events.Event {
		public Listing.Detailed listing;
		
		private GridViewModeEvent(@NotNull Listing.Detailed listing) {
			this.listing = listing;
		}
	}
	
	/**
	 * Asks a subscriber on Events.MAIN to apply the listing's current facet values. The subscriber
	 * must run exactly one of the two callbacks. If neither runs, mBusy stays set and every later
	 * facet change is dropped by dispatchFacetChanged.
	 */
	public static class CommitEvent implements Events.Event {
		public Listing.Detailed listing;
		public Runnable onSuccess;
		public Runnable onFailure;

		private CommitEvent(@NotNull Listing.Detailed listing, @NotNull Runnable onSuccess, @NotNull Runnable onFailure) {
			this.listing = listing;
			this.onSuccess = onSuccess;
			this.onFailure = onFailure;
		}
	}

	/**
	 * Saves which view-mode button is selected as "map" or "details" under "MODE"; if neither
	 * button is found or selected, nothing is stored. onCreateView reads the key back but compares
	 * it only with "map".
	 */
	@Override
	public void onSaveInstanceState(@NotNull Bundle outState) {
		super.onSaveInstanceState(outState);
		
		View root = getView();
		if (root != null) {
			String mode = null;
			View mapViewButton = root.findViewById(R.id.view_mode_map);
			View detailsViewButton = root.findViewById(R.id.view_mode_details);
			if (mapViewButton != null && mapViewButton.isSelected())
				mode = "map";
			else if (detailsViewButton != null && detailsViewButton.isSelected())
				mode = "details";
			if (mode != null) outState.putString("MODE", mode);
		}
	}
	
	/**
	 * Returns null (no UI) when the target fragment's item is not a Listing.Detailed, leaving
	 * mItem untouched. Otherwise it inflates the panel and applies the view-mode highlight. It
	 * then builds the facets, which needs mItem and mDefaultValuesBtn to be set first.
	 */
	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
		// Reads the target fragment's mItem field directly, so this fragment depends on that field
		// being populated before its view is created.
		ItemFragment<? extends Item.Detailed> itemFragment = (ItemFragment<? extends Item.Detailed>) getTargetFragment();
		
		// The root view is inflated with the activity's inflater, the facets with the given one
		Context context = inflater.getContext();
		// Only one level of wrapping is removed. For example, a ContextThemeWrapper around the
		// activity yields the activity's context. A context that is neither an Activity nor a
		// ContextWrapper aborts view creation with a RuntimeException.
		LayoutInflater activityInflater = inflater;
		if (!(context instanceof Activity)) {
			if (context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
				activityInflater = LayoutInflater.from(context);
			} else throw new RuntimeException("Could not get activity context.");
		}
		
		if (itemFragment.mItem instanceof Listing.Detailed) {
			// The chained assignment stores the listing in both the field and a local variable
			// that the anonymous listeners below can capture.
			Listing.Detailed item = mItem = (Listing.Detailed) itemFragment.mItem;
			String source = item.getSource();

			View root = activityInflater.inflate(R.layout.fragment_options, container, false);
				if (root == null) throw new NullPointerException("Could not inflate root view");

				// Counts the view modes the listing supports. The map button gets a listener and
				// selection logic only when more than one mode is available.
				int viewOptionCount = 0;
				if (item.displayList()) viewOptionCount += 1;
				if (item.displayGrid()) viewOptionCount += 1;
				if (item.displayMap()) viewOptionCount += 1;
				if (item.displayAugmentedReality()) viewOptionCount += 1;

				// Search listings prefer the map whenever it is available; other listings take the
				// first available mode in the order list, grid, map, augmented reality. For
				// example, a Search that supports both list and map starts on "map", while a plain
				// listing with the same options starts on "list". With no modes available, the
				// value stays null.
				String defaultViewMode = null;
				if (mItem instanceof Search && item.displayMap())
					defaultViewMode = "map";
				else if (item.displayList())
					defaultViewMode = "list";
				else if (item.displayGrid())
					defaultViewMode = "grid";
				else if (item.displayMap())
					defaultViewMode = "map";
				else if (item.displayAugmentedReality())
					defaultViewMode = "ar";
				// A mode saved by onSaveInstanceState wins over the computed default; if the
				// bundle exists but lacks "MODE", the default is used.
				String viewMode = savedInstanceState == null ? defaultViewMode : savedInstanceState.getString("MODE", defaultViewMode);

				// The listing's source decides the highlight colour used for the selected view
				// mode and for the facet titles.
				final int appColor = App.Colors.MAIN.getColor(source);

				final View map = root.findViewById(R.id.view_mode_map);
				if (map != null) {
					final ImageView mapIcon = (ImageView)map.findViewById(R.id.view_mode_map_icon);
						assert mapIcon != null;
					final TextView mapText = (TextView)map.findViewById(R.id.view_mode_map_text);
						assert mapText != null;
					// Applies the highlight based on the initial mode. The default-display logic
					// further down can still override it when several modes are available.
					if ("map".equals(viewMode)) {
						map.setSelected(true);
						mapIcon.setColorFilter(appColor);
						mapText.setTextColor(appColor);
						mapText.getPaint().setFakeBoldText(true);
					}

					// Neutral grey applied to the map label whenever the map is deselected.
					final int textColor = Color.parseColor("#ff444444");
					// With zero or one mode available, the map button keeps its inflated
					// appearance and visibility and gets no click listener.
					if (viewOptionCount > 1) {
						// The list, grid and details selectors only remove the map highlight,
						// because the map button is the only view-mode button this method looks
						// up.
						final Runnable selectList = new Runnable() {
							@Override
							public void run() {
								map.setSelected(false);
								mapIcon.setColorFilter(null);
								mapText.getPaint().setFakeBoldText(false);
								mapText.setTextColor(textColor);
							}
						};

						final Runnable selectGrid = new Runnable() {
							@Override
							public void run() {
								map.setSelected(false);
								mapIcon.setColorFilter(null);
								mapText.getPaint().setFakeBoldText(false);
								mapText.setTextColor(textColor);
							}
						};

						final Runnable selectMap = new Runnable() {
							@Override
							public void run() {
								map.setSelected(true);
								mapIcon.setColorFilter(appColor);
								mapText.getPaint().setFakeBoldText(true);
								mapText.setTextColor(appColor);
							}
						};

						final Runnable selectDetails = new Runnable() {
							@Override
							public void run() {
								map.setSelected(false);
								mapIcon.setColorFilter(null);
								mapText.getPaint().setFakeBoldText(false);
								mapText.setTextColor(textColor);
							}
						};

						// A click first tells subscribers to switch to the map, then updates this
						// panel's highlight.
						map.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(@NotNull View view) {
								Events.MAIN.post(new MapViewModeEvent(item));
								selectMap.run();
							}
						});

						// Hidden when the listing has no map display, even though its listener is
						// already set.
						map.setVisibility(item.displayMap() ? View.VISIBLE : View.GONE);

						// Runs after the viewMode highlight, so the listing's default display
						// decides the final state. For example, a saved mode of "map" with a
						// default display of LIST ends with the map deselected. With no default
						// display, the first of list, grid and map that is available is selected.
						// A value that matches no case leaves the earlier highlight in place.
						Listing.Detailed.Display defaultDisplay = item.getDefaultDisplay();
						if (defaultDisplay == null) {
							if (item.displayList()) selectList.run();
							else if (item.displayGrid()) selectGrid.run();
							else if (item.displayMap()) selectMap.run();
						} else switch (defaultDisplay) {
							case LIST:
								selectList.run();
								break;
							case GRID:
								selectGrid.run();
								break;
							case MAP:
								selectMap.run();
								break;
						}
					}
				}

				// Must be found before updateFacets runs, because that method sets its visibility
				// and click listener without a null check.
				mDefaultValuesBtn = root.findViewById(R.id.default_values_btn);

				LinearLayout facetsLayout = (LinearLayout)root.findViewById(R.id.facets);
					assert facetsLayout != null;
				// Facet rows use the inflater passed to onCreateView, and that same inflater is
				// captured by every listener for later rebuilds.
				updateFacets(facetsLayout, inflater);

				return root;
		}

		return null;
	}

	/**
	 * The atomic getAndSet allows only one CommitEvent to be pending. A change made while one is
	 * pending is already stored in the facet model, which is the same mItem object, so the next
	 * commit carries it. The views, however, are not rebuilt for it until a later commit succeeds.
	 */
	private void dispatchFacetChanged(@NotNull final LinearLayout facetsLayout, @NotNull final LayoutInflater inflater) {
		if (!mBusy.getAndSet(true)) {
			// On success the facet views are rebuilt from the updated model and the options button
			// count is refreshed. The busy flag is cleared last, so no new commit can start while
			// the rebuild is running.
			Events.MAIN.post(new CommitEvent(mItem, new Runnable() {
				@Override
				public void run() {
					updateFacets(facetsLayout, inflater);
					updateOptionsButton();
					mBusy.set(false);
				}
			}, new Runnable() {
				@Override
				public void run() {
					mBusy.set(false);
				}
			}));
		}
	}

	/**
	 * Maps the five "img:smiley_N" choice names to their small rating drawables and returns 0 for
	 * any other key. It is used by the vertical checkbox and radio-button rows.
	 */
	private static int getPredefinedImageResourceSmall(@NotNull String key) {
		return "img:smiley_1".equals(key) ? R.drawable.rating_1_small
				: "img:smiley_2".equals(key) ? R.drawable.rating_2_small
				: "img:smiley_3".equals(key) ? R.drawable.rating_3_small
				: "img:smiley_4".equals(key) ? R.drawable.rating_4_small
				: "img:smiley_5".equals(key) ? R.drawable.rating_5_small
				: 0;
	}

	/**
	 * Same mapping as the small variant but with the medium drawables; it is used by the
	 * horizontal image checkboxes.
	 */
	private static int getPredefinedImageResource(@NotNull String key) {
		return "img:smiley_1".equals(key) ? R.drawable.rating_1_medium
				: "img:smiley_2".equals(key) ? R.drawable.rating_2_medium
				: "img:smiley_3".equals(key) ? R.drawable.rating_3_medium
				: "img:smiley_4".equals(key) ? R.drawable.rating_4_medium
				: "img:smiley_5".equals(key) ? R.drawable.rating_5_medium
				: 0;
	}

	/**
	 * Rebuilds the whole facet panel from mItem on the first call and after each successful
	 * commit. Each facet's group view is tagged with its facet key, each choice row with its
	 * choice key, and each "all" row with the empty string. Reusing views by tag keeps existing
	 * views while the order follows the current facet list. Each facet is tested against the types
	 * below in turn; a facet that matches none of them adds no view.
	 */
	private void updateFacets(@NotNull final LinearLayout facetsLayout, LayoutInflater inflater) {
		// Existing views are kept by tag so they can be reused when the facets are rebuilt
		final int facetLayoutCount = facetsLayout.getChildCount();
		// If two children share a tag, the later child replaces the earlier one in the map and
		// only that one can be reused.
		Map<String, View> facetLayouts = new HashMap<>(facetLayoutCount);
		for (int i = 0; i < facetLayoutCount; i++) {
			View facetLayout = facetsLayout.getChildAt(i);
			if (facetLayout != null && facetLayout.getTag() instanceof String)
				facetLayouts.put((String)facetLayout.getTag(), facetLayout);
		}
		// Every child is detached so that only the facets currently in the listing are re-added,
		// in list order. A stored view whose facet key no longer appears is dropped.
		facetsLayout.removeAllViews();
		
		// Requires mItem to be set and getFacets() to return a non-null list, because both are
		// dereferenced without checks.
		final Listing.Detailed listing = mItem;
		final String source = listing.getSource();

		final List<Facet> facets = listing.getFacets();
		final int appColor = App.Colors.MAIN.getColor(source);
		
		// The reset button is hidden when there are no facets. Its click resets every facet and
		// then sends a single commit for all of them.
		mDefaultValuesBtn.setVisibility(facets.size() == 0 ? View.GONE : View.VISIBLE);
		mDefaultValuesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Facet facet : facets)
					facet.resetValue();
				dispatchFacetChanged(facetsLayout, inflater);
			}
		});

		if (facets.size() > 0)
			for (final Facet facet : facets) {
				// Two-level facet. The value map holds one Bundle per checked choice, so the
				// presence of a key means "checked" and the bundle's "expanded" flag controls
				// whether the nested sub-choices are shown. Each choice row contains a collapsible
				// area that holds a nested CheckBoxesFacet.
				if (facet instanceof Detailed.ExpandableCheckBoxesFacet) {
					View facetLayout = facetLayouts.get(facet.getKey());
					ViewGroup facetLayoutChecks;

					final ViewGroup facetView;
					if (facetLayout == null) {
						facetView = (ViewGroup)inflater.inflate(R.layout.facet_expandable_checkboxes, facetsLayout, false);
						assert facetView != null;
						facetView.setTag(facet.getKey());
					} else facetView = (ViewGroup)facetLayout;

					facetLayoutChecks = (ViewGroup)facetView.findViewById(R.id.facet_choices);
					assert facetLayoutChecks != null;
					final Detailed.ExpandableCheckBoxesFacet checkboxes = (Detailed.ExpandableCheckBoxesFacet)facet;

					TextView facetTitleView = (TextView)facetView.findViewById(R.id.facet_title);
					assert facetTitleView != null;
					String facetTitle = facet.getName();
					if (facetTitle == null) facetTitleView.setVisibility(View.GONE);
					// The title stays hidden for this facet type whether or not a name exists.
					facetTitleView.setVisibility(View.GONE);

					// Choice rows inside the facet are reused by tag in the same way as the facet
					// groups themselves.
					int checkLayoutCount = facetLayoutChecks.getChildCount();
					Map<String, View> checkLayouts = new HashMap<>(checkLayoutCount);
					for (int i = 0; i < checkLayoutCount; i++) {
						View checkLayout = facetLayoutChecks.getChildAt(i);
						if (checkLayout != null && checkLayout.getTag() instanceof String)
							checkLayouts.put((String)checkLayout.getTag(), checkLayout);
					}
					facetLayoutChecks.removeAllViews();

					// The empty tag is reserved for the "all" row, so it is looked up separately
					// from the choice keys.
					View allLayout = checkLayouts.get("");
					if (allLayout == null) {
						allLayout = inflater.inflate(R.layout.facet_checkbox_all_categories, facetLayoutChecks, false);
						assert allLayout != null;
						allLayout.setTag("");
					}
					final CheckBox allLayoutCheck = (CheckBox)allLayout.findViewById(R.id.checkbox);
					assert allLayoutCheck != null;

					final ImageView allImg = (ImageView)allLayout.findViewById(R.id.checkbox_img);
					assert allImg != null;

					// Choosing "all" clears every selected choice in this facet and commits.
					allLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							checkboxes.resetValue();
							dispatchFacetChanged(facetsLayout, inflater);
						}
					});

					// "All" reads as checked exactly when no choice key is in the value map.
					final boolean allLayoutChecked = checkboxes.getValue().isEmpty();
					// Applied with post, so the checkbox changes state on a later pass of the UI
					// thread's queue rather than during the rebuild.
					allLayoutCheck.post(new Runnable() {
						@Override
						public void run() {
							allLayoutCheck.setChecked(allLayoutChecked);
						}
					});
					TextView allLayoutText = (TextView)allLayout.findViewById(R.id.checkbox_text);
					assert allLayoutText != null;
					allLayoutText.setSelected(allLayoutChecked);
					allLayoutText.getPaint().setFakeBoldText(allLayoutChecked);
					
					// The "all" icon is tinted black when it is the active selection and untinted
					// otherwise; checked choice icons below get the same treatment.
					if (allLayoutChecked)
						allImg.setColorFilter(0xff000000);
					else {
						allImg.setColorFilter(null);
					}
					facetLayoutChecks.addView(allLayout);
					
					// Label and icon are set only when a row is first inflated, since a reused row
					// keeps them. Keys other than the six listed keep the icon from the layout.
					for (final Detailed.ExpandableCheckBoxesFacet.Choice choice : checkboxes.getChoices()) {
						View layout = checkLayouts.get(choice.getKey());
						if (layout == null) {
							layout = inflater.inflate(R.layout.facet_checkbox_expandable, facetLayoutChecks, false);
							assert layout != null;
							String key = choice.getKey();
							layout.setTag(key);

							TextView textView = (TextView)layout.findViewById(R.id.checkbox_text);
							assert textView != null;
							textView.setText(choice.getName());

							ImageView imgView = (ImageView)layout.findViewById(R.id.checkbox_img);
							assert imgView != null;
							if ("activities".equals(key))
								imgView.setImageResource(R.drawable.ic_activities);
							else if ("events".equals(key))
								imgView.setImageResource(R.drawable.ic_agenda);
							else if ("restaurants".equals(key))
								imgView.setImageResource(R.drawable.ic_food);
							else if ("routes".equals(key))
								imgView.setImageResource(R.drawable.ic_route);
							else if ("services".equals(key))
								imgView.setImageResource(R.drawable.ic_services);
							else if ("accomodations".equals(key))
								imgView.setImageResource(R.drawable.ic_accommodation);
						}

						final ImageView img = (ImageView)layout.findViewById(R.id.checkbox_img);
						assert img != null;
						
						TextView text = (TextView)layout.findViewById(R.id.checkbox_count);
						assert text != null;
						// The count is refreshed on every rebuild, including for reused rows.
						text.setText("(" + choice.getCount() + ")");

						final CheckBox check = (CheckBox)layout.findViewById(R.id.checkbox);
						assert check != null;

						final TextView check_text = (TextView)layout.findViewById(R.id.checkbox_text);

						View layout_header = layout.findViewById(R.id.checkbox_header);
						assert layout_header != null;
						// The new state is the opposite of what the checkbox currently shows, so
						// it relies on the posted setChecked having run since the last rebuild.
						layout_header.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(@NotNull View view) {
								boolean checked = !check.isChecked();

								checkboxes.setValue(choice.getKey(), checked, false);
								dispatchFacetChanged(facetsLayout, inflater);
							}
						});

						// Bundle.getBoolean returns false when "expanded" is absent, so a checked
						// choice without that flag starts collapsed.
						final boolean checked = checkboxes.getValue().containsKey(choice.getKey());
						final boolean expanded = checked && checkboxes.getValue().get(choice.getKey()).getBoolean("expanded");
						
						final ImageView expand = (ImageView)layout.findViewById(R.id.checkbox_expand);
						assert expand != null;
						expand.setImageResource(expanded ? R.drawable.ic_collapse : R.drawable.ic_expand);

						final ViewGroup content = (ViewGroup)layout.findViewById(R.id.checkbox_content);
						assert content != null;
						content.setVisibility(expanded ? View.VISIBLE : View.GONE);
						
						// Sub-choice rows inside the collapsible area are reused by tag as well.
						final int contentLayoutCount = content.getChildCount();
						final Map<String, View> contentLayouts = new HashMap<>(contentLayoutCount);
						for (int i = 0; i < contentLayoutCount; i++) {
							View contentLayout = content.getChildAt(i);
							if (contentLayout != null && contentLayout.getTag() instanceof String)
								contentLayouts.put((String)contentLayout.getTag(), contentLayout);
						}
						content.removeAllViews();

						// The expanded state is kept in the choice's value bundle
						expand.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(@NotNull View view) {
								if (content.getVisibility() == View.VISIBLE) {
									expand.setImageResource(R.drawable.ic_expand);
									content.setVisibility(View.GONE);
									checkboxes.getValue().get(choice.getKey()).putBoolean("expanded", false);
								} else {
									expand.setImageResource(R.drawable.ic_collapse);
									content.setVisibility(View.VISIBLE);
									Map<String, Bundle> value = checkboxes.getValue();
									Bundle bundle = value.get(choice.getKey());
									if (bundle == null) {
										bundle = new Bundle();
										value.put(choice.getKey(), bundle);
									}
									bundle.putBoolean("expanded", true);
								}
							}
						});
						
						check.post(new Runnable() {
							@Override
							public void run() {
								check.setChecked(checked);
							}
						});
						
						if (check_text != null) {
							check_text.setSelected(checked);
							check_text.getPaint().setFakeBoldText(checked);
						}
						
						if (checked)
							img.setColorFilter(0xff000000);
						else {
							img.setColorFilter(null);
						}
						facetLayoutChecks.addView(layout);
						
						// The nested facet is dereferenced below, so every choice must provide
						// one.
						Detailed.CheckBoxesFacet subfacet = choice.getFacet();

						View subAllLayout = contentLayouts.get("");
						if (subAllLayout == null) {
							subAllLayout = inflater.inflate(R.layout.facet_checkbox_text, content, false);
							assert subAllLayout != null;
							subAllLayout.setTag("");

							TextView textView = (TextView)subAllLayout.findViewById(R.id.checkbox_text);
							assert textView != null;
							textView.setText(R.string.display_all);
						}
						final CheckBox subAllLayoutCheck = (CheckBox)subAllLayout.findViewById(R.id.checkbox);
						assert subAllLayoutCheck != null;

						// Final alias so that the anonymous click listeners can capture the nested
						// facet.
						final Detailed.CheckBoxesFacet subsubfacet = subfacet;
						subAllLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(@NotNull View view) {
								subsubfacet.resetValue();
								dispatchFacetChanged(facetsLayout, inflater);
							}
						});

						// The nested "all" row is checked only when its parent choice is checked
						// and the nested facet has no selection. For example, an unchecked parent
						// whose nested value is empty shows this row unchecked.
						final boolean subAllLayoutChecked = subfacet.getValue().isEmpty() && checked;
						subAllLayoutCheck.post(new Runnable() {
							@Override
							public void run() {
								subAllLayoutCheck.setChecked(subAllLayoutChecked);
							}
						});

						// The same variable first hides the count view, which the "all" row does
						// not use, and then styles the label.
						TextView suballlayout_text = (TextView)subAllLayout.findViewById(R.id.checkbox_count);
						assert suballlayout_text != null;
						suballlayout_text.setVisibility(View.GONE);

						suballlayout_text = (TextView)subAllLayout.findViewById(R.id.checkbox_text);
						assert suballlayout_text != null;
						suballlayout_text.setSelected(subAllLayoutChecked);
						suballlayout_text.getPaint().setFakeBoldText(subAllLayoutChecked);

						content.addView(subAllLayout);
						
						// Nested rows use the text layout; as with the outer rows, names are set
						// only on first inflation and counts on every rebuild.
						for (final Detailed.CheckBoxesFacet.Choice subchoice : subfacet.getChoices()) {
							View subLayout = contentLayouts.get(subchoice.getKey());
							if (subLayout == null) {
								subLayout = inflater.inflate(R.layout.facet_checkbox_text, content, false);
								assert subLayout != null;
								String key = subchoice.getKey();
								subLayout.setTag(key);

								TextView textView = (TextView)subLayout.findViewById(R.id.checkbox_text);
								assert textView != null;
								textView.setText(subchoice.getName());
							}

							TextView subsubLayout_text = (TextView)subLayout.findViewById(R.id.checkbox_count);
							assert subsubLayout_text != null;
							subsubLayout_text.setText("(" + subchoice.getCount() + ")");

							final CheckBox subsubLayoutCheck = (CheckBox)subLayout.findViewById(R.id.checkbox);
							assert subsubLayoutCheck != null;
							final TextView subsubLayout_text_check = (TextView)subLayout.findViewById(R.id.checkbox_text);
							subLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(@NotNull View view) {
									// Toggles the nested choice relative to its checkbox's shown
									// state, through the two-argument setValue, then commits.
									boolean subsubLayoutChecked = !subsubLayoutCheck.isChecked();
									subsubfacet.setValue(subchoice.getKey(), subsubLayoutChecked);
									dispatchFacetChanged(facetsLayout, inflater);
								}
							});

							final boolean subsubLayoutChecked = subfacet.getValue().contains(subchoice.getKey());
							subsubLayoutCheck.post(new Runnable() {
								@Override
								public void run() {
									subsubLayoutCheck.setChecked(subsubLayoutChecked);
								}
							});
							if (subsubLayout_text_check != null) {
								subsubLayout_text_check.setSelected(subsubLayoutChecked);
								subsubLayout_text_check.getPaint().setFakeBoldText(subsubLayoutChecked);
							}
							content.addView(subLayout);
						}
					}

					facetsLayout.addView(facetView);
				}
				
				// Flat multi-select facet with an "all" row. A choice whose name starts with
				// "img:" gets an image row, and any other choice gets a text row.
				if (facet instanceof Detailed.CheckBoxesFacet) {
					View facetLayout = facetLayouts.get(facet.getKey());
					ViewGroup facetLayoutChecks;

					final ViewGroup facetView;
					if (facetLayout == null) {
						facetView = (ViewGroup)inflater.inflate(R.layout.facet_checkboxes, facetsLayout, false);
						assert facetView != null;
						facetView.setTag(facet.getKey());
					} else facetView = (ViewGroup)facetLayout;

					facetLayoutChecks = (ViewGroup)facetView.findViewById(R.id.facet_choices);
					assert facetLayoutChecks != null;
					final Detailed.CheckBoxesFacet checkboxes = (Detailed.CheckBoxesFacet)facet;

					TextView facetTitleView = (TextView)facetView.findViewById(R.id.facet_title);
					assert facetTitleView != null;
					String facetTitle = facet.getName();
					// When present, the title is shown in the source's colour; otherwise it is
					// hidden.
					if (facetTitle == null) facetTitleView.setVisibility(View.GONE);
					else {
						facetTitleView.setText(facetTitle);
						facetTitleView.setTextColor(appColor);
						facetTitleView.setVisibility(View.VISIBLE);
					}

					int checkLayoutCount = facetLayoutChecks.getChildCount();
					Map<String, View> checkLayouts = new HashMap<>(checkLayoutCount);
					for (int i = 0; i < checkLayoutCount; i++) {
						View checkLayout = facetLayoutChecks.getChildAt(i);
						if (checkLayout != null && checkLayout.getTag() instanceof String)
							checkLayouts.put((String)checkLayout.getTag(), checkLayout);
					}
					facetLayoutChecks.removeAllViews();

					View allLayout = checkLayouts.get("");
					if (allLayout == null) {
						allLayout = inflater.inflate(R.layout.facet_checkbox_text, facetLayoutChecks, false);
						assert allLayout != null;
						allLayout.setTag("");

						TextView textView = (TextView)allLayout.findViewById(R.id.checkbox_text);
						assert textView != null;
						textView.setText(R.string.display_all);
					}
					final CheckBox allLayoutCheck = (CheckBox)allLayout.findViewById(R.id.checkbox);
					assert allLayoutCheck != null;

					// Choosing "all" clears every selected choice in this facet and commits.
					allLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							checkboxes.resetValue();
							dispatchFacetChanged(facetsLayout, inflater);
						}
					});

					final boolean allLayoutChecked = checkboxes.getValue().isEmpty();
					allLayoutCheck.post(new Runnable() {
						@Override
						public void run() {
							allLayoutCheck.setChecked(allLayoutChecked);
						}
					});
					// The "all" row hides its count and bolds its label when no choice is
					// selected.
					TextView allLayoutText = (TextView)allLayout.findViewById(R.id.checkbox_count);
					assert allLayoutText != null;
					allLayoutText.setVisibility(View.GONE);

					allLayoutText = (TextView)allLayout.findViewById(R.id.checkbox_text);
					assert allLayoutText != null;
					allLayoutText.setSelected(allLayoutChecked);
					allLayoutText.getPaint().setFakeBoldText(allLayoutChecked);
					facetLayoutChecks.addView(allLayout);

					for (final Detailed.CheckBoxesFacet.Choice choice : checkboxes.getChoices()) {
						View check_layout = checkLayouts.get(choice.getKey());
						if (check_layout == null) {
							String value = choice.getName();
							// The image or text row type is chosen only on first inflation, so a
							// reused row keeps its type even if the choice name changes later.
							if (value.startsWith("img:")) {
								check_layout = inflater.inflate(R.layout.facet_checkbox_img, facetLayoutChecks, false);
								assert check_layout != null;
								check_layout.setTag(choice.getKey());

								ImageView img = (ImageView)check_layout.findViewById(R.id.checkbox_img);
								assert img != null;
								img.setImageResource(getPredefinedImageResourceSmall(choice.getName()));
							} else {
								check_layout = inflater.inflate(R.layout.facet_checkbox_text, facetLayoutChecks, false);
								assert check_layout != null;
								check_layout.setTag(choice.getKey());

								TextView textView = (TextView)check_layout.findViewById(R.id.checkbox_text);
								assert textView != null;
								textView.setText(choice.getName());
							}
						}
						
						TextView textView = (TextView)check_layout.findViewById(R.id.checkbox_count);
						assert textView != null;
						// Smiley choices end with their rating digit
						if (choice.getName().contains("smiley")) {
							String desc = "";

							switch (choice.getName().charAt(choice.getName().length() - 1)) {
								case '1':
									desc = getString(R.string.smiley_1);
									break;
								case '2':
									desc = getString(R.string.smiley_2);
									break;
								case '3':
									desc = getString(R.string.smiley_3);
									break;
								case '4':
									desc = getString(R.string.smiley_4);
									break;
								case '5':
									desc = getString(R.string.smiley_5);
									break;
							}
							textView.setText(desc + " (" + choice.getCount() + ")");
						} else
							textView.setText("(" + choice.getCount() + ")");

						final CheckBox check = (CheckBox)check_layout.findViewById(R.id.checkbox);
						assert check != null;
						TextView check_text = (TextView)check_layout.findViewById(R.id.checkbox_text);
						// A click flips the choice relative to the checkbox's current state and
						// commits.
						check_layout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(@NotNull View view) {
								boolean checked = !check.isChecked();
								checkboxes.setValue(choice.getKey(), checked);
								dispatchFacetChanged(facetsLayout, inflater);
							}
						});
						// Checked is read from the facet's value collection, not from the previous
						// view state, so a rebuild always reflects the model.
						final boolean checked = checkboxes.getValue().contains(choice.getKey());
						check.post(new Runnable() {
							@Override
							public void run() {
								check.setChecked(checked);
							}
						});
						if (check_text != null) {
							check_text.setSelected(checked);
							check_text.getPaint().setFakeBoldText(checked);
						}
						facetLayoutChecks.addView(check_layout);
					}

					facetsLayout.addView(facetView);
				}

				// Horizontal strip of image-only choices. Selected choices are untinted,
				// unselected ones are greyed, and choices with a zero count are faded.
				if (facet instanceof Detailed.CheckBoxesHorizontalFacet) {
					View facetLayout = facetLayouts.get(facet.getKey());
					ViewGroup facetLayoutChecks;

					final ViewGroup facetView;
					if (facetLayout == null) {
						facetView = (ViewGroup)inflater.inflate(R.layout.facet_horizontal_checkboxes, facetsLayout, false);
						assert facetView != null;
						facetView.setTag(facet.getKey());
					} else facetView = (ViewGroup) facetLayout;

					facetLayoutChecks = (ViewGroup)facetView.findViewById(R.id.facet_choices);
					assert facetLayoutChecks != null;
					final Detailed.CheckBoxesHorizontalFacet checkboxes = (Detailed.CheckBoxesHorizontalFacet) facet;

					TextView facetTitleView = (TextView)facetView.findViewById(R.id.facet_title);
					assert facetTitleView != null;
					String facetTitle = facet.getName();
					if (facetTitle == null) facetTitleView.setVisibility(View.GONE);
					// The title stays hidden for this facet type whether or not a name exists.
					facetTitleView.setVisibility(View.GONE);

					int checkLayoutCount = facetLayoutChecks.getChildCount();
					Map<String, View> checkLayouts = new HashMap<>(checkLayoutCount);
					for (int i = 0; i < checkLayoutCount; i++) {
						View checkLayout = facetLayoutChecks.getChildAt(i);
						if (checkLayout != null && checkLayout.getTag() instanceof String)
							checkLayouts.put((String)checkLayout.getTag(), checkLayout);
					}
					facetLayoutChecks.removeAllViews();

					View allLayout = checkLayouts.get("");
					if (allLayout == null) {
						// On first inflation the "all" image is set and tinted; the tint is
						// recomputed below on every rebuild.
						allLayout = inflater.inflate(R.layout.facet_checkbox_horizontal, facetLayoutChecks, false);
						assert allLayout != null;
						allLayout.setTag("");

						ImageView img = (ImageView)allLayout.findViewById(R.id.checkbox_img);
						assert img != null;
						img.setImageResource(R.drawable.display_all_medium);
						img.setColorFilter(appColor);
					}
					final CheckBox allLayoutCheck = (CheckBox)allLayout.findViewById(R.id.checkbox);
					assert allLayoutCheck != null;

					allLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							checkboxes.resetValue();
							dispatchFacetChanged(facetsLayout, inflater);
						}
					});

					ImageView allLayoutImage = (ImageView)allLayout.findViewById(R.id.checkbox_img);
					assert allLayoutImage != null;
					final boolean allLayoutChecked = checkboxes.getValue().isEmpty();
					// The "all" image uses the source colour when nothing is selected and grey
					// when any choice is selected.
					allLayoutImage.setColorFilter(allLayoutChecked ? appColor : 0xff808080);
					allLayoutCheck.post(new Runnable() {
						@Override
						public void run() {
							allLayoutCheck.setChecked(allLayoutChecked);
						}
					});
					TextView allLayoutText = (TextView)allLayout.findViewById(R.id.checkbox_count);
					assert allLayoutText != null;
					allLayoutText.setVisibility(View.GONE);

					facetLayoutChecks.addView(allLayout);

					for (final Detailed.CheckBoxesHorizontalFacet.Choice choice : checkboxes.getChoices()) {
						View check_layout = checkLayouts.get(choice.getKey());
						if (check_layout == null) {
							String value = choice.getName();
							// This check runs only when assertions are enabled. Otherwise a
							// non-image name still gets an image row, and
							// getPredefinedImageResource returns 0 for any name it does not map.
							assert value.startsWith("img:");

							check_layout = inflater.inflate(R.layout.facet_checkbox_horizontal, facetLayoutChecks, false);
							assert check_layout != null;
							check_layout.setTag(choice.getKey());

							ImageView img = (ImageView)check_layout.findViewById(R.id.checkbox_img);
							assert img != null;
							img.setImageResource(getPredefinedImageResource(choice.getName()));
						}
						
						TextView text = (TextView)check_layout.findViewById(R.id.checkbox_count);
						assert text != null;
						text.setText("(" + choice.getCount() + ")");
						// Choices with a count of zero are drawn at half opacity but keep their
						// click listener.
						check_layout.setAlpha(choice.getCount() == 0 ? 0.5f : 1f);

						final CheckBox check = (CheckBox)check_layout.findViewById(R.id.checkbox);
						assert check != null;
						ImageView check_img = (ImageView)check_layout.findViewById(R.id.checkbox_img);
						assert check_img != null;
						check_layout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(@NotNull View view) {
								boolean checked = !check.isChecked();
								checkboxes.setValue(choice.getKey(), checked);
								dispatchFacetChanged(facetsLayout, inflater);
							}
						});
						final boolean checked = checkboxes.getValue().contains(choice.getKey());
						// Checked images drop the tint to show their own colours; unchecked ones
						// are greyed.
						if (checked) check_img.setColorFilter(null);
						else check_img.setColorFilter(0xff808080);
						check.post(new Runnable() {
							@Override
							public void run() {
								check.setChecked(checked);
							}
						});
						facetLayoutChecks.addView(check_layout);
					}
					
					// When the comments-disabled option is set, the group is still added but
					// hidden, so it stays tagged and can be reused on the next rebuild.
					if (App.Options.COMMENTS_DISABLED.get()) facetView.setVisibility(View.GONE);
					facetsLayout.addView(facetView);
					continue;
				}

				// Single-choice facet whose value is either the selected choice key or null, where
				// null means "all".
				if (facet instanceof Detailed.RadioButtonsFacet) {
					View facetLayout = facetLayouts.get(facet.getKey());
					ViewGroup facetLayoutChecks;

					final ViewGroup facetView;
					if (facetLayout == null) {
						facetView = (ViewGroup)inflater.inflate(R.layout.facet_radiobuttons, facetsLayout, false);
						assert facetView != null;
						facetView.setTag(facet.getKey());
					} else facetView = (ViewGroup)facetLayout;

					facetLayoutChecks = (ViewGroup)facetView.findViewById(R.id.facet_choices);
					assert facetLayoutChecks != null;
					final Detailed.RadioButtonsFacet radio_buttons = (Detailed.RadioButtonsFacet)facet;

					TextView facetTitleView = (TextView)facetView.findViewById(R.id.facet_title);
					assert facetTitleView != null;
					String facetTitle = facet.getName();
					if (facetTitle == null) facetTitleView.setVisibility(View.GONE);
					else {
						facetTitleView.setText(facetTitle);
						facetTitleView.setTextColor(appColor);
						facetTitleView.setVisibility(View.VISIBLE);
					}

					int checkLayoutCount = facetLayoutChecks.getChildCount();
					Map<String, View> checkLayouts = new HashMap<>(checkLayoutCount);
					for (int i = 0; i < checkLayoutCount; i++) {
						View checkLayout = facetLayoutChecks.getChildAt(i);
						if (checkLayout != null && checkLayout.getTag() instanceof String)
							checkLayouts.put((String)checkLayout.getTag(), checkLayout);
					}
					facetLayoutChecks.removeAllViews();
					
					View allLayout = checkLayouts.get("");
					if (allLayout == null) {
						allLayout = inflater.inflate(R.layout.facet_radiobutton_text, facetLayoutChecks, false);
						assert allLayout != null;
						allLayout.setTag("");

						TextView textView = (TextView)allLayout.findViewById(R.id.radiobutton_text);
						assert textView != null;
						textView.setText(R.string.display_all);
					}
					final RadioButton allLayoutCheck = (RadioButton)allLayout.findViewById(R.id.radiobutton);
					assert allLayoutCheck != null;

					allLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							// "All" clears the selection back to null and commits.
							radio_buttons.resetValue();
							dispatchFacetChanged(facetsLayout, inflater);
						}
					});

					final boolean allLayoutChecked = radio_buttons.getValue() == null;
					allLayoutCheck.post(new Runnable() {
						@Override
						public void run() {
							allLayoutCheck.setChecked(allLayoutChecked);
						}
					});
					TextView allLayoutText = (TextView)allLayout.findViewById(R.id.radiobutton_count);
					assert allLayoutText != null;
					allLayoutText.setVisibility(View.GONE);

					allLayoutText = (TextView)allLayout.findViewById(R.id.radiobutton_text);
					assert allLayoutText != null;
					allLayoutText.setSelected(allLayoutChecked);
					allLayoutText.getPaint().setFakeBoldText(allLayoutChecked);
					facetLayoutChecks.addView(allLayout);
					
					for (final Detailed.RadioButtonsFacet.Choice choice : radio_buttons.getChoices()) {
						View check_layout = checkLayouts.get(choice.getKey());
						if (check_layout == null) {
							String value = choice.getName();
							// As with checkboxes, "img:" names get an image row using the small
							// smiley drawables, and the row type is fixed at first inflation.
							if (value.startsWith("img:")) {
								check_layout = inflater.inflate(R.layout.facet_radiobutton_img, facetLayoutChecks, false);
								assert check_layout != null;
								check_layout.setTag(choice.getKey());

								ImageView img = (ImageView)check_layout.findViewById(R.id.radiobutton_img);
								assert img != null;
								img.setImageResource(getPredefinedImageResourceSmall(choice.getName()));
							} else {
								check_layout = inflater.inflate(R.layout.facet_radiobutton_text, facetLayoutChecks, false);
								assert check_layout != null;
								check_layout.setTag(choice.getKey());

								TextView textView = (TextView)check_layout.findViewById(R.id.radiobutton_text);
								assert textView != null;
								textView.setText(choice.getName());
							}
						}

						TextView text = (TextView)check_layout.findViewById(R.id.radiobutton_count);
						assert text != null;
						text.setText("(" + choice.getCount() + ")");

						final RadioButton check = (RadioButton)check_layout.findViewById(R.id.radiobutton);
						assert check != null;
						TextView check_text = (TextView)check_layout.findViewById(R.id.radiobutton_text);
						check_layout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(@NotNull View view) {
								// Clicking the selected choice clears the selection back to "all";
								// clicking any other choice selects it.
								if (check.isChecked())
									radio_buttons.setValue(null);
								else
									radio_buttons.setValue(choice.getKey());
								dispatchFacetChanged(facetsLayout, inflater);
							}
						});

						// The call is made on the choice key, so a null facet value simply yields
						// false.
						final boolean checked = choice.getKey().equals(radio_buttons.getValue());
						check.post(new Runnable() {
							@Override
							public void run() {
								check.setChecked(checked);
							}
						});
						if (check_text != null) {
							check_text.setSelected(checked);
							check_text.getPaint().setFakeBoldText(checked);
						}
						facetLayoutChecks.addView(check_layout);
					}

					facetsLayout.addView(facetView);
					continue;
				}

				// A single text view shows a date period, and the period is picked in a
				// DatePeriodPickerFragment. The picker's result comes back as an event to the
				// EventTextView, whose key must equal the REQUEST_KEY given to the dialog, that
				// is, the listing's full id, "#" and the facet key.
				if (facet instanceof Detailed.DateRangePeriodFacet) {
					View facetLayout = facetLayouts.get(facet.getKey());
					final ViewGroup facetView;
					if (facetLayout == null) {
						facetView = (ViewGroup)inflater.inflate(R.layout.facet_daterangeperiod, facetsLayout, false);
						assert facetView != null;
						facetView.setTag(facet.getKey());
					} else facetView = (ViewGroup)facetLayout;

					TextView facetTitleView = (TextView)facetView.findViewById(R.id.facet_title);
					assert facetTitleView != null;
					String facetTitle = facet.getName();
					if (facetTitle == null) facetTitleView.setVisibility(View.GONE);
					// The title stays hidden for this facet type whether or not a name exists.
					facetTitleView.setVisibility(View.GONE);

					EventTextView textView = (EventTextView)facetView.findViewById(R.id.facet_text);
					assert textView != null;
					textView.setKey(listing.getFullId() + "#" + facet.getKey());

					View buttonView = facetView.findViewById(R.id.facet_value);
					assert buttonView != null;

					final Detailed.DateRangePeriodFacet datesFacet = (Detailed.DateRangePeriodFacet)facet;
					textView.setEventListener(new EventTextView.EventListener<DatePeriodPickerFragment.SelectDatePeriodEvent>() {
						@Override
						public void onEvent(@NotNull DatePeriodPickerFragment.SelectDatePeriodEvent event) {
							long start = event.start;
							long end = event.end;

							// A start or end of 0 clears that bound; any other value becomes the
							// new bound.
							datesFacet.setValue(start == 0 ? null : new Date(start), end == 0 ? null : new Date(end));
							dispatchFacetChanged(facetsLayout, inflater);
						}
					});
					
					Date from = datesFacet.getMinValue();
					Date to   = datesFacet.getMaxValue();
					// Each end shows the chosen value, otherwise the facet's default, otherwise
					// its overall min or max. For example, with no value, no default minimum and a
					// default maximum set, the text runs from the facet's minimum to that default
					// maximum.
					textView.setText(Text.capitalizeFirstLetter(Dates.format(getResources(),
							from == null ? (datesFacet.getDefaultMinValue() == null ? datesFacet.getMin() : datesFacet.getDefaultMinValue()).getTime() : from.getTime(),
							  to == null ? (datesFacet.getDefaultMaxValue() == null ? datesFacet.getMax() : datesFacet.getDefaultMaxValue()).getTime() :   to.getTime())));
					buttonView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							DatePeriodPickerFragment dialog = new DatePeriodPickerFragment();

							Bundle bundle = new Bundle();
							bundle.putString("REQUEST_KEY", listing.getFullId() + "#" + facet.getKey());
							// The dialog opens on the current value, falling back to the facet's
							// min and max. It skips the defaults, and it uses the values captured
							// at the last rebuild.
							bundle.putLong("START_TIME", (from == null ? datesFacet.getMin() : from).getTime());
							bundle.putLong("END_TIME", (to == null ? datesFacet.getMax() : to).getTime());
							dialog.setArguments(bundle);

							dialog.show(getChildFragmentManager(), "DATE_PERIOD_PICKER");
						}
					});

					facetsLayout.addView(facetView);
					continue;
				}

				// Date range with separate "from" and "to" pickers. Tapping a text opens a date
				// picker, and tapping its button clears that bound. A bound the user has set is
				// bold, and an unset one shows the facet's limit in normal weight.
				if (facet instanceof Detailed.DateRangeFacet) {
					View facetLayout = facetLayouts.get(facet.getKey());
					final ViewGroup facetView;
					if (facetLayout == null) {
						facetView = (ViewGroup)inflater.inflate(R.layout.facet_daterange, facetsLayout, false);
						assert facetView != null;
						facetView.setTag(facet.getKey());
					} else facetView = (ViewGroup)facetLayout;

					TextView facetTitleView = (TextView)facetView.findViewById(R.id.facet_title);
					assert facetTitleView != null;
					String facetTitle = facet.getName();
					if (facetTitle == null) facetTitleView.setVisibility(View.GONE);
					else {
						facetTitleView.setText(facetTitle);
						facetTitleView.setTextColor(appColor);
						facetTitleView.setVisibility(View.VISIBLE);
					}

					TextView fromText = (TextView)facetView.findViewById(R.id.facet_from_text);
					assert fromText != null;
					View fromButton = facetView.findViewById(R.id.facet_from_button);
					assert fromButton != null;

					TextView toText = (TextView)facetView.findViewById(R.id.facet_to_text);
					assert toText != null;
					View toButton = facetView.findViewById(R.id.facet_to_button);
					assert toButton != null;

					final Detailed.DateRangeFacet datesFacet = (Detailed.DateRangeFacet)facet;
					
					Date from = datesFacet.getMinValue();
					fromText.setText(Dates.format(getActivity(), from == null ? datesFacet.getMin() : from));
					fromText.getPaint().setFakeBoldText(from != null);
					
					Date to = datesFacet.getMaxValue();
					toText.setText(Dates.format(getActivity(), to == null ? datesFacet.getMax() : to));
					toText.getPaint().setFakeBoldText(to != null);

					// Clearing commits only when a "from" value is actually set, so taps on an
					// already cleared bound send nothing.
					fromButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							if (datesFacet.getMinValue() != null) {
								datesFacet.setValue(null, datesFacet.getMaxValue());
								dispatchFacetChanged(facetsLayout, inflater);
							}
						}
					});

					// Same as the "from" button, but for the upper bound.
					toButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							if (datesFacet.getMaxValue() != null) {
								datesFacet.setValue(datesFacet.getMinValue(), null);
								dispatchFacetChanged(facetsLayout, inflater);
							}
						}
					});

					fromText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							// The picker opens on the chosen date or, if none is set, on the
							// facet's minimum.
							Calendar inst = Calendar.getInstance();
							
							Date value = datesFacet.getMinValue();
							if (value == null) inst.setTime(datesFacet.getMin());
							else inst.setTime(value);

							DatePickerDialog dialog = DatePickerDialog.newInstance(getActivity(), new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(@NotNull DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
									// Only year, month and day are set on a calendar created now,
									// so the stored date keeps the current time of day.
									Calendar inst = Calendar.getInstance();
									inst.set(Calendar.YEAR, year);
									inst.set(Calendar.MONTH, monthOfYear);
									inst.set(Calendar.DAY_OF_MONTH, dayOfMonth);

									// The other bound is re-read at the time the date is picked,
									// so it reflects any change made since the rebuild.
									datesFacet.setValue(inst.getTime(), datesFacet.getMaxValue());
									dispatchFacetChanged(facetsLayout, inflater);
								}
							}, inst.get(Calendar.YEAR), inst.get(Calendar.MONTH), inst.get(Calendar.DAY_OF_MONTH));
							dialog.show(getChildFragmentManager(), "DATE_PICKER");
						}
					});

					toText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NotNull View view) {
							// Mirrors the "from" picker for the upper bound, opening on the chosen
							// end date or on the facet's maximum.
							Calendar inst = Calendar.getInstance();
							
							Date value = datesFacet.getMaxValue();
							if (value == null) inst.setTime(datesFacet.getMax());
							else inst.setTime(value);
							
							DatePickerDialog dialog = DatePickerDialog.newInstance(getActivity(), new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(@NotNull DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
									Calendar inst = Calendar.getInstance();
									inst.set(Calendar.YEAR, year);
									inst.set(Calendar.MONTH, monthOfYear);
									inst.set(Calendar.DAY_OF_MONTH, dayOfMonth);

									datesFacet.setValue(datesFacet.getMinValue(), inst.getTime());
									dispatchFacetChanged(facetsLayout, inflater);
								}
							}, inst.get(Calendar.YEAR), inst.get(Calendar.MONTH), inst.get(Calendar.DAY_OF_MONTH));
							dialog.show(getChildFragmentManager(), "DATE_PICKER");
						}
					});

					facetsLayout.addView(facetView);
					continue;
				}
			
				// Two-handle numeric range, where -1 in either value means unset and is displayed
				// as the facet's min or max. The label is formatted by unit: "mins" as durations,
				// "meters" or "m" as distances, null as bare numbers, and anything else with the
				// unit appended. For example, unit "kg" with 5 and 20 shows "5 kg → 20 kg".
				if (facet instanceof Detailed.NumberRangeFacet) {
					View facetLayout = facetLayouts.get(facet.getKey());
					final ViewGroup facetView;
					if (facetLayout == null) {
						facetView = (ViewGroup)inflater.inflate(R.layout.facet_numberrange, facetsLayout, false);
						assert facetView != null;
						facetView.setTag(facet.getKey());
					} else facetView = (ViewGroup)facetLayout;

					TextView facetTitleView = (TextView)facetView.findViewById(R.id.facet_title);
					assert facetTitleView != null;
					String facetTitle = facet.getName();
					if (facetTitle == null)
						facetTitleView.setVisibility(View.GONE);
					else {
						facetTitleView.setText(facetTitle);
						facetTitleView.setTextColor(appColor);
						facetTitleView.setVisibility(View.VISIBLE);
					}

					final Detailed.NumberRangeFacet numbersFacet = (Detailed.NumberRangeFacet)facet;
					
					final String unit = numbersFacet.getUnit();

					// Unlike most lookups here, this view is not asserted; the layout is expected
					// to provide it.
					TextView value_text = (TextView)facetView.findViewById(R.id.facet_slider_text);

					int lowValue = numbersFacet.getLowValue() == -1 ? numbersFacet.getMin() : numbersFacet.getLowValue();
					int highValue = numbersFacet.getHighValue() == -1 ? numbersFacet.getMax() : numbersFacet.getHighValue();
					if (unit == null)
						value_text.setText(lowValue + " \u2192 " + highValue);
					else if ("mins".equals(unit))
						value_text.setText(Times.formatDuration(lowValue) + " \u2192 " + Times.formatDuration(highValue));
					else if ("meters".equals(unit) || "m".equals(unit))
						value_text.setText(Locations.formatDistance(lowValue) + " \u2192 " + Locations.formatDistance(highValue));
					else
						value_text.setText(lowValue + " " + unit + " \u2192 " + highValue + " " + unit);

					RangeSliderBar seek = (RangeSliderBar)facetView.findViewById(R.id.facet_seek_bar);
					assert seek != null;

					// If the slider rejects these values with IllegalArgumentException, the error
					// is logged and the facet group is not added, so it disappears from the panel
					// until a later rebuild succeeds.
					try {
						seek.setValues(numbersFacet.getMin(), numbersFacet.getMax(), lowValue, highValue);
						seek.setOnRangeSliderChangeListener(new RangeSliderBar.OnRangeSliderChangeListener() {
							@Override
							public void onRangeSliderValuesChanged(@NotNull RangeSliderBar slider, int low, int high) {
								int step = numbersFacet.getStep();
								if (step != 1) {
									// Snap values between the bounds down to the facet's step
									int lowValue = low;
									int highValue = high;
									int min    = numbersFacet.getMin();
									int max    = numbersFacet.getMax();
									if (lowValue != min && lowValue != max && lowValue != -1)
										lowValue = min + ((lowValue-min) / step) * step;
									if (highValue != min && highValue != max && highValue != -1)
										highValue = min + ((highValue - min) / step) * step;
									numbersFacet.setValue(lowValue, highValue);
								} else numbersFacet.setValue(low, high);
								dispatchFacetChanged(facetsLayout, inflater);
							}
						});
						facetsLayout.addView(facetView);
					} catch (IllegalArgumentException e) {
						Log.e("OptFragment", e.getMessage(), e);
					}
					continue;
				}

				// Single-value slider. When the value is -1 (unset), the label shows the maximum,
				// but the slider itself receives the raw value. Distance facets format the label
				// as a distance and all others as a plain number.
				if (facet instanceof Detailed.SliderFacet) {
					View facetLayout = facetLayouts.get(facet.getKey());
					final ViewGroup facetView;
					if (facetLayout == null) {
						facetView = (ViewGroup)inflater.inflate(R.layout.facet_slider, facetsLayout, false);
						assert facetView != null;
						facetView.setTag(facet.getKey());
					} else facetView = (ViewGroup)facetLayout;

					TextView facetTitleView = (TextView)facetView.findViewById(R.id.facet_title);
					assert facetTitleView != null;
					String facetTitle = facet.getName();
					if (facetTitle == null)
						facetTitleView.setVisibility(View.GONE);
					else {
						facetTitleView.setText(facetTitle);
						facetTitleView.setTextColor(appColor);
						facetTitleView.setVisibility(View.VISIBLE);
					}

					final Detailed.SliderFacet numberFacet = (Detailed.SliderFacet) facet;
					
					TextView value_text = (TextView)facetView.findViewById(R.id.facet_slider_text);
					int value = numberFacet.getValue() == -1 ? numberFacet.getMax() : numberFacet.getValue();
					if (numberFacet.isDistance())
						value_text.setText(Locations.formatDistance(value));
					else
						value_text.setText(String.valueOf(value));

					SliderBar seek = (SliderBar)facetView.findViewById(R.id.facet_seek_bar);
					assert seek != null;
					seek.setValues(numberFacet.getMin(), numberFacet.getMax(), numberFacet.getValue());
					seek.setOnSliderChangeListener(new SliderBar.OnSliderChangeListener() {
						@Override
						public void onSliderValueChanged(@NotNull SliderBar slider, int value) {
							// Every slider change is stored and committed; changes made while a
							// commit is pending stay in the model without a new commit.
							numberFacet.setValue(value);
							dispatchFacetChanged(facetsLayout, inflater);
						}
					});
					facetsLayout.addView(facetView);
				}
			}
	}
}
