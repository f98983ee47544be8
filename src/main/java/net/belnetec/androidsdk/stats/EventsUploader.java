/*
 * Queues saved event packs and uploads them to the statistics URL, either on a low-priority
 * background thread or synchronously through flushSync. The constructor fills the queue from pack
 * files already in the work directory, and run starts the consumer loop. Each attempt ends in one
 * of three outcomes: on success or permanent failure the pack file is deleted, and on a temporary
 * failure the pack goes back to the tail of the queue. dispose enqueues the Null sentinel and
 * joins the thread started by run, so run has to be called first.
 */
package net.belnetec.androidsdk.stats;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsUploader
{
	/**
	 * Success and PermanentFailure both lead the caller to delete the pack file. TemporaryFailure
	 * re-queues the pack for a later try.
	 */
	private enum UploadPackResult { Success, TemporaryFailure, PermanentFailure }
	
	/**
	 * Shared by the background loop, addEventsPack and flushSync. No capacity is given, so add
	 * does not block.
	 */
	private BlockingQueue<EventsPackContent> _packsQueue;
	private Thread                           _thread;
	
	public EventsUploader(File workDir)
	{
		// Packs left from earlier sessions are queued before any new ones, so they are uploaded
		// first.
		_packsQueue = new LinkedBlockingQueue<EventsPackContent>(loadPacks(workDir));
	}
		
	public void dispose()
	{
		// The sentinel goes to the tail, so the loop stops only after taking every pack ahead of
		// it. Packs re-queued behind it stay in the queue.
		_packsQueue.add(EventsPackContent.Null);
		// Blocks the caller until the loop ends, which can include a running upload and a
		// ten-second retry pause.
		try { _thread.join(); } catch (InterruptedException e) { Log.e("_thread.join() interrupted", e); }
	}
	
	public void run()
	{
		// Each uploader owns at most one consumer thread.
		if (_thread != null) throw new AssertionError("uploader already running");
		_thread = new Thread(new RunLoop());
		_thread.setPriority(Thread.MIN_PRIORITY);
		_thread.start();
	}
	
	public void addEventsPack(EventsPackContent content)
	{
		if (content == null) throw new AssertionError("pack is nil!");
		// Uses the same monitor as the drain in uploadAllSync, so an add cannot interleave with a
		// flush pass.
		synchronized (_packsQueue)
		{
			_packsQueue.add(content);
		}
	}
	
	public void flushSync()
	{
		uploadAllSync();
	}
	
	//===========================================================
	//  Private methods
	//===========================================================
	private void uploadAllSync()
	{
		Collection<EventsPackContent> copy;
		synchronized (_packsQueue)
		{
			// Drained under the lock, so packs added during this flush go to the queue rather than
			// this pass; the drain and the background take() share the queue's own lock, so no
			// pack goes to both.
			copy = new ArrayList<EventsPackContent>();
			_packsQueue.drainTo(copy);
		}
		for (EventsPackContent pc : copy)
		{
			// Handles results the same way as the background loop, but without the pause. A pack
			// that fails temporarily is handed back to the queue for the background thread.
			switch (uploadPackSync(pc))
			{
				case Success: 
				case PermanentFailure:
					pc.deleteFile();
					break;
				case TemporaryFailure:
					addEventsPack(pc);
					break;
				default:
					throw new AssertionError("Bad upload pack result!");
			}
		}
	}
	
	private static UploadPackResult uploadPackSync(EventsPackContent pack)
	{
		Log.fd("Uploading events pack '%s'", pack.fileName());
		// Checked before the file is read, so offline attempts cost no disk work and are always
		// retried.
		if (!SdkUtils.isNetworkAvailable(CurrentContextStorage.getAppContext()))
		{
			Log.d("Can't upload events: network is not available");
			return UploadPackResult.TemporaryFailure;
		}
		
		String packContent = pack.content();
		// A file that can't be read now is tried again later.
		if (packContent == null)
			return UploadPackResult.TemporaryFailure;
		// An empty file can never become a valid upload, so it is dropped instead of retried
		// forever.
		if (packContent.length() == 0)
		{
			Log.fw("Events pack '%s' is empty", pack.fileName());
			return UploadPackResult.PermanentFailure;
		}
		
		try
		{
			JSONObject json = new JSONObject();
			// The whole pack text is sent as a single string under "data".
			json.put("data", packContent);
			HttpPost request = HttpHelper.requestPost(ClientConfig.getStatisticsUrl(), json, true);
			// Any return without an exception counts as success.
			HttpHelper.sendRequestNoAuth(-1, request);
		}
		catch (ServerSideException e)
		{
			Log.e("Error while uploading events pack '" + pack.fileName() + "':", e);
			long status = e.getStatusCode();
			// Example: 400 gives PermanentFailure, 401 or 403 gives TemporaryFailure, and 500
			// falls through to TemporaryFailure.
			if (status >= 400 && status < 500) // errors 400-499 ecxept 401 and 403 means that request is broken
			{
				// If request is broken, retrying upload will produce exactly same result (error code).
				// So we just log the error and report Failure.
				// We don't do this in case of 401 and 403 because they happened when auth is not yet complete
				if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN)
					return UploadPackResult.TemporaryFailure;
				return UploadPackResult.PermanentFailure;
			}
			return UploadPackResult.TemporaryFailure;
		}
		catch (JSONException e) 
		{
			Log.e("Error while uploading events pack '" + pack.fileName() + "':", e);
			// Building the same JSON again would fail the same way, so the pack is dropped.
			return UploadPackResult.PermanentFailure;
		}
		catch (IOException e)
		{
			Log.e("Error while uploading events pack '" + pack.fileName() + "':", e);
			return UploadPackResult.TemporaryFailure;
		}
		
		Log.fd("Uploading events pack '%s' complete with no errors", pack.fileName());
		return UploadPackResult.Success;
	}
	
	private class RunLoop implements Runnable
	{
		public void run()
		{
			Log.d("Launching events uploader");
            try
			{
				for (;;)
				{
					// Blocks until a pack or the sentinel arrives.
					EventsPackContent pc = _packsQueue.take();
					// Compares by identity against the shared sentinel instance.
					if (pc == EventsPackContent.Null)
						break;
					UploadPackResult result = uploadPackSync(pc);
					switch (result)
					{
						case Success: 
						case PermanentFailure:
							pc.deleteFile();
							break;
						case TemporaryFailure:
							addEventsPack(pc);
							// The pack is already back in the queue. The pause keeps the loop from
							// spinning while the network is down.
							Thread.sleep(10000); // sleep for 10 secs before trying another upload
							break;
						default:
							throw new AssertionError("Bad upload pack result!");
					}
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt during take or sleep ends the thread, and any queued packs remain
				// in the queue.
				Log.w("Tasks queue was interrupted on consumer side", e);
			}
		}
	}
	
	//===========================================================
	//  Static members
	//===========================================================
	private static Collection<EventsPackContent> loadPacks(File directory)
	{
		Log.fd("Loading saved events from '%s'", directory.getPath());
		List<EventsPackContent> result = new ArrayList<EventsPackContent>();
		if (directory.isDirectory())
		{
			// Only files ending with the pack extension are considered.
			for (File file : directory.listFiles(new FilenameFilter() 
			{
				@Override public boolean accept(File dir, String filename)
				{
					return filename.endsWith(EventsPack.EventPackExtension);
				}
			}))
			{
				EventsPackContent pack = EventsPackContent.createFromFile(file);
				// Files that createFromFile cannot turn into a pack are skipped.
				if (pack != null)
				{
					result.add(pack);
					Log.fv("Events pack found: %s", pack.fileName());
				}
			}
			Log.fv("%d events packs found", result.size());
		}
		else
			Log.fe("Directory %s is not exists", directory);
		return result;
	}
}
