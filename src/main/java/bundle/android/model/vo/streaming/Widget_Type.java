/*
 * Holds one WidgetVO in a public field; unlike Field_Type it is not Serializable.
 */
package bundle.android.model.vo.streaming;

import bundle.android.model.vo.WidgetVO;

/**
 * Wraps one WidgetVO under the single field name widget.
 */
public class Widget_Type {

    public WidgetVO widget;

}
