/*
 * Builds street-map tile URLs for osmdroid in the same way as the aerial source. Tiles cover zoom
 * levels 1 to 18, are 256 pixels with the "png8" ending, and come from four server prefixes.
 * getTileURLString joins zoom, x, y, tile size and the language code chosen at construction.
 */
package pl.garrinix.acmobile_new.abstractmap.osm;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class HereMapTileSource extends XYTileSource {
    private static final String[] hereBaseUrls = { "http://1.base.maps.api.here.com/maptile/2.1/maptile/newest/normal.day.mobile/",
            "http://2.base.maps.api.here.com/maptile/2.1/maptile/newest/normal.day.mobile/",
            "http://3.base.maps.api.here.com/maptile/2.1/maptile/newest/normal.day.mobile/",
            "http://4.base.maps.api.here.com/maptile/2.1/maptile/newest/normal.day.mobile/"
    };
    
    private String mLang;
    
    public HereMapTileSource(final String aName, final ResourceProxy.string aResourceId, String lang) {
        // The maximum zoom is 18 here, one level deeper than the aerial source, and it bounds the
        // zoom range this source reports to osmdroid.
        super(aName, aResourceId, 1, 18, 256, "png8", hereBaseUrls);
        mLang = lang;
    }

    @Override
    public String getTileURLString(final MapTile tile) {
        // With zoom 3, x 4, y 2 the result is a prefix, then "3/4/2/256/png8", then the query
        // string ending in the language.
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

        url.append(mLang);

        return url.toString();
    }
}
