/*
 * Holds a list of Widget_Type wrappers in the public field widgets.
 */
package bundle.android.model.vo.streaming;

import java.util.ArrayList;

public class WidgetDataB {

    public ArrayList<Widget_Type> widgets;

}
