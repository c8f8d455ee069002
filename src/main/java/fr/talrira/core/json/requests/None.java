/*
 * Implements the Requests interface with requests that never fetch or send anything. Each call
 * draws a new id from JSONRequests.RequestsId, posts a failure event for that id, and returns the
 * id. Data requests fail on Events.DATA and plain bitmap requests fail on Events.IMAGE. The bitmap
 * overload that takes a bus and a creator uses those instead.
 */
package fr.talrira.core.json.requests;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import org.json.JSONObject;

/**
 * No-op requests provider. Every request prompts an error.
 */
public enum None implements Requests {
	/**
	 * The only constant; callers pass None.DATA wherever a Requests provider is expected.
	 */
	DATA;

	@Override
	public <T extends Item.Detailed> int requestItem(@NotNull String source, String parentId, @NotNull String id, @NotNull Requests.ItemEventCreator<T> evtCreator) {
		// The id comes from the same JSONRequests counter as other requests, so the failure event
		// can be matched to the id returned here.
		int requestId = JSONRequests.RequestsId.nextRequestId();
		Events.DATA.post(evtCreator.failure(requestId));
		return requestId;
	}

	@Override
	public int requestFilteredListing(@NotNull String source, String parentId, @NotNull String id, @NotNull JSONObject filters, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
		int requestId = JSONRequests.RequestsId.nextRequestId();
		Events.DATA.post(evtCreator.failure(requestId));
		return requestId;
	}

	@Override
	public int requestPage(@NotNull String source, String parentId, @NotNull String id, int start, @NotNull JSONObject filters, Location location, Runnable callback) {
		int requestId = JSONRequests.RequestsId.nextRequestId();
		// Page requests have no event creator: the failure is built by the static
		// PageEvent.failure and carries the caller's callback.
		Events.DATA.post(Requests.PageEvent.failure(requestId, callback));
		return requestId;
	}

	@Override
	public int requestSearchListing(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
		int requestId = JSONRequests.RequestsId.nextRequestId();
		Events.DATA.post(evtCreator.failure(requestId));
		return requestId;
	}

	@Override
	public int requestFilteredSearchListing(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, @NotNull JSONObject filters, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
		int requestId = JSONRequests.RequestsId.nextRequestId();
		Events.DATA.post(evtCreator.failure(requestId));
		return requestId;
	}

	@Override
	public int requestSearchPage(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, int start, @NotNull JSONObject filters, Location location, Runnable callback) {
		int requestId = JSONRequests.RequestsId.nextRequestId();
		Events.DATA.post(Requests.PageEvent.failure(requestId, callback));
		return requestId;
	}

	@Override
	public int requestWebBitmap(@NotNull String url, int width, int height, boolean crop) {
		int requestId = JSONRequests.RequestsId.nextRequestId();
		// This overload is the only one that posts to Events.IMAGE.
		Events.IMAGE.post(Requests.BitmapEvent.failure(requestId));
		return requestId;
	}

	@Override
	public int requestWebBitmap(@NotNull String url, int width, int height, boolean crop, @NotNull Events eventBus, @NotNull Requests.EventCreator<Bitmap> evtCreator) {
		int requestId = JSONRequests.RequestsId.nextRequestId();
		// The failure is built by the given evtCreator and posted to the given eventBus.
		eventBus.post(evtCreator.failure(requestId));
		return requestId;
	}

	@Override
	public int submitComment(@NotNull String fullId, @NotNull Item.Comment comment) {
		int requestId = JSONRequests.RequestsId.nextRequestId();
		// SubmitEvent.failure gets false here and true in submitPicture, the only difference
		// between the two failure events.
		Events.DATA.post(Requests.SubmitEvent.failure(requestId, false));
		return requestId;
	}

	@Override
	public int submitPicture(@NotNull String fullId, @NotNull String itemName, @NotNull String author, @NotNull byte[] bytes) {
		int requestId = JSONRequests.RequestsId.nextRequestId();
		Events.DATA.post(Requests.SubmitEvent.failure(requestId, true));
		return requestId;
	}

	/**
	 * There is nothing to cancel: each request posts its failure inside the call that made it, so
	 * no request is ever left pending.
	 */
	@Override
	public void cancelAllRequests() {
		// nothing to cancel
	}

	@Override
	public void cancelRequest(int requestId) {
		// nothing to cancel
	}
}
