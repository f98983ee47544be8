/*
 * Immutable holder whose getters return exactly the id, text and expiry passed to its constructor.
 */
package net.belnetec.androidsdk.chats;

public class UnsentChatMessageImpl implements UnsentChatMessage
{
	private final ChatMessageId _id;
	private final String        _message;
	/**
	 * May be null; getExpiresIn passes it through unchanged.
	 */
	private final Integer       _expiresIn;

	@Override
	public ChatMessageId getId()
	{
		return _id;
	}

	@Override
	public String getMessage()
	{
		return _message;
	}

	@Override
	public Integer getExpiresIn()
	{
		return _expiresIn;
	}

	public UnsentChatMessageImpl(ChatMessageId id, String message, Integer expiresIn)
	{
		_id        = id;
		_message   = message;
		_expiresIn = expiresIn;
	}
}
