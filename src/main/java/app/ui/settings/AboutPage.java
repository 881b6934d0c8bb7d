/*
 * Builds the About screen as a vertical page: a toolbar on top, then a scrolling column holding a
 * banner card with the app logo, name, tagline and version badge, a privacy card, and a card with
 * a notices row. Everything is assembled once in the constructor into root, which getContainer
 * hands out as the SheetContent container. The banner card is a FrameLayout, so its children
 * overlap in the order they are added and later ones draw over earlier ones. tapWindow is a
 * per-page SlidingWindow that the version badge's click handler can reach, since that handler is
 * given this page.
 */
package app.ui.settings;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.analytics.n_2;

import app.action.HostActivity;
import app.discover.ActionCallback;
import app.ui.SheetContent;
import app.ui.UiBuilder;

import com.zalveria.R;

import java.util.ArrayDeque;

public final class AboutPage
        implements SheetContent {
    public final SlidingWindow tapWindow = new SlidingWindow();
    public final LinearLayout root;

    public AboutPage(HostActivity activity, UiBuilder ui) {
        this.root = ui.pageColumn();
        // The toolbar gets an ActionCallback only when activity is non-null; with a null activity
        // it is built with no callback.
        this.root.addView(ui.toolbarRes(R.string.about_title, activity != null ? new ActionCallback(activity, 6) : null));
        LinearLayout linearLayout = ui.verticalColumn();
        ui.padCard(linearLayout);
        Context context = ui.context;
        FrameLayout card = new FrameLayout(context);
        card.setBackground(ui.roundedBackground(R.color.card, R.dimen.radius_card));
        card.setElevation(ui.dimension(R.dimen.elevation_soft));
        ui.clipCorners(card, R.dimen.radius_card);
        int bannerHeight = ui.dimension(R.dimen.about_banner_height);
        ViewGroup header = new FrameLayout(context);
        ImageView bannerImage = new ImageView(context);
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setImageResource(R.drawable.emilia_banner_bg);
        // In FrameLayout params -1 is MATCH_PARENT, so the image fills the header, which is fixed
        // to bannerHeight when added to the card; CENTER_CROP crops the image to that box instead
        // of stretching it.
        header.addView(bannerImage, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(context);
        // The scrim is added after the image, so the bottom-to-top gradient in the card colour
        // draws over the banner.
        scrim.setBackground(ui.gradientOverlay(R.color.card, 255, 96, 0, 0, GradientDrawable.Orientation.BOTTOM_TOP));
        header.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        card.addView(header, new FrameLayout.LayoutParams(-1, bannerHeight));
        LinearLayout heading = ui.verticalColumn();
        // Gravity 1 is CENTER_HORIZONTAL, which centres the logo, name, tagline and badge in the
        // column.
        heading.setGravity(1);
        int logoSize = ui.dimension(R.dimen.about_logo_size);
        int spaceMd = ui.dimension(R.dimen.space_md);
        int n3 = ui.dimension(R.dimen.space_md);
        // The logo overlaps the lower edge of the banner by half its size.
        int logoTop = Math.max(n3, bannerHeight - logoSize / 2);
        // logoTop pushes the heading down so the logo straddles the banner's lower edge; for
        // example bannerHeight 160 and logoSize 96 give max(space_md, 160 - 48) = 112, so the
        // 96-pixel logo spans 112 to 208 around the edge at 160. When bannerHeight - logoSize/2 is
        // smaller than space_md, space_md is the floor.
        heading.setPadding(spaceMd, logoTop, spaceMd, n3);
        FrameLayout logoFrame = new FrameLayout(context);
        logoFrame.setBackground(ui.roundedBackground(R.color.card, R.dimen.radius_sheet));
        ui.clipCorners(logoFrame, R.dimen.radius_sheet);
        logoFrame.setElevation(ui.dimension(R.dimen.elevation_soft));
        int logoFramePadding = ui.dimension(R.dimen.space_xxs);
        // The thin padding leaves a rim of the card-coloured frame around the image, which is
        // clipped to its own radius_dialog corners inside the frame's radius_sheet corners.
        logoFrame.setPadding(logoFramePadding, logoFramePadding, logoFramePadding, logoFramePadding);
        ImageView logoImage = new ImageView(context);
        logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logoImage.setImageResource(R.drawable.ic_app);
        ui.clipCorners(logoImage, R.dimen.radius_dialog);
        logoFrame.addView(logoImage, new FrameLayout.LayoutParams(-1, -1));
        heading.addView(logoFrame, new LinearLayout.LayoutParams(logoSize, logoSize));
        TextView appName = ui.heroTitle(context.getString(R.string.app_name));
        appName.setGravity(17);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
        nameParams.topMargin = ui.dimension(R.dimen.space_sm);
        heading.addView(appName, nameParams);
        TextView tagline = ui.captionRes(R.string.about_tagline);
        tagline.setGravity(17);
        LinearLayout.LayoutParams taglineParams = new LinearLayout.LayoutParams(-1, -2);
        taglineParams.topMargin = ui.dimension(R.dimen.space_xs);
        heading.addView(tagline, taglineParams);
        // The badge text inserts the literal "1.0.7" into the about_version string resource.
        TextView versionBadge = ui.styledText(context.getString(R.string.about_version, "1.0.7"), R.dimen.text_caption, R.color.accent);
        versionBadge.setGravity(17);
        // Using touch_min as the minimum height keeps the badge a full tap target even though its
        // text is caption-sized.
        versionBadge.setMinimumHeight(ui.dimension(R.dimen.touch_min));
        ui.setPaddingRes(versionBadge, R.dimen.space_md, R.dimen.space_xs);
        versionBadge.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.surface_subtle, R.dimen.radius_pill)));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
        badgeParams.topMargin = ui.dimension(R.dimen.space_12);
        UiBuilder.makeClickable(versionBadge, new androidx.media3.common.util.d_2(this, activity, ui, 18));
        heading.addView(versionBadge, badgeParams);
        card.addView(heading, new FrameLayout.LayoutParams(-1, -2));
        // Added last and matching the card's size, this overlay draws the outline stroke on top of
        // the banner, scrim and heading, so the border is not covered by the banner image.
        View borderOverlay = new UiBuilder.ExactMeasureView(context);
        borderOverlay.setBackground(ui.strokedBackground(R.color.transparent, R.color.outline_soft, R.dimen.radius_card));
        card.addView(borderOverlay, new FrameLayout.LayoutParams(-1, -1));
        ui.addWithBottomMargin(linearLayout, card);
        LinearLayout credits = ui.card();
        ViewGroup creditHeading = ui.horizontalRow();
        ImageView shield = ui.tintedIcon(R.drawable.ic_shield, R.color.success, R.dimen.icon_md);
        // The icon is sized icon_md both in the drawable and in these explicit params, and
        // space_sm separates it from the privacy title.
        LinearLayout.LayoutParams shieldParams = new LinearLayout.LayoutParams(ui.dimension(R.dimen.icon_md), ui.dimension(R.dimen.icon_md));
        shieldParams.rightMargin = ui.dimension(R.dimen.space_sm);
        creditHeading.addView(shield, shieldParams);
        creditHeading.addView(ui.title(context.getString(R.string.about_privacy_title)));
        ui.addWithBottomMargin(credits, creditHeading);
        credits.addView(ui.captionRes(R.string.about_privacy));
        ui.addWithBottomMargin(linearLayout, credits);
        ViewGroup sheet = ui.cardColumn();
        sheet.addView(ui.listItem(R.drawable.ic_info, R.string.about_notices, null, null, new n_2(10, ui)));
        ui.addWithBottomMargin(linearLayout, sheet);
        // Height 0 with weight 1 lets the scroll area take whatever height is left under the
        // toolbar in root.
        this.root.addView(ui.scrollable(linearLayout), new LinearLayout.LayoutParams(-1, 0, 1.0f));
    }

    @Override
    public final LinearLayout getContainer() {
        return root;
    }

    /**
     * Holds the state for counting events inside a time window: a queue of timestamps, the time of
     * the last event, which starts at Long.MIN_VALUE so no earlier event exists, and the two
     * limits. Math.max clamps both limits to at least 1, giving 7 events and 3000 milliseconds
     * here.
     */
    public static final class SlidingWindow {
        public final ArrayDeque<Long> timestamps = new ArrayDeque<>();
        public long lastEvent = Long.MIN_VALUE;
        public final int maxEvents = Math.max(1, 7);
        public final long windowMillis = Math.max(1L, 3000L);
    }
}
