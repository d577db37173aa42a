/*
 * The Builder builds the styled dialog only when asked: its setters just store values, and build()
 * makes the whole view tree from them when it hands materialBuilder() to the MaterialDialog
 * constructor. header() stores the icon view it creates back in the Builder as a side effect. That
 * is why the constructor can read iconView only after super() has run materialBuilder(), and
 * show() then grows that icon from nothing to full size over 300 ms. Every build() makes fresh
 * views, so a Builder built twice gives two dialogs, each keeping its own icon.
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

/**
 * Stand-in for MaterialStyledDialogs ({@code com.github.javiersantos:MaterialStyledDialogs}),
 * which is not on Maven Central. Only the members the app calls. The dialog is a material-dialogs
 * {@link MaterialDialog} (the button callbacks the app passes are
 * {@link MaterialDialog.SingleButtonCallback}s and get this dialog) whose content is a coloured
 * header (header colour or picture, icon, or the title with {@link Style#HEADER_WITH_TITLE})
 * above the title, the description and the caller's custom view; the positive, negative and
 * neutral buttons are the material dialog's own.
 */
public class MaterialStyledDialog extends MaterialDialog {

    private final ImageView headerIcon;
    private final boolean iconAnimation;

    protected MaterialStyledDialog(Builder styled) {
        super(styled.materialBuilder());
        this.headerIcon = styled.iconView;
        this.iconAnimation = styled.iconAnimation;
        Window window = getWindow();
        if (styled.dialogAnimation && window != null) {
            window.setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void show() {
        super.show();
        if (iconAnimation && headerIcon != null) {
            headerIcon.setScaleX(0f);
            headerIcon.setScaleY(0f);
            headerIcon.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
        }
    }

    public static class Builder {

        private final Context context;
        private Style style = Style.HEADER_WITH_ICON;
        private CharSequence title;
        private CharSequence description;
        private View customView;
        private Integer headerColorRes;
        private Integer headerDrawableRes;
        private Integer iconRes;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private MaterialDialog.SingleButtonCallback onPositive;
        private MaterialDialog.SingleButtonCallback onNegative;
        private MaterialDialog.SingleButtonCallback onNeutral;
        private boolean cancelable = true;
        private boolean autoDismiss = true;
        private boolean iconAnimation = true;
        private boolean dialogAnimation;
        private boolean divider;
        private boolean darkerOverlay;
        private ImageView iconView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(int descriptionRes) {
            return setDescription(context.getString(descriptionRes));
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        /** The header's background colour, a colour resource. */
        public Builder setHeaderColor(int colorRes) {
            this.headerColorRes = colorRes;
            return this;
        }

        /** A picture for the header's background, a drawable resource. */
        public Builder setHeaderDrawable(Integer drawableRes) {
            this.headerDrawableRes = drawableRes;
            return this;
        }

        /** The header's icon, a drawable resource. */
        public Builder setIcon(Integer iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setPositiveText(int textRes) {
            return setPositiveText(context.getString(textRes));
        }

        public Builder setPositiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeText(int textRes) {
            return setNegativeText(context.getString(textRes));
        }

        public Builder setNegativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder setNeutralText(int textRes) {
            this.neutralText = context.getString(textRes);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder onNeutral(MaterialDialog.SingleButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether a button press closes the dialog (default true). */
        public Builder autoDismiss(Boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /** The icon grows in when the dialog shows (default true). */
        public Builder withIconAnimation(Boolean withAnimation) {
            this.iconAnimation = withAnimation;
            return this;
        }

        /** The dialog window fades in and out (default false). */
        public Builder withDialogAnimation(Boolean withAnimation) {
            this.dialogAnimation = withAnimation;
            return this;
        }

        /** A line between the content and the buttons (default false). */
        public Builder withDivider(Boolean withDivider) {
            this.divider = withDivider;
            return this;
        }

        /** A dark veil over the header, for a light header picture (default false). */
        public Builder withDarkerOverlay(Boolean withDarkerOverlay) {
            this.darkerOverlay = withDarkerOverlay;
            return this;
        }

        public MaterialStyledDialog build() {
            return new MaterialStyledDialog(this);
        }

        public MaterialStyledDialog show() {
            MaterialStyledDialog dialog = build();
            dialog.show();
            return dialog;
        }

        MaterialDialog.Builder materialBuilder() {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .customView(scrolling(content()), false)
                    .cancelable(cancelable)
                    .autoDismiss(autoDismiss);
            if (positiveText != null) builder.positiveText(positiveText);
            if (negativeText != null) builder.negativeText(negativeText);
            if (neutralText != null) builder.neutralText(neutralText);
            if (onPositive != null) builder.onPositive(onPositive);
            if (onNegative != null) builder.onNegative(onNegative);
            if (onNeutral != null) builder.onNeutral(onNeutral);
            return builder;
        }

        private View scrolling(View content) {
            ScrollView scroll = new ScrollView(context);
            scroll.addView(content);
            return scroll;
        }

        private View content() {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(header(), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(style == Style.HEADER_WITH_TITLE ? 72 : 112)));

            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(24), dp(16), dp(24), dp(8));
            if (style != Style.HEADER_WITH_TITLE && !TextUtils.isEmpty(title)) {
                TextView titleView = text(title, 20);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                body.addView(titleView);
            }
            if (!TextUtils.isEmpty(description)) {
                TextView descriptionView = text(description, 15);
                descriptionView.setPadding(0, dp(8), 0, 0);
                body.addView(descriptionView);
            }
            if (customView != null) {
                body.addView(customView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            root.addView(body);
            if (divider) {
                View line = new View(context);
                line.setBackgroundColor(0x1F000000);
                root.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2)));
            }
            return root;
        }

        private View header() {
            FrameLayout header = new FrameLayout(context);
            header.setBackgroundColor(headerColorRes != null
                    ? ContextCompat.getColor(context, headerColorRes) : primaryColor());
            if (headerDrawableRes != null) {
                ImageView picture = new ImageView(context);
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                picture.setImageResource(headerDrawableRes);
                header.addView(picture, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            if (darkerOverlay) {
                View veil = new View(context);
                veil.setBackgroundColor(0x66000000);
                header.addView(veil, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            if (style == Style.HEADER_WITH_TITLE) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(24), 0, dp(24), 0);
                if (iconRes != null) {
                    iconView = icon();
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
                    lp.rightMargin = dp(16);
                    row.addView(iconView, lp);
                }
                if (!TextUtils.isEmpty(title)) {
                    TextView titleView = text(title, 20);
                    titleView.setTextColor(0xFFFFFFFF);
                    titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    row.addView(titleView);
                }
                header.addView(row, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (iconRes != null) {
                iconView = icon();
                header.addView(iconView, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
            }
            return header;
        }

        private ImageView icon() {
            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageResource(iconRes);
            return icon;
        }

        private TextView text(CharSequence value, int sizeSp) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            return view;
        }

        private int primaryColor() {
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            return 0xFF3F51B5;
        }

        private int dp(int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
