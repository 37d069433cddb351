/*
 * Groups lists of request, category, asset and survey wrappers with one client id.
 */
package bundle.android.model.vo.streaming;

import java.util.ArrayList;

public class CityDataC {

    public ArrayList<Request_Type> request_types;
    public ArrayList<Category_Type> categories;
    public int client_id;
    public ArrayList<Asset_Type> assets;
    public ArrayList<Survey_Type> survey_types;

}
