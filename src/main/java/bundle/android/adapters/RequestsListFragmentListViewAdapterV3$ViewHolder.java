/*
 * Caches the eight views of one request row so the adapter looks them up once per inflated row,
 * with the constructor filling every field through ButterKnife.
 */
package bundle.android.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;

class RequestsListFragmentListViewAdapterV3$ViewHolder {
  RelativeLayout bottomElements;
  TextView title;
  NetworkImageView image;
  TextView time;
  TextView address;
  TextView status;
  TextView commentsCount;
  TextView followersCount;

  RequestsListFragmentListViewAdapterV3$ViewHolder(View view) {
    ButterKnife.inject(this, view);
  }
}
