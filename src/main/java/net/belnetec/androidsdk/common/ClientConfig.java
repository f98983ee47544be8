package net.belnetec.androidsdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ApiKeyNotFoundException;
import net.belnetec.androidsdk.device.DeviceInfo;
import net.belnetec.androidsdk.version.VersionInfo;
import net.belnetec.androidsdk.version.VersionInfoImpl;

/**
 * Базовые настройки клиента.
 */
public class ClientConfig {
    public static final boolean EnableAssert = true;
    // размер буфера сообщений
    public static final int EventsAccumulatorCapacity = 30;
    // интервал повторной отправки событий, мс
    public static final int EventsSendRetryDelay = 10 * 1000;

    /**
     * Every URL getter builds on this value, so a change here redirects all endpoints from the
     * next call on. It starts equal to DefaultUrl, and setMainUrl falls back to DefaultUrl.
     */
    private static String mMainUrl = "https://www.api-server.example";
    private static final String MainUrlName = "d8ace73c-e6ab-4de0-b231-bd054f676505";
    private static final String AppKeyName = "4a9000c8-dcb7-4994-a8b6-3fa913a18c52";
    private static final String PrefsName = "0db21bc0-74b2-4146-aea8-190bba8860e9";
    private static final String DefaultUrl = "https://www.api-server.example";
    /**
     * Filled on the first call to getSharedPrefs and reused afterwards, so only the first caller's
     * context is used to open the preferences.
     */
    private static SharedPreferences mSharedPrefs;
    /**
     * Stays null until generateSessionId runs.
     */
    private static String mSessionId;

    private static final String BelneTecDir = "net.belnetec";

    /**
     * Null only while setApiKey has never been called; getApiKey throws in that state. After any
     * call to setApiKey it is never null again.
     */
    @Nullable
    private static String mApiKey;

    /**
     * 1024 * 1024 = 1,048,576 bytes, used for both backup limits below.
     */
    private static final int OneMeg = 1024 * 1024;

    /**
     * Timeouts are in milliseconds: 60000 is 60 s. The setters store any int without a range
     * check.
     */
    private static int mConnectionTimeout = 60000; // 60 seconds
    private static int mSocketTimeout = 60000;

    private static DeviceInfo mDeviceInfo;
    /**
     * Created by getSdkVersion on its first call.
     */
    private static VersionInfo mVersionInfo;
    /**
     * Stays null until setAppVersion reads the package version successfully.
     */
    private static String mAppVersion;

    /**
     * Метод для установки api-токена.
     *
     * @param apiToken - токен для установки. Удаляются пробелы вначале и конце строки.
     * @param context  - контекст приложения
     */
    public static void setApiKey(@Nullable String apiToken, Context context) {
        // A blank token is only logged. It is still stored below, so later calls see an empty key
        // instead of an exception.
        if (SdkUtils.stringIsBlank(apiToken)) {
            Log.e("API Token not defined or empty!");
        }
        // Null is stored as an empty string and other values are trimmed, for example " abc "
        // becomes "abc".
        mApiKey = apiToken != null ? apiToken.trim() : "";
    }

    @NonNull
    public static SharedPreferences getSharedPrefs(@NonNull Context context) {
        // The field is read once into a local so the null check and the return use the same value.
        SharedPreferences sharedPrefs = mSharedPrefs;
        if (sharedPrefs != null) {
            return sharedPrefs;
        }
        // MODE_PRIVATE limits the preferences file to this application.
        sharedPrefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
        mSharedPrefs = sharedPrefs;
        return sharedPrefs;
    }

    @Nullable
    public static String getApiKey() throws ApiKeyNotFoundException {
        String apiKey = mApiKey;
        // Only a key that was never set throws. A key set from null or a blank string is returned
        // as it is.
        if (apiKey == null) {
            throw new ApiKeyNotFoundException();
        }
        return apiKey;
    }

    /////////////////////////////////////
    /// Таймауты при запросах к серверу
    /////////////////////////////////////

    /**
     * Метод для установки таймаута на попытку соединения с хостом.
     *
     * @param timeout -таймаут в миллисекундах
     */
    public static void setConnectionTimeout(int timeout) {
        mConnectionTimeout = timeout;
    }

    /**
     * Метод для получения таймаута на попытку соединения с хостом.
     *
     * @return - таймаут в миллисекундах
     */
    public static int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    /**
     * Метод для установки таймаута на простой сокета - максимальное время, которое
     * мы ждём между двумя последовательно-полученными пакетами данных.
     *
     * @param timeout - таймаут в миллисекундах
     */
    public static void setSocketTimeout(int timeout) {
        mSocketTimeout = timeout;
    }

    /**
     * Метод для получения таймаута на простой сокета - максимальное время, которое
     * мы ждём между двумя последовательно-полученными пакетами данных.
     *
     * @return - таймаут в миллисекундах
     */
    public static int getSocketTimeout() {
        return mSocketTimeout;
    }

    ///////////////////////////////////
    //Ссылки для обращения к серверу
    ///////////////////////////////////

    /**
     * Метод для получения актуальной версии API
     *
     * @return - версия API
     */
    @NonNull
    public static String getApiVersion() {
        // Inserted into every URL below, so changing it moves all endpoints at once.
        return "v2";
    }

    /**
     * Метод для получения актуальной ссылки сервера, к которому обращается клиент.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getMainUrl() {
        return mMainUrl;
    }

    /**
     * Метод для установки ссылки сервера в текущей конфигурации приложения.
     * Для пустой строки используется адрес по умолчанию.
     *
     * @param url - строка, содержащая новый адрес сервера
     * @param context - контекст приложения
     */
    public static void setMainUrl(@Nullable String url, Context context) {
        // Null or blank input selects DefaultUrl. Other input is only trimmed, and the getters
        // append "/api/..." right after it.
        mMainUrl = SdkUtils.stringIsBlank(url) ? DefaultUrl : url.trim();
    }

    /**
     * Метод для получения полной ссылки сервера для проверки доступности сервера.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getPingUrl() {
        // With version "v2" this yields "<main url>/api/v2/ping". The other getters follow the
        // same "<main url>/api/<version>/..." pattern.
        return String.format("%s/api/%s/ping", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для отправки статистики.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getStatisticsUrl() {
        return String.format("%s/api/%s/statistics", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для получения удалённых ресурсов.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getRemoteContentUrl() {
        return String.format("%s/api/%s/remote_resources", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для получения одного удалённого ресурса
     * по названию (название дописывается в конец ссылки).
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getSingleRemoteContentUrl() {
        // Ends in "title=" so the caller can append the title. Nothing is URL-encoded here.
        return String.format("%s/api/%s/remote_resources/first?title=", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для подписки на оповещения от каналов
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getChannelSubscribeUrl() {
        return String.format("%s/api/%s/channels/subscribe", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для отписки от оповещений от каналов
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getChannelUnsubscribeUrl() {
        return String.format("%s/api/%s/channels/unsubscribe", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для получения списка покупок в игре.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getInAppPurchasesListUrl() {
        // The platform query parameter is always "android".
        return String.format("%s/api/%s/in_app_purchases?platform=android", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для проверки покупок в игре
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getInAppPurchaseValidateUrl() {
        return String.format("%s/api/%s/in_app_purchases/validate", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для потребления покупок в игре
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getInAppPurchaseConsumeUrl() {
        return String.format("%s/api/%s/in_app_purchases/consume", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для создания нового профиля пользователя.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getCredentialsUrl() {
        return String.format("%s/api/%s/profile/register", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для получения токена аутентификации.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getAuthTokenUrl() {
        // Gives the same address as getAccountUrl: "<main url>/api/v2/profile".
        return String.format("%s/api/%s/profile", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для изменения аккаунта.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getAccountUrl() {
        return String.format("%s/api/%s/profile", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для связывания двух профилей
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getAccountLinkUrl() {
        return String.format("%s/api/%s/profile/link", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для генерации токена для связывания профилей.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getAccountLinkTokenUrl() {
        return String.format("%s/api/%s/profile/link_token", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для получения списка файлов сохранений.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getStorageListUrl() {
        // Same address as getStorageUploadUrl.
        return String.format("%s/api/%s/game_saves", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для скачивания сохранения с заданным названием.
     *
     * @param title - название файла сохранений
     * @return - адрес сервера
     */
    @NonNull
    public static String getStorageDownloadUrl(@NonNull String title) {
        // The title is inserted verbatim by String.format with no encoding, so characters such as
        // '/', '?' or spaces reach the path as they are.
        return String.format("%s/api/%s/game_saves/%s/download", getMainUrl(), getApiVersion(), title);
    }

    /**
     * Метод для получения полной ссылки сервера для загрузки сохранений на сервер.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getStorageUploadUrl() {
        return String.format("%s/api/%s/game_saves", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для удаления сохранения с заданным названием.
     *
     * @param fileName - название файла сохранений
     * @return - адрес сервера
     */
    @NonNull
    public static String getStorageDeleteUrl(@NonNull String fileName) {
        return String.format("%s/api/%s/game_saves/%s", getMainUrl(), getApiVersion(), fileName);
    }

    /**
     * Метод для получения полной ссылки сервера для списка достижений.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryAchievementsUrl() {
        // The locale is read from SdkUtils.getLanguageCode on every call, so each URL reflects the
        // language at the moment it is built.
        return String.format("%s/api/%s/user_achievements?locale=%s", getMainUrl(), getApiVersion(), SdkUtils.getLanguageCode());
    }

    /**
     * Метод для получения полной ссылки сервера для сброса достижений.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getResetAchievementsUrl() {
        return String.format("%s/api/%s/user_achievements/reset", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для открытия достижения с заданным идентификатором.
     *
     * @param achievementId - идентификатор достижения
     * @return - адрес сервера
     */
    @NonNull
    public static String getUnlockAchievementUrl(@NonNull String achievementId) {
        // The id and the locale are both inserted without encoding.
        return String.format("%s/api/%s/user_achievements/%s/unlock?locale=%s", getMainUrl(), getApiVersion(), achievementId, SdkUtils.getLanguageCode());
    }

    /**
     * Метод для получения полной ссылки сервера для показа достижения с заданным идентификатором.
     *
     * @param achievementId - идентификатор достижения
     * @return - адрес сервера
     */
    @NonNull
    public static String getRevealAchievementUrl(@NonNull String achievementId) {
        return String.format("%s/api/%s/user_achievements/%s/reveal?locale=%s", getMainUrl(), getApiVersion(), achievementId, SdkUtils.getLanguageCode());
    }

    /**
     * Метод для получения полной ссылки сервера для получения списка лидербордов.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryLeaderboardsUrl() {
        return String.format("%s/api/%s/leaderboards?locale=%s", getMainUrl(), getApiVersion(), SdkUtils.getLanguageCode());
    }

    /**
     * Метод для получения полной ссылки сервера для получения строки лидерборда.
     *
     * @param leaderboard - лидерборд, для которого необходимо получить строку
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryRankUrl(String leaderboard) {
        return String.format("%s/api/%s/leaderboards/%s/scores/show", getMainUrl(), getApiVersion(), leaderboard);
    }

    /**
     * Метод для получения полной ссылки сервера для получения списка лидерборда.
     *
     * @param leaderboard - лидерборд, для которого необходимо получить список
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryRankListUrl(String leaderboard) {
        // Unlike the other URLs, this one ends with a slash.
        return String.format("%s/api/%s/leaderboards/%s/scores/", getMainUrl(), getApiVersion(), leaderboard);
    }

    /**
     * Метод для получения полной ссылки сервера для отправки очков.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getPostScoreUrl() {
        return String.format("%s/api/%s/scores", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для получения соревнования с заданным идентификатором.
     *
     * @param competitionId идентификатор соревнования
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryCompetitionUrl(@NonNull String competitionId) {
        return String.format("%s/api/%s/player_competitions/%s", getMainUrl(), getApiVersion(), competitionId);
    }

    /**
     * Метод для получения полной ссылки сервера для получения информации о соревновании.
     *
     * @param competitionId идентификатор соревнования
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryCompetitionInfoUrl(@NonNull String competitionId) {
        return String.format("%s/api/%s/competitions/%s", getMainUrl(), getApiVersion(), competitionId);

    }

    /**
     * Метод для получения полной ссылки сервера для получения списка соревнований в которых принимает участие пользователь.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryCompetitionsListUrl() {
        return String.format("%s/api/%s/player_competitions", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для получения списка наград
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryGiftsUrl() {
        // Same address as getSendGiftUrl.
        return String.format("%s/api/%s/player_gifts", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для потребления награды с заданным идентификатором
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getConsumeGiftUrl(@NonNull String giftId) {
        return String.format("%s/api/%s/player_gifts/%s/consume", getMainUrl(), getApiVersion(), giftId);
    }

    /**
     * Метод для получения полной ссылки сервера для проверки доступных получателей наград.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryAvailableRecipientsUrl() {
        return String.format("%s/api/%s/player_gifts/check", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для отправки наград другим профилям.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getSendGiftUrl() {
        return String.format("%s/api/%s/player_gifts", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для запроса профиля с заданным идентификатором.
     *
     * @param user - id профиля, который необходимо получить
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryUserUrl(@NonNull String user) {
        return String.format("%s/api/%s/players/%s", getMainUrl(), getApiVersion(), user);
    }

    /**
     * Метод для получения полной ссылки сервера для поиска профилей.
     *
     * @return - адрес сервера
     */
    @NonNull
    public static String getQueryUsersUrl() {
        return String.format("%s/api/%s/players/search", getMainUrl(), getApiVersion());
    }

    /**
     * Метод для получения полной ссылки сервера для запроса данных беседы.
     *
     * @param chatName - идентификатор беседы
     * @return - адрес сервера
     */
    @NonNull
    public static String getChatUrl(@NonNull String chatName) {
        return String.format("%s/api/%s/chats/%s", getMainUrl(), getApiVersion(), chatName);
    }

    /**
     * Метод для получения полной ссылки сервера для получения списка сообщений в беседе.
     *
     * @param chatName - идентификатор беседы, которой принадлежат сообщения
     * @return - адрес сервера
     */
    @NonNull
    public static String getChatMessagesUrl(@NonNull String chatName) {
        // Built on getChatUrl, giving "<main url>/api/v2/chats/<chatName>/messages".
        return getChatUrl(chatName) + "/messages";
    }

    //////////////////////////////////////////////
    // Заголовки для заполнения запросов серверу
    //////////////////////////////////////////////

    @NonNull
    public static String getAppHeader() {
        return "X-APP-TOKEN";
    }

    @NonNull
    public static String getAuthHeader() {
        return "X-AUTH-TOKEN";
    }

    @NonNull
    public static String getDeviceHeader() {
        return "X-DEVICE-TOKEN";
    }

    @NonNull
    public static String getDeviceInfoHeader() {
        return "X-DEVICE-INFO";
    }

    @NonNull
    public static String getSdkVersionKey() {
        return "X-SDK-VERSION";
    }

    @NonNull
    public static String getAppVersionKey() {
        return "X-APP-VERSION";
    }

    //////////////////////////////////
    //Общие настройки
    //////////////////////////////////

    /**
     * Граница размера для прекращения резервного копирования.
     *
     * @return - граница в байтах: 1024 * 1024 байта.
     */
    public static long getStopBackupCriteria() {
        // Both backup limits are the same 1,048,576 bytes.
        return OneMeg;
    }

    /**
     * Максимальный размер резервной копии.
     *
     * @return - граница в байтах: 1024 * 1024 байта.
     */
    public static long getMaxBackupSize() {
        return OneMeg;
    }

    /**
     * Метод для получения каталога, в котором хранятся файлы и папки SDK.
     *
     * @return -  каталог для файлов и папок.
     */
    @NonNull
    public static File getFilesDir() {
        // Needs a context stored in CurrentContextStorage; without one, getFilesDir is called on
        // null and throws NullPointerException. The directory is not created here.
        return new File(CurrentContextStorage.getAppContext().getFilesDir().getAbsolutePath(), BelneTecDir);
    }

    /**
     * Метод для получения общего каталога для файлов аккаунтов.
     *
     * @return - каталог для файлов аккаунтов.
     */
    @NonNull
    public static File getFilesDirForAccounts() {
        return new File(getFilesDir(), "accounts");
    }

    /**
     * Метод для получения каталога для файлов и папок, связанных с конкретным аккаунтом.
     * В случае, если идентификатор аккаунта не передан, возвращается каталог, отведенный по умолчанию.
     *
     * @param accountId - идентификатор целевого аккаунта.
     * @return - каталог для файлов определённого аккаунта.
     */
    @NonNull
    public static File getFilesDirForAccount(@Nullable UUID accountId) {
        // A null id maps to the shared "default" folder, for example
        // ".../net.belnetec/accounts/default".
        String accountIdText = "default";
        if (accountId != null) {
            accountIdText = accountId.toString();
        }
        return new File(getFilesDirForAccounts(), accountIdText);
    }

    @NonNull
    public static File getCacheDir() {
        // внешний кэш, если он недоступен - внутренний
        File dir = CurrentContextStorage.getAppContext().getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable. In that case the
        // internal cache is used.
        if (dir == null) {
            dir = CurrentContextStorage.getAppContext().getCacheDir();
        }
        // Which base directory is used is decided on each call, so the path can change between
        // calls if storage availability changes.
        return new File(dir, BelneTecDir);
    }

    @NonNull
    public static File getCacheDirForAccounts() {
        return new File(getCacheDir(), "accounts");
    }

    @NonNull
    public static File getCacheDirForAccount(@Nullable UUID accountId) {
        // A null id maps to "default", the same rule as getFilesDirForAccount.
        String accountIdText = "default";
        if (accountId != null) {
            accountIdText = accountId.toString();
        }
        return new File(getCacheDirForAccounts(), accountIdText);
    }

    /**
     * Метод для получения каталога кэша ресурсов.
     *
     * @return каталог кэша ресурсов.
     */
    @NonNull
    public static File getResourcesCacheDir() {
        // Lives under getCacheDir, so it follows the same choice between external and internal
        // cache.
        return new File(getCacheDir().getAbsolutePath(), "res_cache");
    }

    @NonNull
    public static File getAvatarCacheDir() {
        return new File(getCacheDir().getAbsolutePath(), "avatar_cache");
    }

    /**
     * Размер буфера для загрузки данных.
     *
     * @return - буфер в байтах.
     */
    public static int getDownloadBufferSize() {
        // Buffer size in bytes, 2 KB.
        return 2048;
    }

    /* Session Id */
    public static String getSessionId() {
        return mSessionId;
    }

    public static void generateSessionId() {
        // Each call replaces the previous id with a new random UUID.
        mSessionId = UUID.randomUUID().toString();
    }


    /* Device Info */
    public static void setDeviceInfo(@Nullable DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    @Nullable
    public static DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * Метод для установки версии приложения из переданных параметров указанного контекста
     *
     * @param context - контекст, из которого берётся информация о версии приложения
     */
    public static void setAppVersion(@NonNull Context context) {
        try {
            // Flags 0 ask only for basic package information. versionName may be null, and null is
            // then stored.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mAppVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure mAppVersion keeps its previous value, which is null if it was never set.
            Log.w("Failed to get application version: " + e);
        }
    }

    /**
     * Метод для получения версии приложения
     *
     * @return - версия приложения
     */
    @Nullable
    public static String getAppVersion() {
        return mAppVersion;
    }

    @NonNull
    public static VersionInfo getSdkVersion() {
        // Created on the first call and reused afterwards.
        if (mVersionInfo == null) {
            mVersionInfo = new VersionInfoImpl();
        }

        return mVersionInfo;
    }
}
