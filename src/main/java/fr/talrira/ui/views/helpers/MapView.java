/*
 * Draws the bitmaps used as map markers: fixed pins and stage icons through the Pin constants, and
 * round photo markers through the Helper singleton. Each Pin constant reuses one TextPaint,
 * setting a colour filter before a draw and clearing it afterwards. Helper registers on the
 * MAPVIEW event bus. onDynamicMarkerRequested posts a DynamicMarkerLoadedEvent, either at once or
 * after a web load. onEventMainThread, which takes that event, composites the photo into a pin and
 * posts a DynamicMarkerReadyEvent. The marker title serves as a key, so a result is dropped if the
 * title has changed since the request.
 */
package fr.talrira.ui.views.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;

import com.google.android.gms.maps.model.Marker;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.AssetsTypeface;
import fr.talrira.ui.R;

import java.util.HashMap;
import java.util.Map;

public class MapView {



	/**
	 * Stage kinds decode their own stage drawable on each call; every other kind draws onto the
	 * shared pin bitmap.
	 */
	public static enum Pin {

		DEFAULT,
		MARKER,
		START,
		FINISH,
		STAGE_START,
		STAGE_FINISH,
		STAGE;



		/**
		 * Decoded in the instance initializer, which runs once per constant, so each of the seven
		 * constants holds its own copies.
		 */
		private final Bitmap pin, empty, ticker, start, finish;
		/**
		 * Shared by every draw method of this constant; each method sets the colour, filter or
		 * text size it needs before drawing.
		 */
		private final Paint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		private final ColorFilter blackFilter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
		/**
		 * Lazily filled cache of selection tints, one per source string.
		 */
		private final Map<String, ColorFilter> selectionFilters = new HashMap<String, ColorFilter>(8);
		/**
		 * Pin drawable height, which is also the height of the non-stage bitmaps that createBitmap
		 * returns.
		 */
		public final int height;



		{

			final Resources resources = App.get().getResources();
			assert resources != null;

			pin = BitmapFactory.decodeResource(resources, R.drawable.ic_pin);
			empty = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_empty);
			ticker = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_quiz);
			start = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_start);
			finish = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_finish);

			height = pin.getHeight();

			paint.setColor(Color.WHITE);
			paint.setTypeface(AssetsTypeface.RobotoMedium.INSTANCE.getTypeface());
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(resources.getDimension(R.dimen.pin_number_text_size));

		}



		/**
		 * Builds the SRC_ATOP tint from the source's NAVIGATION_FOREGROUND colour on first use,
		 * then serves it from the cache.
		 */
		@NotNull
		private ColorFilter selectionFilter(@NotNull final String source) {
			ColorFilter filter = selectionFilters.get(source);
			if(filter == null) {
				filter = new PorterDuffColorFilter(App.Colors.NAVIGATION_FOREGROUND.getColor(source), PorterDuff.Mode.SRC_ATOP);
				selectionFilters.put(source, filter);
			}
			return filter;
		}



		@NotNull
		public Bitmap createBitmap(@NotNull final String source, final int color, final String label, final boolean selected) {
			return createBitmap(source, color, label, selected, false);
		}



		/**
		 * Supports only stage kinds; any other kind throws UnsupportedOperationException. The
		 * label is drawn in dark grey at 75% text size, centred at two thirds of the height; for a
		 * 48x48 icon the baseline point is (24, 32).
		 */
		public Bitmap createSmallBitmap(final String label, final boolean special) {

			final Bitmap decodeResource;

			if(STAGE == this || STAGE_FINISH == this || STAGE_START == this) {

				final int res;
				switch (this) {
					case STAGE_START:
						res = R.drawable.ic_start_stage_small;
						break;
					case STAGE_FINISH:
						res = R.drawable.ic_finish_stage_small;
						break;
					default:
						res = R.drawable.ic_stage_alt_small;
						break;
				}

				decodeResource = BitmapFactory.decodeResource(App.get().getResources(), res);
			}

			else throw new UnsupportedOperationException();

			final int width = decodeResource.getWidth();
			final int height = decodeResource.getHeight();

			final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			final Canvas canvas = new Canvas(bitmap);

			// Clears any filter a previous createBitmap left on the shared paint, so the stage
			// drawable keeps its own colours.
			paint.setColorFilter(null);
			canvas.drawBitmap(decodeResource, 0, 0, paint);

			if(label != null) {
				final float saved = paint.getTextSize();
				paint.setColor(0xFF333333);
				paint.setTextSize(saved * 0.75F);
				canvas.drawText(label, width / 2, height * 2 / 3, paint);
				// Restores the full text size so later createBitmap calls are not drawn small.
				paint.setTextSize(saved);
			}

			if(special) {
				final Bitmap ticker = BitmapFactory.decodeResource(App.get().getResources(), R.drawable.ic_stage_special_small);
				canvas.drawBitmap(ticker, 0, 0, paint);
			}

			return bitmap;
		}



		/**
		 * For stage kinds, a non-zero color switches to the black stage drawable and tints it,
		 * while zero keeps the coloured drawable. For other kinds, color is ignored: the pin is
		 * tinted with the selection colour or black, then the overlay for this kind is added.
		 */
		@NotNull
		public Bitmap createBitmap(@NotNull final String source, final int color, final String label, final boolean selected, final boolean special) {

			final Bitmap bitmap;

			if(STAGE == this || STAGE_START == this || STAGE_FINISH == this) {

				final int newRes;
				switch (this) {
					case STAGE_START:
						if(color != 0) {
							newRes = R.drawable.ic_stage_black;
						} else {
							newRes = R.drawable.ic_start_stage;
						}
						break;
					case STAGE_FINISH:
						if(color != 0) {
							newRes = R.drawable.ic_stage_black;
						} else {
							newRes = R.drawable.ic_finish_stage;
						}
						break;
					default:
						if(color != 0) {
							newRes = R.drawable.ic_stage_black;
						} else {
							newRes = R.drawable.ic_stage_alt;
						}
						break;
				}

				final Bitmap newDecodeResource = BitmapFactory.decodeResource(App.get().getResources(), newRes);

				final int newWidth = newDecodeResource.getWidth();
				final int newHeight = newDecodeResource.getHeight();

				bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

				final Canvas canvas = new Canvas(bitmap);

				// LightingColorFilter(WHITE, color) keeps each channel and adds color, so black
				// pixels become color; for color 0xFF3366CC a black pixel ends as 0x3366CC.
				paint.setColorFilter(color == 0 ? null : new LightingColorFilter(Color.WHITE, color));
				canvas.drawBitmap(newDecodeResource, 0, 0, paint);
				// Cleared before the label and overlay are drawn so that they are not tinted too.
				paint.setColorFilter(null);

				if(label != null) {
					paint.setColor(selected? App.Colors.NAVIGATION_FOREGROUND.getColor(source) : 0xFF333333);
					canvas.drawText(label, newWidth / 2, newHeight * 2 / 3, paint);
				}

				if(special) {
					final Bitmap ticker = BitmapFactory.decodeResource(App.get().getResources(), R.drawable.ic_stage_special);
					canvas.drawBitmap(ticker, 0, 0, paint);
				}

			} else {

				final int width = pin.getWidth();
				final int height = pin.getHeight();

				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				final Canvas canvas = new Canvas(bitmap);

				// SRC_ATOP replaces the pin's colours but keeps its alpha, so the silhouette stays
				// the same.
				paint.setColorFilter(selected ? selectionFilter(source) : blackFilter);
				canvas.drawBitmap(pin, 0, 0, paint);
				paint.setColorFilter(null);

				if(DEFAULT == this) {

					// DEFAULT lays the empty overlay over the tinted pin and puts the label in
					// black at the exact centre.
					canvas.drawBitmap(empty, 0, 0, paint);

					if(label != null) {
						paint.setColor(Color.BLACK);
						canvas.drawText(label, width / 2, height / 2, paint);
					}

					if(special) {
						canvas.drawBitmap(ticker, 0, 0, paint);
					}

				} else if(MARKER == this) {
					paint.setColor(Color.WHITE);
					// White dot at three eighths of the height; for a 40x60 pin it is centred at
					// (20, 22) with radius 4, using integer division.
					canvas.drawCircle(width / 2, height * 3 / 8, width / 10, paint);
				} else if (START == this) {
					canvas.drawBitmap(start, 0, 0, paint);
				} else if (FINISH == this) {
					canvas.drawBitmap(finish, 0, 0, paint);
				}
			}

			return bitmap;
		}



		/**
		 * Only alert overviews have a selected drawable; for any other item it returns 0, meaning
		 * no resource.
		 */
		public int getResourceSelected(@NotNull final Item.Overview item) {

			final int res;

			if(item instanceof Alert.Overview) {
				res = R.drawable.ic_pin_alert_selected;
			}

			else res = 0;

			return res;
		}



		/**
		 * The instanceof checks are tried in order. A planning activity recurses on its delegate,
		 * so it gets the delegate's pin.
		 */
		public int getResource(@NotNull final Item.Overview item) {

			final int res;

			if(item instanceof Route) {
				res = R.drawable.ic_pin_route;
			}

			else if(item instanceof Sheet.Overview) {
				switch (((Sheet.Overview) item).getCategory()) {
					case ACTIVITY:
						res = R.drawable.ic_pin_activity;
						break;
					case DINING:
						res = R.drawable.ic_pin_food;
						break;
					case EVENT:
						res = R.drawable.ic_pin_agenda;
						break;
					case ACCOMMODATION:
						res = R.drawable.ic_pin_accommodation;
						break;
					case SERVICES:
						res = R.drawable.ic_pin_services;
						break;
					default:
						res = R.drawable.ic_pin_default;
						break;
				}
			}

			else if (item instanceof Plannings.PlanningActivity.Overview) {
				res = getResource(((Plannings.PlanningActivity.Overview) item).getDelegate());
			}

			else if (item instanceof Route.PointOfInterestItem) {
				res = R.drawable.ic_pin_poi;
			}

			else if(item instanceof Alert.Overview) {
				res = R.drawable.ic_pin_alert;
			}

			else res = R.drawable.ic_pin_default;

			return res;
		}



		/**
		 * Alerts are anchored at their vertical middle; every other item is anchored at the bottom
		 * edge.
		 */
		public float getAnchorY(@NotNull final Item.Overview item) {
			return item instanceof Alert.Overview ? .5F : 1F;
		}

	}



	/**
	 * Registers itself on the MAPVIEW bus in its constructor, so it starts receiving events once
	 * INSTANCE is first used.
	 */
	public static enum Helper {

		INSTANCE;



		private Helper() {
			Events.MAPVIEW.register(this);
		}

		/**
		 * The title becomes the key checked later, and a non-empty snippet marks the marker as
		 * selected at request time. An empty url uses the account drawable at once; otherwise a
		 * square bitmap of pin_default_size is requested, and a failed load posts DummyEvent,
		 * which leaves the marker unchanged.
		 */
		public void onDynamicMarkerRequested(@NotNull final Marker marker, @NotNull final String url) {

			final String key = marker.getTitle();
			final boolean selected = marker.getSnippet().length() > 0;

			if(url.isEmpty()) {
				final Bitmap bitmap = BitmapFactory.decodeResource(App.get().getResources(), R.drawable.ic_account);
				Events.MAPVIEW.post(new DynamicMarkerLoadedEvent(marker, key, selected, bitmap));
			} else {
				final int size = App.get().getResources().getDimensionPixelSize(R.dimen.pin_default_size);
				Version.CURRENT.requestWebBitmap(url, size, size, true, Events.MAPVIEW, new Requests.EventCreator<Bitmap>() {
					@Override
					public DynamicMarkerLoadedEvent success(final int request, @NotNull final Bitmap item) {
						return new DynamicMarkerLoadedEvent(marker, key, selected, item);
					}
					@Override
					public Events.Event failure(final int request) {
						return DummyEvent.INSTANCE;
					}
				});
			}
		}

		/**
		 * Drops the event when the marker's title no longer equals the key captured at request
		 * time.
		 */
		public void onEventMainThread(@NotNull final DynamicMarkerLoadedEvent event) {
			final Marker marker = event.marker;
			try {
				final String key = marker.getTitle();
				if(!key.equals(event.key))return;

				// The snippet may start with "#<color>:" before its content
				final String snippet = marker.getSnippet();
				final String content;
				final int color;
				// A snippet such as "#123:abc" gives color 123 (decimal) and content "abc"; a
				// prefix that is not a number gives color 0.
				if(snippet.indexOf("#") == 0) {
					final int index = snippet.indexOf(":");
					int c;
					try{
						c = Integer.parseInt(snippet.substring(1, index));
					} catch (NumberFormatException nfe) { c = 0; nfe.printStackTrace(); }
					color = c;
					content = snippet.substring(index + 1);
				} else {
					content = snippet;
					color = 0;
				}

				// Returns when the selection read from the current content no longer matches the
				// one captured at request time, unless a colour prefix forces a redraw.
				if(content.isEmpty() == event.selected && color == 0) return;

				final int res = R.drawable.ic_pin_default;
				final Bitmap pin = BitmapFactory.decodeResource(App.get().getResources(), res);

				final int width = pin.getWidth();
				final int height = pin.getHeight();

				final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				final Canvas canvas = new Canvas(bitmap);

				final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				strokePaint.setColor(0xFF404041);


				if(color != 0) {
					// Doubles each channel and adds the colour minus 130; with a colour red of
					// 200, a pixel red of 100 becomes 270, clamped to 255. Alpha is left
					// unchanged.
					float[] array = new float[]{2,0,0,0,Color.red(color)-130, 0,2,0,0,Color.green(color)-130, 0,0,2,0,Color.blue(color)-130, 0,0,0,1,0};
					final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(array);
					paint.setColorFilter(filter);
					strokePaint.setColorFilter(filter);
				}

				else if(event.selected) {
					final int selectColor = App.Colors.MAIN.getColor(App.get().getSource());
					// Same matrix as above, but with offset 80, applied with the main colour of
					// the current source.
					float[] array = new float[]{2,0,0,0,Color.red(selectColor)-80, 0,2,0,0,Color.green(selectColor)-80, 0,0,2,0,Color.blue(selectColor)-80, 0,0,0,1,0};
					final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(array);
					paint.setColorFilter(filter);
					strokePaint.setColorFilter(filter);
				}

				strokePaint.setStyle(Paint.Style.STROKE);

				canvas.drawBitmap(pin, 0, 0, paint);

				final Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
				final BitmapShader shader = new BitmapShader(event.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);


				// Photo area inside the pin, with both axes expressed as fractions of the width.
				final RectF marge = new RectF(width*.175F, width*.05F, width*.835F, width*.72F);
				// Side of the square crop taken from the photo's top-left corner; a 200x150 photo
				// gives 150. The matrix scales that square, centred, into marge.
				final float size = Math.min(event.bitmap.getWidth(), event.bitmap.getHeight());
				final RectF photo = new RectF(0,0,size,size);
				final Matrix matrix = new Matrix();
				matrix.setRectToRect(photo, marge, Matrix.ScaleToFit.CENTER);
				final int count = canvas.save();
				canvas.concat(matrix);

				paint2.setShader(null);
				paint2.setShader(shader);
				canvas.drawCircle(0.5F*size, 0.5F*size, 0.5F*size, paint2);
				// Width in photo coordinates, so after the matrix it stays one tenth of the drawn
				// circle.
				strokePaint.setStrokeWidth(size*0.1F);
				canvas.drawCircle(0.5F*size, 0.5F*size, 0.5F*size, strokePaint);
				canvas.restoreToCount(count);

				// Recycles both source bitmaps, so event.bitmap cannot be used once this returns.
				pin.recycle();
				event.bitmap.recycle();

				Events.MAPVIEW.post(new DynamicMarkerReadyEvent(bitmap, event.selected, marker));

			} catch (Exception e){}
		}

		/**
		 * Blends the colour over white by its alpha. For 0x80FF0000 the alpha is 0.502, so red
		 * stays 255 while green and blue become round(255*0.498)=127, giving 0xFFFF7F7F.
		 */
		public int convertArgbWhiteToRgb(final int colorArgb){
			final double foregroundAlpha = (double) Color.alpha(colorArgb) / 255.;
			final int alphaRed = (int) Math.round(Color.red(colorArgb) * foregroundAlpha
					+ Color.red(Color.WHITE) * (1. - foregroundAlpha) );
			final int alphaGreen = (int) Math.round(Color.green(colorArgb) * foregroundAlpha
					+ Color.green(Color.WHITE) * (1. - foregroundAlpha) );
			final int alphaBlue = (int) Math.round(Color.blue(colorArgb) * foregroundAlpha
					+ Color.blue(Color.WHITE) * (1. - foregroundAlpha) );

			return Color.rgb(alphaRed, alphaGreen, alphaBlue);
		}



		/**
		 * Carries the loaded photo along with the marker, the key and the selection state captured
		 * at request time.
		 */
		private static class DynamicMarkerLoadedEvent implements Events.Event {

			public final Marker marker;
			public final Bitmap bitmap;
			public final String key;
			public final boolean selected;




			public DynamicMarkerLoadedEvent(@NotNull final Marker marker, final String key, final boolean selected, @NotNull final Bitmap bitmap) {
				this.marker = marker;
				this.bitmap = bitmap;
				this.key = key;
				this.selected = selected;
			}

		}

		/**
		 * Posted when a photo fails to load; it carries nothing.
		 */
		private static enum DummyEvent implements Events.Event {
			INSTANCE
		}



		/**
		 * Composited marker bitmap, with the selection it was drawn for.
		 */
		public static class DynamicMarkerReadyEvent implements Events.Event {

			public final Bitmap bitmapDescriptor;
			public final boolean selected;
			public final Marker marker;

			public DynamicMarkerReadyEvent(final Bitmap bitmapDescriptor, final boolean selected, final Marker marker) {
				this.bitmapDescriptor = bitmapDescriptor;
				this.selected = selected;
				this.marker = marker;
			}

		}

	}


}
