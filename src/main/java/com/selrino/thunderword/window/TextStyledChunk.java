/*
 * Holds one piece of window output and turns it into a SpannableStringBuilder: either a text
 * string with style flags, colors and an optional link, or an image taken from a GlkWindow block.
 * For text, both render overloads end in buildSpans, which lays each span across the whole string,
 * so a chunk carries a single style throughout. Interpreter-wide colors in EchoState.interpreter
 * take precedence over the chunk's own, and rendered records which color branch each build took. A
 * clicked link posts an IntPair of link id and link value on the default EventBus.
 */
package com.selrino.thunderword.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;

import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.bitmap.BitmapUtils;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.events.IntPair;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.image.ImagePaths;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A chunk of story text or an inline image, rendered into styled spans.
 */
public class TextStyledChunk {


    /**
     * Stays empty for image chunks, since only the String constructor sets it.
     */
    private String text = "";

    /**
     * Each added flag is matched against the FONT_ constants in buildSpans; an unknown value adds
     * no span, and a duplicate adds a second identical span.
     */
    private ArrayList<Integer> styleFlags = new ArrayList<Integer>();

    /**
     * Black and transparent act as unset: buildSpans adds no chunk color span for them, so an
     * explicit black foreground is indistinguishable from none.
     */
    private int foregroundColor = Color.BLACK;
    private int backgroundColor = Color.TRANSPARENT;

    /**
     * Link/event target (-1 = no link).
     */
    private int linkId = -1;
    /**
     * Link value.
     */
    private int linkValue = -1;
    /**
     * Link label.
     */
    private String linkLabel = "";

    /** Image window, null for text chunks */
    private GlkWindow imageWindow = null;

    /**
     * Calls toString on window for the log, so a null window throws NullPointerException.
     */
    public TextStyledChunk(GlkWindow window) {
        AsyncFileLogger.warn("[glkImage][textStyleChunk] CREATE TextStyledChunk " + window.toString());
        imageWindow = window;
    }

    public TextStyledChunk(String text) {
        this.text = text;
    }

    public void addStyle(int style) {
        styleFlags.add(style);
    }

    public void setForegroundColor(int color) {
        foregroundColor = color;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * Renders the text with collapsed runs of spaces; source 1 also drops the first space.
     *
     * @param context context
     * @return SpannableStringBuilder with style spans applied
     */
    public SpannableStringBuilder render(Context context, int lengthSource) {

        SpannableStringBuilder builder = null;

        // replaceFirst removes the first space wherever it is, not only a leading one: "a b"
        // becomes "ab".
        if (lengthSource == 1) {
            String replaced = text.replaceFirst(" ", "");
            // Only runs of eight spaces are replaced, left to right without overlap: sixteen
            // spaces become four, ten become four (two plus the two left over), and seven stay
            // seven.
            String cleanedText = replaced.replace("        ", "  ");
            AsyncFileLogger.stripPackage("[cleanedChunk] before length: " + text.length() + " after " + cleanedText.length());
            builder = buildSpans(cleanedText);
        } else {
            String cleanedText = text.replace("        ", "  ");
            AsyncFileLogger.stripPackage("[cleanedChunk] before length: " + text.length() + " after " + cleanedText.length());
            builder = buildSpans(cleanedText);
       }

        return builder;
    }

    public SpannableStringBuilder render(Context context) {

        SpannableStringBuilder builder = null;

        // An image chunk ignores styles, colors and links; its span covers a two-character
        // placeholder.
        if (imageWindow != null) {

            // placeholder text the image span covers
            builder = new SpannableStringBuilder("AB");

            int type = 2;
            ImageSpan imageSpan = null;
            switch (type) {
                case 1:
                    Uri pathUri = ImagePaths.getPictureUri(imageWindow);
                    if (pathUri != null) {
                        imageSpan = new ImageSpan(context, pathUri, ImageSpan.ALIGN_BOTTOM);
                        imageSpan.getDrawable().setBounds(0, 0, 20, 20);
                    } else {
                        Drawable icon = EchoState.icon;
                        imageSpan = new ImageSpan(icon, 1);
                    }
                    break;
                case 2:
                    String fileUrl = ImagePaths.convertImageUrlToPath(imageWindow);

                    // In an image block, left and top hold the image's width and height (see
                    // WindowBase), and they are passed as the decode size.
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(fileUrl, imageWindow.left, imageWindow.top);

                    // When decoding yields null, the error is logged and the builder keeps the
                    // bare placeholder text with no span.
                    if (bitmap != null) {
                        imageSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BOTTOM);

                    } else {
                        ErrorLog.log(10, "IR", 2, "story_chunk_failA", imageWindow.toString().replace(",", "§ "), fileUrl, null);
                    }
                    break;
            }

            if (imageSpan != null) {
                // SPAN_INCLUSIVE_EXCLUSIVE makes text inserted at the start of the placeholder
                // take the image span, while text appended at its end does not.
                builder.setSpan(imageSpan, 0, "AB".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

        } else {

            // The trim branch wins when both isTrimmed and isReversed are set, and each branch
            // also needs its RenderOptions mode at 1; otherwise the text is built unchanged.
            if (isTrimmed && RenderOptions.whitespaceMode == 1) {

                // The return symbol becomes a space, each slash and the whitespace after it is
                // removed, and trailing newlines are dropped: "a/ b\n\n" becomes "ab".
                String trimmedContent = text.replaceAll("⏎", " ").replaceAll("/\\s*", "").replaceAll("[\n]+$", "");


                AsyncFileLogger.stripPackage("[storyRender][stripWhitespace][trimTrailing] in '" + text + "' vs '" + trimmedContent + "'");

                builder = buildSpans(trimmedContent);

            } else if (isReversed && RenderOptions.trimLeadingMode == 1) {
                // Only a slash followed by the return symbol becomes a space, and then leading
                // whitespace is stripped: "  /⏎x" becomes "x", while a lone return symbol stays.
                String trimmedContent = text.replaceAll("/⏎", " ").replaceAll("^\\s*", "");

                AsyncFileLogger.stripPackage("[storyRender][stripWhitespace][trimLeading] in '" + text + "' vs '" + trimmedContent + "'");

                builder = buildSpans(trimmedContent);
            } else {
                // Logs a warning only for text containing that phrase; the rendering is the same
                // either way.
                if(text.contains("you and the base on the wall.")) {
                    AsyncFileLogger.warn("[storyRender][stripWhitespace][trimMissed] in '" + text + "' no return, failed?");
                }
                builder = buildSpans(text);
            }
        }

        return builder;
    }


    /**
     * Builds a SpannableStringBuilder with style, color and link spans.
     *
     * @param text source
     * @return SpannableStringBuilder of Spans
     */
    private SpannableStringBuilder buildSpans(String text) {

        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        int length = text.length();

        // Each style adds its own span over the full length, so a chunk with bold and italic gets
        // two StyleSpans on the same range.
        Iterator<Integer> styles = styleFlags.iterator();
        while (styles.hasNext()) {
            switch (styles.next()) {
                case FONT_BOLD:
                    builder.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case FONT_ITALIC:
                    builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case FONT_FIXED:
                    builder.setSpan(new TypefaceSpan("monospace"), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case FONT_SIZE_BIG:
                    // Big text is drawn at 1.3 times the surrounding size.
                    builder.setSpan(new RelativeSizeSpan(1.3f), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }

        // an interpreter-wide color overrides the chunk's own color
        if (EchoState.interpreter.textColorCode != 7100) {
            // rendered accumulates across builds: a red chunk with default interpreter codes and
            // no background gives "D2F", and building it twice gives "D2FD2F".
            rendered += "D1";
            builder.setSpan(new ForegroundColorSpan(EchoState.interpreter.textColor), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            if (foregroundColor != Color.BLACK) {
                rendered += "D2";
                builder.setSpan(new ForegroundColorSpan(foregroundColor), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Any backgroundColorCode other than 7000 applies the interpreter's background color and
        // skips the chunk's own.
        if (EchoState.interpreter.backgroundColorCode != 7000) {
            rendered += "E1";
            builder.setSpan(new BackgroundColorSpan(EchoState.interpreter.backgroundColor), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if (backgroundColor != Color.TRANSPARENT) {
                rendered += "E2";
                // isBold is a separate field, not the FONT_BOLD style flag; when it is set, a
                // transparent background span replaces the chunk's color.
                if (!isBold) {
                    builder.setSpan(new BackgroundColorSpan(backgroundColor), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rendered += "E3";
                } else {
                    builder.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rendered += "E4";
                }
            } else {
                rendered += "F";
            }
        }

        // Only a linkId of 0 or more makes a link; the handler reads linkId and linkValue when
        // clicked, so a later setLinkTarget changes what an already-built span posts.
        if (linkId > -1) {
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    IntPair reference = new IntPair(linkId, linkValue);
                    EventBus.getDefault().post(reference);
                }
            }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    protected boolean isBold = false;
    protected boolean isReversed = false;
    protected boolean isTrimmed = false;


    /**
     * These are bit values, but each added style is compared whole, so a combined value such as 3
     * matches no case and adds no span.
     */
    public static final int FONT_BOLD = 0x0001;
    public static final int FONT_ITALIC = 0x0002;
    public static final int FONT_FIXED = 0x0004;
    public static final int FONT_SIZE_BIG = 0x0008;

    /** Trace of the color branches taken while building spans */
    public String rendered = "";

    /**
     * A non-negative linkId makes the chunk a link the next time its spans are built.
     */
    public void setLinkTarget(int linkId, int linkValue) {
        this.linkId = linkId;
        this.linkValue = linkValue;
    }
}
