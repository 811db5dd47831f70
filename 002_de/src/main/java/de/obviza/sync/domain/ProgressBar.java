/*
 * Carries the number of elements and the average time per element, so a progress display can
 * estimate the remaining time. getSize always reports 0.
 */
package de.obviza.sync.domain;

public class ProgressBar implements Content {
	private static final long serialVersionUID = 944855160022370249L;
	private int numberOfElements;
	private long averageElementTime;
	
	public int getNumberOfElements() {
		return numberOfElements;
	}

	public void setNumberOfElements(int numberOfElements) {
		this.numberOfElements = numberOfElements;
	}

	/**
	 * The getter and setter names say "Elements", but they read and write the averageElementTime
	 * field.
	 */
	public long getAverageElementsTime() {
		return averageElementTime;
	}

	public void setAverageElementsTime(long averageElementTime) {
		this.averageElementTime = averageElementTime;
	}
	
	public ProgressBar(int numberOfElements, long averageElementTime){
		super();
		this.numberOfElements = numberOfElements;
		this.averageElementTime = averageElementTime;
	}
	
	/**
	 * Leaves both fields at 0 until the setters are called.
	 */
	public ProgressBar() {
		
	}

	@Override
	public int getSize() {

		return 0;
	}

}
