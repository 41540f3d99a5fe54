/*
 * Supplies the rows of a multiple-choice answer list. setQuestion stores the combined figure
 * image, the option texts and the list of choice values, then triggers a redraw. getView builds
 * each row from its row position: it shows the label at that position and, when an image is
 * present, the cell cut from the combined image using the question's subplot grid. Row background
 * depends on locked, mode, selected, correctIndex and wrongIndex, so callers change those fields
 * and then call select or notifyDataSetChanged to repaint.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ChoiceAdapter extends BaseAdapter{
	public Bitmap image = null;
	public int imageHeight;
	public int imageWidth;
	public Question2 question;
    public String [] labels = null;
    public int selected = -1;
    public int correctIndex;
    public int wrongIndex;
    public Boolean locked = false;

    private List<Integer> choices;
    private final Context context;
    
    // 0: only the selected choice is highlighted.
    // otherwise both correct and wrong answers are hightlighted.
    public int mode = 0;

    public ChoiceAdapter(Context context){
        this.context = context;
    }

    /**
     * Records the choice and repaints; returning correctIndex lets the caller compare it with
     * index right away.
     */
    public int select(int index){
        selected = index;
        notifyDataSetChanged();
        return correctIndex;
    }

    public void setQuestion(Bitmap im, Question2 q, int selected, double delayRatio, List<Integer>indices){
    	// set the giant figure image
    	image = im;
    	
    	Question2.McOptions opt = q.choices;

    	// set the options texts
    	this.selected = selected;
    	labels = opt.texts;
        this.question = q;
        this.choices = indices;
        notifyDataSetChanged();
    }

    @Override
	public int getCount() {
		// Before setQuestion has run, choices is null and the list shows no rows.
		if(choices != null){
	        return choices.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int index) {
		return choices.get(index);
	}

	@Override
	public long getItemId(int index) {
        return choices.get(index).intValue();
    } 
	
    @Override
    public View getView(int index, View view, ViewGroup parent) {
    	// convert the the text label to view
    	RelativeLayout layout ;
    	layout = (RelativeLayout)view;
    	if(layout == null){
    		// create layout
    		layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.single_choice, parent, false);
    	}
        TextView label = layout.findViewById(R.id.text);
        ImageView image = layout.findViewById(R.id.image);
    	if(labels!= null){
    		// A position past the end of labels gets an empty label instead of an exception.
    		label.setText(index<labels.length?labels[index]:"");
    	}
    	if(this.image!= null){
    		{
        		int w = this.image.getWidth();
        		int h = this.image.getHeight();

            	Question2.McOptions opt = this.question.choices;
            	// show the subplot of this choice from the combined image
            	image.setImageBitmap(TestUtil.getSubplot(this.image, opt.mcSubplotX, opt.mcSubplotY,index+1));
                // imageHeight and imageWidth must be set before rows are drawn; their default of 0
                // gives a zero-size image.
                image.getLayoutParams().height = imageHeight;
                image.getLayoutParams().width = imageWidth;
	    	}
    	}else{
    		// Text-only rows clear any image left in a recycled view and get a bordered label
    		// instead.
    		image.setImageBitmap(null);
    		layout.setPadding(8, 8, 8, 8);
    		label.setBackgroundResource(R.drawable.border1);
    		label.setPadding(8, 8, 8, 8);
    	}
    	
    	
        int bg_color = Color.WHITE;
        
        // While locked, every row stays white whatever the mode.
        if(!locked){
        	if(mode ==0){
        		if (index == selected){
        			bg_color  = Color.rgb(200, 230, 255) ;
        		}
        	}else{
        		if (index == correctIndex){
        			bg_color  = Color.rgb(190, 255, 190) ;
        		}else if(index ==wrongIndex && correctIndex !=wrongIndex) {
        			bg_color  = Color.rgb(255, 190, 190) ;
        		}else if(wrongIndex == -1){
        			// correct answer is chosen and no wrong answer
        			bg_color  = Color.rgb(255, 255, 204) ;
        		}
        	}
        }
    	layout.setBackgroundColor(bg_color);
    	
    	return layout;
    }
}
