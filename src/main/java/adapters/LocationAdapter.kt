/*
 * Shows a fixed add row at position 0 followed by one row per location, and reports clicks through
 * the Listener: the add row calls onAddClicked, and a location row passes its index in the list
 * and its id.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.telrotro.app.pojo.LocationItem

/**
 * The facilities list: the add row first, then one row per saved location, tagged with its id.
 */
class LocationAdapter(private var locations: List<LocationItem>) : RecyclerView.Adapter<LocationAdapter.Holder>() {

    interface Listener {
        fun onAddClicked()
        fun onLocationClicked(index: Int, locationId: String)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.location_name)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Only swaps the list; the rows change once the adapter is notified.
     */
    fun setLocations(locations: List<LocationItem>) {
        this.locations = locations
    }

    /**
     * One extra row for the add entry, so an empty list still shows it; three locations make four
     * rows.
     */
    override fun getItemCount() = locations.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_location, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (position == 0) {
            holder.name.setText(R.string.add_location)
            holder.itemView.tag = null
            holder.itemView.setOnClickListener { listener?.onAddClicked() }
        } else {
            val location = locations[position - 1]
            holder.name.text = location.name ?: location.id
            holder.itemView.tag = location.id
            holder.itemView.setOnClickListener {
                // The position is read at click time because the row may have moved since binding.
                // Row 2 gives index 1, and a row no longer in the list (position -1) gives -2 and
                // is ignored.
                val index = holder.adapterPosition - 1
                if (index >= 0) listener?.onLocationClicked(index, locations[index].id)
            }
        }
    }
}
