/*
 * Send-mode choice stored by ordinal; the default RECEIVE_SEND is saved as 2.
 */
package kr.ne.pridania.prmessage.db;

public enum SendModeOption {
	RECEIVE,
	SEND,
	RECEIVE_SEND
}
