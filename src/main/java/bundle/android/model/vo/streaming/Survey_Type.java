/*
 * Holds one RequestTypeVO under request_type, the same shape as Request_Type.
 */
package bundle.android.model.vo.streaming;

import bundle.android.model.vo.RequestTypeVO;

public class Survey_Type {

    public RequestTypeVO request_type;

}
