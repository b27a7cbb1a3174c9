/*
 * Shows each FilterModel bitmap as a circular thumbnail in a list, and on a tap hands that row's
 * position to the ImageMagicks instance. The shared "type" preference, read at tap time, picks
 * which ImageMagicks method runs, so the adapter keeps no selection state.
 */
package com.calmelia.cameraforgoogle

import android.content.Context
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class FilterAdapter (var context:Context, var arraylists: ArrayList<FilterModel>, var magiks: ImageMagicks) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        val v = LayoutInflater.from(context).inflate(R.layout.filter_row, parent, false)
        return Item(v)
    }

    override fun getItemCount(): Int {
        return arraylists.size
    }

    /**
     * The click listener is set again on every bind, so a recycled holder's listener always
     * carries the position it was last bound to.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val item = holder as Item
        item.bindData(arraylists[position])
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View?) {
                val type = PreferenceManager.getDefaultSharedPreferences(holder.itemView.context).getString("type", "")
                // The two checks are independent: a value containing both "style" and "filter"
                // runs Processor and then FilterMan, while a missing value (default "") runs
                // neither.
                if(type.contains("style")){
                    magiks.Processor(position)
                }
                if(type.contains("filter")){
                    magiks.FilterMan(position)
                }
            }
        })
    }

    class Item(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(_data: FilterModel) {
            itemView.findViewById<CircleImageView>(R.id.filterBox).setImageBitmap(_data.bitmap)
        }
    }
}
