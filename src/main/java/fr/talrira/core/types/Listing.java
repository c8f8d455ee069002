/*
 * Declares the listing item type. A detailed listing holds its results as pages of overview items,
 * coordinates keyed by string, display options and a list of search facets, while an overview only
 * reports a count. The facet sub-interfaces describe filter controls by the shape of their value:
 * key sets for checkboxes, a key-to-Bundle map for expandable checkboxes, one key for radio
 * buttons, date or integer ranges, and one integer for sliders. Each facet can be bundled, synced
 * from another facet, written into a JSONObject, and committed, reverted or reset.
 */
package fr.talrira.core.types;

import android.location.Location;
import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@SuppressWarnings("unused")
public interface Listing extends Item {

	interface Detailed extends Listing, Item.Detailed {

		@NotNull
		List<Page> getPages();

		@NotNull
		Map<String, Locations.Coordinates> getAllCoordinates();

		boolean hasMore();

		boolean isSinglePage();

		int getCount();

		Display getDefaultDisplay();

		boolean displaySelectionByDefault();

		boolean displayList();

		boolean displayMap();

		boolean displayGrid();

		boolean displayAugmentedReality();

		void addPage(@NotNull Page page);

		void replacePages(int pageIndex, @NotNull Listing.Detailed listing);

		Location getRequestLocation();

		@NotNull
		List<Facet> getFacets();

		void revertFacets();

		interface CheckBoxesHorizontalFacet extends Facet {

			interface Choice {
				@NotNull
				String getKey();

				@NotNull
				String getName();

				int getCount();
			}

			@NotNull
			List<Choice> getChoices();

			@NotNull
			Set<String> getValue();

			/**
			 * The two setters either replace the whole selected key set or set a single key on or
			 * off by its flag.
			 */
			void setValue(@NotNull Set<String> value);

			void setValue(@NotNull String key, boolean value);
		}

		interface ExpandableCheckBoxesFacet extends Facet {

			interface Choice {

				@NotNull
				String getKey();

				@NotNull
				String getName();

				int getCount();

				@NotNull
				CheckBoxesFacet getFacet();
			}

			@NotNull
			List<Choice> getChoices();

			@NotNull
			Map<String, Bundle> getValue();

			void setValue(@NotNull Map<String, Bundle> value);

			void setValue(@NotNull String key, boolean value, boolean subValue);
		}

		interface CheckBoxesFacet extends Facet {

			interface Choice {
				@NotNull
				String getKey();

				@NotNull
				String getName();

				int getCount();
			}

			@NotNull
			List<Choice> getChoices();

			@NotNull
			Set<String> getValue();

			void setValue(@NotNull Set<String> value);

			void setValue(@NotNull String key, boolean value);
		}

		interface RadioButtonsFacet extends Facet {

			interface Choice {
				@NotNull
				String getKey();

				@NotNull
				String getName();

				int getCount();
			}

			@NotNull
			List<Choice> getChoices();

			String getValue();

			void setValue(String value);
		}

		interface DateRangePeriodFacet extends Facet {
			Date getMin();

			Date getMax();

			Date getMinValue();

			Date getMaxValue();

			Date getDefaultMinValue();

			Date getDefaultMaxValue();

			void setValue(Date minValue, Date maxValue);
		}

		interface DateRangeFacet extends Facet {
			Date getMin();

			Date getMax();

			Date getMinValue();

			Date getMaxValue();

			void setValue(Date minValue, Date maxValue);
		}

		interface NumberRangeFacet extends Facet {
			int getMin();

			int getMax();

			int getStep();

			String getUnit();

			int getLowValue();

			int getHighValue();

			void setValue(int lowValue, int highValue);
		}

		interface SliderFacet extends Facet {
			int getMin();

			int getMax();

			boolean isDistance();

			int getValue();

			void setValue(int value);
		}

		interface Facet extends Bundleable {
			@NotNull
			String getKey();

			String getName();

			void sync(@NotNull Facet facet);

			void writeValue(@NotNull JSONObject json);

			void commitValue();

			void revertValue();

			void resetValue();
		}

		interface Page {
			/**
			 * Interface fields are implicitly public static final, so every implementation shares
			 * this constant of 20.
			 */
			int PAGE_COUNT = 20;

			int getCount();

			@NotNull
			List<? extends Item.Overview> getContent();
		}

		enum Display {
			LIST,
			GRID,
			MAP,
			SEARCH
		}
	}

	/**
	 * The analytics tracker uses this as the id of a viewed list.
	 */
	String getPlaylistId();

	interface Overview extends Listing, Item.Overview {
		int getCount();
	}
}
