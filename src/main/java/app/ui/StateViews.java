/*
 * Builds placeholder views shown in place of content. These are an empty state with an optional
 * action, an error state whose message follows the error's category with an optional retry button,
 * a shimmering skeleton of quick actions, cards and list rows, and an inline panel for a failed
 * load-more with a retry button. Each method builds a fresh view tree through the passed UiBuilder
 * and returns it. None keeps state, and the caller adds the returned view to a parent.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveria.R;
import app.result.LoadResult;
import errors.ErrorCodes;
import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerFrameLayout;

public final class StateViews {

    /**
     * The action button is added only when actionRes is non-zero and onAction is non-null. Since 0
     * is never a valid resource id, it means no action, and the bare illustrated column is
     * returned.
     */
    public static LinearLayout emptyState(UiBuilder b, int titleRes, int bodyRes, int actionRes, Runnable onAction) {
        LinearLayout column = b.emptyState(R.drawable.emilia_empty_illustration, titleRes, bodyRes);
        if (actionRes == 0 || onAction == null) return column;
        TextView button = b.textButtonRes(actionRes, onAction);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = b.dimension(R.dimen.space_sm);
        column.addView(button, lp);
        return column;
    }

    public static LinearLayout errorState(UiBuilder b, LoadResult error, Runnable onRetry) {
        // A null error or code 0 keeps the generic message. Otherwise the code's category picks
        // the text: category 3 gives error_not_found, while category 2 or any value not listed
        // falls to error_unavailable.
        int messageRes = R.string.error_generic;
        if (error != null && error.code != 0) {
            switch (ErrorCodes.categorize(error.code)) {
                case 1:
                    messageRes = R.string.error_network;
                    break;
                case 3:
                    messageRes = R.string.error_not_found;
                    break;
                case 4:
                    messageRes = R.string.error_parse;
                    break;
                case 5:
                    messageRes = R.string.error_cancelled;
                    break;
                default:
                    messageRes = R.string.error_unavailable;
                    break;
            }
        }
        LinearLayout column = b.emptyState(R.drawable.emilia_error_illustration, R.string.error_title, messageRes);
        // Without a retry callback no button row is added. The row spans the full width with
        // centred gravity, so the single wrap-content button sits in the middle.
        if (onRetry == null) return column;
        LinearLayout row = b.horizontalRow();
        row.setGravity(Gravity.CENTER);
        row.addView(b.primaryButtonRes(R.string.retry, R.drawable.ic_refresh, onRetry), new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.topMargin = b.dimension(R.dimen.space_sm);
        column.addView(row, rowLp);
        return column;
    }

    public static ShimmerFrameLayout skeleton(UiBuilder b) {
        ShimmerFrameLayout shimmer = new ShimmerFrameLayout(b.context);
        // One shimmer cycle lasts 1150 ms. Blocks rest at 45% opacity and the highlight reaches
        // 95%, with a dropoff of 0.65.
        shimmer.setShimmer(new Shimmer.AlphaHighlightBuilder()
            .setDuration(1150L).setHighlightAlpha(0.95f).setBaseAlpha(0.45f).setDropoff(0.65f).build());

        LinearLayout column = b.verticalColumn();
        b.setPaddingRes(column, R.dimen.space_md, R.dimen.space_md);
        LinearLayout quickActions = b.horizontalRow();
        int quickSize = b.dimension(R.dimen.quick_circle_size);
        // Four equal-weight columns, each a quick_circle_size circle over a short badge_width text
        // bar.
        for (int i = 0; i < 4; i++) {
            LinearLayout item = b.verticalColumn();
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            View circle = new View(b.context);
            GradientDrawable circleBg = new GradientDrawable();
            circleBg.setShape(GradientDrawable.OVAL);
            circleBg.setColor(b.color(R.color.skeleton_shimmer));
            circle.setBackground(circleBg);
            item.addView(circle, new LinearLayout.LayoutParams(quickSize, quickSize));
            View text = new View(b.context);
            text.setBackground(b.roundedBackground(R.color.skeleton_shimmer_soft, R.dimen.radius_xs));
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(b.dimension(R.dimen.badge_width), b.dimension(R.dimen.space_12));
            textLp.topMargin = b.dimension(R.dimen.space_6);
            item.addView(text, textLp);
            quickActions.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        LinearLayout.LayoutParams quickLp = new LinearLayout.LayoutParams(-1, -2);
        quickLp.bottomMargin = b.dimension(R.dimen.space_lg);
        column.addView(quickActions, quickLp);

        // A detail_cover_size by space_16 band stands in for a heading; a second band of the same
        // size follows the cards.
        View band = new View(b.context);
        band.setBackground(b.roundedBackground(R.color.skeleton_shimmer, R.dimen.radius_xs));
        LinearLayout.LayoutParams bandLp = new LinearLayout.LayoutParams(b.dimension(R.dimen.detail_cover_size), b.dimension(R.dimen.space_16));
        bandLp.bottomMargin = b.dimension(R.dimen.space_12);
        column.addView(band, bandLp);

        LinearLayout cards = b.horizontalRow();
        int cardCoverHeight = b.dimension(R.dimen.playlist_cover_md);
        // Of the three equal-weight cards, only the first two (i = 0 and 1) get a right margin, so
        // the gaps fall between cards and the last card ends flush with the row.
        for (int i = 0; i < 3; i++) {
            LinearLayout card = b.verticalColumn();
            View cover = new View(b.context);
            cover.setBackground(b.roundedBackground(R.color.skeleton_shimmer, R.dimen.radius_cover));
            card.addView(cover, new LinearLayout.LayoutParams(-1, cardCoverHeight));
            View title = new View(b.context);
            title.setBackground(b.roundedBackground(R.color.skeleton_shimmer_soft, R.dimen.radius_xs));
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, b.dimension(R.dimen.space_12));
            titleLp.topMargin = b.dimension(R.dimen.space_6);
            card.addView(title, titleLp);
            View subtitle = new View(b.context);
            subtitle.setBackground(b.roundedBackground(R.color.skeleton_shimmer_soft, R.dimen.radius_xs));
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(b.dimension(R.dimen.space_56), b.dimension(R.dimen.space_12));
            subLp.topMargin = b.dimension(R.dimen.space_xs);
            card.addView(subtitle, subLp);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i < 2) cardLp.rightMargin = b.dimension(R.dimen.space_12);
            cards.addView(card, cardLp);
        }
        LinearLayout.LayoutParams cardsLp = new LinearLayout.LayoutParams(-1, -2);
        cardsLp.bottomMargin = b.dimension(R.dimen.space_lg);
        column.addView(cards, cardsLp);

        View section = new View(b.context);
        section.setBackground(b.roundedBackground(R.color.skeleton_shimmer, R.dimen.radius_xs));
        LinearLayout.LayoutParams sectionLp = new LinearLayout.LayoutParams(b.dimension(R.dimen.detail_cover_size), b.dimension(R.dimen.space_16));
        sectionLp.bottomMargin = b.dimension(R.dimen.space_sm);
        column.addView(section, sectionLp);
        int coverSize = b.dimension(R.dimen.track_cover_sm);
        // Of the four rows, a divider is added before each one except the first, giving three
        // dividers between them.
        for (int i = 0; i < 4; i++) {
            if (i > 0) column.addView(b.divider(R.dimen.space_56));
            LinearLayout row = b.horizontalRow();
            b.setPaddingRes(row, R.dimen.space_xxs, R.dimen.space_sm);
            View cover = new View(b.context);
            cover.setBackground(b.roundedBackground(R.color.skeleton_shimmer, R.dimen.radius_cover));
            LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(coverSize, coverSize);
            coverLp.rightMargin = b.dimension(R.dimen.space_12);
            row.addView(cover, coverLp);
            LinearLayout textColumn = b.verticalColumn();
            LinearLayout titleRow = b.horizontalRow();
            View longTitle = new View(b.context);
            longTitle.setBackground(b.roundedBackground(R.color.skeleton_shimmer, R.dimen.radius_xs));
            // Weights 0.72 and 0.28 split the title row so the bar spans 72% of the text column,
            // and the 1 px spacer takes the rest. The subtitle row below uses 0.45 and 0.55 for a
            // shorter bar.
            titleRow.addView(longTitle, new LinearLayout.LayoutParams(0, b.dimension(R.dimen.space_14), 0.72f));
            View spacer = new View(b.context);
            titleRow.addView(spacer, new LinearLayout.LayoutParams(0, 1, 0.28f));
            textColumn.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout subtitleRow = b.horizontalRow();
            View shortSubtitle = new View(b.context);
            shortSubtitle.setBackground(b.roundedBackground(R.color.skeleton_shimmer_soft, R.dimen.radius_xs));
            subtitleRow.addView(shortSubtitle, new LinearLayout.LayoutParams(0, b.dimension(R.dimen.space_12), 0.45f));
            View subtitleSpacer = new View(b.context);
            subtitleRow.addView(subtitleSpacer, new LinearLayout.LayoutParams(0, 1, 0.55f));
            LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(-1, -2);
            subtitleLp.topMargin = b.dimension(R.dimen.space_6);
            textColumn.addView(subtitleRow, subtitleLp);
            row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
            column.addView(row);
        }

        // The column goes through b.constrainWidth with page_content_max_width before entering the
        // shimmer frame at full width and wrap-content height.
        shimmer.addView(b.constrainWidth(column, R.dimen.page_content_max_width), new FrameLayout.LayoutParams(-1, -2));
        // Start the shimmer animation once the drawable is attached
        shimmer.startShimmer();
        return shimmer;
    }

    public static LinearLayout loadMoreError(UiBuilder b, LoadResult error, Runnable onRetry) {
        // The message from UiBuilder.errorMessage is inserted into the load_more_error string, and
        // the label shows at most two lines with an end ellipsis.
        String message = UiBuilder.errorMessage(b.context, error);
        LinearLayout panel = b.verticalColumn();
        b.setPaddingRes(panel, R.dimen.space_12, R.dimen.space_sm);
        panel.setBackground(b.strokedBackground(R.color.card, R.color.outline_soft, R.dimen.radius_card));
        // An icon_sm square info icon with a right margin, followed by a label that takes the
        // remaining width through weight 1.
        LinearLayout row = b.horizontalRow();
        ImageView icon = b.tintedIcon(R.drawable.ic_info, R.color.secondary, R.dimen.icon_sm);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(b.dimension(R.dimen.icon_sm), b.dimension(R.dimen.icon_sm));
        iconLp.rightMargin = b.dimension(R.dimen.space_sm);
        row.addView(icon, iconLp);
        TextView label = b.styledText(b.context.getString(R.string.load_more_error, message), R.dimen.text_caption, R.color.text_secondary);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(row, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = b.horizontalRow();
        // END gravity pushes the retry button to the trailing edge, and actionsLp supplies the
        // row's top gap when it is added to the panel.
        actions.setGravity(Gravity.END);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(-1, -2);
        actionsLp.topMargin = b.dimension(R.dimen.space_sm);
        androidx.core.app.q_2.l(-2, -2, actions, b.textButton(b.context.getString(R.string.retry), R.drawable.ic_refresh, onRetry));
        panel.addView(actions, actionsLp);
        return panel;
    }
}
