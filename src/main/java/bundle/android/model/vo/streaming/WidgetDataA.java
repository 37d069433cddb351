/*
 * Outer holder whose only content is a WidgetDataB under the field response.
 */
package bundle.android.model.vo.streaming;

public class WidgetDataA {

    public WidgetDataB response;

}
