/*
 * Pairs each duplicate-check choice with a display label and a day count read by getDays; NONE
 * holds 0 days.
 */
package kr.ne.pridania.prmessage.db;

public enum CheckDuplicateDays {
	NONE("없음", 0),
	D1("1", 1),
	D3("3", 3),
	D5("5", 4),
	D7("7", 5),
	D15("15", 15),
	D30("30", 30);
	
	private String label;
	private int days;
	
	private CheckDuplicateDays(String label, int days) {
		this.label = label;
		this.days = days;
	}
	
	public String getLabel() {
		return label;
	}
	public int getDays() {
		return days;
	}
}
