/*
 * Hands out new request ids from the JSONRequests counter through ALLSHEETS.
 */
package fr.talrira.core.json.requests;

public enum SpecialRequests {
	ALLSHEETS;

	public int nextRequestId() {
		return JSONRequests.RequestsId.nextRequestId();
	}
}
