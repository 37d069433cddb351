/*
 * One autocomplete prediction: its full description, the street and city split from it by
 * fetchPredictions, and the adapter that built it.
 */
package bundle.android.adapters;

public class PlacesAutoCompleteAdapter$PlacesItem
{

    public PlacesAutoCompleteAdapter$PlacesItem(PlacesAutoCompleteAdapter adapter, String description, String street, String city)
    {
        this.adapter = adapter;
        this.description = description;
        this.street = street;
        this.city = city;
    }

    public String description;
    public String street;
    public String city;

   final PlacesAutoCompleteAdapter adapter;
}
