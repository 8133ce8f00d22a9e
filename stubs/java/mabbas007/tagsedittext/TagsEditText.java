// Stand-in for the mabbas007 TagsEditText library, which is not served: only the members AirMate
// calls. An AutoCompleteTextView that turns each typed word into a tag when a space or a new line
// follows it; tags are drawn as coloured boxes and a tag that is edited or partly erased is deleted
// as a whole. The listener hears of each tag as it is created (it may set the tag's colour,
// background and payloads) and of each deleted tag with its index.
package mabbas007.tagsedittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.Collection;

public class TagsEditText extends AutoCompleteTextView
{
    public interface TagsEditListener
    {
        void onTagsChanged(Collection<String> tags);
        void onEditingFinished();
        void onTagsChangedDetailed(Tag[] all_tags);
        void onTagCreating(Tag tag);
        void onTagDeleted(Tag tag, int index);
    }

    public static class Tag
    {
        private final String source;
        public int color;
        public int back_id;
        public Object payload_wpt;
        public Object payload_gpt;

        Tag(String source)
        {
            this.source = source;
        }

        // The text the tag was made from.
        public String getSource()
        {
            return source;
        }
    }

    // Draws a tag as its text in white on the tag's background drawable (back_id) or, without one,
    // on a rounded box of the tag's colour.
    private class TagSpan extends ReplacementSpan
    {
        final Tag tag;

        TagSpan(Tag tag)
        {
            this.tag = tag;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
        {
            if (fm != null) paint.getFontMetricsInt(fm);
            return Math.round(paint.measureText(text, start, end) + 2 * pad);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
        {
            float width = paint.measureText(text, start, end) + 2 * pad;
            Drawable back = null;
            if (tag.back_id != 0)
            {
                try { back = getContext().getDrawable(tag.back_id); } catch (Exception e) { back = null; }
            }
            if (back != null)
            {
                back.setBounds(Math.round(x), top, Math.round(x + width - pad / 2), bottom);
                back.draw(canvas);
            }
            else
            {
                int old_color = paint.getColor();
                paint.setColor(tag.color);
                canvas.drawRoundRect(new RectF(x, top, x + width - pad / 2, bottom), pad, pad, paint);
                paint.setColor(old_color);
            }
            int old_color = paint.getColor();
            paint.setColor(0xffffffff);
            canvas.drawText(text, start, end, x + pad, y, paint);
            paint.setColor(old_color);
        }
    }

    private final ArrayList<Tag> tags = new ArrayList<>();
    private final ArrayList<TagSpan> spans = new ArrayList<>();
    private TagsEditListener listener;
    private boolean updating = false;
    private final float pad;

    public TagsEditText(Context context)
    {
        this(context, null);
    }

    public TagsEditText(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public TagsEditText(Context context, AttributeSet attrs, int def_style)
    {
        super(context, attrs, def_style);
        pad = 4 * context.getResources().getDisplayMetrics().density;
        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                if (!updating) handle_text(s);
            }
        });
    }

    public void setTagsListener(TagsEditListener listener)
    {
        this.listener = listener;
    }

    // Replaces all tags, without telling the listener: texts[i] with colors[i], background
    // drawable back_ids[i] and the two payloads, the geopoint first, as AirMate passes them.
    public void setTags(String[] texts, Integer[] colors, Integer[] back_ids, Object[] payloads_gpt, Object[] payloads_wpt)
    {
        tags.clear();
        for (int i = 0; i < texts.length; i++)
        {
            Tag tag = new Tag(texts[i]);
            tag.color = colors[i] == null ? 0 : colors[i];
            tag.back_id = back_ids[i] == null ? 0 : back_ids[i];
            tag.payload_wpt = payloads_wpt[i];
            tag.payload_gpt = payloads_gpt[i];
            tags.add(tag);
        }
        render("");
    }

    // The Enter / done key also ends the word being typed.
    @Override
    public void onEditorAction(int action_code)
    {
        // appending the separator goes through the text watcher like a typed space
        if (!pending_text(getText()).trim().equals("")) getText().append(' ');
        super.onEditorAction(action_code);
        if (listener != null) listener.onEditingFinished();
    }

    // Text after the last tag that is still intact.
    private String pending_text(Editable s)
    {
        int end = 0;
        for (TagSpan span : spans)
        {
            int e = s.getSpanEnd(span);
            if (e > end) end = e;
        }
        return s.subSequence(end, s.length()).toString();
    }

    private void handle_text(Editable s)
    {
        boolean changed = false;

        // 1. deleted tags: their span is gone or its text no longer matches; reported from the
        //    last one down, so each index is still right when the listener gets it
        for (int i = tags.size() - 1; i >= 0; i--)
        {
            TagSpan span = spans.size() > i ? spans.get(i) : null;
            int start = span == null ? -1 : s.getSpanStart(span);
            int end = span == null ? -1 : s.getSpanEnd(span);
            boolean intact = start >= 0 && end > start && s.subSequence(start, end).toString().equals(tags.get(i).getSource());
            if (!intact)
            {
                Tag tag = tags.remove(i);
                changed = true;
                if (listener != null) listener.onTagDeleted(tag, i);
            }
        }

        // 2. new tags: every word of the pending text that a separator follows
        String rest = pending_text(s);
        int last_sep = Math.max(rest.lastIndexOf(' '), rest.lastIndexOf('\n'));
        if (last_sep >= 0)
        {
            for (String word : rest.substring(0, last_sep).split("[ \\n]+"))
            {
                if (word.equals("")) continue;
                Tag tag = new Tag(word);
                tags.add(tag);
                changed = true;
                if (listener != null) listener.onTagCreating(tag);
            }
            rest = rest.substring(last_sep + 1);
        }

        if (!changed) return;
        render(rest);
        if (listener != null)
        {
            ArrayList<String> sources = new ArrayList<>();
            for (Tag tag : tags) sources.add(tag.getSource());
            listener.onTagsChanged(sources);
            listener.onTagsChangedDetailed(tags.toArray(new Tag[0]));
        }
    }

    // Writes the tags, separated by spaces, followed by the text still being typed.
    private void render(String rest)
    {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        spans.clear();
        for (Tag tag : tags)
        {
            int start = sb.length();
            sb.append(tag.getSource());
            TagSpan span = new TagSpan(tag);
            sb.setSpan(span, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.add(span);
            sb.append(' ');
        }
        sb.append(rest);
        updating = true;
        setText(sb);
        setSelection(getText().length());
        updating = false;
    }
}
