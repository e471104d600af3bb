/*
 * Holds one blocked number, its registration-time text and a list-selection flag.
 */
package kr.ne.pridania.prmessage.UI.block;

public class BlockItem {
	public String number;
	public String registeredTime;
	public boolean selected;
}
