package com.selrino.apphelpersa.text;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;

import org.greenrobot.eventbus.EventBus;

/**
 * Every helper spans the whole string from 0 to length with SPAN_EXCLUSIVE_EXCLUSIVE, so text
 * inserted at either edge stays unstyled. Because such spans cannot have zero length, value must
 * be non-empty.
 */
public class SpanUtils {
    /**
     * Make text into boldface, static method.
     *
     * @param value text value.
     * @return SpannableString.
     */
    public static SpannableString bold(String value) {
        SpannableString spannableString = new SpannableString(value);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Makes the whole text clickable and not underlined; a click posts a ClickEvent with clickHandlerMessage.
     *
     * @param value               text value.
     * @param clickHandlerMessage clickHandlerMessage.
     * @return SpannableString.
     */
    public static SpannableString clickable(final String value, final String clickHandlerMessage) {
        SpannableString spannableString = new SpannableString(value);
        spannableString.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // The label is the clickHandlerMessage captured when the span was built,
                        // and the view is the widget that was clicked.
                        EventBus.getDefault().post(new ClickEvent(widget, clickHandlerMessage));
                    }

                    @Override
                    public void updateDrawState(TextPaint textpaint) {
                        // Call super first because it turns the underline on, and the next line
                        // must turn it off afterwards. Swapping the two lines brings the underline
                        // back.
                        super.updateDrawState(textpaint);
                        textpaint.setUnderlineText(false);
                    }
                },
                0, value.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return spannableString;
    }

    /**
     * Make text into boldface, Clickable.
     *
     * @param value text value.
     * @return SpannableString.
     */
    public static SpannableString clickableBold(String value) {
        // This passes an empty label, like colored and coloredMonospace, so a click handler cannot
        // tell these spans apart by label.
        SpannableString spannableString = SpanUtils.clickable(value, "");
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Make text into bold clickable text. Where the value is for display purposes, clickHandlerMessage is sent as the EventBus message.
     *
     * @param value               display value.
     * @param clickHandlerMessage clickHandlerMessage.
     * @return SpannableString with bold text.
     */
    public static SpannableString clickableBoldLink(String value, String clickHandlerMessage) {
        // The bold span is added on top of the existing clickable span, so the string carries both
        // spans over the same range.
        SpannableString spannableString = SpanUtils.clickable(value, clickHandlerMessage);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Make text into a clickable non-underlined colored text.
     *
     * @param value text value.
     * @param color color value.
     * @return SpannableString.
     */
    public static SpannableString colored(String value, int color) {
        SpannableString spannableString = SpanUtils.clickable(value, "");
        spannableString.setSpan(new ForegroundColorSpan(color), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Make text into a clickable non-underlined colored text, whose font is set to "monospace".
     *
     * @param value text value.
     * @param color color value.
     * @return SpannableString.
     */
    public static SpannableString coloredMonospace(String value, int color) {
        SpannableString spannableString = SpanUtils.clickable(value, "");
        spannableString.setSpan(new ForegroundColorSpan(color), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The color and monospace spans both cover the full range, so together they style every
        // character the same.
        spannableString.setSpan(new TypefaceSpan("monospace"), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Format numerics, currently simply adding bold.
     *
     * @param number number value.
     * @return bold CharSequence of the number.
     */
    public static CharSequence number(int number) {
        // The result is the digits of the decimal string, so a negative number keeps its minus
        // sign and is bold too.
        return bold(String.valueOf(number));
    }
}
