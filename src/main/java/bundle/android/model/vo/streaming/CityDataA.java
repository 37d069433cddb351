/*
 * Outer holder whose only content is a ClientSpace under the field response.
 */
package bundle.android.model.vo.streaming;

public class CityDataA {

    public ClientSpace response;

}
