/*
 * Lists the home-screen widgets held in the application's shared data and opens the screen each
 * widget stands for when it is tapped. getView recycles rows through a ViewHolder and draws
 * position 0 as a button in the primary color with a white icon. Every other position becomes a
 * row with a title, an optional description and an icon tinted in the primary color. The adapter
 * is the click listener for both layouts: onClick maps the tapped layout back to a widget, and
 * openWidget picks the target activity from the widget type id and its fields and packs the extras
 * into a Bundle.
 */
package bundle.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bundle.android.PublicStuffApplication;
import bundle.android.model.vo.FieldVO;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.WidgetVO;
import bundle.android.utils.Utils;
import bundle.android.views.WebViewActivity;
import bundle.android.views.WebViewNavigationActivityV3;
import bundle.android.views.activity.base.RequestListActivityV3;
import bundle.android.views.activity.base.RequestTypeListActivityV3;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

import java.util.ArrayList;
import java.util.List;

public class HomeFragmentListViewAdapterV3 extends BaseAdapter implements View.OnClickListener {

    private final List<WidgetVO> widgets;
    private final Context context;
    private final PublicStuffApplication application;
    private final LayoutInflater inflater;

    public HomeFragmentListViewAdapterV3(Context ctx) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        application = (PublicStuffApplication) ctx.getApplicationContext();
        // The widget list reference is taken once here and is not fetched again by later calls.
        widgets = application.appData.getWidgets();
    }

    @Override
    public int getCount() {
        return widgets.size();
    }

    @Override
    public Object getItem(int position) {
        return widgets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView widgetTitle;

        TextView widgetSubText;

        TextView buttonText;

        ImageView widgetImage;

        ImageView buttonImage;

        LinearLayout newRequestButtonLayout;

        LinearLayout lowerLayout;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.v3listview_widgets, parent, false);

            holder = new ViewHolder(view);

            // Listeners are attached once, at inflation; which widget a click means comes from the
            // tags set on each bind.
            holder.newRequestButtonLayout.setOnClickListener(this);
            holder.lowerLayout.setOnClickListener(this);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        WidgetVO widget = widgets.get(position);
        if (widget != null) {

            // Row 0 shows only the button layout and every other row shows only the lower layout.
            // Both visibilities are set each time because a recycled view may come from either
            // kind of row.
            if (position == 0) {
                Utils.applyPrimaryColor(application, holder.newRequestButtonLayout);

                // onClick does not read this tag; for this layout it always opens widget 0.
                holder.newRequestButtonLayout.setTag(position);

                holder.newRequestButtonLayout.setVisibility(View.VISIBLE);
                holder.lowerLayout.setVisibility(View.GONE);

            } else {

                // onClick unboxes this Integer tag to find the widget, so it is rewritten on every
                // bind of a recycled row.
                holder.lowerLayout.setTag(position);
                holder.lowerLayout.setVisibility(View.VISIBLE);
                holder.newRequestButtonLayout.setVisibility(View.GONE);

            }

            if (widget.getTitle() != null && !widget.getTitle().isEmpty()) {
                holder.widgetTitle.setText(widget.getTitle());
                // The title goes into both text views because either layout may be the visible
                // one.
                holder.buttonText.setText(widget.getTitle());
            } else {
                holder.widgetTitle.setText("");
                holder.buttonText.setText("");
            }

            // Row 0 never shows a description, even when its widget has one.
            if(position > 0 && (widget.getDescription() != null && !widget.getDescription().isEmpty())) {
                holder.widgetSubText.setText(widget.getDescription());
                holder.widgetSubText.setVisibility(View.VISIBLE);
            } else {
                holder.widgetSubText.setVisibility(View.GONE);
            }

            Drawable icon;
            try{
                // An image id of 0 falls back to the default request icon. An id that does not
                // resolve throws NotFoundException and gets the same fallback.
                if (widget.getImage() != 0) {
                    icon = context.getResources().getDrawable(widget.getImage());
                } else {
                    icon = context.getResources().getDrawable(R.drawable.widget_request);
                }
            } catch(Resources.NotFoundException e){
                Log.e("HomeFragmentListViewAdapterV3","Icon not found", e);
                icon = context.getResources().getDrawable(R.drawable.widget_request);
            }

            if (position == 0) {
                // On the button row the icon and text are drawn white over the primary-colored
                // background applied earlier.
                Utils.tintDrawable(icon, "#ffffff");
                holder.buttonText.setTextColor(Color.parseColor("#ffffff"));

                holder.buttonImage.setImageDrawable(icon);
                holder.buttonImage.setBackgroundColor(Color.TRANSPARENT);
            } else {

                // On other rows the icon and title take the primary color, which must be a string
                // Color.parseColor accepts, such as "#1a73e8".
                Utils.tintDrawable(icon, application.getPrimaryColor());

                holder.widgetTitle.setTextColor(Color.parseColor(application.getPrimaryColor()));

                holder.widgetImage.setImageDrawable(icon);
            }
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // The layout's view id tells the two clickable layouts apart; clicks on any other id do
        // nothing.
        switch (view.getId()) {
                case R.id.lowerLayout:
                    int position = (Integer) view.getTag();
                    openWidget(widgets.get(position));
                    break;

                case R.id.newRequestButtonLinearLayout:
                    openWidget(widgets.get(0));
                    break;

            }

    }

    private void openWidget(WidgetVO widget) {

        Intent intent = new Intent(context, WebViewActivity.class);
        ArrayList<FieldVO> fieldsArray = widget.getFields();
        Bundle bundle = new Bundle();

        Intent requestIntent;
        // Type id 5 opens the request type list, 6 opens the request list, and any other id opens
        // a web view.
        switch (widget.getWidgetTypeId()) {
            //Request Widget
            case 5:
                //Null this global for each new request
                Model.localRelationMap = null;
                requestIntent = new Intent(context, RequestTypeListActivityV3.class);
                bundle = new Bundle();
                // These fixed ids go into every new request bundle, along with an empty newRequest
                // entry.
                bundle.putInt("spaceId", 27780);
                bundle.putInt("clientId", 1438);
                bundle.putString("newRequest", "");

                //Do fields exist?
                if (fieldsArray != null) {
                    for (int x = 0; x < fieldsArray.size(); x++) {
                        // A category_id field with a value sets the category extra; when several
                        // match, the last one wins because each match overwrites the key.
                        if (fieldsArray.get(x).getName().contentEquals("category_id") && fieldsArray.get(x).getValue() != null) {
                            bundle.putString("category", fieldsArray.get(x).getValue());
                        }
                    }
                }
                requestIntent.putExtras(bundle);
                context.startActivity(requestIntent);
                break;

            //Request List Widget
            case 6:
                requestIntent = new Intent(context, RequestListActivityV3.class);
                context.startActivity(requestIntent);
                break;

            default:
                //Do fields exist?
                if (fieldsArray != null) {

                    //look for display nav field
                    for (int x = 0; x < fieldsArray.size(); x++) {
                        //If widget has display nav field, its value picks the activity
                        if (fieldsArray.get(x).getName().contentEquals("Display Nav")) {
                            // Only the value "1" selects the navigation web view; null or any
                            // other value selects the plain one. A later Display Nav field
                            // overrides an earlier one. When fields exist but none is named
                            // Display Nav, the intent created at the top of the method is kept.
                            if (fieldsArray.get(x).getValue() != null && fieldsArray.get(x).getValue().contentEquals("1")) {
                                intent = new Intent(context, WebViewNavigationActivityV3.class);
                            } else {
                                intent = new Intent(context, WebViewActivity.class);
                            }
                        }
                    }
                } else {
                    intent = new Intent(context, WebViewActivity.class);
                }
                // The url is left out when it is null, while the title is always put, even when it
                // is null.
                if (widget.getUrl() != null) {
                    bundle.putString("url", widget.getUrl());
                }
                bundle.putString("title", widget.getTitle());
                // Example: title "Parks", id 12 and locale en_US give "Parks/12/en_US".
                final String analytics = widget.getTitle() + "/" + widget.getId() + "/" + context.getResources().getConfiguration().locale;
                bundle.putString("widget_analytics", analytics);
                intent.putExtras(bundle);
                context.startActivity(intent);
    }
    }
}
