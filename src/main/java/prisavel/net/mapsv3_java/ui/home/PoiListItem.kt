package prisavel.net.mapsv3_java.ui.home

import org.oscim.tiling.source.mapfile.PointOfInterest
import org.oscim.tiling.source.mapfile.Way

/** One row of the places list: a POI, a polygon, or an ad slot (adId picks the ad unit). */
data class PoiListItem(val pointOfInterest: PointOfInterest?, val way: Way?, val isAd: Boolean, val adId: Int)
