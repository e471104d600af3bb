/*
 * Missed-call switch stored by ordinal; the default ON is saved as 1.
 */
package kr.ne.pridania.prmessage.db;

public enum MissedCallOption {
	OFF,
	ON
}
