/*
 * Number-type choice stored by ordinal; the default VOIP_LTE is saved as 2.
 */
package kr.ne.pridania.prmessage.db;

public enum NumberOption {
	VOIP, 
	LTE,
	VOIP_LTE,
}
