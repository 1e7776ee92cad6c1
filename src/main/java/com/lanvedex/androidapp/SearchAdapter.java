/*
 * Supplies autocomplete suggestions for a search box. Each filter constraint fires an
 * autocompleteSearch request. Its callback rebuilds a sorted, duplicate-free set of trimmed titles
 * and notifies the view. getCount and getItem read that set instead of the ArrayAdapter's own
 * list, so the adapter's contents come only from the latest response.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * The TreeSet keeps titles in natural string order and without duplicates, and getItem relies
     * on that order for its positions.
     */
    private TreeSet<String> resultList = new TreeSet<String>();

    public SearchAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // The constraint is appended to the query URL-encoded. Responses may be served
                    // from the soft cache for 3600 seconds, one hour.
                    APIRequest.connect("/mobile/autocompleteSearch?json=true&searchString=" + Uri.encode(constraint.toString())).setTTL(3600).setCacheBehaviour(APIRequest.CacheBehaviour.SOFT_CACHE)
                    .fire(new APIWaiter() {

                        @Override
                        public void executionCompleted(String ident, JSONObject data, boolean fromCache, String tag) {

                            // The old suggestions are cleared before parsing, so a response with
                            // no results leaves the list empty.
                            resultList = new TreeSet<String>();
                            notifyDataSetChanged();

                            try {
                                JSONObject results = data.getJSONObject("data").optJSONObject("results");
                                // This return skips the final notify, but the clear above has
                                // already been announced.
                                if (results == null) return;
                                Iterator<String> sortedIterator = ParentActivity.getSortedIterator(results.keys());
                                for(;sortedIterator.hasNext();) {
                                    String key = sortedIterator.next();
                                    JSONObject o = results.optJSONObject(key);
                                    if (o != null) {
                                        // A JSONException here, for example from a missing title,
                                        // ends the loop and keeps the titles added so far.
                                        String title = o.getString("title").trim();
                                        if (!title.equals(""))
                                        {
                                            if (!resultList.contains(title)) {
                                                resultList.add(title);
                                                notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            notifyDataSetChanged();

                        }

                        @Override
                        public void executionError(String ident, int error_code) {

                        }
                    });

                    // Assign the data to the FilterResults
                    filterResults.values = resultList;
                    // The count is taken from whatever resultList holds when this line runs.
                    filterResults.count = resultList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A nonzero count refreshes the list, and zero or null results invalidate it.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }

    /**
     * Walks the sorted set up to the index. With {"a","b","c","d"}, index 2 returns "c". Index 5
     * runs out at "d" and returns the last title, and an empty set returns "".
     */
    @Override
    public String getItem(int index) {

        Iterator<String> it = resultList.iterator();

        String toReturn = "";
        int i = 0;
        while (i<=index && it.hasNext()) {
            toReturn = it.next();
            i++;
        }

        return toReturn;
    }

}
