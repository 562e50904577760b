/*
 * Builds aerial hybrid tile URLs for osmdroid. The constructor fixes zoom levels 1 to 17,
 * 256-pixel tiles, the "png8" ending and four server prefixes. getTileURLString then appends the
 * tile's zoom, x and y, the query parameters and the language code stored at construction to one
 * of those prefixes.
 */
package pl.garrinix.acmobile_new.abstractmap.osm;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class HereAerialTileSource extends XYTileSource {
    private static final String[] hereBaseUrls = { "http://1.aerial.maps.api.here.com/maptile/2.1/maptile/newest/hybrid.day.mobile/",
            "http://2.aerial.maps.api.here.com/maptile/2.1/maptile/newest/hybrid.day.mobile/",
            "http://3.aerial.maps.api.here.com/maptile/2.1/maptile/newest/hybrid.day.mobile/",
            "http://4.aerial.maps.api.here.com/maptile/2.1/maptile/newest/hybrid.day.mobile/"
    };
    
    private String mLang;
    
    public HereAerialTileSource(final String aName, final ResourceProxy.string aResourceId, String lang) {
        super(aName, aResourceId, 1, 17, 256, "png8", hereBaseUrls);
        mLang = lang;
    }

    @Override
    public String getTileURLString(final MapTile tile) {
        // The base class picks which of the four hosts supplies the prefix. For zoom 5, x 17, y 10
        // the path after it becomes "5/17/10/256/png8", followed by the query string.
        final StringBuffer url = new StringBuffer(getBaseUrl());

        url.append(tile.getZoomLevel());
        url.append("/");
        url.append(tile.getX());
        url.append("/");
        url.append(tile.getY());

        url.append("/256/");
        url.append(mImageFilenameEnding);

        url.append("?app_id=YOUR_APP_ID");
        url.append("&app_code=YOUR_APP_CODE");
        url.append("&lg=");

        // mLang is appended as given, with no encoding, so the caller must pass a value that is
        // valid in a URL.
        url.append(mLang);

        return url.toString();
    }
}
