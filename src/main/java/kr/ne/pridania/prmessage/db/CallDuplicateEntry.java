/*
 * One callDuplicateTable row: a phone number and its stored end time.
 */
package kr.ne.pridania.prmessage.db;

public class CallDuplicateEntry {
	public String phoneNumber;
	public long endTime;
}
