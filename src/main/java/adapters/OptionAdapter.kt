/*
 * Binds a list of items to rows labelled by labelOf and highlights the row whose idOf matches the
 * selected id. Subclasses supply both functions and fill the list through show. Changing the items
 * or the selection redraws every row, and a click calls the listener with the row's current
 * position and the item bound to it.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.R

/**
 * A horizontal list of choices, one of them selected; a click is handed to the listener with the
 * row's position and item.
 */
abstract class OptionAdapter<T> : RecyclerView.Adapter<OptionAdapter.Holder>() {
    protected var items: List<T> = emptyList()
    protected var selected: String? = null
    private var listener: ((Int, T) -> Unit)? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.option_name)
    }

    protected abstract fun idOf(item: T): String?

    protected abstract fun labelOf(item: T): String?

    fun setListener(listener: (Int, T) -> Unit) {
        this.listener = listener
    }

    /**
     * A null list shows as empty.
     */
    protected fun show(items: List<T>?) {
        this.items = items.orEmpty()
        notifyDataSetChanged()
    }

    fun select(id: String?) {
        selected = id
        notifyDataSetChanged()
    }

    fun selectedId(): String? = selected

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_option, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = labelOf(item)
        // An item without an id is never highlighted, even when nothing is selected.
        val chosen = idOf(item) != null && idOf(item) == selected
        holder.name.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, if (chosen) R.color.option_selected else R.color.option))
        // The position is read at click time; the item is the one bound here.
        holder.itemView.setOnClickListener { listener?.invoke(holder.adapterPosition, item) }
    }
}
