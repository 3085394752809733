package com.draleza.eateries;

/**
 * One step of a route: the instruction (HTML, as the Directions service sends it) with its
 * distance and duration texts.
 */
public class Step {

	private String instruction;
	private String distance;
	private String duration;

	/**
	 * All three are display text; distance and duration are never parsed to numbers here.
	 */
	public Step(String instruction, String distance, String duration) {
		this.instruction = instruction;
		this.distance = distance;
		this.duration = duration;
	}

	public String getInstruction() {
		return instruction;
	}

	public String getDistance() {
		return distance;
	}

	public String getDuration() {
		return duration;
	}
}
