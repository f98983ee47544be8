package net.belnetec.androidsdk.storage;

/**
 * Both callbacks run on the thread that called refreshSaveGameList.
 */
public interface CloudSaveRequestListener
{
       /**
        * Called when the save game request has succeeded.
        *
        * @param cloudSaves The save games.
        */
       abstract void onQuerySucceeded(CloudSave[] cloudSaves);

       /**
        * Called when the save game request fails.
        *
        * @param errorMessage A string describing the error (if applicable).
        */
       abstract void onQueryFailed(String errorMessage);
}
