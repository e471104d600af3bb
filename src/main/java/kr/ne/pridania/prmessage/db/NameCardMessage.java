/*
 * Title, message and image URI, matching nameCardMsgTable's three columns in order.
 */
package kr.ne.pridania.prmessage.db;

public class NameCardMessage {
	public String title;
	public String message;
	public String imgUri;
}
