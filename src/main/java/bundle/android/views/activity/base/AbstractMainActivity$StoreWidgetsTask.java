/*
 * Persists a list of streamed widget wrappers to the database through the activity's helper when
 * call runs. Each wrapper is unwrapped to its WidgetVO. The widget's field records are written
 * first, then the widget itself, and each DAO's object cache is cleared after every write.
 */
package bundle.android.views.activity.base;

import bundle.android.model.vo.WidgetVO;
import bundle.android.model.vo.streaming.Field_Type;
import bundle.android.model.vo.streaming.Widget_Type;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class AbstractMainActivity$StoreWidgetsTask implements Callable {

    final AbstractMainActivity activity;
    final ArrayList widgets;

    public AbstractMainActivity$StoreWidgetsTask(AbstractMainActivity activity, ArrayList widgets){

        this.activity= activity;
        this.widgets = widgets;
    }

    @Override
    public Object call() throws SQLException {
        for (int i = 0; i < widgets.size(); i++) {
            // The list is raw, so each element must be a Widget_Type or this cast throws
            // ClassCastException.
            WidgetVO widgetVO = ((Widget_Type)widgets.get(i)).widget;
            if(widgetVO.fields != null) {
                for (Field_Type field : widgetVO.fields) {
                    activity.getDatabaseHelper().getFieldDao().createOrUpdate(field.field);
                    activity.getDatabaseHelper().getFieldDao().clearObjectCache();
                }
            }
            activity.getDatabaseHelper().getWidgetDao().createOrUpdate(widgetVO);
            activity.getDatabaseHelper().getWidgetDao().clearObjectCache();
        }
        return null;
    }
}
