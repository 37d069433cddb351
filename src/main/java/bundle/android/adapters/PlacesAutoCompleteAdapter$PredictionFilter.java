/*
 * Fetches place predictions for an adapter through Android's Filter: performFiltering asks the
 * adapter for them on the filter's worker thread and packs them into FilterResults, then
 * publishResults, on the UI thread, swaps them into the adapter's items and tells its views to
 * refresh or invalidate.
 */
package bundle.android.adapters;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the adapter's items with fresh predictions each time the constraint changes.
 */
class PlacesAutoCompleteAdapter$PredictionFilter extends Filter
{

   /**
    * The adapter whose items field publishResults overwrites and whose fetchPredictions supplies
    * the data.
    */
   final PlacesAutoCompleteAdapter adapter;

	    protected FilterResults performFiltering(CharSequence constraint)
		{
	        FilterResults filterResults = new FilterResults();
	        // A null constraint leaves items untouched and reports zero results; a failed fetch gives
	        // an empty list. The items are replaced on the UI thread, in publishResults.
	        if (constraint != null) {
	            List<PlacesAutoCompleteAdapter$PlacesItem> items = adapter.fetchPredictions(constraint.toString());
	            if (items == null) {
	                items = new ArrayList<PlacesAutoCompleteAdapter$PlacesItem>();
	            }
	            filterResults.values = items;
	            filterResults.count = items.size();
	        }
	        return filterResults;
	    }

	    protected void publishResults(CharSequence constraint, FilterResults results)
		{
	        if (results != null && results.values != null) {
	            // Only a non-null values replaces the items, so a null constraint keeps the
	            // previous list.
	            adapter.items = (List<PlacesAutoCompleteAdapter$PlacesItem>) results.values;
	        }
	        // Zero results invalidate the list instead of refreshing it.
	        if (results != null && results.count > 0) {
	            adapter.notifyDataSetChanged();
	        } else {
	            adapter.notifyDataSetInvalidated();
	        }
	    }

    PlacesAutoCompleteAdapter$PredictionFilter(PlacesAutoCompleteAdapter adapter)
    {
        super();
        this.adapter = adapter;
    }
}
