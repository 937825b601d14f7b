/*
 * Parses one page of a leaderboard response: the board id, name and icon, the caller's rank,
 * paging cursors, a total and a list of RankEntry rows. create keeps the input before parse so
 * that getRawJson returns it. getCount is the number of rows on this page, while getTotalCount and
 * getTotal return the parsed total. getTime returns 0.
 */
package com.elmetia.response.parse;

import com.elmetia.model.RankEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @hide
 *
 */
public class LeaderboardPagination implements Pagination {

	private int total;
	private int myRank;
	private int previousCursor;
	private int nextCursor;
	private String previousCursorStr;
	private String nextCursorStr;
	private String leaderboardId;
	private String leaderboardName;
	private String leaderboardIcon;
	private ArrayList<RankEntry> entries;
	
	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final LeaderboardPagination create(JSONObject jsonObj){
		
		LeaderboardPagination model = new LeaderboardPagination();
		model.source = jsonObj;
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		total = jsonObj.optInt("total");
		
		// Cursors come in numeric and string forms and have separate getters; a missing key gives
		// 0 for the int form and an empty string for the string form.
		previousCursor = jsonObj.optInt("previous_cursor");
		nextCursor = jsonObj.optInt("next_cursor");
		
		previousCursorStr = jsonObj.optString("previous_cursor_str");
		nextCursorStr = jsonObj.optString("next_cursor_str");
			
		leaderboardId = jsonObj.optString("leaderboard_id");
		leaderboardName = jsonObj.optString("leaderboard_name");
		leaderboardIcon = jsonObj.optString("leaderboard_icon");
		
		// my_rank defaults to 0 when absent, so a rank of 0 looks the same as a missing rank.
		myRank = jsonObj.optInt("my_rank");
		
		// The rows are read from the leaderboards key.
		JSONArray entryArray = jsonObj.optJSONArray("leaderboards");
		int len = entryArray == null ? 0 : entryArray.length();
		
		entries = new ArrayList<RankEntry>();
		for (int i = 0; i < len; i++) {
			// Each row is created empty and then filled by parseJson with null as the second
			// argument; a slot that is not an object is passed as null.
			RankEntry model = new RankEntry();
			model.parseJson(entryArray.optJSONObject(i), null);
			entries.add(model);
		}
	}

	/** get total number of entries in this leaderboard */
	public int getTotal() {
		return total;
	}

	public int getMyRank() {
		return myRank;
	}
	
	public int getPreviousCursor() {
		return previousCursor;
	}

	public int getNextCursor() {
		return nextCursor;
	}

	public String getPreviousCursorStr() {
		return previousCursorStr;
	}

	public String getNextCursorStr() {
		return nextCursorStr;
	}

	/** get leaderboard id */
	public String getLeaderboardId() {
		return leaderboardId;
	}

	/** get leaderboard name */
	public String getLeaderboardName() {
		return leaderboardName;
	}

	/** get leaderboard icon */
	public String getLeaderboardIcon() {
		return leaderboardIcon;
	}

	/** get entries in this leaderboard */
	public ArrayList<RankEntry> getEntries() {
		return entries;
	}

	
	@Override
	public long getTime() {
		return 0;
	}

	@Override
	public int getCount() {
		return getEntries() == null ? 0 : getEntries().size();
	}

	@Override
	public JSONObject getRawJson() {
		return source;
	}

	@Override
	public int getTotalCount() {
		return total;
	}
}
