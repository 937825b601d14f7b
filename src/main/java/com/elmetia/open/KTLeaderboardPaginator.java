package com.elmetia.open;

import com.elmetia.core.Paginator;

import java.util.ArrayList;

/**
 * A page of leaderboard ranks.
 * @see Paginator
 */
public class KTLeaderboardPaginator extends Paginator {

    /**
     * total counts the whole leaderboard, while itemCount counts this page only. For example, a
     * 250-rank board fetched 20 at a time gives total 250 and itemCount 20.
     */
    private int total;
    /**
     * Stays 0 until setMyRank is called.
     */
    private int myRank;
    /**
     * The cursors are kept in this class's own fields, and the overridden accessors read and write
     * only these.
     */
    private String nextCursor;
    private String previousCursor;
    /**
     * null until setUsers is called. The getter and setter hand over the same list reference.
     */
    private ArrayList<KTUser> users;
    private String leaderboardName;
    private String leaderboardIcon;
    private String leaderboardId;
    /**
     * Not derived from users. Set it together with setUsers so the two agree.
     */
    private int itemCount;
    
    /**
     * The number of ranks in this leaderboard
     *
     * @return the number of user rankings
     */
    public int getTotal() {
        return total;
    }
    
    /**
     * Set total number of ranks.
     *
     * @param total total number of user rankings
     */
    public void setTotal(int total) {
        this.total = total;
    }
    
    /**
     * Current user's rank
     *
     * @return Current user's rank
     */
    public int getMyRank() {
        return myRank;
    }
    
    /**
     * Set the current user's rank
     *
     * @param myRank
     */
    public void setMyRank(int myRank) {
        this.myRank = myRank;
    }
    
    /**
     * The cursor for the next pagination.
     *
     * @return The cursor for the next pagination
     */
    @Override
    public String getNextCursor() {
        return nextCursor;
    }
    
    /**
     * set the cursor for get the next pagination.
     *
     * @param nextCursor
     */
    @Override
    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }
    
    /**
     * The cursor for the previous pagination.
     *
     * @return The cursor for the previous pagination
     */
    @Override
    public String getPreviousCursor() {
        return previousCursor;
    }
    
    /**
     * set the cursor for get the previous pagination.
     *
     * @param previousCursor
     */
    @Override
    public void setPreviousCursor(String previousCursor) {
        this.previousCursor = previousCursor;
    }

    /**
     * Set item count.
     *
     * @param itemCount
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Return the number of elements in this pagination.
     *
     * @return the item count
     */
    public int getItemCount() {
        return itemCount;
    }


    public ArrayList<KTUser> getUsers() {
        return users;
    }
    
    public void setUsers(ArrayList<KTUser> users) {
        this.users = users;
    }
    
    public String getLeaderboardName() {
        return leaderboardName;
    }
    
    public void setLeaderboardName(String leaderboardName) {
        this.leaderboardName = leaderboardName;
    }
    
    public String getLeaderboardIcon() {
        return leaderboardIcon;
    }
    
    public void setLeaderboardIcon(String leaderboardIcon) {
        this.leaderboardIcon = leaderboardIcon;
    }
    
    public String getLeaderboardId() {
        return leaderboardId;
    }
    
    public void setLeaderboardId(String leaderboardId) {
        this.leaderboardId = leaderboardId;
    }
}
