package org.apache.lucene.search.highlight;

import java.util.Objects;

/**
 * Provides some options to supply to the {@link HighlighterEx}.
 */
public class HighlighterParams implements Cloneable
{
	/*
	 * Lower limit for the text length to analyze.
	 */
	public static final int MIN_MAX_CHARS_TO_ANALYZE = 1024;

	/*
	 * To limit the text length to analyze.
	 */
	public static final int DEFAULT_MAX_CHARS_TO_ANALYZE = 50 * 1024;

	/**
	 * The field with the text values and offset information for highlight phrases.
	 */
	public final String field;

	/**
	 * The max docs size in chars to analyze.
	 * In case lesser than 1024 automatically sets to 1024.
	 */
	public int maxDocCharsToAnalyze = DEFAULT_MAX_CHARS_TO_ANALYZE;

	/**
	 * The size of the fragment text chunks (in original text pieces, no markup, no encoding).
	 */
	public int fragmentSize = 100;

	/**
	 * Whether to merge contiguous text fragments.
	 */
	public boolean mergeContiguousFragments = true;

	/**
	 * The max number of fragments to include in a result.
	 * There can be more, but scored worse.
	 */
	public int maxNumFragments = 3;

	public HighlighterParams(String field)
	{
		// A null field fails at construction, not during highlighting.
		this.field = Objects.requireNonNull(field, () -> "The field is required.");
	}

	@Override
	public HighlighterParams clone() {
		try {
			// A shallow copy is enough: every field is a primitive or an immutable String.
			return (HighlighterParams) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

}
