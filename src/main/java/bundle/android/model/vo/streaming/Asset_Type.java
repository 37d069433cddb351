/*
 * Holds one AssetVO in a public field and has no behaviour of its own.
 */
package bundle.android.model.vo.streaming;

import bundle.android.model.vo.AssetVO;

public class Asset_Type {

    public AssetVO asset;

}
