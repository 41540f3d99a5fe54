package org.drasavel.iqtest;

import org.drasavel.iqtest.t.WeightedSampler;

public class PuzzleGenerator{
	
	public
	int optionCount= 4;
	public int answerIndex= 0;
	private int points= 2, penalty= -1;
	public double scale= 1;
	public String expression= "";
	/*
	 * operations
	 * 0 - addition
	 * 1 - subtraction
	 * 2 - multiplication
	 * 3 - division
	 * */
	public int operation= 0;
	public double digitsA= 1, digitsB= 1;
	public long operandA= 1, operandB= 1, result= 1;
	public long[] options;
	
	public static int divideByTen(int a){
		// helper function used for dealing with carrying and borrowing
		return (a<0? (a/10)-1: a/10);
	}
	/**
	 * Scores how hard one digit pair is; higher means harder. Addition gives 2 only when neither
	 * digit is 0 or 1 and the sum reaches 10. Subtraction gives 2 when it borrows. Unknown
	 * operations give 0.
	 */
	public static int scoreCombination(long a, long b, int operation){
		
		switch(operation){
		case 0: // addition
			if((a== 0)|(b== 0)) return 0;
			if((a== 1)|(a+b<10)|(b== 1)) return 1;
            return 2;
            
		case 1: // subtraction
			if(b== 0) return 0;
            if(a-b<0) return 2;
            return 1;
            
		case 2: // multiplication
			if((a== 0)|(b== 0)) return 0;
			if((a== 1)|(b== 1)) return 1;
			if((a<=5)&(b<=5)) return 2;
			if( ((a>=5)&(b<=5)) | ((a<=5)&(b>=5)) ) return 3;
			return 4;
			
		default:
			return 0;
		}
	}
	/**
	 * Digits come from toDigits least significant first, zero padded to the longer operand. For
	 * example, 47 and 5 give {7,4} and {5,0}.
	 */
	public static int computeDifficulty(long a, long b, int operation){
		// how difficult should the problem be?
		int sum= 0, aux= 0, lenA= digitCount(a), lenB= digitCount(b);
		int length= Math.max(lenA, lenB);
		int[] aDigits= toDigits(a, length), bDigits= toDigits(b, length);
		
		switch(operation){
		case 0: // addition
			// first digit, then the rest
			sum+= scoreCombination(aDigits[0], bDigits[0], operation);
			for(int i=1; i<length; i++){ 
				// The carry from the previous column may be added to either digit. The harder of
				// the two scores is kept.
				aux= scoreCombination(aDigits[i]+divideByTen(aDigits[i-1]+bDigits[i-1]), bDigits[i], operation) ;
				aux= Math.max(aux, scoreCombination(aDigits[i], bDigits[i]+divideByTen(aDigits[i-1]+bDigits[i-1]), operation) );
				sum+= aux;
			}
			break;
		case 1: // subtraction
			// Scores the addition b + (a-b) that rebuilds a. The compound multiply truncates back
			// to int, so 5 becomes 6.
			sum=computeDifficulty(b, a-b, 0); // subtractive carry is worse than additive
			sum*=1.25;
			break;
		case 2: // multiplication
			for(int i=0; i<length; i++){
				for(int j=0; j<length; j++){
					sum+= scoreCombination(aDigits[i], bDigits[j], 2); // board single digits
					if(i>0) sum+= scoreCombination(aDigits[i]*bDigits[j], divideByTen(aDigits[i-1]*bDigits[j]), 0);
				}
			}
			long partialSum= 0;
			for(int i=0; i<length; i++){ // carrying during the last sum
				long product= bDigits[i]*a;
				sum+= scoreCombination(product, partialSum, 0);
				partialSum+= product;
			}
			break;
		case 3: // division
			/* division is the most complex operation in terms of information, a number must be
			 * solved for according to the series of digits and there is no communication with other terms
			 * */
			sum=computeDifficulty(b, a/b, 2); // generally the hardest part here
			sum*=1.4;
			break;
		default:
			sum= 0;
		}
		
		// A zero score is raised to 1. The curve then maps 10 to 15 and 1 to 1.
		if(sum==0) sum= 1;
		return((int)Math.pow(sum, 1.2)); // A soft power function
	}
	public static long[] distinctSubsetVariants(long x, int length){
		// sequence most different from given number
		
		// space to fill
		int len= digitCount(x);
		// Each non-empty subset of digit positions is one way to swap digits. With x=47, length 4:
		// 3 subsets, upperBound 1, array size 4.
		int maxSubsets= (int)Math.pow(2, len)-1;
		double upperBound= Math.ceil((double)(length-1)/maxSubsets);
        long[] uniqueNumbers= new long[(int)(maxSubsets*upperBound)+1];
		uniqueNumbers[0]= x;
		// With one digit, subsets give too few variants, so plain random tweaks are used instead.
		if(len==1) return distinctVariants(x, length);
		
		// fill interval, generate random strides
		for(int i=1; i<uniqueNumbers.length;){
			
			int[] stride= nearbyDigits(x);
			// Bit k of ix selects whether digit k takes its stride value.
			for(int ix=1; ix<maxSubsets+1; ix++){ // subset 0 would leave the number unchanged
                // cycle through possible variants
                
				int[] digs= toDigits(x, len);
				int ix2= ix;
				for(int dig=0; dig<len; dig++){
					if(ix2%2==1) digs[dig] = stride[dig];
					ix2>>=1;
				}
			
				// add if distinct
				long num= digitsToNumber(digs);
				boolean distinctNumber= (num!=x) ;
				for(int gate=0; gate<i; gate++){
		    		if(num== uniqueNumbers[gate]){
		    			distinctNumber= false;
		    			break;
		    		}
                }
		    	if(distinctNumber&i<uniqueNumbers.length){
		    		uniqueNumbers[i]= num;
		    		i++;
		    	}
                // A stride can be exhausted without filling the array. The outer loop then draws a
                // fresh stride.
                if(i>=uniqueNumbers.length)break;
			}
		}
		
		// shuffle
		int[] indices= TestUtil.randomIndices(length, uniqueNumbers.length);
		// Index 0 holds x, and the caller's indexOf needs the answer among the options.
		indices[0]=0;
		return TestUtil.gather(uniqueNumbers, indices);
	}
	public static int[] nearbyDigits(long x){
		
		int l= digitCount(x);
		int[] digs= toDigits(x, l);
		int[] stride= toDigits(x, l);
		
		for(int d=0; d<l; d++){
			WeightedSampler ws= new WeightedSampler();
			// delta grows toward the middle digit, e.g. 5 gives 6 and 0 gives 1.
			int delta= 6-Math.abs(5-digs[d]);
			for(int q=Math.min(digs[d]-delta, 0); q<Math.max(digs[d]+delta, 10); q++ ){
				if(q==digs[d]) continue; // exclude the same number
				// Weight (10-|d-q|)^2 favours nearby digits. For d=5, q=4 weighs 81 and q=0 weighs
				// 25.
				ws.setWeight(q, Math.pow(Math.abs(10-Math.abs(digs[d]-q)), 2)); // potentially rivals the scoreCombination function
			}
			stride[d]= ws.sample();
		}
		return stride;
	}
	/**
	 * Least significant digit first, zero padded to len. Non-positive x yields all zeros.
	 */
	public static int[] toDigits(long x, int len){
		
		int[] digits= new int[len];
		int i=0;
		while(x>0){
			digits[i]= (int)(x%10);
			x/= 10;
			i++;
		}
		return digits;
	}
	public static long digitsToNumber(int[] digs){
		long sum= 0;
		// Reads the digit array from its end, so it reverses toDigits.
		for(int k=digs.length-1; k>=0; k--) sum= 10*sum + digs[k];
		return sum<0? -sum: sum;
	}
    public static long[] distinctVariants(long x, int datapoints){
		// generate random distinct variants of a number, returns array of long integers
		
        long[] uniqueNumbers= new long[datapoints];
        int l= digitCount(x);
        WeightedSampler ws= new WeightedSampler();
        ws.setWeight(1, 2);
        ws.setWeight(2, 1);
		int reps= 0;
		
		uniqueNumbers[0]= x; // the correct answer, return at correponding index
		// Loops until enough distinct values exist. A one-digit x has at most nine alternatives,
		// so datapoints must stay small.
		for(int i=1; i<uniqueNumbers.length;){
			
			int[] digs= toDigits(x, l);
			// Multi-digit numbers get one tweak twice as often as two.
			reps= l==1?1: ws.sample(); // number of tweaks to the digits of the number
		
			for(int k=0; k<reps; k++){
				int d=TestUtil.randomInRange(0, l-1); // random digit to tweak
				WeightedSampler stride= new WeightedSampler();
				
				// The last index is the leading digit. Starting at 1 keeps it non-zero, so the
				// variant keeps its length.
				int first= d==l-1? 1: 0;
				for( int q=first; q<10; q++ ){
					if(q==digs[d]) continue; // exclude the same number
					stride.setWeight(q, Math.pow(Math.abs(10-Math.abs(digs[d]-q)), 2)); // potentially rivals the scoreCombination function
				}
				digs[d]= stride.sample();
			}
			// add if distinct
			boolean distinctNumber= true;
			long num= digitsToNumber(digs);
			if(num== x) distinctNumber= false;
	    	for(int j=0; j<i; j++){
	    		if(num== uniqueNumbers[j]){
	    			distinctNumber= false;
	    			break;
	    		}
	    	}
	    	if(distinctNumber){
	    		uniqueNumbers[i]= num;
	    		i++;
	    	}
		}
		return uniqueNumbers;
	}
	public static int digitCount(long x){
		// counts digits in an integer
		
		int i= x!=0? (int)Math.ceil(Math.log10(Math.abs(x)+1)): 1; // counts 0 as a digit
		i= x<0? i+1: i;
		return i;
	}
	
	
    
    
    public
    int getPoints(){
    	return points;
    }
    public
    int randomOperand(double n){
    	// Capped at 9 so 10^n stays within int. n=2 draws from 11..99.
    	n= n>9?9:n;
		return TestUtil.randomInRange((int)Math.pow(10, n-1)+1, (int)Math.pow(10, n)-1);
    }
    public
    int getPenalty(){
    	return penalty;
    }
    
    public PuzzleGenerator(int operation, int optionCount, double scale){
    	
    	this.operation= operation;
    	this.optionCount= optionCount;
    	// scale 3 becomes 5, split into digitsA 3 and digitsB 2.
    	this.scale= Math.floor(scale+2);
    	digitsA= Math.ceil(this.scale/2);
    	digitsB= Math.floor(this.scale/2);
    	
    	if(this.operation>=4) this.operation= TestUtil.randomInRange(0, 3); // fix operator
    	switch(this.operation){
    	case 0: // addition
    		if(digitsA>9) digitsA= 9; // avoid overflow of the int operands
    		if(digitsB>8) digitsB= 8;
    		operandA= randomOperand(digitsA);
    		operandB= randomOperand(digitsB);
    		result= operandA + operandB;
    		expression=operandA + " + " + operandB;
    		break;
    	case 1: // subtraction
    		if(digitsA>9) digitsA= 9; // avoid overflow
    		if(digitsB>8) digitsB= 8; // second value cannot be more than digitsA
    		// full scale
       		operandA= TestUtil.randomInRange((int)Math.pow(10, digitsA-1)+3, (int)Math.pow(10, digitsA)-1);
       		// The upper bound is operandA-1, so operandB stays below operandA.
       		operandB= TestUtil.randomInRange((int)Math.pow(10, digitsB-1)+1, Math.abs(Math.min(Math.abs((int)operandA-1), (int)Math.pow(2, 30)))) ;
    		result= operandA - operandB;
    		expression=operandA + " - " + operandB + "";
    		break;
    	case 2: // multiplication
    		if(digitsA>9) digitsA= 9; // avoid overflow
    		if(digitsB>9) digitsB= 9;
    		operandA= randomOperand(digitsA);
    		operandB= randomOperand(digitsB);
    		result= operandA*operandB;
    		expression=operandA + " * " + operandB;
    		break;
    	case 3: // division
    		// hack: multiply random numbers, remember the result and the multiplied number, use the results as operands
    		if(digitsA>9) digitsA= 9; // avoid overflow
    		if(digitsB>9) digitsB= 9;
    		operandA= randomOperand(digitsA);
    		operandB= randomOperand(digitsB);
    		// The quotient is drawn first and the dividend is built from it, so the division is
    		// always exact.
    		result= operandA; // swap, the result becomes operandA
    		operandA= result*operandB;
    		expression= operandA + " / " + operandB;
    		break;
    	}
    	// Stored negated as the penalty, so the points below come out positive. A penalty of -15
    	// with 4 options gives 30.
    	penalty= -computeDifficulty(operandA, operandB, this.operation); // compare integers as numbers written horizontally (digit based logic)
    	points= -optionCount*penalty/2; // pump up the stat variation
    	options= distinctSubsetVariants(result, optionCount);
    	// Looked up after the shuffle, since the answer's position is not fixed.
    	answerIndex= TestUtil.indexOf(options, result); // compute answer index
    }
	
}
