/*
 * Geocodes a typed address with the Bing Maps Locations REST service on a background thread. On
 * success it opens Google navigation to the point and dismisses the dialog; otherwise
 * onPostExecute shows an alert. The query is built from the county and city string resources plus
 * the street and optional city taken from the input.
 */
package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySearchAddr  extends AsyncTask<Void, Void, Boolean> {
    private String myAddr;
    private Activity myMap;
    private Dialog myDialog;

    public MySearchAddr(String myAddr,Activity myMap,Dialog myDialog){
        this.myAddr=myAddr;
        this.myMap=myMap;
        this.myDialog=myDialog;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result=false;
        InputStreamReader in = null;
        HttpURLConnection conn=null;
        String target = "";
        String street="";
        String city="";
        try {
            try{
                // "Main St, Town" gives street "Main St" and city " Town", keeping the leading
                // space; any parts after the second comma are ignored.
                String[] tagValues = myAddr.split(",");
                street=tagValues[0];
                city=tagValues[1];
            }catch (Exception e1){} // adresa fara oras: se cauta doar strada
            // Structured path: country RO, then county and city from resources, with "-" filling
            // the postal-code slot.
            target = "https://dev.virtualearth.net/REST/v1/Locations/RO/"+ URLEncoder.encode(myMap.getResources().getString(R.string.Judet),"UTF-8")+"/-/"+ URLEncoder.encode(myMap.getResources().getString(R.string.Oras),"UTF-8");
            // With a city, street and city are joined by a space into the address line, e.g. "Main
            // St" + " " + " Town".
            if (city.equals("")) target+="/"+ URLEncoder.encode(street,"UTF-8")+"?key="+myMap.getResources().getString(R.string.BingKey)+"&format=json";
            else target+="/"+ URLEncoder.encode(street+" "+city,"UTF-8")+"?key="+myMap.getResources().getString(R.string.BingKey)+"&format=json";

            conn = (HttpURLConnection) (new URL(target)).openConnection();
            // Reads wait up to 10 seconds and connecting up to 15 seconds.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.connect();

            in = new InputStreamReader(conn.getInputStream());

            BufferedReader reader = new BufferedReader(in);
            String response = "";
            char[] buff = new char[1024];
            int read = 0;

            // Appends chunks of up to 1024 characters until the stream ends.
            while ((read = reader.read(buff)) > 0) {
                response += new String(buff, 0, read);
            }

            JSONObject searchAddrInfo = new JSONObject(response);
            JSONArray jsonResourceSetsArray=searchAddrInfo.getJSONArray("resourceSets");
            // Only the first resource set and its first match are used. Empty arrays throw, so the
            // result stays false.
            JSONObject jsonResourceSetsObj=jsonResourceSetsArray.getJSONObject(0);
            JSONArray jsonResourcesArray=jsonResourceSetsObj.getJSONArray("resources");
            JSONObject jsonResourcesObj=jsonResourcesArray.getJSONObject(0);
            JSONObject jsonPointObj=jsonResourcesObj.getJSONObject("point");
            JSONArray jsonCoordinatesArray=jsonPointObj.getJSONArray("coordinates");
            // Bing lists coordinates as [latitude, longitude], so index 1 is longitude.
            Double longitudeDbl=(Double)jsonCoordinatesArray.get(1);
            Double latitudeDbl=(Double)jsonCoordinatesArray.get(0);
            // Both values must be positive; a zero or negative coordinate counts as failure.
            if(longitudeDbl>0 && latitudeDbl>0){
                // The google.navigation:q=lat,lng URI starts turn-by-turn navigation in a maps
                // app.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+String.valueOf(latitudeDbl)+ ","+String.valueOf(longitudeDbl)));
                myMap.startActivity(intent);
                myDialog.dismiss();
                result=true;
            }
        }catch(Exception e){
            Log.e("melsarel","Directions: Eroare: "+e.getMessage());
        }finally {
            try{
                if (in != null) in.close();
                if (conn != null)  conn.disconnect();

            }catch (Exception e){
                Log.d("melsarel","Eroare cautare adresa: "+e.getMessage());
            }
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The alert appears only when geocoding or launching navigation failed; the dialog stays
        // open then.
        if (!result){
            AlertDialog.Builder alert = new AlertDialog.Builder(myMap);
            alert.setTitle(myMap.getResources().getString(R.string.Atention));
            alert.setMessage(myMap.getResources().getString(R.string.EroareLocatie));
            alert.setPositiveButton(myMap.getResources().getString(R.string.Close), null);
            alert.show();
        }
    }
}
