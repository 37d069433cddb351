/*
 * Holds one CategoryTypeVO in a public field and has no behaviour of its own.
 */
package bundle.android.model.vo.streaming;

import bundle.android.model.vo.CategoryTypeVO;

public class Category_Type {

    public CategoryTypeVO category;

}
