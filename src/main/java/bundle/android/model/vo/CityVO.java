package bundle.android.model.vo;

/**
 * A city the user may pick; no member of it is read yet.
 */
public class CityVO {

    //region CONSTRUCTORS
    public CityVO(){}
    //endregion
}
