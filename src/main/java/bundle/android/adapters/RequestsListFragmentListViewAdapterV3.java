/*
 * Turns a list of RequestListVO items into request-list rows. getView reuses row views, keeping
 * their holder in the view's tag, then writes the item's title, address, counts, status label,
 * status band color, time and image. The title color comes from the application's primary color
 * string, and list positions serve as item ids.
 */
package bundle.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import bundle.android.PublicStuffApplication;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestListVO;
import bundle.android.utils.Utils;
import bundle.android.utils.volley.VolleySingleton;

import com.raltanex.plainview_tx.R;

import java.util.List;

public class RequestsListFragmentListViewAdapterV3 extends BaseAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	private final PublicStuffApplication application;
	private final List<RequestListVO> requests;

	/**
	 * The application context must be a PublicStuffApplication or the cast throws
	 * ClassCastException. The list is stored as given, so later changes to the caller's list
	 * change what getCount and getView return.
	 */
	public RequestsListFragmentListViewAdapterV3(Context context, List<RequestListVO> requests) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.application = (PublicStuffApplication) context.getApplicationContext();
		this.requests = requests;
	}

	@Override
	public int getCount() {
		return requests.size();
	}

	@Override
	public Object getItem(int position) {
		return requests.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so the same item gets a different id once earlier entries are
		// added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		RequestsListFragmentListViewAdapterV3$ViewHolder holder;
		// Only a fresh row is inflated and given a new holder in its tag; a recycled row reuses
		// its tag's holder. Every view below must therefore be rewritten, or values from the row's
		// previous item would stay visible.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.v3requestlist_cell, viewGroup, false);
			holder = new RequestsListFragmentListViewAdapterV3$ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (RequestsListFragmentListViewAdapterV3$ViewHolder) convertView.getTag();
		}

		RequestListVO item = requests.get(position);
		// A null entry skips every write, so the row keeps whatever it last showed.
		if (item != null) {
			if (item.getTitle() != null && !item.getTitle().isEmpty()) {
				holder.title.setText(item.getTitle());
				// Color.parseColor throws IllegalArgumentException if the primary color string
				// cannot be parsed; the color is applied only to non-empty titles.
				holder.title.setTextColor(Color.parseColor(application.getPrimaryColor()));
			} else {
				holder.title.setText("");
			}
			if (item.getAddress() != null && !item.getAddress().isEmpty()) {
				holder.address.setText(item.getAddress());
			} else {
				holder.address.setText("");
			}
			// Counts appear as plain decimals, for example a follower count of 12 shows as "12".
			holder.followersCount.setText(String.valueOf(item.getFollowersCount()));
			holder.commentsCount.setText(String.valueOf(item.getCommentsCount()));
			// A recycled row starts from the layout's empty status and background.
			holder.status.setText("");
			holder.bottomElements.setBackgroundResource(R.color.status_submitted);
			if (item.getStatus() != null && !item.getStatus().isEmpty()) {
				String status = "";
				// Only the in-progress check ignores case; the others need an exact match. A
				// status matching none sets empty text and keeps the layout's background.
				if (item.getStatus().contentEquals(Model.REQUEST_STATUS_SUBMITTED)) {
					status = context.getResources().getString(R.string.statusSubmitted);
					holder.bottomElements.setBackgroundColor(Color.parseColor("#AAf24c24"));
				} else if (item.getStatus().contentEquals(Model.REQUEST_STATUS_RECEIVED)) {
					status = context.getResources().getString(R.string.statusReceived);
					holder.bottomElements.setBackgroundColor(Color.parseColor("#AAf24c24"));
				} else if (item.getStatus().equalsIgnoreCase(Model.REQUEST_STATUS_IN_PROGRESS)) {
					status = context.getResources().getString(R.string.statusInProgress);
					holder.bottomElements.setBackgroundColor(Color.parseColor("#AA2D4669"));
				} else if (item.getStatus().contentEquals(Model.REQUEST_STATUS_COMPLETED)) {
					status = context.getResources().getString(R.string.statusCompleted);
					holder.bottomElements.setBackgroundColor(Color.parseColor("#AA70bb4d"));
				} else if (item.getStatus().contentEquals(Model.REQUEST_STATUS_OTHER)) {
					status = context.getResources().getString(R.string.statusOther);
					holder.bottomElements.setBackgroundColor(Color.parseColor("#AAf24c24"));
				}
				// Runs for any non-empty status, so an unmatched one such as "pending" still
				// clears the label to "".
				holder.status.setText(status);
			}
			// The literal text "null", in any case, counts as no time. Any other text must parse
			// as a long, or Long.parseLong throws NumberFormatException. For example "1400000000"
			// is passed unchanged to Utils.formatTimestamp.
			if (item.getTimeStamp() != null && !item.getTimeStamp().isEmpty() && !item.getTimeStamp().equalsIgnoreCase("null")) {
				long date = Long.parseLong(item.getTimeStamp());
				String formattedTimestamp = Utils.formatTimestamp(date, context);
				holder.time.setText(formattedTimestamp);
			} else {
				holder.time.setText("");
			}
			if (item.getImage() != null && !item.getImage().isEmpty()) {
				// Visibility is set back to VISIBLE because a recycled row may have hidden the
				// image for an earlier item.
				holder.image.setImageUrl(item.getImage(), VolleySingleton.getInstance(context).imageLoader);
				holder.image.setVisibility(View.VISIBLE);
			} else {
				// GONE, unlike INVISIBLE, frees the image's space in the row layout.
				holder.image.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
}
