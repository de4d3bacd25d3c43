package org.apache.lucene.search.highlight;

/** Stores offsets and length of token group. */
public class MarkedUpToken {

	/**
	 * Positions are in the marked-up text, not the original text. end is exclusive.
	 */
	public final int start;

	public final int end;

	public MarkedUpToken(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	/**
	 * @return The marked up token including tags.
	 */
	public final String getMarkedUpToken(CharSequence markedUpText)
	{
		return markedUpText.subSequence(start, end).toString();
	}

	/**
	 * @return The clean token, without tags.
	 */
	public final String getCleanToken(CharSequence markedUpText, int openTagLen, int closeTagLen)
	{
		// The tag lengths must match the formatter's markup, or the cut is misplaced.
		return markedUpText.subSequence(start + openTagLen, end - closeTagLen).toString();
	}
}
