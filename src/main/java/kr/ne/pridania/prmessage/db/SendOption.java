/*
 * Sending choice stored by ordinal; the default AUTO is saved as 0.
 */
package kr.ne.pridania.prmessage.db;

public enum SendOption {
	AUTO, MANUAL
}
