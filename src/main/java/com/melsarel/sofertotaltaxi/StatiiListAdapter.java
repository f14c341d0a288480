/*
 * Adapts a list of StatiiList entries to rows of the statii_row layout. A row is inflated only
 * when none is recycled, and its five TextViews are cached in a ViewHolder stored as the row's
 * tag. Each call then writes the entry's values with fixed labels.
 */
package com.melsarel.sofertotaltaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows StatiiList rows in the statii_row layout.
 */
public class StatiiListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list is held by reference and not copied.
     */
    private ArrayList<StatiiList> listStatii;

    public StatiiListAdapter(Context context, ArrayList<StatiiList> listStatii) {
        this.context = context;
        this.listStatii = listStatii;
    }

    @Override
    public int getCount() {
        return listStatii.size();
    }

    @Override
    public Object getItem(int position) {
        return listStatii.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids follow the order of the list rather than the
        // entries themselves.
        return position;
    }

    @Override
    public View getView(int position, View vi, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row reuses the ViewHolder stored in its tag.
        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.statii_row, null);
            holder = new ViewHolder();
            holder.statie = (TextView) vi.findViewById(R.id.numeStatie);
            holder.distanta = (TextView) vi.findViewById(R.id.distanta);
            holder.masini = (TextView) vi.findViewById(R.id.masini);
            holder.inStatie = (TextView) vi.findViewById(R.id.inStatie);
            holder.masiniInStatie = (TextView) vi.findViewById(R.id.masiniInStatie);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        StatiiList statie = listStatii.get(position);
        holder.statie.setText(statie.getStatie());
        // A distance of "2.5" shows as "Distanta: 2.5 km".
        holder.distanta.setText("Distanta: " + statie.getDistanta() + " km");
        holder.masini.setText("Masini: " + statie.getMasini());
        holder.inStatie.setText("In statie: " + statie.getInStatie());
        holder.masiniInStatie.setText("Masini in statie: " + statie.getMasiniInStatie());
        return vi;
    }

    /**
     * Caches the row's five TextViews so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView statie;
        TextView distanta;
        TextView masini;
        TextView inStatie;
        TextView masiniInStatie;
    }
}
