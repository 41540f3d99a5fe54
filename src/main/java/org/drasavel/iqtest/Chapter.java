/*
 * Builds a chapter from JSON text: a title, an optional list of page indices under "page_order",
 * and one Page per object in the "pages" array. Each key is read in its own try block, so a
 * missing or ill-typed key leaves only that field at its default while parsing goes on; a missing
 * title becomes "Test". If the text is not valid JSON at all, every field keeps its initial value.
 */
package org.drasavel.iqtest;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chapter {
    public String title = "";
    public int[] pageOrder;
    public Page[] pages;

    Chapter(String jsonText){
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
            try{
                title = json.getString("title");
            }catch (JSONException e ){
                title = "Test";
            }
            try{String category = json.getString("category");}catch(JSONException ignored){}
            try{String subtitle = json.getString("subtitle");}catch(JSONException ignored){}
            try{String icon = json.getString("icon");}catch(JSONException ignored){}
            try{
                JSONArray jSubOrders = json.getJSONArray("page_order");
                // An empty "page_order" array leaves pageOrder null rather than a zero-length
                // array.
                if(jSubOrders.length()>0){
                    pageOrder = new int[jSubOrders.length()];

                    for(int i=0;i<jSubOrders.length();i++){
                        // An entry that cannot be read as an int jumps to the catch below, leaving
                        // the later slots of pageOrder at 0.
                        pageOrder[i] = jSubOrders.getInt(i);
                    }
                }else{
                    Log.e("AChapter","length of page list is zero.");
                }
            }catch(JSONException e){
                Log.e("AChapter", "cannot find page orders in json"+e.toString());
            }
            try{
                JSONArray pageArray = json.getJSONArray("pages");
                int pageCount = pageArray.length();
                // The array is sized before any page is parsed, so an element that is not an
                // object leaves a null slot at its index while the later pages still load.
                pages = new Page[pageCount];
                JSONObject pageJson;
                for(int i=0;i<pageCount;i++){
                    try {
                        pageJson = pageArray.getJSONObject(i);
                        pages[i] = new Page(pageJson);
                    }catch (JSONException e ){
                        Log.e("AChapter","could not find ");
                    }
                }
            }catch(JSONException e){
                Log.e("AChapter", "cannot find pages in json"+e.toString());
            }

        } catch (JSONException ignored) {
        }
    }

    public int getPageCount(){
        return pages.length;
    }
}
