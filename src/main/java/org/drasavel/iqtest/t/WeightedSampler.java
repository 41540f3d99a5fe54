package org.drasavel.iqtest.t;

import java.util.HashMap;

public class WeightedSampler {
	
	private double totalWeight;
	
	private HashMap<Integer, Double> weights = new HashMap<Integer, Double>();

	/**
	 * Picks a key at random, each with probability proportional to its weight.
	 * Returns 0 when no key is picked.
	 */
	public int sample(){
		
		double randomValue = Math.random();
		// Scales into [0, totalWeight); a total of 4 and a random value of 0.5 give 2.0.
		double scaledValue = randomValue / (1.0 / totalWeight);
		
		double sum = 0;
		
		for(Integer key : weights.keySet()){
			
			sum += weights.get(key);
			
			if(scaledValue <= sum){
				return key;
			}
			
		} 
		
		return 0;
		
	}
	
	public void setWeight(int index, double w){
		
		// Drops the replaced weight so totalWeight stays the sum of current weights.
		if(weights.get(index) != null){
			totalWeight -= weights.get(index);
		}
		
		weights.put(index, w);
		totalWeight += w;
		
	}
	
}
