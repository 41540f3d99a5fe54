package org.drasavel.iqtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.Arrays;

public class PuzzleRenderer{
	
	public
	// renderer settings
	int correctIndex= 3,
		optionsPerRow= 4, optionCount= 8, points= 3, penalty= -1,
		rows,
		columns,
		layers;
	private Double margin= 0.2;
	
	public
	// these arrays and their lengths just must ring a bell
	String[] letterSet= {	"A","B","C","D","E","F","G","H","J","K","L","M","N","P","Q","R","X","Y","6"},
			altLetterSet= {	"C","D","E","F","G","H","J","K","L","W","P","Q","R","X","Y","4","8","9"},
			symbolSet= {	"a","e","f","i","k","m","n","w","&","?","$","2","8","R"},
			digitSet= {		"B","C","D","G","Q","R","0","2","3","4","5","6","7","8"},
			activeSet;
	// coded rotation
	private boolean rotate;
	
	public
	// puzzle parameters
	double scaledLevel;
	public int level, choiceIndices[];
	String answer;
	public String options[];
	
	// order randomization
	private int positions[];
	
	// array of rotations (manage separately from the images)
	private int rotations[];
	
	// renderer initialization
	PuzzleRenderer(int optionCount, double difficulty){
		this.optionCount= optionCount;
		this.optionsPerRow= optionCount/2;
		answer= "";
		// The difficulty is stretched by 10% and floored, with level at least 1.
		scaledLevel= Math.floor(difficulty*1.1);
		rotate= false;
		
		// puzzle parameters
		layers= 1;
		this.level= (int)Math.floor(this.scaledLevel);
		if(this.level<1) this.level= 1;
		switch(TestUtil.randomInRange(1, 4)){
		case 1:
			this.activeSet= letterSet;
			break;
		case 2:
			this.activeSet= altLetterSet;
			break;
		case 3:
			this.activeSet= symbolSet;
			break;
		default:
			this.activeSet= digitSet;
		}
		// Must run before positions, points and rotations, which all read rows, columns, layers
		// and rotate.
		applyLevel(this.level); // set levels and categories
		
		// randomization parameters
		this.positions= TestUtil.intRange(0, rows*columns-1);
		if(!QBook.debugMode){
			TestUtil.shuffle(this.positions);
		}
		else{ // debugging arrays will be grouped and ordered
			this.rotate= false;
			this.margin= 0.0;
		}
		
		// correct answer array
		this.points= this.rows*this.columns + this.layers*this.layers; // points of quadratic proportions
		if(rotate) this.points++;
		this.penalty= -(int)Math.round(2*this.points/(double)this.optionCount);
		// A zero penalty marks points as -1.
		if(this.penalty==0) this.points= -1;
		
		// rotation array
		rotations= new int[this.rows*this.columns*this.layers];
		for(int k=0; k<rotations.length; k++){
			if(rotate) rotations[k]= 90*TestUtil.randomInRange(0, 4);
			else rotations[k]= 0;
		}
		
		
		// choices
		this.choiceIndices= randomSubset(this.activeSet.length-1, layers);
		this.answer= indicesToString(this.choiceIndices);
		this.options= buildOptions(this.choiceIndices);
		// buildOptions sorts its result, so the answer's slot is only known by searching. If it is
		// not found, correctIndex keeps its earlier value.
		for(int k=0; k<options.length;k++){
			if(options[k].equals(answer)){
				this.correctIndex= k;
				break;
			}
		}
	}
    
    // apply rotation to a single bitmap
    public static Bitmap rotateBitmap(Bitmap image, float angle){
    	
    	Matrix rotMat= new Matrix();
    	rotMat.postRotate(angle);
    	Bitmap recycled= Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotMat, true);
    	return recycled;
    }
    // render a string for the puzzle onto a padded bitmap
    public static Bitmap renderText(String text, int fontSize, int targetSize){
    	
    	// text feed
    	Bitmap textBitmap= null;
    	Rect textRect= new Rect(); // bounds
        
        // text
        TextPaint textPaint= new TextPaint();
        textPaint.setColor(Color.BLACK );
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        // A null text yields a null bitmap.
        if(text!=null){
	        textPaint.getTextBounds(text, 0, text.length(), textRect);
	        // large enough bitmap
	        textBitmap= Bitmap.createBitmap(textRect.width()+10, textRect.height()+8, Bitmap.Config.ARGB_8888);
	        
	        Canvas textCanvas= new Canvas(textBitmap);
	        textCanvas.drawColor(0xfffffa8f);
	        textCanvas.drawText(text, -5, textRect.height()+4, textPaint);
        }
        
	    return(textBitmap);
	}
    public Bitmap renderPuzzle(){
    	
    	int targetSize= 230;
		int fontSize= 180;
		Bitmap puzzleCollage= null;
    	
		// solution
    	Bitmap solutionBitmap= renderText(answer, fontSize, targetSize);
    	
    	// collage
    	int fieldDimension= this.rows*this.columns;
    	Bitmap[] bitmapStrip= TestUtil.splitBitmap(solutionBitmap, this.rows, this.columns, fieldDimension);
    	
    	// The grid wraps on the larger of rows and columns.
    	if(this.rows>this.columns) puzzleCollage= composeGrid(bitmapStrip, positions, this.rows, this.margin);
    	else puzzleCollage= composeGrid(bitmapStrip, positions, this.columns, this.margin);
        
        return(puzzleCollage);
    }
    // compose sequences
    public Bitmap composeGrid(Bitmap[] bitmapStrip, int[] indices, int no, double margin){
    	
    	// analogue of the collage subroutine, takes a strip of bitmaps and makes a plane
    	
		int maxsize= 0;
        int rows= (int)Math.ceil(bitmapStrip.length/no);
        
        for(int i=0; i<bitmapStrip.length; i++){
        	maxsize= Math.max(Math.max(bitmapStrip[i].getWidth(), bitmapStrip[i].getHeight()), maxsize);
        }
        // maxsize 100 with margin 0.2 gives 120 px cells, and a three-cell row is 384 px wide.
        int unitsize= (int)(maxsize*(1+margin));
        // big plane, separate block by distance
        Bitmap flexureArea= Bitmap.createBitmap( (int)(no*unitsize+unitsize*margin),
        		(int)(rows*unitsize+unitsize*margin), Bitmap.Config.ARGB_8888);
        
        Canvas comboCanvas= new Canvas(flexureArea);
        comboCanvas.drawARGB(255, 255, 255, 255);
        
        // solve sequence location
        int corner_x= 0, corner_y= 0; 
        for(int i=0; i<bitmapStrip.length; i++){
        	
        	if(i%no==0 & i>0){ // new line
        		corner_x= 0;
        		corner_y+= unitsize;
        	}
        	// indices permutes which piece lands in cell i. The rotation follows the cell, not the
        	// piece.
        	comboCanvas.drawBitmap(rotateBitmap(bitmapStrip[indices[i]], rotations[i]), corner_x, corner_y, null);
        	corner_x+= unitsize; // next position
        }
        return(flexureArea);
    }
    public String indicesToString(int[] indices){
		
		String string= "";
		for(int i=0; i<indices.length; i++){
			string+= this.activeSet[indices[i]];
		}
		return string;
	}
	public
	void applyLevel(int level){
		// sets grid dimensions, layers and rotation by level
    	// level chart
		this.layers= 1;
		this.rotate= true;
		this.rows= 2;
		this.columns= 2;
		if(level<=2){ // 1-2
			this.rotate= false;
			this.rows= TestUtil.randomInRange(1, 3);
			this.columns= this.rows==1? TestUtil.randomInRange(2, 3): TestUtil.randomInRange(1, 4-this.rows);
			if(level==2) this.rotate= true;
		}
		else if(level<=4){ // 3-4
			this.rows= 2;
			this.columns= 2;
			this.layers= TestUtil.randomInRange(1, 2);
			this.rotate= false;
			if(level==4) this.rotate= true; // rotations
		}
		else if(level<=7){ // 5-7
			this.rows= TestUtil.randomInRange(2, 3);
			this.columns= 6/this.rows;
			this.layers= 1;
			if(level==6) this.layers= 2;
			if(level==7) this.layers= 3;
		}
		else if(level<=8){
			this.rows = 4;
			this.columns = 2;
			this.layers = 3;
		}
		else if(level<=9){
			this.rows = 3;
			this.columns = 3;
			this.layers = 2;
		}
		else{
			this.rows = 4;
			this.columns = 3;
			this.layers = 3;
		}
	}
	/**
	 * size must not exceed maxIndex+1. The result is sorted.
	 */
	public
	int[] randomSubset(int maxIndex, int size){
		// selects a number of items
		
		int[] puzzleIndices= TestUtil.intRange(0, maxIndex);
    	TestUtil.shuffle(puzzleIndices);
    	int[] variants= new int[size];
    	System.arraycopy(puzzleIndices, 0, variants, 0, size); // randomly select a given number of indices
    	Arrays.sort(variants);
    	return variants;
	}
	public
	String[] buildOptions(int[] choiceIndices){
		// One option per optionCount. Fewer distinct subsets than that would never end the loop.
		String[] strings= new String[this.optionCount];
		strings[0]= indicesToString(choiceIndices);
		
		mainLoop:
		for(int i=1; i<this.optionCount; i++){
			
			while(true){
				
				// generate new choice
				int[] variants= randomSubset(this.activeSet.length-1, choiceIndices.length);
				String container= indicesToString(variants);
				boolean uniqueChoice= true;
				for(int j=0; j<i; j++){
					if(container.equals(strings[j])){
						uniqueChoice= false;
						break;
					}
				}
				if(uniqueChoice){
					strings[i]= container;
					continue mainLoop;
				}
			}
		}
		// Sorting hides the answer's position from option order.
		Arrays.sort(strings);
		return strings;
	}
}
