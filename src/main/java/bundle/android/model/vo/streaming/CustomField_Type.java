/*
 * Holds one CustomFieldVO in the public field custom_field and nothing else.
 */
package bundle.android.model.vo.streaming;

import bundle.android.model.vo.CustomFieldVO;

public class CustomField_Type {

    public CustomFieldVO custom_field;

}
