/*
 * Keeps a chat's unsent messages as one file per message, and reads, writes, lists and deletes
 * them away from the calling thread. Every public operation except check queues onto one
 * single-thread executor, so queued operations run in the order they were submitted. get hands its
 * result back through a Handler made in the constructor, while the list scan calls its consumer
 * directly on the worker thread. Each file holds an optional expiry number, the delimiter, then
 * the message text.
 */
package net.belnetec.androidsdk.chats;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.IOHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LowPriorityThreadFactory;

final class ChatUnsent
{
	/**
	 * Separates the optional numeric expiry prefix from the message text inside each stored file.
	 */
	private final String   _msgDelimiter = "|ˇ";
	private final String   _chatId;
	private final Handler  _handler;
	private final ExecutorService _executor;

	public ChatUnsent(String chatId)
	{
		_chatId   = chatId;
		// A Handler built with no arguments binds to the Looper of the constructing thread, so
		// construct this on a thread that has one; get results are delivered there.
		_handler  = new Handler();
		// One worker thread serialises all file work, so a get or remove submitted after add for
		// the same id finds the file already written.
		_executor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());
	}

	/**
	 * The id array reaches the consumer on the worker thread, not through _handler.
	 */
	public void scanMessages(final MessagesListConsumer consumer)
	{
		_executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				consumer.accept(scanMessages());
			}
		});
	}

	/**
	 * Reads and unpacks the stored file for msgId. The consumer is called only when the file
	 * exists and reads without an IOException; otherwise nothing is delivered.
	 */
	public void get(final ChatMessageId msgId, final MessageConsumer consumer)
	{
		_executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					File file = generateFileName(msgId);
					if (check(msgId))
					{
						String content = IOHelper.readAllText(file);
						String message;
						Integer expiresIn = null;
						//try to read message without extra parameters
						int delimIdx = content.indexOf(_msgDelimiter);
						if (delimIdx > -1)
						{
							// A leading delimiter means the message was stored without an expiry.
							if (delimIdx == 0)
							{
								message = content.substring(_msgDelimiter.length());
							}
							else
							{
								String possibleExpirePart = content.substring(0, delimIdx);
								// Example: the content "30", then the delimiter, then "hi" gives
								// delimIdx 2, expiresIn 30 and message "hi". If the prefix is not
								// an integer, the delimiter belonged to the text, so the whole
								// content becomes the message and expiresIn stays null.
								try
								{
									expiresIn = Integer.parseInt(possibleExpirePart);
									message   = content.substring(delimIdx + _msgDelimiter.length());
								}
								catch (NumberFormatException e)
								{
									message = content;
								}
							}
						}
						else //can be old non-packed message
						{
							message = content;
						}
						final Integer exp = expiresIn;
						final String msg = message;
						Log.fv("Saved message %s: %s", file.getPath(), msg);
						_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								consumer.accept(msgId, msg, exp);
							}
						});
					}
				}
				catch (IOException ex)
				{
					Log.fw("Error while reading chat message from cache: %s", ex.toString());
				}
			}
		});
	}

	/**
	 * Returns the new id at once, while the file is written later on the worker thread, so check
	 * may still return false just after this call.
	 */
	public ChatMessageId add(final String message, final Integer expiresIn)
	{
		final ChatMessageId msgId = ChatMessageId.Random();
		_executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					File file = generateFileName(msgId);
					//pack additional parameters into a string; no expiry leaves the prefix empty
					String content = (expiresIn != null ? String.valueOf(expiresIn) : "") + _msgDelimiter + message;
					Log.fv("Write message '%s' to %s", content, file.getPath());
					IOHelper.writeAllText(file, content);
				}
				catch (IOException ex)
				{
					Log.fw("Error while writing chat message to cache: %s", ex.toString());
				}
			}
		});
		return msgId;
	}

	public void remove(final ChatMessageId msgId)
	{
		_executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				File file = generateFileName(msgId);
				file.delete();
				Log.fv("Saved message %s deleted", file.getPath());
			}
		});
	}

	/**
	 * Runs on the caller's thread, outside the executor queue, so it reflects only writes and
	 * deletes that have already run.
	 */
	public boolean check(final ChatMessageId msgId)
	{
		//TODO:later: about thread safety
		File file = generateFileName(msgId);
		return file.exists();
	}

	/**
	 * shutdown lets tasks already queued finish but rejects later submissions, so calling add,
	 * get, remove or scanMessages afterwards throws RejectedExecutionException.
	 */
	public void dispose()
	{
		_executor.shutdown();
	}

	/**
	 * Returns stored ids ordered oldest first by file modification time. A missing directory gives
	 * an empty array.
	 */
	private ChatMessageId[] scanMessages()
	{
		ChatMessageId[] ids;
		File cacheDir = cacheDir();
		if (cacheDir.isDirectory())
		{
			FileInfo[] filesInfo = scanFiles(cacheDir);
			Arrays.sort(filesInfo, new Comparator<FileInfo>()
			{
				@Override
				public int compare(FileInfo lhs, FileInfo rhs)
				{
					// Compares the values instead of subtracting them, since a long difference
					// cast to int could change sign.
					return lhs.modTime < rhs.modTime ? -1 : (lhs.modTime == rhs.modTime ? 0 : 1);
				}
			});
			ids = new ChatMessageId[filesInfo.length];
			for(int i = 0; i < filesInfo.length; ++i)
			{
				// Each file name is an id's toString form, as produced by generateFileName.
				ids[i] = new ChatMessageId(filesInfo[i].name);
			}
			Log.fd("%d saved chat messages found", ids.length);
		}
		else
		{
			Log.fv("%s is not exists", cacheDir);
			ids = new ChatMessageId[0];
		}
		return ids;
	}

	private FileInfo[] scanFiles(File cacheDir)
	{
		File[]     files     = cacheDir.listFiles();
		FileInfo[] filesInfo = new FileInfo[files.length];
		for(int i = 0; i < files.length; ++i)
		{
			filesInfo[i] = new FileInfo(files[i]);
		}
		return filesInfo;
	}

	private File generateFileName(ChatMessageId id)
	{
		return new File(cacheDir(), id.toString());
	}

	private File cacheDir()
	{
		// The path is the account files directory, then chats, then chatId, then unsent. It is
		// recomputed on every call from the current main account.
		return new File(new File(new File(ClientConfig.getFilesDirForAccount(SdkInternal.getMainAccount().getId()), "chats"), _chatId), "unsent");
	}

	interface MessagesListConsumer
	{
		void accept(ChatMessageId[] ids);
	}

	interface MessageConsumer
	{
		/**
		 * expiresIn is null when the file had no numeric prefix.
		 */
		void accept(ChatMessageId msgId, String text, Integer expiresIn);
	}

	/**
	 * Captures the name and modification time once, so the sort compares fixed values.
	 */
	class FileInfo
	{
		public final String name;
		public final long   modTime;

		public FileInfo(File file)
		{
			name    = file.getName();
			modTime = file.lastModified();
		}
	}
}
