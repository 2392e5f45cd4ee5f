/*
 * Pairs an int id with a title; QuickAction reads only the title when it builds a row.
 */
package br.com.draroren.ziptaxi;

/**
 * One entry of a QuickAction popup: an id and the title it shows.
 */
public class ActionItem {

	private int actionId;
	private String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
