package kr.ne.pridania.prmessage.db;

/**
 * One row of NameCardTable, in its column order. The options hold enum ordinals, serviceDays one
 * bit per Calendar day of week, the service times hours, and checkDuplicateDays a day count.
 */
public class SendSettings {
	public int numberOption;
	public int sendMode;
	public int sendOption;
	public int missedOption;
	/**
	 * Bit n is Calendar day n, so 0xFE sets bits 1 to 7, Sunday through Saturday.
	 */
	public int serviceDays;
	public int serviceStartTime;
	public int serviceEndTime;
	public int checkDuplicateDays;
	public int sendContactOption;
}
