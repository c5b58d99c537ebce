/*
 * Downloads avatar and configured header and fallback images and records cache metadata about them
 * in local storage. loadAvatar compares the cached entry's age with the configured avatar max age
 * to choose a refreshing download, a non-refreshing one, or an immediate failure status. The
 * download callbacks update the cache entry, delete a superseded avatar file, and store the
 * resulting path on the message's author, which applyImageUrl persists through the event cache.
 * loadImages fetches the three configured images only when fallback is enabled and the
 * corresponding url is empty.
 */
package chat.messages;

import app.net.CachedImage;
import app.net.HttpStatus;
import app.platform.PlatformServices;
import util.FileHelper;
import util.StringUtils;
import core.TaskRunner;
import download.ImageDownloader;
import config.ChatConfig;

public class ImageLoader {
    /**
     * The three public helpers that follow are thin wrappers around storeImage, applyImageUrl and
     * markImageFailed.
     */
    public static void cacheImage(PlatformServices platform, String key, String eTag, boolean downloaded) {
        storeImage(platform, key, eTag, downloaded);
    }

    public static void setAvatarUrl(PlatformServices platform, String url, Message message) {
        applyImageUrl(platform, url, message);
    }

    public static void cacheFailedImage(PlatformServices platform, String url) {
        markImageFailed(platform, url);
    }

    public static void loadAgentFallbackImage(PlatformServices platform, final TaskRunner taskRunner) {
        final ChatConfig config = taskRunner.getConfig();
        loadImage(platform, taskRunner, config, config.getAgentFallbackImageUrl(), "agentFallbackImageUrl");
    }

    /**
     * Both outcomes write to ChatConfig under the same key, so a failed download overwrites the
     * stored image with the error data.
     */
    public static void loadImage(PlatformServices platform, final TaskRunner taskRunner, final ChatConfig config, String url, final String key) {
        ImageDownloader.downloadImage(platform, taskRunner, url, key, new ImageDownloader.Callback() {
            @Override
            public void onSuccess(String url, String key, String eTag, String data) {
                config.setFallbackImage(key, data);
            }

            @Override
            public void onError(String url, int errorCode, String data) {
                // On failure the image's key is stored with whatever data came back.
                config.setFallbackImage(key, data);
            }
        });
    }

    public static void loadAvatar(PlatformServices platform, TaskRunner taskRunner, Message message) {
        Author author = message.author;
        String url = taskRunner.getConfig().getAvatarUrlFor(author.id);
        if (StringUtils.isNotEmpty(url)) {
            CachedImage cachedImage = getCachedImage(platform, url);
            // With no cache entry, the timestamp stays 0, so the age equals the current epoch time
            // and almost any max age forces a refresh.
            long timestamp = 0L;
            boolean downloaded = false;
            if (cachedImage != null) {
                timestamp = cachedImage.timestamp;
                downloaded = cachedImage.downloaded;
            }
            // Example: with a max age of 86400000 ms, an entry cached 172800000 ms ago gives
            // refresh true. An entry cached an hour ago and downloaded takes the non-refresh
            // download. One cached an hour ago but not downloaded is marked failed without a
            // request.
            boolean refresh = System.currentTimeMillis() - timestamp > taskRunner.getConfig().getAvatarMaxAge();

            if (refresh) {
                downloadAvatar(platform, taskRunner, url, cachedImage, true, message);
            } else if (downloaded) {
                downloadAvatar(platform, taskRunner, url, cachedImage, false, message);
            } else {
                message.setImageStatus(Message.AvatarState.AVATAR_IMAGE_DOWNLOAD_FAILED);
            }
        } else {
            // With no configured avatar url, the message's own avatar url is written back and
            // treated as already downloaded.
            setAvatarUrl(platform, message.getAvatarUrl(), message);
            message.setImageStatus(Message.AvatarState.AVATAR_IMAGE_DOWNLOADED);
        }
    }

    public static void downloadAvatar(PlatformServices platform, final TaskRunner taskRunner, final String avatarUrl, CachedImage cachedImage, final boolean refresh, final Message message) {
        // The status is set before the asynchronous download starts, so the UI sees DOWNLOADING
        // until a callback runs.
        message.setImageStatus(Message.AvatarState.AVATAR_IMAGE_DOWNLOADING);
        // The cached entry's ETag (kept in its url field) is passed so the downloader can ask for a
        // conditional response. A missing entry sends an empty string.
        ImageDownloader.downloadAvatar(platform, taskRunner, refresh, avatarUrl, avatarUrl, cachedImage != null ? cachedImage.url : "", new ImageDownloader.Callback() {
            @Override
            public void onSuccess(String url, String key, String eTag, String filePath) {
                // Only a refresh records a new cache entry with the returned ETag and removes the
                // previously stored avatar file.
                if (refresh) {
                    cacheImage(platform, avatarUrl, eTag, true);
                    FileHelper.deleteFile(message.author.avatarUrl);
                }
                // The message keeps the downloaded file, which a later refresh deletes.
                setAvatarUrl(platform, filePath, message);
                message.setImageStatus(Message.AvatarState.AVATAR_IMAGE_DOWNLOADED);
            }

            @Override
            public void onError(String url, int statusCode, String data) {
                // A 304 response leaves the existing file and avatar url in place and counts as
                // downloaded. On refresh the url is also recorded through markImageFailed with the
                // current time.
                if (statusCode == HttpStatus.NOT_MODIFIED.intValue()) {
                    if (refresh) {
                        cacheFailedImage(platform, url);
                    }
                    message.setImageStatus(Message.AvatarState.AVATAR_IMAGE_DOWNLOADED);
                } else {
                    // On any other error during a refresh, the cache entry is rewritten with an
                    // empty ETag and downloaded false, and the old file is deleted. Until the
                    // entry ages past the max age, loadAvatar then marks the avatar failed without
                    // a request.
                    if (refresh) {
                        cacheImage(platform, url, "", false);
                        FileHelper.deleteFile(message.author.avatarUrl);
                    }
                    setAvatarUrl(platform, "", message);
                    message.setImageStatus(Message.AvatarState.AVATAR_IMAGE_DOWNLOAD_FAILED);
                }
            }
        });
    }

    public static void loadBotFallbackImage(PlatformServices platform, final TaskRunner taskRunner) {
        final ChatConfig config = taskRunner.getConfig();
        loadImage(platform, taskRunner, config, config.getBotFallbackImageUrl(), "botFallbackImageUrl");
    }

    public static void loadHeaderImage(PlatformServices platform, final TaskRunner taskRunner) {
        final ChatConfig config = taskRunner.getConfig();
        loadImage(platform, taskRunner, config, config.getHeaderImageUrl(), "headerImageUrl");
    }

    /**
     * Lookups are keyed by url and may return null, which loadAvatar handles.
     */
    public static CachedImage getCachedImage(PlatformServices platform, String url) {
        return platform.getLocalStorage().get(url);
    }

    public static void storeImage(PlatformServices platform, String key, String eTag, boolean downloaded) {
        // The current time stored here is what loadAvatar measures the max age against.
        CachedImage cachedImage = new CachedImage(key, eTag, System.currentTimeMillis(), downloaded);
        platform.getLocalStorage().put(key, cachedImage);
    }

    public static void loadImages(PlatformServices platform, TaskRunner taskRunner) {
        final ChatConfig config = taskRunner.getConfig();
        // Nothing is downloaded when fallback is disabled. Each image is fetched only if its url
        // in the config is still empty.
        if (config.isFallbackEnabled()) {
            if (StringUtils.isEmpty(config.getAgentFallbackUrl())) {
                loadAgentFallbackImage(platform, taskRunner);
            }
            if (StringUtils.isEmpty(config.getBotFallbackUrl())) {
                loadBotFallbackImage(platform, taskRunner);
            }
            if (StringUtils.isEmpty(config.getHeaderFallbackUrl())) {
                loadHeaderImage(platform, taskRunner);
            }
        }
    }

    public static void markImageFailed(PlatformServices platform, String url) {
        platform.getLocalStorage().markFailed(url, System.currentTimeMillis(), true);
    }

    public static void applyImageUrl(PlatformServices platform, String url, Message message) {
        // The author object is mutated in place, then the whole message is saved so the new avatar
        // path is persisted.
        message.author.avatarUrl = url;
        platform.getEventCache().saveMessage(message);
    }
}
