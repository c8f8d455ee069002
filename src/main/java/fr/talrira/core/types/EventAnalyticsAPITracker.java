/*
 * Turns the app's analytics callbacks into EventAnalytics.AnalyticAction records and passes each
 * one to EventAnalytics.Instance.MANAGER. Login and logout become one LOGIN action whose status
 * extra tells which of the two happened. Item actions go through a switch that picks an event
 * name, an add or delete verb and an optional contact type. Views of sheets, lists and plannings
 * become view actions. Each record gets the current time in milliseconds, and sheet ids are taken
 * from the last path segment of the item's full id.
 */
package fr.talrira.core.types;

import android.util.Log;

import fr.talrira.core.AnalyticsTracker;
import fr.talrira.core.App;
import fr.talrira.core.NotNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EventAnalyticsAPITracker implements AnalyticsTracker {

	@Override
	public void postTrack(@NotNull String title, final @NotNull String data) {

	}

	@Override
	public void postEvent(@NotNull String category, App.Analytics.Action action) {
		// Actions other than login and logout are ignored here. Both are logged under the event
		// name LOGIN with the verb add, and only the status extra tells them apart.
		if (action == App.Analytics.Action.LOGIN || action == App.Analytics.Action.LOGOUT) {
			EventAnalytics.AnalyticAction analyticAction = new EventAnalytics.AnalyticAction("LOGIN", "add", "", "", new Date().getTime());
			analyticAction.getExtraData().put("website_language", Locale.getDefault().getISO3Language());
			analyticAction.getExtraData().put("status", action == App.Analytics.Action.LOGIN ? "LOGIN" : "LOGOUT");
			EventAnalytics.Instance.MANAGER.add(analyticAction);
		}
	}

	@Override
	public void postEvent(@NotNull Item item, App.Analytics.Action action) {
		postEvent(item.getFullId(), null, action);
	}

	@Override
	public void postEvent(@NotNull String source, @NotNull String data, App.Analytics.Action action) {
		String event;
		Map<String,String> extraData = null;
		// The verb stays add unless the action is BOOKMARK or UNBOOKMARK, which set add or delete.
		String actionEvent = "add";
		switch(action) {
			case BOOKMARK:
			case UNBOOKMARK:
				event = "SHEET_BOOKMARK";
				actionEvent = action == App.Analytics.Action.BOOKMARK ? "add" : "delete";
				break;
			case CALL:
				event = "CONTACT";
				extraData = new HashMap<>();
				extraData.put("type", "SHEET_CONTACT_APPMOBILE_PHONE");
				break;
			case EMAIL:
				event = "CONTACT";
				extraData = new HashMap<>();
				extraData.put("type", "SHEET_CONTACT_APPMOBILE_MAIL");
				break;
			case WEB:
				event = "CONTACT";
				extraData = new HashMap<>();
				extraData.put("type", "SHEET_CONTACT_WEBSITE_FORM");
				break;
			case BOOK_ONLINE:
				event = "SHEET_BOOK_URL";
				break;
			// Actions with no mapping are still recorded under their own name, and a warning is
			// logged.
			default:
				event = action.getName();
				Log.w("EventAnalytics", "Unknown action " + action.getName());
				break;
		}

		// Keeps the text after the last slash, so "a/b/42" gives "42". With no slash, lastIndexOf
		// returns -1 and the whole string is kept.
		String id = source.substring(source.lastIndexOf("/")+1);
		EventAnalytics.AnalyticAction analyticAction = new EventAnalytics.AnalyticAction(event, actionEvent, "sheet", id, new Date().getTime());
		if (extraData != null) {
			analyticAction.getExtraData().putAll(extraData);
		}
		EventAnalytics.Instance.MANAGER.add(analyticAction);
	}

	@Override
	public void track(@NotNull Item item, Item.Detailed parent) {
		// Items of type route and sheet_with_coupon are reported as sheet. Only sheet, list and
		// planning produce an action; other types are dropped. The event is VOUCHER_VIEW for
		// sheet_with_coupon, PLANNING_ACCESS for planning and VIEW for the rest.
		String type = (item.getType().equalsIgnoreCase("route") || item.getType().equalsIgnoreCase("sheet_with_coupon")) ? "sheet" : item.getType();
		if (type.equalsIgnoreCase("sheet") || type.equalsIgnoreCase("list") || type.equalsIgnoreCase("planning")) {
			String event= item.getType().equalsIgnoreCase("sheet_with_coupon") ? "VOUCHER_VIEW" : (item.getType().equalsIgnoreCase("planning") ? "PLANNING_ACCESS" : "VIEW");
			// A list is identified by its playlist id. This cast throws ClassCastException if a
			// list-typed item is not a Listing.Detailed.
			String id = type.equalsIgnoreCase("list") ? ((Listing.Detailed) item).getPlaylistId() : item.getFullId().substring(item.getFullId().lastIndexOf("/")+1);
			EventAnalytics.AnalyticAction analyticAction = new EventAnalytics.AnalyticAction(event, "add", type, id, new Date().getTime());
			analyticAction.getExtraData().put("website_language", Locale.getDefault().getISO3Language());
			EventAnalytics.Instance.MANAGER.add(analyticAction);
		}
	}
}
