/*
 * Static helpers that choose the name and avatar shown for a message's author. getAuthorNamePair
 * and getDefaultAvatarRes pick the name and the fallback image by author type. loadAvatar combines
 * them with the message's avatar state to show either the bundled default or the downloaded avatar
 * through ImageLoader, and tags the view. loadAvatarUrl shows an avatar from a plain URL.
 * Configured names and avatar URLs come from the support config held by SdkCore.
 */
package chat.message.adapter;

import android.content.Context;

import com.helpshift.views.CircleImageView;

import config.ChatConfig;
import imageloader.ImageLoader;
import chat.messages.Author;
import chat.messages.Message;
import app.res.Dimen;
import app.res.DrawableIds;
import app.res.SdkCore;
import util.Pair;
import util.StringUtils;

public class ChatAvatarHelper {

    /**
     * Returns (name to show, default name). Agents and bots show their own name only when the
     * message allows it, and every other author type gets the default. For example, an agent
     * message with showsAuthorName false yields (default, default).
     */
    public static Pair<String, String> getAuthorNamePair(Message message) {
        String defaultName = message.getDefaultName();
        String name = defaultName;

        if (message.author.type == Author.AuthorType.AGENT) {
            if (message.showsAuthorName()) {
                name = message.author.name;
            }
        } else if (message.author.type == Author.AuthorType.BOT) {
            if (message.showsBotName()) {
                name = message.author.name;
            }
        }

        return new Pair<>(name, defaultName);
    }

    /**
     * Bots and agents get their configured names, and every other type, SYSTEM included, gets the
     * support name. A null authorType throws NullPointerException at the switch.
     */
    public static String getDefaultAuthorName(Author.AuthorType authorType) {
        ChatConfig config = SdkCore.getInstance().getSupportConfig();
        switch (authorType) {
            case BOT:
                return config.getBotName();
            case AGENT:
                return config.getAgentName();
            default:
                return config.getSupportName();
        }
    }

    /**
     * SYSTEM and any unlisted type both resolve to the support avatar.
     */
    public static int getDefaultAvatarRes(Author.AuthorType authorType) {
        switch (authorType) {
            case SYSTEM:
                return DrawableIds.hs__default_support_avatar;
            case BOT:
                return DrawableIds.hs__default_bot_avatar;
            case AGENT:
                return DrawableIds.hs__default_agent_avatar;
            default:
                return DrawableIds.hs__default_support_avatar;
        }
    }

    public static void loadAvatar(Context context, Message message, CircleImageView circleImageView) {
        ChatConfig config = SdkCore.getInstance().getSupportConfig();

        Message.AvatarState avatarState = message.getAvatarState();
        int defaultAvatarRes = ChatAvatarHelper.getDefaultAvatarRes(message.author.type);
        Pair<String, String> pair = ChatAvatarHelper.getAuthorNamePair(message);

        String authorName = pair.first;
        String defaultName = pair.second;

        // A view that has not been laid out yet reports width 0, so the avatar size dimension is
        // used as the load size instead.
        int width = circleImageView.getWidth();
        if (width == 0) {
            width = context.getResources().getDimensionPixelSize(Dimen.hs__author_avatar_size);
        }

        // Only the listed states change the view; any other avatar state leaves its image and tag
        // as they were.
        switch (avatarState) {
            case AVATAR_IMAGE_DOWNLOAD_FAILED:
            case AVATAR_IMAGE_NOT_PRESENT:
            case AVATAR_IMAGE_DOWNLOADING:
                // Until the avatar is downloaded the bundled default avatar shows. The tag is the
                // default author name, or the avatar resource without a default name.
                if (StringUtils.isNotEmpty(defaultName)) {
                    // Tag the view with the default author name.
                    circleImageView.setTag(getDefaultAuthorName(message.author.type));
                } else {
                    // Tag the view with the default avatar resource.
                    circleImageView.setTag(defaultAvatarRes);
                }
                circleImageView.setImageResource(defaultAvatarRes);
                break;
            // The loader is given the downloaded avatar file, while the tag holds the avatar URL
            // for the author id.
            case AVATAR_IMAGE_DOWNLOADED:
                // Tag the view with the author's avatar URL.
                circleImageView.setTag(config.getAvatarUrlFor(message.author.id));
                ImageLoader.getInstance().displayImageWithSize(
                        message.getAvatarUrl(),
                        circleImageView,
                        context.getResources().getDrawable(defaultAvatarRes),
                        width);
                break;

        }
    }

    public static void loadAvatarUrl(Context context, CircleImageView avatarImage, String avatarUrl) {
        int size;
        // When the URL is empty the support avatar resource is set directly. Otherwise the image
        // loads at the view's width, or at the avatar size dimension before layout.
        if (StringUtils.isNotEmpty(avatarUrl)) {
            if (avatarImage.getWidth() == 0) {
                size = context.getResources().getDimensionPixelSize(Dimen.hs__author_avatar_size);
            } else {
                size = avatarImage.getWidth();
            }

            ImageLoader.getInstance().displayImageWithSize(avatarUrl, avatarImage,
                    context.getResources().getDrawable(DrawableIds.hs__default_support_avatar), size);
        } else {
            avatarImage.setImageResource(DrawableIds.hs__default_support_avatar);
        }
    }
}
