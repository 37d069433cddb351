package bundle.android.adapters;

import android.widget.Filter;

/**
 * Replaces the adapter's items with fresh predictions each time the constraint changes.
 */
class PlacesAutoCompleteAdapter$1 extends Filter
{

   final PlacesAutoCompleteAdapter adapter;

	    protected FilterResults performFiltering(CharSequence constraint)
		{
	        FilterResults filterResults = new FilterResults();
	        // A null constraint leaves items untouched and reports zero results.
	        if (constraint != null) {
	            adapter.items = adapter.fetchPredictions(constraint.toString());
	            filterResults.values = adapter.items;
	            filterResults.count = adapter.items.size();
	        }
	        return filterResults;
	    }

	    protected void publishResults(CharSequence constraint, FilterResults results)
		{
	        // Zero results invalidate the list instead of refreshing it.
	        if (results != null && results.count > 0) {
	            adapter.notifyDataSetChanged();
	        } else {
	            adapter.notifyDataSetInvalidated();
	        }
	    }

    PlacesAutoCompleteAdapter$1(PlacesAutoCompleteAdapter adapter1)
    {
        super();
        adapter = adapter1;
    }
}
