/*
 * Performance settings: point budget, point-size enhancement and degrade flag; reduceToPreset
 * returns itself unless overridden.
 */
package preferences;

public interface I3DPerfParams {
	default I3DPerfParams reduceToPreset() {return this;}
	public int getBudget();
	public int getSizeEnhance();
	public boolean isDoDegrade();
	public void setBudget(int val);
	public void setSizeEnhance(int val);
	public void setDoDegrade(boolean val);
}
