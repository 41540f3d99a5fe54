/*
 * Parses one page object from a chapter's JSON into an optional title, an optional "item_order"
 * index list, and the "items" array turned into Item holders of text and image strings. Missing
 * keys are logged or left null instead of ending the parse, so a Page is still built when the
 * object lacks some or all of these keys.
 */
package org.drasavel.iqtest;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page {

    public int itemOrder[];
    public String title = null;

    public Item[] items;

    Page(JSONObject json){
        JSONArray itemArray;

        try{
            title = json.getString("title");
        }catch(JSONException e){
            title = null;
        }

        try{
            JSONArray itemOrdersArray = json.getJSONArray("item_order");
            // As in Chapter, an empty list leaves itemOrder null rather than zero-length.
            if(itemOrdersArray.length()>0){
                itemOrder = new int[itemOrdersArray.length()];

                for(int i=0;i<itemOrdersArray.length();i++){
                    itemOrder[i] = itemOrdersArray.getInt(i);
                }
            }else{
                Log.e("APage", "length of page list is zero.");
            }
        }catch (JSONException e ){
            Log.e("APage", "cannot find item orders in page json"+e.toString());
        }

        // A page without an "items" array has no items.
        try{
            // get items as an array of JSONObjects
            itemArray = json.getJSONArray("items");
        }catch (JSONException e ){
            itemArray = new JSONArray();
            Log.e("APage", "cannot find item orders in page json"+e.toString());
        }

        // get each item here.
        int count = itemArray.length();
        items = new Item[count];

        JSONObject itemJson;
        // The try wraps the whole loop body, so the first element that is not a JSON object ends
        // the loop and every later slot of items stays null.
        for(int i=0;i< count;i++) try {
            itemJson = itemArray.getJSONObject(i);

            items[i] = new Item();

            // Text and image are read separately, so an item may carry either, both or neither,
            // with each missing one left null.
            try{
                items[i].text = itemJson.getString("text");
            }catch (JSONException e ){
                items[i].text = null;
            }
            try{
                items[i].image = itemJson.getString("image");
            }catch (JSONException e ){
                items[i].image = null;
            }

        }catch (JSONException e){
            break;
        }
    }

    /**
     * A non-static inner class, so each Item keeps a reference to the Page that created it; its
     * fields are package-private.
     */
    public class Item{
        String text = null;
        String image = null;
    }
}
