/*
 * Backs a ListView or other AdapterView with ListItem objects that each build their own row view.
 * Items learn their adapter through setAdapter and their position through getItem, and the
 * view-type count is recomputed after every change to the list. The mutators don't notify the
 * view, so callers call refresh() afterwards. refreshItem and refreshVisibleItems rebind rows in
 * place, translating between data positions and on-screen children with the header count.
 */
package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {
	private ArrayList<ListItem> items;
	private AdapterView<?> listView;
	private int viewTypeCount;
	private boolean scrolling;

	/**
	 * The given list is kept, not copied, so later changes made through it show up here.
	 */
	public ItemAdapter(Context context, AdapterView<?> listview, ArrayList<ListItem> datalist) {
		listView = listview;
		items = datalist;
		init();
	}
	
	private void init() {
		if (items == null) {
			items = new ArrayList<ListItem>();
		}
		viewTypeCount = countViewTypes();
		bindAdapters();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		ListItem listItem = items.get(position); 
		// Every lookup stamps the current position on the item, so an item's order reflects its
		// latest lookup.
		listItem.setOrder(position);
		return listItem;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem  item = (ListItem) getItem(position);
		// Passes the recycled row view, which may be null, together with the flag last set by
		// setScrolling.
		return item.getView(convertView, scrolling);
	}
	
	public void refreshItem(int index) {
		int firstVisible = listView.getFirstVisiblePosition();
		int headerNum = 0;
		if (listView instanceof ListView) {
			ListView lv = (ListView) listView;
			headerNum = lv.getHeaderViewsCount();
		}
		// Converts a data index to a child index: index 5 with first visible position 3 and one
		// header gives child 3. Off-screen items are skipped, since getView rebuilds their rows
		// when they scroll in.
		final int rightIndex = index - firstVisible + headerNum;
		if (rightIndex >= 0 && rightIndex < listView.getChildCount()) {
			View v = listView.getChildAt(rightIndex);
			ListItem  item = (ListItem) getItem(index);
			View view = item.getView(v, false);
			view.invalidate();
			view.requestLayout();
		}
	}
	
	public void refreshVisibleItems() {
		int firstVisible = listView.getFirstVisiblePosition();
		int headerNum = 0;
		if (listView instanceof ListView) {
			ListView lv = (ListView) listView;
			headerNum = lv.getHeaderViewsCount();
		}
		int first = listView.getFirstVisiblePosition();
		int count = listView.getChildCount();
		for (int i = 0; i < count; ++i) {
			View v = listView.getChildAt(i);
			// Reverses that mapping for each child. With first visible 0 and one header, child 0
			// gives -1 and is skipped as the header, and footer children past the data also fail
			// the range test.
			final int pos = first + i - headerNum;
			if (pos >= 0 && pos < getCount()){
				ListItem  item = (ListItem) getItem(pos);
				item.getView(v, false);
			}
		}
	}

	/**
	 * Doesn't call notifyDataSetChanged; call refresh() next.
	 */
	public void clearItems() {
		items.clear();
		viewTypeCount = countViewTypes();
	}

	public void addItems(ArrayList<ListItem> list) {
		if (items == null) {
			items = new ArrayList<ListItem>();
		}
		if (list != null) {
			int len = list.size();
			for (int i = 0; i < len; ++i) {
				ListItem  item = list.get(i);
				item.setAdapter(this);
				items.add(item);
			}
		}
		viewTypeCount = countViewTypes();
		
		KTLog.d("YoAdapter", "listitem Num=" + items.size());
	}
	
	public void removeItem(ListItem item)
	{
		// Matches with equals, so an item not in the list changes nothing.
		items.remove(item);
		viewTypeCount = countViewTypes();
	}
	
	public void removeItemById(String id) {
		int index = indexOfId(id);
		if (index >= 0) {
			// Only the first item with that id is removed.
			items.remove(index);
		}
		viewTypeCount = countViewTypes();
	}

	public int indexOfId(String id) {
		int len = items.size();
		for (int i = 0; i < len; ++i) {
			ListItem item = items.get(i);
			Identifiable tempModel = item.getModel();
			// A null model or model id throws here, while a null id argument just never matches.
			if (tempModel.getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private void bindAdapters() {
		int len = items.size();
		for (int i = 0; i < len; ++i) {
			ListItem  item = items.get(i);
			item.setAdapter(this);
		}
	}
	public void refresh() {
		notifyDataSetChanged();
	}
	
	public int getItemViewType(int position)
	{
		ListItem listItem = (ListItem)getItem(position); 
    	return listItem.getViewType();
	}
	
	public int getViewTypeCount()
	{
		return  viewTypeCount;
	}
	
	// Counts the distinct view types among the items (at least 1)
	private int countViewTypes() {
		// An empty list still reports 1, the minimum an Android adapter may return.
		if(items==null ||items.size()<1)
		{
			return 1;
		}
    	int num = 0;
    	String typeStr = "";
    	int len = items.size();
    	for(int i=0;i < len;++i)
    	{
    			int type = items.get(i).getViewType();
    			// The # delimiters keep type 1 from matching inside #12#. For example, types 0, 2,
    			// 0 build "#0##2#" and count 2.
    			String typeKey = "#" + String.valueOf(type) + "#";
    			if(typeStr.indexOf(typeKey)==-1){
    				typeStr+=typeKey;
    				num++;
    			}	
    	}
    	return num;
	}
	
	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}
	
	public static ItemAdapter fromAdapterView(AdapterView adapterView) {
		Adapter adapter = adapterView.getAdapter();
		// Unwraps the adapter that ListView wraps around header and footer views; any adapter that
		// isn't an ItemAdapter throws ClassCastException.
		if (adapter instanceof HeaderViewListAdapter) {
			return (ItemAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			return (ItemAdapter) adapter;
		}
	}
}
