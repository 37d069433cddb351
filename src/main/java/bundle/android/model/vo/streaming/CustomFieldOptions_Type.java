/*
 * Holds one CustomFieldOptionsVO in the public field option and nothing else.
 */
package bundle.android.model.vo.streaming;

import bundle.android.model.vo.CustomFieldOptionsVO;

public class CustomFieldOptions_Type {

    public CustomFieldOptionsVO option;

}
