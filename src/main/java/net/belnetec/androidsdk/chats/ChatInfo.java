package net.belnetec.androidsdk.chats;

import java.util.Date;

/**
 * Read-only view of chat metadata.
 */
public interface ChatInfo {

	String getId();
	
	/**
	 * You can have a subject to add some details for this chat, but it is not necessary.
	 */
	String getSubject();
	
	Date getCreationDate();

	Date getModificationDate(); 
	
	int getOnlineUsersCount();
	
	boolean isPrivate();
	
}
