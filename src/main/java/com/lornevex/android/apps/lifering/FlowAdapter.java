/*
 * Backs a swipeable set of text pages with a string array read once at construction. Each position
 * is both its item id and an index into that array, and subclasses pick another array through the
 * package constructor.
 */
package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The intro pages that StartUpScreens swipes through, one text of R.array.startup_pages each.
 */
public class FlowAdapter extends BaseAdapter {

    private final Context context;
    private final String[] pages;

    public FlowAdapter(Context context) {
        this(context, R.array.startup_pages);
    }

    /** The pages of another screen, one text of the string array each. */
    FlowAdapter(Context context, int pagesId) {
        this.context = context;
        pages = context.getResources().getStringArray(pagesId);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object getItem(int position) {
        return pages[position];
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names the same page only while the array's order stays.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, which needs flow_page's root to be a TextView.
        TextView page = convertView != null ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(R.layout.flow_page, parent, false);
        page.setText(pages[position]);
        return page;
    }
}
