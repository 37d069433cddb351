/*
 * Holds one RequestTypeVO in the public field request_type and nothing else.
 */
package bundle.android.model.vo.streaming;

import bundle.android.model.vo.RequestTypeVO;

public class Request_Type {

    public RequestTypeVO request_type;

}
