package com.pritelio.placechat.release;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows emoticon tags in the EditText as ImageSpans laid over the tag text. When an edit touches
 * any part of a tag, the whole tag is deleted.
 */
public class EmoticonHandler implements TextWatcher {
	private static final int MAX_LENGTH = 400;

	private final ArrayList<ImageSpan> mEmoticonsToRemove;

	private final EditText mEditor;

	private Context context;

	public EmoticonHandler(EditText editText) {
		mEmoticonsToRemove = new ArrayList<ImageSpan>();
		mEditor = editText;
		mEditor.addTextChangedListener(this);
		context = editText.getContext();
	}

	/**
	 * position is zero-based, while idToTag keys start at "1", so position 0 looks up "1". If text
	 * plus tag would reach MAX_LENGTH (400), only a toast is shown.
	 */
	public void insert(int position) {

		HashMap<String, String> emoticons = SmilesLoader.getInstance(mEditor.getContext()).idToTag;
		String smiley = SmilesLoader.getInstance(mEditor.getContext()).idToTag.get(String.valueOf(position+1));

		String result = mEditor.getText().toString();
        result = result + smiley;




		if (result.length() >= MAX_LENGTH) {
			Toast.makeText(context,
					context.getString(R.string.length_of_message_body),
					Toast.LENGTH_LONG).show();
		}
		else {

			Drawable d = SmilesLoader.getInstance(context).tagToDrawable.get(smiley);

			ImageSpan emoticonSpan = new ImageSpan(d, smiley, ImageSpan.ALIGN_BOTTOM);

			int start = mEditor.getSelectionStart();
			int end = mEditor.getSelectionEnd();
			Editable str = mEditor.getEditableText();

			// The span covers exactly the tag's characters. EXCLUSIVE_EXCLUSIVE keeps text typed
			// at either edge out of the image.
			str.replace(start, end, smiley);

			try {
				str.setSpan(emoticonSpan, start, start + smiley.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}



    /**
     * A count of 0 means pure insertion, so no emoticon can be partly erased. Spans overlapping
     * the range about to be replaced are queued for removal.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (count <= 0) {
            return;
        }
        int end = start + count;
        Editable editable = mEditor.getEditableText();

        boolean backspaceHit = false;
        ImageSpan[] list = editable.getSpans(start, end, ImageSpan.class);
        for (ImageSpan span : list) {
            backspaceHit = true;
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            if (spanStart < end && spanEnd > start) {
                mEmoticonsToRemove.add(span);
            }
        }
        if (!backspaceHit) {
            s.toString();
        }
    }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {


		Editable em = mEditor.getEditableText();
		ArrayList<ImageSpan> toRemove = new ArrayList<ImageSpan>(mEmoticonsToRemove);
		mEmoticonsToRemove.clear();
		for (ImageSpan span : toRemove) {
			int spanStart = em.getSpanStart(span);
			int spanEnd = em.getSpanEnd(span);
			// The span is removed before its text is deleted, so the watcher callback fired by
			// delete() does not queue it again.
			em.removeSpan(span);
			if (spanStart != spanEnd) {
				em.delete(spanStart, spanEnd);
			}
		}
		mEmoticonsToRemove.clear();

		if (s.length() >= MAX_LENGTH) {
			Toast.makeText(context,
					context.getString(R.string.length_of_message_body),
					Toast.LENGTH_LONG).show();
		}

	}

}
