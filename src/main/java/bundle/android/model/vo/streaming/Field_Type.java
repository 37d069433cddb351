/*
 * Wraps one FieldVO in a public field, Serializable like the FieldVO it holds.
 */
package bundle.android.model.vo.streaming;

import bundle.android.model.vo.FieldVO;

import java.io.Serializable;

/**
 * Wraps one FieldVO under the single field name field.
 */
public class Field_Type implements Serializable {

    public FieldVO field;

}
