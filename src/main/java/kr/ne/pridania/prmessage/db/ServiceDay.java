/*
 * Service-day choices stored by ordinal; the default NONE is saved as 0.
 */
package kr.ne.pridania.prmessage.db;

public enum ServiceDay {
	NONE,
	SUN,
	MON,
	TUE,
	WED,
	THU,
	FRI,
	SAT
}
