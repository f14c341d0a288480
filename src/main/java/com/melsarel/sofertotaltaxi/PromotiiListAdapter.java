/*
 * Feeds a ListView from a shared list of PromotiiList items. It inflates comenzi_row and caches
 * its text views in a ViewHolder kept as the row's tag. Rows where am_castigat equals "da" show
 * the winner line in green and hide "tu". Other rows show it in red with the user's own distance
 * and type. onClick removes the item held in the clicked view's tag and asks the list to redraw.
 */
package com.melsarel.sofertotaltaxi;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PromotiiListAdapter extends BaseAdapter implements  View.OnClickListener {

    /*********** Declare Used	Variables *********/
    private Context context;
    /**
     * Raw list held by reference; every element must be a PromotiiList for getView and onClick to
     * cast it.
     */
    private ArrayList listPromotii;


    /*************  PromotiiListAdapter Constructor *****************/
    public PromotiiListAdapter(Context context, ArrayList listPromotii)
    {
        this.context = context;
        this.listPromotii= listPromotii;
    }
    /**
     * "abcdef" with length 3 gives "abc...". Null values and values no longer than length come
     * back unchanged.
     */
    public String truncate(String value, int length)
    {

        if (value != null && value.length() > length)
            value = value.substring(0, length) + "...";
        return value;

    }
    @Override
    public int getCount()
    {
        return listPromotii.size();
    }

    @Override
    public Object getItem(int position)
    {
        return listPromotii.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an item's id shifts after removals.
        return position;
    }

    /**
     * Set on each inflate, so it holds the layout of the last row inflated.
     */
    RelativeLayout layout;


    @Override
    public View getView(int position, View vi, ViewGroup parent)
    {
        ViewHolder holder;
        try{

            // Recycled rows reuse their ViewHolder from the tag instead of looking views up again.
            if(vi==null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.comenzi_row, null);

                /****** View Holder Object to contain comenzi_row elements ******/

                layout  = (RelativeLayout) vi.findViewById(R.id.layoutRow);
                holder = new ViewHolder();
                holder.castigator = (TextView)vi.findViewById(R.id.Castigator);
                holder.adresa = (TextView)vi.findViewById(R.id.adresa);
                holder.data = (TextView)vi.findViewById(R.id.dataComanda);
                holder.tu=(TextView)vi.findViewById(R.id.tu);
                vi.setTag(holder);
            }else{
                holder=(ViewHolder)vi.getTag();
            }
            // For example, indicativ "12", tip "X" and distanta "3" give "Castigator: Ind.12 din
            // X, 3 km".
            holder.castigator.setText("Castigator: Ind."+((PromotiiList)listPromotii.get(position)).castigator_indicativ+" din "+((PromotiiList)listPromotii.get(position)).castigator_tip+", "+((PromotiiList)listPromotii.get(position)).castigator_distanta+" km");
            holder.adresa.setText(((PromotiiList)listPromotii.get(position)).adresa);
            holder.data.setText(((PromotiiList)listPromotii.get(position)).data);
            // Both branches set the colour and visibility, so a recycled row never keeps the
            // previous row's state. A null am_castigat throws here and leaves the row partly
            // filled.
            if (((PromotiiList)listPromotii.get(position)).am_castigat.equalsIgnoreCase("da")) {
                holder.castigator.setTextColor(Color.parseColor("#90c152"));
                holder.tu.setVisibility(View.INVISIBLE);
            }else {
                holder.castigator.setTextColor(Color.parseColor("#FF0000"));
                holder.tu.setText("Tu ai fost la " + ((PromotiiList) listPromotii.get(position)).eu_distanta + " km din " + ((PromotiiList) listPromotii.get(position)).eu_tip);
                holder.tu.setVisibility(View.VISIBLE);
            }


        }catch (Exception e) {
            // erorile de afisare sunt ignorate, se intoarce randul asa cum este
        }
        // After a caught error the row is returned as it stands, possibly holding old values.
        return vi;
    }




    /********* Called when Item click in ListView ************/
    @Override
    public void onClick(View v) {
        // Expects the clicked view's tag to be a PromotiiList. remove uses equals, which here is
        // identity, so it drops the first occurrence of that object.
        PromotiiList tempPromotie=(PromotiiList)v.getTag(); //iau tagul item-ului
        listPromotii.remove(tempPromotie); //sterg item-ul
        // Tells the attached ListView to re-query getCount and getView.
        notifyDataSetChanged();
    }
    /********* Create a holder Class to contain inflated xml file elements *********/
    class ViewHolder{
        TextView adresa;
        TextView castigator;
        TextView data;
        TextView tu;
    }

}
