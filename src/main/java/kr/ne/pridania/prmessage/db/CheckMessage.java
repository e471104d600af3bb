/*
 * Holds the destination number and check count from checkMsgTable as plain strings;
 * getCheckMessage fills it through the setters, including setCheckTime.
 */
package kr.ne.pridania.prmessage.db;

public class CheckMessage {

	private String toNumber;
	private String checkCount;
	
	
	public String getCheckCount() {
		return checkCount;
	}
	public String getToNumber() {
		return toNumber;
	}
	public void setCheckCount(String checkCount) {
		this.checkCount = checkCount;
	}
	public void setCheckTime(String checkTime) {
		// the check time is not kept
	}
	public void setToNumber(String toNumber) {
		this.toNumber = toNumber;
	}
	
}
