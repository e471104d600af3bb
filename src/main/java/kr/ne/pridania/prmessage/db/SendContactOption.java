/*
 * Contact-number switch stored by ordinal; the default OFF is saved as 0.
 */
package kr.ne.pridania.prmessage.db;

public enum SendContactOption {
	OFF, ON
}
