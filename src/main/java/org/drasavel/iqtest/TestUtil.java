/*
 * Static helpers shared by the test screens. Bitmaps come from app assets through loadBitmap and
 * are cut into equal grid cells, either all at once by splitBitmap or one at a time by getSubplot;
 * both round cell sizes and shift the last row or column back inside the image, while trimBorder
 * and cropMargin remove empty edges. Random selection builds on shuffle: randomIndices shuffles
 * 0..capacity-1 and keeps a sorted prefix, and pickRandom gathers those positions so picked values
 * keep their order. describeAbility turns a score into a percentile of a normal distribution, and
 * the two intent helpers open a mail chooser or the store page.
 */
package org.drasavel.iqtest;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;

public class TestUtil {

	/**
	 * Checked against max first; for example clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives
	 * 0.
	 */
	public static int clamp(int val, int min, int max){
		if(val > max){
			val = max;
		}else if(val < min){
			val = min;
		}
		return val;
	}
	
	public static int indexOf(long[] arr, long value){
	    // Sorts the caller's array in place first, so the index refers to sorted order: {5, 2, 9}
	    // searched for 9 becomes {2, 5, 9} and returns 2; -1 means not found.
	    Arrays.sort(arr);
	    int rc = -1;
	    for(int i = 0; i <arr.length; i++){
	        if(arr[i] == value){
	            rc = i;
	            break;
	        }
	    }
	    return rc;
	}
	
    public static Intent createContactIntent() {

        String uriText = "mailto:" + "feedback@mail.example" +
                "?subject=" + "IQ and aptitude test practice, feedback." +
                "&body=";

        // Only spaces are percent-encoded; every other character reaches Uri.parse unchanged.
        uriText = uriText.replace(" ", "%20");

        Uri uri = Uri.parse(uriText);
        Intent send = new Intent(Intent.ACTION_SENDTO);
        send.setData(uri);

        // The chooser lets the user pick which mail app handles the mailto address.
        return Intent.createChooser(send, "Contact Developer for bug report");
    }

	/**
	 * Returns null when the asset cannot be opened; the stream is closed in finally whether or not
	 * decoding succeeded.
	 */
	public static Bitmap loadBitmap(AssetManager assets, String fileName){
    	Bitmap im = null;
    	InputStream stream = null;
    	try
    	{
        	// load image from file
        	try {
        		stream = assets.open(fileName);
            	im = BitmapFactory.decodeStream(stream);
			} catch (IOException e) {
				if(QBook.debugMode){
					Log.d("testUtil", e.toString() +" could not open the file.");
				}
			}
    	}finally{
    		if(stream!=null){
    			try {
    				stream.close();
    			} catch (IOException e) {
    				if(QBook.debugMode){
    					Log.e("testUtil", "cannot close"+ e.toString());
    				}
    			}
    		}
    	}
 		return im;
    }
	
	public static Bitmap trimBorder(Bitmap bm){
		// Uses 21 sampling steps per side.
		return TestUtil.trimBorder(bm, 21);
	}
	
	/**
	 * Removes margin pixels from every side: a 100x80 bitmap with margin 5 becomes 90x70 taken
	 * from (5, 5); a zero margin returns the same bitmap object.
	 */
	public static Bitmap cropMargin(Bitmap bm, int margin)
    {
		if(bm == null){
			return null;
		}
		if(margin == 0){
			return bm;
		}
		
		int imWidth = bm.getWidth();
        int width = imWidth - 2*margin;
        int height= bm.getHeight()- 2*margin;

        return Bitmap.createBitmap(bm, margin, margin,
                width, height);
    }
    
    public static Drawable getDrawableByName(Context context, String name){
    	// getIdentifier looks the name up among the drawable resources of the app's own package.
    	String imageName = "@drawable/" + name;
        int imageResource = context.getResources().getIdentifier(imageName, null, context.getPackageName());
        return context.getResources().getDrawable(imageResource);
    }

    public static String describeAbility(Context context, String ability, double average, double variance, double score, int age){
        String rc;
        // NormalDistribution needs a positive standard deviation, so a zero or negative variance
        // yields the fixed text instead.
        if(variance <= 0){
            rc = "Not available";
        }else{
            // Example: average 100 and variance 225 give sd 15; a score of 130 has cumulative
            // probability about 0.977, so prob is about 97.7 and the "%d" branch reports 97.
            double sd = Math.sqrt(variance);
            NormalDistribution norm = new NormalDistribution(average, sd);

            String infoFromAge;

            if(age > 0){
                infoFromAge = " " + context.getString(R.string.in_your_age) +"( "+age+" ).";
            }else{
                infoFromAge = ".";
            }

            // Age 0 replaces the age note with a prompt to set an age; a negative age ends the
            // sentence with just a period.
            if(age ==0){
                infoFromAge = context.getString(R.string.You_have_not_entered_a_valid_age)+". \n" +
                        context.getString(R.string.Set_your_age_to_compare) + ".";
            }

            double prob = norm.cumulativeProbability(score)*100;
            // Bands choose the precision: above 99.999 is capped and shown as 99.999, above 99.9
            // gets three decimals, above 99 one decimal, above 10 a truncated whole number, and
            // anything else the bottom text without a number.
            if(prob > 99.999){
                rc = context.getString(R.string.your_ability_is_better_than_X_percent, ability, String.format("%.3f", 99.999));
                rc +=infoFromAge;
            }else if(prob > 99.9){
                rc = context.getString(R.string.your_ability_is_better_than_X_percent, ability, String.format("%.3f", prob));
                rc +=infoFromAge;
            }else if(prob > 99.0){
                rc= context.getString(R.string.your_ability_is_better_than_X_percent, ability, String.format("%.1f", prob));
                rc +=infoFromAge;
            }else if(prob >10.0){
                rc = context.getString(R.string.your_ability_is_better_than_X_percent, ability, String.format("%d", (int)prob));
                rc +=infoFromAge;
            }else{
                rc = context.getString(R.string.your_ability_is_in_bottom, ability);
                rc +=infoFromAge;
            }
        }
        return rc;
    }	



    public static String capitalize(String str) {
        if(str==null || str.length()==0)
        {
            return str;
        }
         // Only the first character changes; null and empty strings are returned as given.
         return str.substring(0,1).toUpperCase() +str.substring(1);
    }
    
    
    public static void openMarketPage(Context context){
	    final String urlAndroidMarketPrefix = "market://details?id=";
	    final String playStorePackageName = "com.android.vending";
	
	    final String packageName = context.getPackageName();
	    Intent openStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAndroidMarketPrefix + packageName));
	    // Lists every activity that can view the market URI; only the one from the Play Store
	    // package is launched, and if none matches the method returns without doing anything.
	    List<ResolveInfo> playStoreInfos = context.getPackageManager().queryIntentActivities(openStoreIntent, 0);
	
	    for (ResolveInfo aPlayStoreInfo : playStoreInfos) {
	        if (aPlayStoreInfo.activityInfo.applicationInfo.packageName.equals(playStorePackageName)) {
	            ActivityInfo activity = aPlayStoreInfo.activityInfo;
	            ComponentName componentName = new ComponentName(activity.applicationInfo.packageName, activity.name);
	
	
	            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the store; the other
	            // two flags reset the store's task if needed and clear activities above its
	            // target, so the details page is on top.
	            openStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            openStoreIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	            openStoreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            openStoreIntent.setComponent(componentName);
	            context.startActivity(openStoreIntent);
	            return;
	        }
	    }
	}
	public static void shuffle(long[] array){
		Random r = new Random();
		// Fisher–Yates: each slot i, from the end, swaps with a random slot in [0, i], giving
		// every ordering the same chance; arrays of length 0 or 1 are left as they are.
		for(int i = array.length -1; i> 0; i--){
			int index = r.nextInt(i+1);
			long temp = array[index];
			array[index] = array[i];
			array[i] = temp;
		}
	}
	public static void shuffle(String[] array){
		Random r = new Random();
		for(int i = array.length -1; i> 0; i--){
			int index = r.nextInt(i+1);
			String temp = array[index];
			array[index] = array[i];
			array[i] = temp;
		}
	}
    public static int[] filledArray(int size, int value){
        int[] rc = new int[size];
        // Each of the size slots gets value; size 0 gives an empty array.
        for(int i =0; i< rc.length; i++){
        	rc[i] = value;
        }
        return rc;
    }
    
    /*picks size random values from the array, keeping their order*/
    public static int[] pickRandom(int[] arr, int size){
    	// randomIndices returns sorted positions, so the picked values keep their order in arr;
    	// size must not exceed arr.length.
    	int[] indices = randomIndices(size, arr.length);
        return gather(arr, indices);
    }
    public static long[] pickRandom(long[] arr, int size){
        return gather(arr, randomIndices(size, arr.length));
    }
    public static int[] gather(int[] source, int[]indices){
        int[] rc = new int[indices.length];
        // Result i is source[indices[i]], so indices {0, 2} on {7, 8, 9} gives {7, 9}.
        for(int i =0; i< indices.length; i++){
        	rc[i] = source[indices[i]];
        }
        return rc;
    }
	
    /*return [from, to] inclusive*/
    public static long[] range(long from, long to){
    	int count = 0;
        // Example: range(3, 5) has count 3 and yields {3, 4, 5}; to equal to from - 1 yields an
        // empty array.
        count = (int)(to - from+1);
        long [] res = new long[count];
        
        for(int i =0; i<res.length; i++){
        	res[i] = i+from;
        }
        return res;
    }
    
    public static long[] toLongArray(int[] arr){
    	long[] rc = new long[arr.length];
    	for(int i =0; i< arr.length;i++){
    		// Each int widens to long with its value unchanged.
    		rc[i] = arr[i];
    	}
    	return rc;
    }
    
    public static long[] gather(long[] source, int[]indices){
    	long[] rc = new long[indices.length];
        for(int i =0; i< indices.length; i++){
        	rc[i] = source[indices[i]];
        }
        return rc;
    }
	
	public static Bitmap[] loadSubBitmaps(AssetManager assets, String path, int xCount, int yCount, int wantedSubCount){
        // A missing asset makes loadBitmap return null, which splitBitmap turns into a null
        // result.
        Bitmap bm = loadBitmap(assets, path);
        return splitBitmap(bm, xCount, yCount, wantedSubCount);
    }

	/*
	 *  split the bitmap into a grid of subplots, return displayIms
	 */
	public static Bitmap[] splitBitmap(Bitmap bm, int xCount, int yCount,
            int wantedSubCount) {
		int subCount = wantedSubCount;
		// A requested count below 0 or above the number of grid cells returns null before the
		// bitmap is checked.
		if(subCount<0|| subCount > xCount * yCount){
			if(QBook.debugMode){
				Log.e("testUtil", "subplot number must be bigger than 1");
			}
			return null;			
		}
		
		if(bm == null){
			if(QBook.debugMode){
                Log.e("testUtil", "Null bitmap in subplot");
            }

			return null;
		}
		Bitmap[] displayIms = new Bitmap[subCount];
		
		// split sub plot
		if(xCount ==1 && yCount==1){
			// A 1x1 grid puts the original bitmap itself in slot 0, without copying.
			displayIms[0] = bm;
			return displayIms;
		}
		
		int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        // Cell sizes are rounded: a 101-pixel-wide image in 2 columns gives cells 51 wide, so the
        // second cell would start at 51 and end past the edge.
        int imWidth = (int)Math.round(bm.getWidth() / (double)xCount);
        int imHeight = (int)Math.round(bm.getHeight() / (double)yCount);
        
        int index = 0;
        int x = 0, y = 0;
        int col_index = 0, row_index = 0;
        while(index < subCount){
            // Cells fill row by row: with 3 columns, index 4 is column 1, row 1.
            col_index = index % xCount;
            row_index = index / xCount;
            x = col_index * imWidth;
            // That overflowing cell is shifted back to x = 50, overlapping its neighbour by one
            // pixel instead of running off the image.
            if(x + imWidth > bmWidth){
                x = bmWidth - imWidth;
            }
            
            y = row_index * imHeight;
            if(y + imHeight > bmHeight){
                y = bmHeight - imHeight;
            }
            
            displayIms[index++] = Bitmap.createBitmap(bm, x, y, imWidth, imHeight);
        }
        return displayIms;
	}

	/*
	 * Crop white or transparent borders, sampling every size / steps pixels, or every pixel of a
	 * side shorter than steps.
	 *  */
    public static Bitmap trimBorder(Bitmap bm, int steps){
    	if(bm ==null){
    		return null;
    	}
        int width = bm.getWidth();
        int height = bm.getHeight(); 
        int x, y, left, right, bottom, top;
        
        // compute bound of non-empty rectangle
        boolean found = false;
        for(x = 0; x < width; x++){
            // Rows are sampled every height / steps pixels, but at least every row: height 420
            // with 21 steps checks every 20th row, while height 10 checks all of them.
            for (y=0; y<height; y+= Math.max(1, height / steps)){
                int pixel = bm.getPixel(x, y);   	
                int value = pixel & 0x00FFFFFF;
                // A pixel counts as content unless its RGB is pure white or the whole ARGB value
                // is 0.
                if(value !=  0x00FFFFFF && pixel != 0 ){
                    found = true;
                    break;
                }                        
            } 
            if(found){
                break;
            }
        }
        left = x;
        // An image that is all white or transparent has nothing to trim to.
        if (left == width) return bm;

        found = false;
        // Scanning stops at left, so right is never smaller than left.
        for(x = width -1; x> left; x--){
            for (y=0; y<height; y+= Math.max(1, height / steps)){
                int pixel = bm.getPixel(x, y);           	
                int value = pixel & 0x00FFFFFF;
                if(value !=  0x00FFFFFF && pixel != 0 ){
                    found = true;
                    break;
                }                        
            } 
            if(found){
                break;
            }
        }
        right = x;

        found = false;
        // Stops at row 1; if no sampled row has content, bottom ends at 0.
        for(y = height -1; y >0; y--){
            for (x=0; x<  width; x+= Math.max(1, width/ steps)){
                int pixel = bm.getPixel(x, y);           	
                int value = pixel & 0x00FFFFFF;
                if(value !=  0x00FFFFFF && pixel != 0 ){
                    found = true;
                    break;
                }                        
            } 
            if(found){
                break;
            }
        }
        bottom = y;

        found = false;
        // Bounded by bottom, so top never exceeds it.
        for(y = 0; y<bottom; y++){
            for (x=0; x< width; x+= Math.max(1, width/ steps)){
                int pixel = bm.getPixel(x, y);           	
                int value = pixel & 0x00FFFFFF;
                if(value !=  0x00FFFFFF && pixel != 0 ){
                    found = true;
                    break;
                }                        
            } 
            if(found){
                break;
            }
        }
      
        top = y;
        
        // Bounds are inclusive: left 3 and right 7 give a width of 5.
        return Bitmap.createBitmap(bm, left, top, right - left +1, bottom -top +1);
    }
    
	/**
	 * Returns the single cell numbered cellNumber, counting from 1 in row-major order: on a 3x2
	 * grid, 5 gives column 1, row 1. A 1x1 grid returns bm itself.
	 */
	public static Bitmap getSubplot(Bitmap bm, int xCount, int yCount, int cellNumber){
		Bitmap disp = null;
		int cellIndex = cellNumber - 1;
		// cellNumber below 1 gives null; a null bitmap also gives null.
		if(cellIndex>=0 && cellIndex<= xCount * yCount){
			if(bm == null){
				return null;
			}
			
			if(xCount ==1 && yCount==1){
				return bm;
			}
			
			// get the unit width of sub plot
			int imWidth = (int)Math.round(bm.getWidth() / (double)xCount);
			int imHeight = (int)Math.round(bm.getHeight() / (double)yCount);
			int col = cellIndex % xCount;
            int row = cellIndex / xCount;
			int bmWidth = bm.getWidth();
            int bmHeight = bm.getHeight();
            // Same rounding and edge shift as splitBitmap, so a cell never reaches past the right
            // or bottom edge.
            int x = col * imWidth;
            if(x + imWidth > bmWidth){
                x = bmWidth - imWidth;
            }
            
            int y = row * imHeight;
			
			disp = Bitmap.createBitmap(bm,
					x,
					y + imHeight > bmHeight ? bmHeight - imHeight : y,
					imWidth, imHeight);
		}
		return disp;
	}
	
	public static String readAssetText(AssetManager assets, String filename){
		BufferedReader reader = null;
		try{
			reader = new BufferedReader(new InputStreamReader(assets.open(filename)));
			
			String line = reader.readLine();
			String total="";
	       
	        while(line != null){
	        	// Lines are joined without separators, so "a" and "b" on two lines give "ab".
	        	total += line;
	        	line = reader.readLine();
	        }
	        return total;
		}catch(IOException ex){
			
		}finally{
			if(reader != null){
				try {
					reader.close();
				}catch (IOException e) {
				}
			}
		}
		// An IOException while opening or reading ends here with null, after the reader is closed.
		return null;
		
	}			
	
	public static void shuffle(int[] array){
        Random r = new Random();
        // Same Fisher–Yates swap loop as the long[] version.
        for(int i = array.length -1; i> 0; i--){
        	int index = r.nextInt(i+1);
        	int temp = array[index];
        	array[index] = array[i];
        	array[i] = temp;
        }
    }
    
    // return [from, to] inclusive
    public static int[] intRange(int from, int to){
        // intRange(2, 4) gives {2, 3, 4}; to equal to from - 1 gives an empty array.
        int[] rc = new int[to-from+1];
        for(int i = 0; i<rc.length; i++){
            rc[i] = from + i;
        }
        return rc;
    }
    
    /*
     * Return new array without the first occurrence of value.
     */
    public static int[] removeValue(int[] arr, int value){
    	// When value is absent, the input array itself is returned, not a copy.
    	int[] rc = arr;
    	boolean found = false;
    	int index = 0;
    	for(index = 0; index < arr.length; index++){
    		if(arr[index] == value){
    			found = true;
    			break;
    		}
    	}
    	
    	if(found){
    		rc = new int[arr.length-1];
    		// Example: {4, 7, 7} without 7 finds index 1, copies {4} and then the tail {7}, giving
    		// {4, 7}.
    		System.arraycopy(arr, 0, rc, 0, index);
    		System.arraycopy(arr, index +1, rc, index, arr.length -1- index);
    	}
        return rc;
    }
    
    /*
     * Return larger number
     */
    public static int max(int l, int r){
    	return l<r?r:l;
    }
    
    /*return a random integer in range [a, b]*/
    public static int randomInRange(int a, int b){
    	Random r = new Random();
    	// An empty or reversed range returns a; otherwise nextInt(b - a + 1) + a covers both ends,
    	// so (3, 5) gives 3, 4 or 5.
    	if(b<= a)
    		return a;
    	return r.nextInt(b-a+1)+a;
    }
    
    // sorted random selection of size distinct indices in [0, capacity)
    public static int[] randomIndices(int size, int capacity){
    	// Example: capacity 5 shuffled to {3, 0, 4, 1, 2} with size 2 keeps {3, 0} and sorts it to
    	// {0, 3}; a size above capacity throws ArrayIndexOutOfBoundsException.
    	int[] allIndices = intRange(0, capacity -1);
    	shuffle(allIndices);
    	int[] res = new int[size];
    	for(int i =0; i< res.length; i++){
    		res[i] = allIndices[i];
    	}
    	Arrays.sort(res);
    	return res;
    }
}
