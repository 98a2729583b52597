/*
 * Shows a RecyclerView list whose rows are either native ad slots or map entries built from a
 * point of interest and/or a way. Each bind switches which of the row's two layouts is visible,
 * because a recycled holder may have last shown the other kind. Ad rows start an asynchronous
 * native ad load whose result is applied only if the holder still shows the same item. Entry rows
 * fill a title and a details text from tags and forward taps to the supplied listener. New lists
 * are diffed by item equality.
 */
package prisavel.net.mapsv3_java.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import prisavel.net.mapsv3_java.R

/**
 * The listener is only called from taps on non-ad rows.
 */
class PoiListAdapter(val onSelectPoiListItemListener:OnSelectPoiListItemListener) :
    ListAdapter<PoiListItem, PoiListAdapter.PoiListItemViewHolder>(PoiListItemDiffUtil()) {

    /**
     * Implementers receive the adapter position and the item of the tapped row.
     */
    abstract class OnSelectPoiListItemListener {
        abstract fun onSelectPoiListItem(position: Int, item: PoiListItem)
    }

    /**
     * Holds both the ad template and the entry layout, of which a bind leaves at most one visible;
     * the default style set is built once per holder and reused for every ad shown in it.
     */
    class PoiListItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val poiNameTextView: TextView = itemView.findViewById(R.id.textViewPoiName)
        val poiDetailsTextView: TextView = itemView.findViewById(R.id.textViewPoiDetails)
        val my_template: TemplateView = itemView.findViewById(R.id.my_template)
        val poiLayout: LinearLayout = itemView.findViewById(R.id.poiLayout)
        val styles = NativeTemplateStyle.Builder().build()
    }

    /**
     * Inflated without attaching, since RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiListItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.cell_poilistitem, parent, false)
        return PoiListItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: PoiListItemViewHolder, position: Int) {
        val item = getItem(position)
        // An ad load that ends after this holder was bound to another row leaves it alone.
        holder.itemView.tag = item

        //広告を追加する
        if (item.isAd) {
            holder.my_template.visibility = View.VISIBLE
            holder.poiLayout.visibility = View.GONE
            // A POI row's listener would report a stale selection from this row.
            holder.itemView.setOnClickListener(null)

            // An adId of 1 selects the first ad unit, and any other value, including 0, selects
            // the second. Every bind issues a fresh request, so an ad row scrolled back into view
            // loads a new ad.
            if (item.adId == 1) {
                val adLoader =
                    AdLoader.Builder(holder.itemView.context, "ca-app-pub-0000000000000000/0000000001")
                        .forNativeAd { ad: NativeAd ->
                            if (holder.itemView.tag === item) {
                                holder.my_template.setStyles(holder.styles)
                                holder.my_template.setNativeAd(ad)
                            }
                        }.withAdListener(object : AdListener() {
                            // With the entry layout already gone, a failed load leaves the row
                            // with neither layout visible.
                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                if (holder.itemView.tag === item) holder.my_template.visibility = View.GONE
                            }
                        }).build()
                val adRequest = AdRequest.Builder().build()
                adLoader.loadAd(adRequest)
            } else {
                val adLoader =
                    AdLoader.Builder(holder.itemView.context, "ca-app-pub-0000000000000000/0000000002")
                        .forNativeAd { ad: NativeAd ->
                            if (holder.itemView.tag === item) {
                                holder.my_template.setStyles(holder.styles)
                                holder.my_template.setNativeAd(ad)
                            }
                        }.withAdListener(object : AdListener() {
                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                if (holder.itemView.tag === item) holder.my_template.visibility = View.GONE
                            }
                        }).build()
                val adRequest = AdRequest.Builder().build()
                adLoader.loadAd(adRequest)
            }
        } else {

            holder.my_template.visibility = View.GONE
            holder.poiLayout.visibility = View.VISIBLE
            // Cleared first, so a row without a name or tags shows nothing of the last row bound.
            holder.poiNameTextView.text = ""
            holder.poiDetailsTextView.text = ""

            // A missing point of interest leaves both texts empty from the clearing above.
            val pointOfInterest = item.pointOfInterest
            if (pointOfInterest != null) {
                val tags = pointOfInterest.tags
                val details = StringBuilder()
                // POI の name を取得
                for (tag in tags) {
                    // The "name" tag becomes the title and every other tag goes to the details. A
                    // null name value leaves the title empty.
                    if (tag.key == "name") {
                        tag.value?.let {
                            holder.poiNameTextView.text = it
                        }
                    } else {
                        // For tags name=Cafe and amenity=cafe the title is "Cafe" and the details
                        // are "amenity=cafe" plus a newline. A null value is appended as the text
                        // "null".
                        details.append(tag.key).append("=").append(tag.value).append("\n")
                    }
                }
                holder.poiDetailsTextView.text = details
            }

            //-----Way-----
            val way = item.way
            // Runs after the point-of-interest block, so when both exist a way's name replaces the
            // title and its details replace the earlier details wholesale; a way without a name
            // keeps the earlier title.
            if (way != null) {
                val tags = way.tags
                val details = StringBuilder()

                // way の name を取得
                for (tag in tags) {
                    if (tag.key == "name") {
                        tag.value?.let {
                            holder.poiNameTextView.text = it
                        }
                    } else {
                        details.append(tag.key).append("=").append(tag.value).append("\n")
                    }
                }
                holder.poiDetailsTextView.text = details
            }

            // Reports the bound position and the item currently held at that position.
            holder.itemView.setOnClickListener {
                onSelectPoiListItemListener.onSelectPoiListItem(position, getItem(position))
            }
        }
    }

    companion object {
        /**
         * Kept in the companion object, so one value is shared by every adapter instance.
         */
        var isSelectAll = false
    }

    /**
     * Both checks use equals, so an item whose contents change is treated as removed and a new one
     * inserted, not as an update of the same row.
     */
    class PoiListItemDiffUtil : DiffUtil.ItemCallback<PoiListItem>() {
        override fun areItemsTheSame(oldItem: PoiListItem, newItem: PoiListItem): Boolean =
            oldItem == newItem

        override fun areContentsTheSame(oldItem: PoiListItem, newItem: PoiListItem): Boolean =
            oldItem == newItem
    }
}
