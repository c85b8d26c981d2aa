/*
 * Lists the rooms of the location whose id arrives as LOCATION_ID, read from the locations held in
 * Constants. A tapped room opens through LocationListFragment.openRoom on MainActivity.
 */
package app.machine.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.LocationAdapter
import app.R
import com.telrotro.app.Constants
import com.telrotro.app.activities.MainActivity

/**
 * The rooms of one facility by name; a tap opens the room as the facilities list opens a
 * facility's only room.
 */
class RoomListFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = inflater.inflate(R.layout.fragment_location_list, container, false) as RecyclerView
        activity?.setTitle(R.string.rooms)
        // A missing id becomes an empty string, and an unknown location gives no rooms, so the
        // list is empty.
        val locationId = requireArguments().getString(LOCATION_ID).orEmpty()
        val rooms = Constants.getLocation(locationId)?.rooms.orEmpty()
        list.layoutManager = LinearLayoutManager(activity)
        // An inline adapter that reuses the location row layout and holder, since each row is only
        // a name.
        list.adapter = object : RecyclerView.Adapter<LocationAdapter.Holder>() {
            override fun getItemCount() = rooms.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                LocationAdapter.Holder(inflater.inflate(R.layout.item_location, parent, false))

            override fun onBindViewHolder(holder: LocationAdapter.Holder, position: Int) {
                val room = rooms[position]
                // A room without a name shows its id.
                holder.name.text = room.roomName ?: room.id
                // The tap does nothing outside MainActivity.
                holder.itemView.setOnClickListener { (activity as? MainActivity)?.let { LocationListFragment.openRoom(it, locationId, room) } }
            }
        }
        return list
    }

    companion object {
        /**
         * Argument key for the facility whose rooms are listed.
         */
        private const val LOCATION_ID = "LOCATION_ID"

        @JvmStatic
        fun newInstance(locationId: String?) = RoomListFragment().apply { arguments = Bundle().apply { putString(LOCATION_ID, locationId) } }
    }
}
