package com.uncopt.android.widget.listadapterview;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
		/** cell height, when set, forces the grid mode
		 */
		public static final int cell_height=0x7f010001;
		/** row height, set to align the rows vertically
		 */
		public static final int row_height=0x7f010000;
		public static final int bar_height=0x7f010002;
		public static final int bottom_bar=0x7f010005;
		public static final int cell_min_width=0x7f010003;
		public static final int glow_bottom=0x7f010007;
		public static final int glow_top=0x7f010006;
		/** scrollbar handle drawable 
		 */
		public static final int scrollbar_handle=0x7f010008;
		public static final int top_bar=0x7f010004;
	}
	public static final class dimen {
		public static final int default_bar_height=0x7f090045;
		/**  ListAdapterView attributes default values 
		 */
		public static final int default_cell_height=0x7f090046;
		public static final int default_row_height=0x7f090047;
	}
	public static final class drawable {
		/**  XML based drawable for over-scrolling 
		 */
		public static final int default_glow_bottom=0x7f02003d;
		/**  XML based drawable for over-scrolling 
		 */
		public static final int default_glow_top=0x7f02003e;
		/**  Scrollbar handle default 
		 */
		public static final int default_scrollbar_handle=0x7f02003f;
		public static final int overscroll_glow_holo=0x7f020443;
		public static final int scrollbar_handle_holo=0x7f0204ce;
	}
	public static final class styleable {
	 	public static final int[] ListAdapterView = {
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
			0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
			0x7f010008
		};
		/**
		  * Sets the height of horizontal bar above the top cell
		  * 
		 */
		public static final int ListAdapterView_bar_height=2;
		/**
		  * Sets the height of horizontal bar below the bottom cell
		  * 
		 */
		public static final int ListAdapterView_bottom_bar=5;
		/**
		  * Sets the height of rows, when set forces the grid mode.
		  * It can be expressed in dip or px.
		  * 
		 */
		public static final int ListAdapterView_cell_height=1;
		/**
		  * Sets the width constraints defining how many cells fit on a row.
		  * 
		 */
		public static final int ListAdapterView_cell_min_width=3;
		/**
		  * Sets the overscrolling drawable at the end of the list
		  * 
		 */
		public static final int ListAdapterView_glow_bottom=7;
		/**
		  * Sets the overscrolling drawable / start of the list
		  * 
		 */
		public static final int ListAdapterView_glow_top=6;
		/**
		  * Sets the height of rows within the listview.
		  * It can be expressed in dip or px.
		  * 
		 */
		public static final int ListAdapterView_row_height=0;
		/**
		  * Sets the scrollBar handle
		  * 
		 */
		public static final int ListAdapterView_scrollbar_handle=8;
		/**
		  * Sets the height of horizontal bar above the top cell
		  * 
		 */
		public static final int ListAdapterView_top_bar=4;
	};
}
