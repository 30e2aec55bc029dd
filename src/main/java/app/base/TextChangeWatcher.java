package app.base;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Subclasses implement only onTextUpdated. Edits that leave the text identical, such as retyping a
 * selection with the same characters, never reach it.
 */
public abstract class TextChangeWatcher implements TextWatcher
{
	public String previousText = "";

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		previousText = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Only react when the text differs from what it was before the change
		if(s.toString().equals(previousText))
			return;

		onTextUpdated();
	}

	public abstract void onTextUpdated();
}
